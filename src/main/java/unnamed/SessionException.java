/*
 * Checked exception carrying an id set at construction, plus public numeric fields that callers
 * fill afterwards.
 */
package unnamed;

public final class SessionException extends Exception {

    public int id;
    public int statusCode;
    public int minVersion;
    public int maxVersion;
    public int tokenValue;
    public int nonceValue;

    public SessionException(int id) {
        this.id = id;
    }
}
