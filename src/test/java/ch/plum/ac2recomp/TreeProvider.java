package ch.plum.ac2recomp;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;
import android.provider.DocumentsContract.Document;

import org.robolectric.Robolectric;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** Test-only storage behind the system file pickers: serves a temp folder
 *  under DocumentsContract's tree and document URIs. Document ids are
 *  "root" plus the path below the folder. A plain ContentProvider, since
 *  Robolectric's ContentResolver queries in the form DocumentsProvider
 *  refuses. */
public class TreeProvider extends ContentProvider {

    static final String AUTHORITY = "ch.plum.ac2recomp.test.tree";
    private static final String ROOT = "root";
    private static final String[] COLS = {Document.COLUMN_DOCUMENT_ID,
            Document.COLUMN_DISPLAY_NAME, Document.COLUMN_MIME_TYPE, Document.COLUMN_SIZE};

    static File base;
    /** When set, opening a document waits for it (holds an import mid-way). */
    static volatile CountDownLatch gate;

    /** Registers the provider over dir. */
    static void serve(File dir) {
        base = dir;
        gate = null;
        Robolectric.buildContentProvider(TreeProvider.class).create(AUTHORITY);
    }

    /** What ACTION_OPEN_DOCUMENT_TREE answers for the whole folder. */
    static Uri tree() {
        return DocumentsContract.buildTreeDocumentUri(AUTHORITY, ROOT);
    }

    /** What ACTION_OPEN_DOCUMENT answers for one file in the folder. */
    static Uri document(String path) {
        return DocumentsContract.buildDocumentUri(AUTHORITY, ROOT + "/" + path);
    }

    private static File file(Uri uri) {
        return new File(base, DocumentsContract.getDocumentId(uri).substring(ROOT.length()));
    }

    @Override public boolean onCreate() { return true; }

    /** A document's row, or its children's rows for a .../children URI. */
    @Override public Cursor query(Uri uri, String[] projection, String selection,
            String[] selectionArgs, String sortOrder) {
        MatrixCursor c = new MatrixCursor(projection != null ? projection : COLS);
        String id = DocumentsContract.getDocumentId(uri);
        boolean kids = "children".equals(uri.getLastPathSegment());
        File[] l = kids ? file(uri).listFiles() : new File[] {file(uri)};
        for (File f : l != null ? l : new File[0])
            c.newRow().add(Document.COLUMN_DOCUMENT_ID, kids ? id + "/" + f.getName() : id)
                    .add(Document.COLUMN_DISPLAY_NAME, f.getName())
                    .add(Document.COLUMN_MIME_TYPE, f.isDirectory() ? Document.MIME_TYPE_DIR
                                                                    : "application/octet-stream")
                    .add(Document.COLUMN_SIZE, f.length());
        return c;
    }

    @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        CountDownLatch g = gate;
        try {
            if (g != null) g.await(20, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            throw new FileNotFoundException("interrupted");
        }
        return ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override public String getType(Uri uri) { return null; }
    @Override public Uri insert(Uri uri, ContentValues v) { return null; }
    @Override public int delete(Uri uri, String s, String[] a) { return 0; }
    @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
}
