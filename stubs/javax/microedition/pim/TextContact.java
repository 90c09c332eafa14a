/* Part of the stand-in for JSR-75's javax.microedition.pim (MicroEmulator lacks it, no registry serves it): a contact of TextContactList. Not a JSR-75 class. */
package javax.microedition.pim;

import java.util.Vector;

final class TextContact implements Contact {

    /** One value: its field, attributes and value (String, String[] or Long). */
    private static final class Value {
        final int field;
        int attributes;
        Object value;

        Value(int field, int attributes, Object value) {
            this.field = field;
            this.attributes = attributes;
            this.value = value;
        }
    }

    private final TextContactList list;
    private final Vector values = new Vector();

    /** True once the contact is in the list's file. */
    boolean stored;

    TextContact(TextContactList list) {
        this.list = list;
    }

    public int[] getFields() {
        Vector fields = new Vector();
        for (int i = 0; i < values.size(); i++) {
            Integer f = new Integer(((Value) values.elementAt(i)).field);
            if (!fields.contains(f)) {
                fields.addElement(f);
            }
        }
        int[] result = new int[fields.size()];
        for (int i = 0; i < result.length; i++) {
            result[i] = ((Integer) fields.elementAt(i)).intValue();
        }
        return result;
    }

    public int countValues(int field) {
        int n = 0;
        for (int i = 0; i < values.size(); i++) {
            if (((Value) values.elementAt(i)).field == field) {
                n++;
            }
        }
        return n;
    }

    private Value value(int field, int index) {
        int n = 0;
        for (int i = 0; i < values.size(); i++) {
            Value v = (Value) values.elementAt(i);
            if (v.field == field && n++ == index) {
                return v;
            }
        }
        throw new IndexOutOfBoundsException("no value " + index + " of field " + field);
    }

    public String getString(int field, int index) {
        Object v = value(field, index).value;
        if (!(v instanceof String)) {
            throw new IllegalArgumentException("field " + field + " is not a string");
        }
        return (String) v;
    }

    public String[] getStringArray(int field, int index) {
        Object v = value(field, index).value;
        if (!(v instanceof String[])) {
            throw new IllegalArgumentException("field " + field + " is not a string array");
        }
        return (String[]) v;
    }

    public long getDate(int field, int index) {
        Object v = value(field, index).value;
        if (!(v instanceof Long)) {
            throw new IllegalArgumentException("field " + field + " is not a date");
        }
        return ((Long) v).longValue();
    }

    public int getAttributes(int field, int index) {
        return value(field, index).attributes;
    }

    public void addString(int field, int attributes, String value) {
        values.addElement(new Value(field, attributes, value));
    }

    public void setString(int field, int index, int attributes, String value) {
        Value v = value(field, index);
        v.attributes = attributes;
        v.value = value;
    }

    public void removeValue(int field, int index) {
        values.removeElement(value(field, index));
    }

    public void commit() throws PIMException {
        list.commit(this);
    }

    /** True if every value of matching is contained (ignoring case) in a value of the same field here. */
    boolean matches(Contact matching) {
        int[] fields = matching.getFields();
        for (int f = 0; f < fields.length; f++) {
            for (int i = 0; i < matching.countValues(fields[f]); i++) {
                Object want = ((TextContact) matching).value(fields[f], i).value;
                boolean found = false;
                for (int j = 0; j < countValues(fields[f]) && !found; j++) {
                    found = contains(value(fields[f], j).value, want);
                }
                if (!found) {
                    return false;
                }
            }
        }
        return true;
    }

    private static boolean contains(Object have, Object want) {
        if (want instanceof String && have instanceof String) {
            return ((String) have).toLowerCase().indexOf(((String) want).toLowerCase()) != -1;
        }
        if (want instanceof String[] && have instanceof String[]) {
            String[] h = (String[]) have;
            String[] w = (String[]) want;
            for (int i = 0; i < w.length; i++) {
                if (w[i] != null && (i >= h.length || !contains(h[i], w[i]))) {
                    return false;
                }
            }
            return true;
        }
        return want != null && want.equals(have);
    }
}
