/*
 * Joins the identity, pre-key, session and signed pre-key store contracts into one type.
 */
package unnamed;

public interface SignalStore extends IdentityStore, PreKeyStore3, SessionStorage, SignedPreKeyStorage {
}
