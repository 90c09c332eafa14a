/* Stand-in for Nokia's com.nokia.mid.ui.KeyboardVisibilityListener (Nokia UI API), which no registry serves: only the members this project calls, working on MIDP. */
package com.nokia.mid.ui;

public interface KeyboardVisibilityListener {
    void showNotify(int keyboardCategory);

    void hideNotify(int keyboardCategory);
}
