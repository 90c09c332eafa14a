/*
 * Callback set for url, title, label, text, hint and key events plus start and finish
 * notifications.
 */
package unnamed;

public interface BrowserListener {
    void onUrl(String url);
    void onTitle(String title);
    void onLabel(String label);
    void onText(String text);
    void onHint(String text);
    void onKey(byte keyCode);
    void onStart();
    void onFinish();
}
