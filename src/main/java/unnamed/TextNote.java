/*
 * Holds a text record of five strings and one byte array, each with a presence flag. There are no
 * setters, so readFrom alone fills the fields and writeTo re-emits the flagged ones. Only the text
 * has a getter.
 */
package unnamed;

import java.io.IOException;

public final class TextNote implements ByteStreamable {
    
    private String text;
    private boolean textSet;
    private String title;
    private boolean titleSet;
    private String author;
    private boolean authorSet;
    private String source;
    private boolean sourceSet;
    private String copyright;
    private boolean copyrightSet;
    private byte[] extra;
    private boolean extraSet;
    
    public TextNote() {
    }
    
    public final String getText() {
        return text;
    }
    
    /**
     * Field numbers skip 3: the strings go out as 1, 2, 4, 5 and 6, then the byte array as 16.
     */
    public final void writeTo(Output output) throws IOException {
        if (textSet) {
            output.writeString(1, text);
        }
        if (titleSet) {
            output.writeString(2, title);
        }
        if (authorSet) {
            output.writeString(4, author);
        }
        if (sourceSet) {
            output.writeString(5, source);
        }
        if (copyrightSet) {
            output.writeString(6, copyright);
        }
        if (extraSet) {
            output.writeBytes(16, extra);
        }
    }
    
    /**
     * Case values are the writeTo numbers times 8 plus 2, so 34 is field 4 and 130 is field 16. A
     * tag 26, field 3, falls through to skipField.
     */
    public final void readFrom(FieldReader input) throws IOException {
        while (true) {
            int tag;
            switch (tag = input.readTag()) {
                case 0:
                    return;
                case 10:
                    text = input.readString();
                    textSet = true;
                    break;
                case 18:
                    title = input.readString();
                    titleSet = true;
                    break;
                case 34:
                    author = input.readString();
                    authorSet = true;
                    break;
                case 42:
                    source = input.readString();
                    sourceSet = true;
                    break;
                case 50:
                    copyright = input.readString();
                    copyrightSet = true;
                    break;
                case 130:
                    extra = input.readBytes();
                    extraSet = true;
                    break;
                default:
                    input.skipField(tag);
            }
        }
    }
}
