package unnamed;

import javax.microedition.lcdui.Font;

/**
 * A short fixed text in front of an input field, such as the "+" before the
 * country calling code.
 */
final class PrefixLabel extends LinkTextItem {

    PrefixLabel(int flags, Font font, int color, String text) {
        super(text, font, color, flags);
        setMaxLines(1);
    }
}
