package ch.plum.ac2recomp;

import android.content.Context;
import android.view.View;

/** PLACEHOLDER: compile-only stand-in until the real cheat sheet lands. */
final class Ac2CheatSheet extends View {
    Ac2CheatSheet(Context c, Ac2Cheats cheats, Runnable onClose) {
        super(c);
    }
}
