/* Stand-in for JSR-75's javax.microedition.pim.ContactList, which MicroEmulator lacks and no registry serves: only the members this project calls. */
package javax.microedition.pim;

import java.util.Enumeration;

public interface ContactList {

    /** A new contact, added to the list when committed. */
    Contact createContact();

    /**
     * The contacts that have, for each value of matching, a value of the same field
     * that contains it (ignoring case); a string array matches part by part.
     */
    Enumeration items(Contact matching) throws PIMException;

    /** Whether the list keeps values of the field. */
    boolean isSupportedField(int field);

    /** How many values of the field a contact may hold; -1 for no limit. */
    int maxValues(int field);

    void close() throws PIMException;
}
