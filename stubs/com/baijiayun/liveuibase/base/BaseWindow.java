// Stand-in for the Baijiayun live UI SDK's window base (liveuibase): the keys that the room's windows
// read as actions.
package com.baijiayun.liveuibase.base;

import android.util.SparseArray;
import android.view.KeyEvent;

public class BaseWindow {
    public enum KeyEventSymbolize {
        BACK
    }

    public static final SparseArray<KeyEventSymbolize> KEY_EVENT_ACTIONS = new SparseArray<>();

    static {
        KEY_EVENT_ACTIONS.put(KeyEvent.KEYCODE_BACK, KeyEventSymbolize.BACK);
        KEY_EVENT_ACTIONS.put(KeyEvent.KEYCODE_ESCAPE, KeyEventSymbolize.BACK);
    }
}
