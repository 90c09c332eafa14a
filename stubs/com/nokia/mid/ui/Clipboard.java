/* Stand-in for Nokia's com.nokia.mid.ui.Clipboard (Nokia UI API), which no registry serves: only the members this project calls, working on MIDP.
 * The clipboard is kept in memory. */
package com.nokia.mid.ui;

public class Clipboard {
    private static String contents = "";

    private Clipboard() {
    }

    public static synchronized void copyToClipboard(String text) {
        if (text == null) {
            throw new NullPointerException();
        }
        contents = text;
    }
}
