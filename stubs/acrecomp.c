/*
 * Stand-in for the native game runtime (libacrecomp).
 *
 * The real runtime runs the recompiled game; it is an engine and is not
 * rebuilt here. This plain JNI library takes every call MainActivity makes,
 * runs no game and draws nothing. It keeps a log of what it is told (env
 * values, the paths given to nativeStart, surface, pause/resume, frame cap,
 * pad, key and mouse input) that nativeLogTail reads back; after nativeStart
 * the lines also go to <user dir>/ac2recomp.log. It counts presented frames
 * at the frame rate it was given while it runs with a surface, unpaused, and
 * lays out the guest memory arena the way the real runtime does: a 4 GiB
 * reservation aligned to 2 MiB, the first 64 MiB readable and writable, the
 * executable's PE headers copied in at 4 MiB.
 */
#include <jni.h>
#include <dirent.h>
#include <fcntl.h>
#include <pthread.h>
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/mman.h>
#include <sys/stat.h>
#include <time.h>
#include <unistd.h>

#define LOG_LINES 400
#define LINE_MAX_LEN 512
#define TAIL_LINES 100

#define ARENA_SIZE (4ULL << 30)
#define ARENA_ALIGN (2ULL << 20)
#define ARENA_RW (64ULL << 20)
#define IMAGE_OFFSET (4ULL << 20)
#define HEADERS_MAX 4096

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static char lines[LOG_LINES][LINE_MAX_LEN];
static int line_count; /* lines ever written; the ring holds the last LOG_LINES */
static FILE *log_file;

static int started, paused, has_surface;
static int target_fps = 30, cap_fps;
static double frames;
static double last_tick;
static long jit_cached;
static unsigned char *arena;

static double now_s(void) {
    struct timespec ts;
    clock_gettime(CLOCK_MONOTONIC, &ts);
    return ts.tv_sec + ts.tv_nsec / 1e9;
}

static int fps(void) {
    return cap_fps > 0 && cap_fps < target_fps ? cap_fps : target_fps;
}

/* Advance the frame count to now; call with the lock held, before any
   change of state. */
static void tick(void) {
    double t = now_s();
    if (started && has_surface && !paused)
        frames += (t - last_tick) * fps();
    last_tick = t;
}

static void logf_locked(const char *fmt, ...) {
    char *l = lines[line_count % LOG_LINES];
    va_list ap;
    va_start(ap, fmt);
    vsnprintf(l, LINE_MAX_LEN, fmt, ap);
    va_end(ap);
    line_count++;
    if (log_file) {
        fprintf(log_file, "%s\n", l);
        fflush(log_file);
    }
}

static const char *str(JNIEnv *env, jstring s, char *buf, size_t n) {
    if (!s) {
        snprintf(buf, n, "(null)");
        return buf;
    }
    const char *c = (*env)->GetStringUTFChars(env, s, NULL);
    snprintf(buf, n, "%s", c);
    (*env)->ReleaseStringUTFChars(env, s, c);
    return buf;
}

/* Files below dir, counted recursively; with del set they are deleted. */
static long walk(const char *dir, int del) {
    DIR *d = opendir(dir);
    if (!d)
        return 0;
    long n = 0;
    struct dirent *e;
    char p[4096];
    while ((e = readdir(d))) {
        if (!strcmp(e->d_name, ".") || !strcmp(e->d_name, ".."))
            continue;
        snprintf(p, sizeof p, "%s/%s", dir, e->d_name);
        struct stat st;
        if (lstat(p, &st))
            continue;
        if (S_ISDIR(st.st_mode)) {
            n += walk(p, del);
        } else if (!del || unlink(p) == 0) {
            n++;
        }
    }
    closedir(d);
    return n;
}

/* The guest arena: reserved once per process and reused by a later start. */
static void map_arena(const char *exe) {
    if (!arena) {
        size_t len = ARENA_SIZE + ARENA_ALIGN;
        unsigned char *m = mmap(NULL, len, PROT_NONE,
                                MAP_PRIVATE | MAP_ANONYMOUS | MAP_NORESERVE, -1, 0);
        if (m == MAP_FAILED) {
            logf_locked("arena: reservation failed");
            return;
        }
        unsigned char *a = (unsigned char *) (((unsigned long) m + ARENA_ALIGN - 1)
                                              & ~(ARENA_ALIGN - 1));
        if (a > m)
            munmap(m, a - m);
        munmap(a + ARENA_SIZE, (m + len) - (a + ARENA_SIZE));
        if (mprotect(a, ARENA_RW, PROT_READ | PROT_WRITE)) {
            munmap(a, ARENA_SIZE);
            logf_locked("arena: mprotect failed");
            return;
        }
        arena = a;
    } else {
        memset(arena, 0, ARENA_RW);
    }
    int fd = open(exe, O_RDONLY);
    long got = fd >= 0 ? read(fd, arena + IMAGE_OFFSET, HEADERS_MAX) : -1;
    if (fd >= 0)
        close(fd);
    logf_locked("arena %lx: %ld header bytes at +0x%llx", (unsigned long) arena,
                got, (unsigned long long) IMAGE_OFFSET);
}

#define FN(name) JNICALL Java_ch_plum_ac2recomp_MainActivity_##name

JNIEXPORT void FN(nativeSetEnv)(JNIEnv *env, jclass cls, jstring name, jstring value) {
    char n[256], v[LINE_MAX_LEN - 300];
    str(env, name, n, sizeof n);
    str(env, value, v, sizeof v);
    pthread_mutex_lock(&lock);
    tick();
    if (!strcmp(n, "TM_MAX_FPS") && atoi(v) > 0)
        target_fps = atoi(v);
    logf_locked("env %s=%s", n, v);
    pthread_mutex_unlock(&lock);
}

JNIEXPORT void FN(nativeStart)(JNIEnv *env, jclass cls, jstring exe, jstring game,
                               jstring user, jstring temp) {
    char e[1024], g[1024], u[1024], t[1024], p[1100];
    str(env, exe, e, sizeof e);
    str(env, game, g, sizeof g);
    str(env, user, u, sizeof u);
    str(env, temp, t, sizeof t);
    pthread_mutex_lock(&lock);
    tick();
    if (log_file)
        fclose(log_file);
    snprintf(p, sizeof p, "%s/ac2recomp.log", u);
    log_file = fopen(p, "a");
    started = 1;
    paused = 0;
    frames = 0;
    logf_locked("start exe=%s", e);
    logf_locked("start game=%s", g);
    logf_locked("start user=%s", u);
    logf_locked("start temp=%s", t);
    snprintf(p, sizeof p, "%s/overlay", u);
    logf_locked("overlay: %ld files", walk(p, 0));
    snprintf(p, sizeof p, "%s/jit-cache", u);
    jit_cached = walk(p, 0);
    map_arena(e);
    pthread_mutex_unlock(&lock);
}

JNIEXPORT void FN(nativeSetSurface)(JNIEnv *env, jclass cls, jobject surface) {
    pthread_mutex_lock(&lock);
    tick();
    has_surface = surface != NULL;
    logf_locked(has_surface ? "surface set" : "surface cleared");
    pthread_mutex_unlock(&lock);
}

JNIEXPORT void FN(nativePad)(JNIEnv *env, jclass cls, jint slot, jboolean connected,
                             jint buttons, jint lt, jint rt, jint lx, jint ly, jint rx, jint ry) {
    pthread_mutex_lock(&lock);
    logf_locked("pad %d connected=%d buttons=0x%04x lt=%d rt=%d lx=%d ly=%d rx=%d ry=%d",
                slot, connected ? 1 : 0, buttons, lt, rt, lx, ly, rx, ry);
    pthread_mutex_unlock(&lock);
}

JNIEXPORT void FN(nativePause)(JNIEnv *env, jclass cls, jboolean p) {
    pthread_mutex_lock(&lock);
    tick();
    paused = p ? 1 : 0;
    logf_locked(paused ? "pause" : "resume");
    pthread_mutex_unlock(&lock);
}

JNIEXPORT void FN(nativeKey)(JNIEnv *env, jclass cls, jint vk, jboolean down) {
    pthread_mutex_lock(&lock);
    logf_locked("key 0x%02x %s", vk, down ? "down" : "up");
    pthread_mutex_unlock(&lock);
}

JNIEXPORT void FN(nativeMouse)(JNIEnv *env, jclass cls, jfloat x, jfloat y, jint buttons,
                               jint wheel) {
    pthread_mutex_lock(&lock);
    logf_locked("mouse %.3f %.3f buttons=%d wheel=%d", x, y, buttons, wheel);
    pthread_mutex_unlock(&lock);
}

JNIEXPORT jstring FN(nativeStatus)(JNIEnv *env, jclass cls) {
    char s[128];
    pthread_mutex_lock(&lock);
    tick();
    if (!started)
        snprintf(s, sizeof s, "Not started");
    else
        snprintf(s, sizeof s, "%s: %ld frames at %d fps", paused ? "Paused" : "Running",
                 (long) frames, fps());
    pthread_mutex_unlock(&lock);
    return (*env)->NewStringUTF(env, s);
}

JNIEXPORT jstring FN(nativeLogTail)(JNIEnv *env, jclass cls) {
    pthread_mutex_lock(&lock);
    int n = line_count < TAIL_LINES ? line_count : TAIL_LINES;
    size_t cap = (size_t) n * LINE_MAX_LEN + 1, len = 0;
    char *out = malloc(cap);
    out[0] = 0;
    for (int i = line_count - n; i < line_count; i++)
        len += snprintf(out + len, cap - len, "%s\n", lines[i % LOG_LINES]);
    pthread_mutex_unlock(&lock);
    jstring r = (*env)->NewStringUTF(env, out);
    free(out);
    return r;
}

JNIEXPORT jint FN(nativePresentCount)(JNIEnv *env, jclass cls) {
    pthread_mutex_lock(&lock);
    tick();
    jint n = (jint) frames;
    pthread_mutex_unlock(&lock);
    return n;
}

JNIEXPORT jint FN(nativeClearJitCache)(JNIEnv *env, jclass cls, jstring dir) {
    char d[1024];
    str(env, dir, d, sizeof d);
    pthread_mutex_lock(&lock);
    long n = walk(d, 1);
    jit_cached = 0;
    logf_locked("jit cache cleared: %ld files", n);
    pthread_mutex_unlock(&lock);
    return (jint) n;
}

JNIEXPORT jboolean FN(nativeIsLazyJit)(JNIEnv *env, jclass cls) {
    return JNI_TRUE;
}

/* {compiled, cached}: this stand-in compiles nothing; cached is what the
   JIT cache folder held at start. */
JNIEXPORT jlongArray FN(nativeJitStats)(JNIEnv *env, jclass cls) {
    jlong v[2];
    pthread_mutex_lock(&lock);
    v[0] = 0;
    v[1] = jit_cached;
    pthread_mutex_unlock(&lock);
    jlongArray a = (*env)->NewLongArray(env, 2);
    (*env)->SetLongArrayRegion(env, a, 0, 2, v);
    return a;
}

JNIEXPORT void FN(nativeSetMaxFps)(JNIEnv *env, jclass cls, jint f) {
    pthread_mutex_lock(&lock);
    tick();
    cap_fps = f;
    logf_locked("max fps %d", f);
    pthread_mutex_unlock(&lock);
}
