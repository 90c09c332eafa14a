/* Stand-in for Nokia's com.nokia.mid.ui.s40.TextEditorUtils (Nokia UI API, S40), which no registry serves: only the members this project calls, working on MIDP.
 * Copies go to the same in-memory clipboard as com.nokia.mid.ui.Clipboard. */
package com.nokia.mid.ui.s40;

import com.nokia.mid.ui.Clipboard;

public class TextEditorUtils {

    private TextEditorUtils() {
    }

    public static void copyToClipboard(String text) {
        Clipboard.copyToClipboard(text);
    }
}
