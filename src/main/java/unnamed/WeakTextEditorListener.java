/*
 * Forwards TextEditor input actions to a delegate held only through a WeakReference, so this
 * adapter does not keep it reachable. Once the delegate is collected, actions are dropped.
 */
package unnamed;

import com.nokia.mid.ui.TextEditor;
import com.nokia.mid.ui.TextEditorListener;

import java.lang.ref.WeakReference;

final class WeakTextEditorListener implements TextEditorListener {
    private WeakReference listener;

    public WeakTextEditorListener(TextEditorListener delegate) {
        this.listener = new WeakReference(delegate);
    }

    public final void inputAction(TextEditor editor, int action) {
        TextEditorListener listener;
        if ((listener = (TextEditorListener)this.listener.get()) != null) {
            listener.inputAction(editor, action);
        }
    }
}
