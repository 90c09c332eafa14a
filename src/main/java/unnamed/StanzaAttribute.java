/*
 * Immutable key and value pair for a stanza attribute, printed by toString in a quoted form.
 */
package unnamed;

public final class StanzaAttribute {

    public final String key;

    public final String value;

    public StanzaAttribute(String key, String value) {
        // Both parts are required: a null key or value throws NullPointerException, so readers
        // never see null.
        if (value == null || key == null) {
            throw new NullPointerException();
        } else {
            this.key = key;
            this.value = value;
        }
    }

    public final String toString() {
        return (new StringBuffer("KeyValue{key='")).append(this.key).append('\'')
                .append(", value='").append(this.value).append('\'')
                .append('}').toString();
    }

}
