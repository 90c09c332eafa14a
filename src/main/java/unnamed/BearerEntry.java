package unnamed;

/**
 * One typed value of a bearer.
 */
final class BearerEntry {

    private int type;
    private String value;
    private int length;

    final void setType(int type) {
        this.type = type;
    }

    final void setValue(String value) {
        this.value = value;
    }

    final void setLength(int length) {
        this.length = length;
    }
}
