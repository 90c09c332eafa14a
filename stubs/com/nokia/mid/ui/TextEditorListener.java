/* Stand-in for Nokia's com.nokia.mid.ui.TextEditorListener (Nokia UI API), which no registry serves: only the members this project calls, working on MIDP. */
package com.nokia.mid.ui;

public interface TextEditorListener {
    /* Action bits (Nokia's values); the project tests them as literals. */
    int ACTION_CONTENT_CHANGE = 1;
    int ACTION_OPTIONS_CHANGE = 2;
    int ACTION_CARET_MOVE = 4;
    int ACTION_TRAVERSE_PREVIOUS = 8;
    int ACTION_TRAVERSE_NEXT = 16;
    int ACTION_PAINT_REQUEST = 32;
    int ACTION_DIRECTION_CHANGE = 64;
    int ACTION_INPUT_MODE_CHANGE = 128;
    int ACTION_LANGUAGE_CHANGE = 256;

    void inputAction(TextEditor textEditor, int actions);
}
