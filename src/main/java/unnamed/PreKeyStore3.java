/*
 * Lookup, existence check and removal of pre-key entries by integer id.
 */
package unnamed;

public interface PreKeyStore3 {

    SerializedSession loadPreKey(int preKeyId) throws InvalidPreKeyException;

    boolean containsPreKey(int preKeyId);

    void removePreKey(int preKeyId);
}
