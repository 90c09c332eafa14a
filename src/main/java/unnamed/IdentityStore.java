/*
 * Contract for a store that gives the local registration id and identity key pair, and saves or
 * checks records keyed by address.
 */
package unnamed;

public interface IdentityStore {

    public int getRegistrationId();

    public IdentityKeyPair getIdentityKeyPair();

    void storeSession(String address, EcPrivateKey record);

    boolean containsSession(String address, EcPrivateKey record);
}
