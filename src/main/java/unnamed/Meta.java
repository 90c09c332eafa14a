/*
 * Holds two optional strings, each with a presence flag raised by its setter or by readFrom, and
 * moves them through the tagged stream. hasLabel reports that flag, so it is true after
 * setLabel(null).
 */
package unnamed;

import java.io.IOException;

public final class Meta implements ByteStreamable {
    
    private String label;
    private boolean labelSet;
    private String hint;
    private boolean hintSet;
    
    public Meta() {
    }
    
    public final String getLabel() {
        return label;
    }
    
    public final void setLabel(String value) {
        label = value;
        labelSet = true;
    }
    
    public final boolean hasLabel() {
        return labelSet;
    }
    
    public final String getHint() {
        return hint;
    }
    
    public final void setHint(String hint) {
        this.hint = hint;
        hintSet = true;
    }
    
    /**
     * label is sent as field 1 and hint as field 16, each only when flagged.
     */
    public final void writeTo(Output output) throws IOException {
        if (labelSet) {
            output.writeString(1, label);
        }
        if (hintSet) {
            output.writeString(16, hint);
        }
    }
    
    /**
     * Tag 10 is field 1 times 8 plus 2, and 130 is field 16 times 8 plus 2. Tag 0 ends the loop,
     * and any other tag is skipped.
     */
    public final void readFrom(FieldReader input) throws IOException {
        while (true) {
            int tag;
            switch (tag = input.readTag()) {
                case 0:
                    return;
                case 10:
                    label = input.readString();
                    labelSet = true;
                    break;
                case 130:
                    hint = input.readString();
                    hintSet = true;
                    break;
                default:
                    input.skipField(tag);
            }
        }
    }
}
