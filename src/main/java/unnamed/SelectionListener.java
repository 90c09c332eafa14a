/*
 * Callback receiving the TextInputField2 and an int selection value.
 */
package unnamed;

public interface SelectionListener {
    void onSelect(TextInputField2 editor, int selection);
}
