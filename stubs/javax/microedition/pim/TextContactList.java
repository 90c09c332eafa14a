/* Part of the stand-in for JSR-75's javax.microedition.pim (MicroEmulator lacks it, no registry serves it): the contact list kept in the text file that PIM describes. Not a JSR-75 class. */
package javax.microedition.pim;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.Enumeration;
import java.util.Vector;

final class TextContactList implements ContactList {

    static final String NAME = "Contacts";

    private static final Object fileLock = new Object();

    private final Vector contacts = new Vector();
    private boolean closed;

    TextContactList() throws PIMException {
        synchronized (fileLock) {
            try {
                BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(file()), "UTF-8"));
                try {
                    String line;
                    while ((line = in.readLine()) != null) {
                        if (line.trim().length() > 0) {
                            contacts.addElement(parse(line, contacts.size() + 1));
                        }
                    }
                } finally {
                    in.close();
                }
            } catch (FileNotFoundException e) {
                // no file: no contacts
            } catch (IOException e) {
                throw new PIMException("cannot read " + file() + ": " + e.getMessage());
            }
        }
    }

    private static java.io.File file() {
        String path = System.getProperty("pim.contacts");
        return new java.io.File(path == null || path.length() == 0 ? "contacts.txt" : path);
    }

    private TextContact parse(String line, int uid) {
        TextContact c = new TextContact(this);
        int start = 0;
        int field = 0;
        while (start <= line.length()) {
            int tab = line.indexOf('\t', start);
            if (tab == -1) {
                tab = line.length();
            }
            String part = line.substring(start, tab).trim();
            if (field == 0) {
                c.addString(Contact.FORMATTED_NAME, Contact.ATTR_NONE, part);
            } else if (part.length() > 0) {
                c.addString(Contact.TEL, Contact.ATTR_MOBILE, part);
            }
            field++;
            start = tab + 1;
        }
        c.addString(Contact.UID, Contact.ATTR_NONE, Integer.toString(uid));
        c.stored = true;
        return c;
    }

    public Contact createContact() {
        return new TextContact(this);
    }

    public Enumeration items(Contact matching) throws PIMException {
        checkOpen();
        Vector found = new Vector();
        for (int i = 0; i < contacts.size(); i++) {
            TextContact c = (TextContact) contacts.elementAt(i);
            if (c.matches(matching)) {
                found.addElement(c);
            }
        }
        return found.elements();
    }

    /** A phone's contact has the fields of a card (the file keeps the name and the numbers; UID is the line's place). */
    public boolean isSupportedField(int field) {
        return field == Contact.FORMATTED_NAME || field == Contact.NAME || field == Contact.TEL || field == Contact.UID
                || field == Contact.EMAIL || field == Contact.NOTE || field == Contact.ORG || field == Contact.TITLE
                || field == Contact.URL || field == Contact.NICKNAME;
    }

    public int maxValues(int field) {
        return isSupportedField(field) ? -1 : 0;
    }

    public void close() throws PIMException {
        checkOpen();
        closed = true;
    }

    private void checkOpen() throws PIMException {
        if (closed) {
            throw new PIMException("list closed");
        }
    }

    /**
     * A new contact is added as a line at the end of the file; a changed one
     * rewrites the file. A line keeps the name and the numbers only.
     */
    void commit(TextContact c) throws PIMException {
        checkOpen();
        synchronized (fileLock) {
            try {
                if (!c.stored) {
                    Writer w = new OutputStreamWriter(new FileOutputStream(file(), true), "UTF-8");
                    try {
                        w.write(line(c));
                    } finally {
                        w.close();
                    }
                    c.addString(Contact.UID, Contact.ATTR_NONE, Integer.toString(contacts.size() + 1));
                    contacts.addElement(c);
                    c.stored = true;
                } else {
                    Writer w = new OutputStreamWriter(new FileOutputStream(file()), "UTF-8");
                    try {
                        for (int i = 0; i < contacts.size(); i++) {
                            w.write(line((TextContact) contacts.elementAt(i)));
                        }
                    } finally {
                        w.close();
                    }
                }
            } catch (IOException e) {
                throw new PIMException("cannot write " + file() + ": " + e.getMessage());
            }
        }
    }

    private static String line(TextContact c) {
        StringBuffer b = new StringBuffer();
        if (c.countValues(Contact.FORMATTED_NAME) > 0) {
            b.append(clean(c.getString(Contact.FORMATTED_NAME, 0)));
        } else if (c.countValues(Contact.NAME) > 0) {
            String[] parts = c.getStringArray(Contact.NAME, 0);
            for (int i = parts.length - 1; i >= 0; i--) {
                if (parts[i] != null && parts[i].length() > 0) {
                    b.append(b.length() > 0 ? " " : "").append(clean(parts[i]));
                }
            }
        }
        for (int i = 0; i < c.countValues(Contact.TEL); i++) {
            b.append('\t').append(clean(c.getString(Contact.TEL, i)));
        }
        return b.append('\n').toString();
    }

    private static String clean(String s) {
        return s == null ? "" : s.replace('\t', ' ').replace('\n', ' ').replace('\r', ' ');
    }
}
