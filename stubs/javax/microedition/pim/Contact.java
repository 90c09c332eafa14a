/* Stand-in for JSR-75's javax.microedition.pim.Contact, which MicroEmulator lacks and no registry serves: only the members this project calls. */
package javax.microedition.pim;

/** A contact: fields, each with values and their attributes (JSR-75's constants). */
public interface Contact {

    int ADDR = 100;
    int BIRTHDAY = 101;
    int EMAIL = 103;
    int FORMATTED_ADDR = 104;
    int FORMATTED_NAME = 105;
    int NAME = 106;
    int NICKNAME = 107;
    int NOTE = 108;
    int ORG = 109;
    int PHOTO = 110;
    int PHOTO_URL = 111;
    int TEL = 115;
    int TITLE = 116;
    int UID = 117;
    int URL = 118;

    int ATTR_NONE = 0;
    int ATTR_ASST = 1;
    int ATTR_FAX = 4;
    int ATTR_HOME = 8;
    int ATTR_MOBILE = 16;
    int ATTR_OTHER = 32;
    int ATTR_PAGER = 64;
    int ATTR_SMS = 256;
    int ATTR_WORK = 512;

    /** The fields that have values. */
    int[] getFields();

    int countValues(int field);

    String getString(int field, int index);

    String[] getStringArray(int field, int index);

    long getDate(int field, int index);

    int getAttributes(int field, int index);

    void addString(int field, int attributes, String value);

    void setString(int field, int index, int attributes, String value);

    void removeValue(int field, int index);

    /** Saves the contact to its list's file. */
    void commit() throws PIMException;
}
