/* Stand-in for JSR-75's javax.microedition.pim.PIM, which MicroEmulator lacks and no registry serves: only the members this project calls. */
package javax.microedition.pim;

/**
 * The phone's contacts: one list, "Contacts", read from a text file, one contact a
 * line: "name<TAB>number[<TAB>number...]" (UTF-8). The file is the system property
 * pim.contacts, by default contacts.txt in the working folder; a missing file means
 * no contacts.
 */
public abstract class PIM {

    public static final int CONTACT_LIST = 1;

    public static final int READ_WRITE = 3;

    private static PIM instance;

    protected PIM() {
    }

    public static synchronized PIM getInstance() {
        if (instance == null) {
            instance = new PIM() {
            };
        }
        return instance;
    }

    /** The names of the lists of that type: {"Contacts"} for CONTACT_LIST, none for others. */
    public String[] listPIMLists(int type) {
        if (type == CONTACT_LIST) {
            return new String[] { TextContactList.NAME };
        }
        return new String[0];
    }

    /** Only the contact list "Contacts"; mode is not checked. */
    public ContactList openPIMList(int type, int mode, String name) throws PIMException {
        if (type != CONTACT_LIST || !TextContactList.NAME.equals(name)) {
            throw new PIMException("no list " + name + " of type " + type);
        }
        return new TextContactList();
    }
}
