package ch.plum.ac2recomp;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.InputType;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.BaseInputConnection;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputMethodManager;

/**
 * A View that turns the Android soft keyboard into keyboard input for the game.
 * The IME delivers either characters ({@code commitText}) or key events
 * ({@code sendKeyEvent}); both are translated to Windows virtual-key codes and
 * forwarded to {@link Keys#key(int, boolean)}.
 *
 * <p>Each key gets a press and a release, spaced so that successive keys never
 * overlap.
 */
final class TextSink extends View {
	/** Forwards one virtual-key state change. */
	interface Keys {
		void key(int vk, boolean down);
	}

	private final Keys keys;
	private final Handler handler = new Handler(Looper.getMainLooper());

	/** When the earliest queued key event may be posted. */
	private long next;

	/** How long each key is held down. */
	static final long HOLD_MS = 40;
	/** Smallest gap between successive keys. */
	static final long GAP_MS = 80;

	TextSink(Context c, Keys keys) {
		super(c);
		this.keys = keys;
		setFocusable(true);
		setFocusableInTouchMode(true);
	}

	@Override
	public boolean onCheckIsTextEditor() {
		return true;
	}

	@Override
	public InputConnection onCreateInputConnection(EditorInfo out) {
		// Plain text without suggestions, so typed characters arrive as they are.
		out.inputType = InputType.TYPE_CLASS_TEXT
				| InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS;
		// No fullscreen extract UI; the action key is sent to the game as Return.
		out.imeOptions = EditorInfo.IME_FLAG_NO_EXTRACT_UI
				| EditorInfo.IME_FLAG_NO_FULLSCREEN
				| EditorInfo.IME_ACTION_DONE;
		return new BaseInputConnection(this, false) {
			@Override
			public boolean commitText(CharSequence text, int pos) {
				// Characters are queued in order, each one GAP_MS after the previous.
				for (int i = 0; i < text.length(); i++) type(text.charAt(i));
				return true;
			}

			@Override
			public boolean deleteSurroundingText(int before, int after) {
				// A positive before wins over after; a zero/zero request still sends one
				// Backspace.
				if (before > 0)
					for (int i = 0; i < before; i++) tap(8); // VK_BACK
				else if (after > 0)
					for (int i = 0; i < after; i++) tap(46); // VK_DELETE
				else
					tap(8); // VK_BACK
				return true;
			}

			@Override
			public boolean performEditorAction(int action) {
				tap(13); // VK_RETURN
				return true;
			}

			@Override
			public boolean sendKeyEvent(KeyEvent e) {
				// Only key-down acts, because press already queues the matching release; key-up is
				// swallowed.
				if (e.getAction() != KeyEvent.ACTION_DOWN) return true;
				if (e.getKeyCode() == KeyEvent.KEYCODE_DEL) tap(8); // VK_BACK
				else if (e.getKeyCode() == KeyEvent.KEYCODE_ENTER) tap(13); // VK_RETURN
				else if (e.getUnicodeChar() != 0) type((char) e.getUnicodeChar());
				return true;
			}
		};
	}

	private void postKeyAt(long t, int vk, boolean down) {
		// Times are on the uptimeMillis clock that postAtTime expects; callbacks run in order on
		// the main thread.
		handler.postAtTime(() -> keys.key(vk, down), t);
	}

	/**
	 * Queue the press/release pair for one key, shifted so it never overlaps the
	 * previous one.
	 */
	private void press(int vk, boolean shift) {
		// Start at the later of now and the previous key's slot. With now=1000 and next=1070,
		// Shift goes down at 1070, the key at 1075, the key up at 1115, Shift up at 1120, and the
		// next key may start at 1150.
		long t = Math.max(SystemClock.uptimeMillis(), next);
		if (shift) postKeyAt(t, 16, true); // VK_SHIFT
		postKeyAt(t + 5, vk, true);
		postKeyAt(t + 5 + HOLD_MS, vk, false);
		if (shift) postKeyAt(t + 5 + HOLD_MS + 5, 16, false); // VK_SHIFT
		// GAP_MS must stay above HOLD_MS + 10, or the Shift release of one key falls after the
		// start of the next.
		next = t + GAP_MS;
	}

	private void tap(int vk) {
		press(vk, false);
	}

	/** Type one character, holding Shift itself where the mapping needs it. */
	private void type(char ch) {
		boolean shift = false;
		// Zero marks a character with no mapping.
		int vk = 0;
		if (ch >= 'a' && ch <= 'z') {
			// Lowercase letters use the same key code as uppercase, without Shift.
			vk = 'A' + (ch - 'a');
		} else if (ch >= 'A' && ch <= 'Z') {
			vk = ch; // VK_A..VK_Z are ASCII 'A'..'Z'
			shift = true;
		} else if (ch >= '0' && ch <= '9') {
			vk = ch;
		} else {
			switch (ch) {
				case ' ': vk = 32; break; // VK_SPACE
				case '-': vk = 0xBD; break;
				case '_': vk = 0xBD; shift = true; break;
				case '=': vk = 0xBB; break;
				case '+': vk = 0xBB; shift = true; break;
				case '.': vk = 0xBE; break;
				case ',': vk = 0xBC; break;
				case '<': vk = 0xBC; shift = true; break;
				case '/': vk = 0xBF; break;
				case '?': vk = 0xBF; shift = true; break;
				case ';': vk = 0xBA; break;
				case ':': vk = 0xBA; shift = true; break;
				case '\'': vk = 0xDE; break;
				case '"': vk = 0xDE; shift = true; break;
				case '@': vk = '2'; shift = true; break;
				case '#': vk = '3'; shift = true; break;
				case '!': vk = '1'; shift = true; break;
				case '(': vk = '9'; shift = true; break;
				case ')': vk = '0'; shift = true; break;
			}
		}
		if (vk == 0) {
			// Characters without a key mapping are dropped.
			Log.d("TextSink", "no key for U+" + String.format("%04X", (int) ch) + ", dropped");
			return;
		}
		press(vk, shift);
	}

	/** Show or hide the soft keyboard. */
	void toggle() {
		var imm = (InputMethodManager) getContext()
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		if (imm == null) return;
		// Hide only when this view holds both focus and the IME; otherwise focus it and show the
		// keyboard.
		if (isFocused() && imm.isActive(this)) {
			imm.hideSoftInputFromWindow(getWindowToken(), 0);
			clearFocus();
		} else {
			requestFocus();
			imm.showSoftInput(this, InputMethodManager.SHOW_FORCED);
		}
	}
}
