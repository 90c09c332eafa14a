package unnamed;

import java.util.Calendar;
import java.util.Date;
import java.util.Vector;

import javax.microedition.pim.Contact;
import javax.microedition.pim.ContactList;
import javax.microedition.pim.PIM;
import javax.microedition.pim.PIMException;

/**
 * A contact card (vCard) as sent in a contact message: its phone numbers,
 * its photo and the phone book contact made from it; and the card made from
 * the chosen fields of a phone book contact.
 */
public final class ContactRecord {
    // the phone book list of the contact made last, open until it is saved
    private static ContactList openList = null;

    /** The phone number lines of the card, each as "TEL;type=TYPE:number"; null if none. */
    public String[] phoneValues;

    /** The number of phone numbers. */
    public int phoneCount;

    // the lines of the card, folded lines joined
    private final Vector lines;

    public ContactRecord(String vcard) {
        this.lines = unfold(vcard);

        Vector phones = new Vector();
        for (int i = 0; i < this.lines.size(); i++) {
            String line = (String) this.lines.elementAt(i);
            if (nameOf(line).equals("TEL")) {
                phones.addElement("TEL;type=" + phoneType(line) + ":" + valueOf(line));
            }
        }

        if (phones.size() > 0) {
            this.phoneValues = new String[phones.size()];
            phones.copyInto(this.phoneValues);
        }
        this.phoneCount = phones.size();
    }

    // The photo of the card, base64 encoded; null if it has none
    public static String photoUrlFor(String vcard) {
        Vector lines = unfold(vcard);
        for (int i = 0; i < lines.size(); i++) {
            String line = (String) lines.elementAt(i);
            if (nameOf(line).equals("PHOTO")) {
                return line.substring(line.indexOf(':') + 1).trim();
            }
        }
        return null;
    }

    /** A new phone book contact with the fields of the card; saveContact adds it to the phone book. */
    public final Contact toContact() {
        ContactList list;
        try {
            list = openContactList();
        } catch (PIMException e) {
            throw new IllegalStateException(e.toString());
        }

        Contact contact = list.createContact();
        String formattedName = null;
        String name = null;

        for (int i = 0; i < this.lines.size(); i++) {
            String line = (String) this.lines.elementAt(i);
            String field = nameOf(line);
            String value = unescape(valueOf(line));

            if (field.equals("FN")) {
                formattedName = value;
            } else if (field.equals("N")) {
                name = joinName(valueOf(line));
            } else if (field.equals("TEL")) {
                addIfAllowed(list, contact, Contact.TEL, attributeOf(phoneType(line)), value);
            } else if (field.equals("EMAIL")) {
                addIfAllowed(list, contact, Contact.EMAIL, Contact.ATTR_NONE, value);
            } else if (field.equals("NOTE")) {
                addIfAllowed(list, contact, Contact.NOTE, Contact.ATTR_NONE, value);
            } else if (field.equals("ORG")) {
                addIfAllowed(list, contact, Contact.ORG, Contact.ATTR_NONE, value);
            } else if (field.equals("TITLE")) {
                addIfAllowed(list, contact, Contact.TITLE, Contact.ATTR_NONE, value);
            } else if (field.equals("URL")) {
                addIfAllowed(list, contact, Contact.URL, Contact.ATTR_NONE, value);
            } else if (field.equals("NICKNAME")) {
                addIfAllowed(list, contact, Contact.NICKNAME, Contact.ATTR_NONE, value);
            }
        }

        if (formattedName == null) {
            formattedName = name;
        }
        if (formattedName != null && formattedName.length() > 0) {
            contact.addString(Contact.FORMATTED_NAME, Contact.ATTR_NONE, formattedName);
        }
        return contact;
    }

    // The most values that one field of the contact has
    public static int maxValueCount(Contact contact) {
        int[] fields = contact.getFields();
        int max = 0;
        for (int i = 0; i < fields.length; i++) {
            max = Math.max(max, contact.countValues(fields[i]));
        }
        return max;
    }

    // Adds the contact made by toContact to the phone book
    public static void saveContact(Contact contact) throws PIMException {
        try {
            contact.commit();
        } finally {
            closeContactList();
        }
    }

    /** The card of the contact with the fields whose entries are checked. */
    public static String collectEntries(Contact contact, FieldEntry[][] entries) {
        StringBuffer card = new StringBuffer("BEGIN:VCARD\r\nVERSION:3.0\r\n");
        card.append("FN:").append(escape(ContactEditScreen.displayName(contact).trim())).append("\r\n");

        for (int i = 0; i < entries.length; i++) {
            for (int j = 0; j < entries[i].length; j++) {
                FieldEntry entry = entries[i][j];
                if (entry == null || !entry.checked) {
                    continue;
                }
                appendField(card, contact, entry);
            }
        }

        card.append("END:VCARD\r\n");
        return card.toString();
    }

    private static void appendField(StringBuffer card, Contact contact, FieldEntry entry) {
        switch (entry.type) {
            case Contact.TEL: {
                String number = entry.value != null ? entry.value : contact.getString(Contact.TEL, entry.index);
                int attribute = entry.value != null ? entry.attribute : contact.getAttributes(Contact.TEL, entry.index);
                card.append("TEL;type=").append(typeOf(attribute)).append(':').append(escape(number)).append("\r\n");
                break;
            }
            case Contact.EMAIL:
                card.append("EMAIL:").append(escape(contact.getString(entry.type, entry.index))).append("\r\n");
                break;
            case Contact.NOTE:
                card.append("NOTE:").append(escape(contact.getString(entry.type, entry.index))).append("\r\n");
                break;
            case Contact.ORG:
                card.append("ORG:").append(escape(contact.getString(entry.type, entry.index))).append("\r\n");
                break;
            case Contact.TITLE:
                card.append("TITLE:").append(escape(contact.getString(entry.type, entry.index))).append("\r\n");
                break;
            case Contact.URL:
                card.append("URL:").append(escape(contact.getString(entry.type, entry.index))).append("\r\n");
                break;
            case Contact.NICKNAME:
                card.append("NICKNAME:").append(escape(contact.getString(entry.type, entry.index))).append("\r\n");
                break;
            case Contact.FORMATTED_ADDR:
                card.append("LABEL:").append(escape(contact.getString(entry.type, entry.index))).append("\r\n");
                break;
            case Contact.BIRTHDAY: {
                Calendar date = Calendar.getInstance();
                date.setTime(new Date(contact.getDate(entry.type, entry.index)));
                card.append("BDAY:").append(date.get(Calendar.YEAR)).append('-')
                    .append(twoDigits(date.get(Calendar.MONTH) + 1)).append('-')
                    .append(twoDigits(date.get(Calendar.DAY_OF_MONTH))).append("\r\n");
                break;
            }
            case Contact.ADDR: {
                String[] parts = contact.getStringArray(entry.type, entry.index);
                card.append("ADR:");
                for (int k = 0; k < parts.length; k++) {
                    if (k > 0) {
                        card.append(';');
                    }
                    if (parts[k] != null) {
                        card.append(escape(parts[k]));
                    }
                }
                card.append("\r\n");
                break;
            }
            default:
                break;
        }
    }

    // Adds the value if the list supports the field and it has room for one more value
    private static void addIfAllowed(ContactList list, Contact contact, int field, int attributes, String value) {
        if (!list.isSupportedField(field)) {
            return;
        }
        int max = list.maxValues(field);
        if (max != -1 && contact.countValues(field) >= max) {
            return;
        }
        contact.addString(field, attributes, value);
    }

    private static String twoDigits(int value) {
        return value < 10 ? "0" + value : String.valueOf(value);
    }

    private static synchronized ContactList openContactList() throws PIMException {
        closeContactList();
        PIM pim = PIM.getInstance();
        openList = (ContactList) pim.openPIMList(PIM.CONTACT_LIST, PIM.READ_WRITE, pim.listPIMLists(PIM.CONTACT_LIST)[0]);
        return openList;
    }

    private static synchronized void closeContactList() {
        if (openList != null) {
            try {
                openList.close();
            } catch (PIMException e) {
                AppUtils.logEntry(-3286039232670976340L, new Object[] { e + "" });
            }
            openList = null;
        }
    }

    // The lines of the card; a line that starts with a space or tab goes on the one before
    private static Vector unfold(String vcard) {
        Vector lines = new Vector();
        if (vcard == null) {
            return lines;
        }
        int start = 0;
        while (start < vcard.length()) {
            int end = vcard.indexOf('\n', start);
            if (end == -1) {
                end = vcard.length();
            }
            String line = vcard.substring(start, end);
            if (line.endsWith("\r")) {
                line = line.substring(0, line.length() - 1);
            }
            if (line.length() > 0 && (line.charAt(0) == ' ' || line.charAt(0) == '\t') && lines.size() > 0) {
                int last = lines.size() - 1;
                lines.setElementAt((String) lines.elementAt(last) + line.substring(1), last);
            } else if (line.length() > 0) {
                lines.addElement(line);
            }
            start = end + 1;
        }
        return lines;
    }

    // The name of the line's property, upper case, without group and parameters
    private static String nameOf(String line) {
        int colon = line.indexOf(':');
        int semicolon = line.indexOf(';');
        int end = colon == -1 ? line.length() : colon;
        if (semicolon != -1 && semicolon < end) {
            end = semicolon;
        }
        String name = line.substring(0, end);
        int dot = name.indexOf('.');
        return name.substring(dot + 1).toUpperCase();
    }

    private static String valueOf(String line) {
        int colon = line.indexOf(':');
        return colon == -1 ? "" : line.substring(colon + 1);
    }

    // The first known type of a TEL line, OTHER if it has none
    private static String phoneType(String line) {
        int colon = line.indexOf(':');
        String params = (colon == -1 ? line : line.substring(0, colon)).toUpperCase();
        String[] known = { "CELL", "HOME", "WORK", "FAX", "PAGER", "ASST", "SMS" };
        for (int i = 0; i < known.length; i++) {
            if (params.indexOf(known[i]) != -1) {
                return known[i];
            }
        }
        return "OTHER";
    }

    private static int attributeOf(String type) {
        if (type.equals("CELL")) {
            return Contact.ATTR_MOBILE;
        } else if (type.equals("HOME")) {
            return Contact.ATTR_HOME;
        } else if (type.equals("WORK")) {
            return Contact.ATTR_WORK;
        } else if (type.equals("FAX")) {
            return Contact.ATTR_FAX;
        } else if (type.equals("PAGER")) {
            return Contact.ATTR_PAGER;
        } else if (type.equals("ASST")) {
            return Contact.ATTR_ASST;
        } else if (type.equals("SMS")) {
            return Contact.ATTR_SMS;
        }
        return Contact.ATTR_OTHER;
    }

    private static String typeOf(int attribute) {
        if ((attribute & Contact.ATTR_MOBILE) != 0) {
            return "CELL";
        } else if ((attribute & Contact.ATTR_HOME) != 0) {
            return "HOME";
        } else if ((attribute & Contact.ATTR_WORK) != 0) {
            return "WORK";
        } else if ((attribute & Contact.ATTR_FAX) != 0) {
            return "FAX";
        } else if ((attribute & Contact.ATTR_PAGER) != 0) {
            return "PAGER";
        } else if ((attribute & Contact.ATTR_ASST) != 0) {
            return "ASST";
        } else if ((attribute & Contact.ATTR_SMS) != 0) {
            return "SMS";
        }
        return "OTHER";
    }

    // "Last;First;Middle;Prefix;Suffix" as "Prefix First Middle Last Suffix"
    private static String joinName(String value) {
        String[] parts = DeviceInfo.split(value, ';');
        int[] order = { 3, 1, 2, 0, 4 };
        StringBuffer name = new StringBuffer();
        for (int i = 0; i < order.length; i++) {
            if (order[i] < parts.length && parts[order[i]].length() > 0) {
                if (name.length() > 0) {
                    name.append(AppConstants.space);
                }
                name.append(unescape(parts[order[i]]));
            }
        }
        return name.toString();
    }

    private static String unescape(String value) {
        StringBuffer out = new StringBuffer(value.length());
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            if (c == '\\' && i + 1 < value.length()) {
                char next = value.charAt(++i);
                out.append(next == 'n' || next == 'N' ? '\n' : next);
            } else {
                out.append(c);
            }
        }
        return out.toString();
    }

    private static String escape(String value) {
        if (value == null) {
            return "";
        }
        StringBuffer out = new StringBuffer(value.length());
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            if (c == '\n') {
                out.append("\\n");
            } else if (c == '\\' || c == ',' || c == ';') {
                out.append('\\').append(c);
            } else if (c != '\r') {
                out.append(c);
            }
        }
        return out.toString();
    }
}
