package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Hashtable;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStoreException;

/**
 * The settings of the application, kept in the "settings" record store.
 *
 * Each setting is one record: the int key, a type tag and the value. Values are
 * Integer, Long, Boolean or String; a setting that was never stored (or was removed)
 * reads as its default. Read values are cached in memory; when another MIDlet shares
 * the store, every change is announced to it through the registered session manager
 * (packet 18, see encode() and delete()).
 */
public final class PrivacyStore {
    private static final String storeName = "settings";

    private static final byte typeInt = 1;
    private static final byte typeLong = 2;
    private static final byte typeBoolean = 3;
    private static final byte typeString = 4;

    private static final Integer intZero = new Integer(0);
    private static final Integer intOne = new Integer(1);
    private static final Integer intMinusOne = new Integer(-1);
    private static final Long longZero = new Long(0L);

    // default of each key; null for the settings that have none
    private static final Object[] defaults = new Object[96];

    // Integer key -> value read from or written to the store
    private static Hashtable values;
    // Integer key -> Integer record id, for every setting that has a record
    private static Hashtable recordIds;

    // told of every change, so the other side can drop its cached value
    private static ChatSessionManager listener;

    static {
        defaults[0] = ""; // the push name and (11) the status text: the input screens edit them
        defaults[1] = intZero;
        defaults[3] = intMinusOne;
        defaults[4] = intZero;
        defaults[6] = Boolean.FALSE;
        defaults[7] = longZero;
        defaults[10] = longZero;
        defaults[11] = "";
        defaults[16] = Boolean.FALSE;
        defaults[20] = intOne;
        defaults[22] = intOne;
        defaults[23] = Boolean.FALSE;
        defaults[24] = intOne;
        defaults[26] = intOne;
        defaults[28] = longZero;
        defaults[29] = longZero;
        defaults[30] = Boolean.FALSE;
        defaults[31] = Boolean.FALSE;
        defaults[32] = Boolean.FALSE;
        defaults[33] = Boolean.FALSE;
        defaults[36] = longZero;
        defaults[40] = longZero; // the time of Archive all chats (0: none)
        defaults[42] = longZero;
        defaults[43] = longZero;
        defaults[45] = intMinusOne;
        defaults[47] = longZero;
        defaults[56] = Boolean.FALSE;
        defaults[64] = intZero;
        defaults[65] = intZero;
        defaults[66] = intZero;
        defaults[67] = longZero;
        defaults[68] = Boolean.FALSE;
        defaults[70] = intMinusOne;
        defaults[71] = intZero;
        defaults[72] = intZero;
        defaults[77] = Boolean.FALSE;
        defaults[78] = "On";
        defaults[80] = intZero;
        defaults[84] = longZero;
        defaults[91] = intZero;
        defaults[92] = longZero;
        defaults[95] = intZero;

        // the server-tunable limits (13, 14, 15, 52..55, 69, 76)
        SettingEntry[] configDefaults = ConfigDefaults.loadDefaults();
        for (int i = 0; i < configDefaults.length; i++) {
            defaults[SettingEntry.getIndex(configDefaults[i])] = SettingEntry.getValue(configDefaults[i]);
        }
    }

    private PrivacyStore() {
    }

    /** Reads the whole store again, dropping all cached values. */
    public static synchronized void init() {
        try {
            load();
        } catch (RecordStoreException e) {
            AppUtils.logEntry(5318660925913045767L, new Object[]{e + ""});
        }
    }

    public static synchronized void register(ChatSessionManager manager) {
        listener = manager;
    }

    /** The message that tells the other side that key now has the given record (0: removed). */
    public static byte[] encode(int key, int recordId) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream(8);
        DataOutputStream out = new DataOutputStream(bytes);
        try {
            out.writeInt(key);
            out.writeInt(recordId);
        } catch (IOException e) {
            throw new RuntimeException(e.toString());
        }
        return bytes.toByteArray();
    }

    /** Drops the cached value of the key named by an encode() message and reads it back from the store. */
    public static synchronized void delete(byte[] data) throws RecordStoreException {
        int key;
        int recordId;
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
        try {
            key = in.readInt();
            recordId = in.readInt();
        } catch (IOException e) {
            throw new RecordStoreException("bad settings change " + e);
        }
        if (recordIds == null) {
            return;
        }
        Integer k = new Integer(key);
        values.remove(k);
        if (recordId == 0) {
            recordIds.remove(k);
        } else {
            recordIds.put(k, new Integer(recordId));
            read(key);
        }
    }

    // ---- reading

    public static Object getValue(int key) {
        try {
            return read(key);
        } catch (RecordStoreException e) {
            AppUtils.logEntry(-3094172257660211372L, new Object[]{key + "", e + ""});
            return defaults[key];
        }
    }

    public static Object get(int key) {
        return getValue(key);
    }

    public static Object getSetting(int key) {
        return getValue(key);
    }

    public static Object getIntSetting(int key) {
        return getValue(key);
    }

    public static int getInt(int key) throws RecordStoreException {
        return ((Integer)read(key)).intValue();
    }

    public static long getLong(int key) throws RecordStoreException {
        return ((Long)read(key)).longValue();
    }

    public static long getLastCheck(int key) throws RecordStoreException {
        return getLong(key);
    }

    public static String getString(int key) throws RecordStoreException {
        return (String)read(key);
    }

    public static boolean getFlag(int key) throws RecordStoreException {
        return ((Boolean)read(key)).booleanValue();
    }

    // ---- writing

    /** Sets an int setting; a yes/no setting (Boolean default) takes a choice's 0 or 1 as false or true. */
    public static void set(int key, int value) throws RecordStoreException {
        put(key, defaults[key] instanceof Boolean ? (Object) (value != 0 ? Boolean.TRUE : Boolean.FALSE) : new Integer(value));
    }

    public static void setLong(int key, long value) throws RecordStoreException {
        put(key, new Long(value));
    }

    public static void record(int key, long value) throws RecordStoreException {
        setLong(key, value);
    }

    public static void setLastCheck(int key, long value) throws RecordStoreException {
        setLong(key, value);
    }

    public static void setBoolean(int key, boolean value) throws RecordStoreException {
        put(key, value ? Boolean.TRUE : Boolean.FALSE);
    }

    public static void setFlag(int key, boolean value) throws RecordStoreException {
        setBoolean(key, value);
    }

    public static void putBoolean(int key, boolean value) throws RecordStoreException {
        setBoolean(key, value);
    }

    public static void setString(int key, String value) throws RecordStoreException {
        put(key, value);
    }

    public static void remove(int key) throws RecordStoreException {
        put(key, null);
    }

    public static void removeSetting(int key) throws RecordStoreException {
        remove(key);
    }

    public static void clearFlag(int key) throws RecordStoreException {
        remove(key);
    }

    /** Stores all the entries at once; an entry with a null value is removed. */
    public static void storeEntries(SettingEntry[] entries) throws RecordStoreException {
        int[] keys = new int[entries.length];
        Object[] newValues = new Object[entries.length];
        for (int i = 0; i < entries.length; i++) {
            keys[i] = SettingEntry.getIndex(entries[i]);
            newValues[i] = SettingEntry.getValue(entries[i]);
        }
        write(keys, newValues);
    }

    public static void setAll(SettingEntry[] entries) throws RecordStoreException {
        storeEntries(entries);
    }

    public static void saveSettings(SettingEntry[] entries) throws RecordStoreException {
        storeEntries(entries);
    }

    private static void put(int key, Object value) throws RecordStoreException {
        write(new int[]{key}, new Object[]{value});
    }

    // ---- the record store

    private static javax.microedition.rms.RecordStore open() throws RecordStoreException {
        return javax.microedition.rms.RecordStore.openRecordStore(storeName, true);
    }

    private static void close(javax.microedition.rms.RecordStore rs) {
        try {
            rs.closeRecordStore();
        } catch (RecordStoreException e) {
            AppUtils.logEntry(-6627163790441725203L, new Object[]{e + ""});
        }
    }

    private static void ensureLoaded() throws RecordStoreException {
        if (recordIds == null) {
            load();
        }
    }

    private static void load() throws RecordStoreException {
        Hashtable newValues = new Hashtable();
        Hashtable newIds = new Hashtable();
        javax.microedition.rms.RecordStore rs = open();
        try {
            RecordEnumeration records = rs.enumerateRecords(null, null, false);
            try {
                while (records.hasNextElement()) {
                    int recordId = records.nextRecordId();
                    byte[] data = rs.getRecord(recordId);
                    Integer key = new Integer(readKey(data));
                    newValues.put(key, readValue(data));
                    newIds.put(key, new Integer(recordId));
                }
            } finally {
                records.destroy();
            }
        } finally {
            close(rs);
        }
        values = newValues;
        recordIds = newIds;
        AppUtils.logEntry(2745091826163725394L, new Object[]{newIds.size() + ""});
    }

    private static synchronized Object read(int key) throws RecordStoreException {
        ensureLoaded();
        Integer k = new Integer(key);
        Object value = values.get(k);
        if (value != null) {
            return value;
        }
        Integer recordId = (Integer)recordIds.get(k);
        if (recordId == null) {
            return defaults[key];
        }
        javax.microedition.rms.RecordStore rs = open();
        try {
            value = readValue(rs.getRecord(recordId.intValue()));
        } finally {
            close(rs);
        }
        values.put(k, value);
        return value;
    }

    private static void write(int[] keys, Object[] newValues) throws RecordStoreException {
        int[] changedIds = new int[keys.length];
        ChatSessionManager manager;
        synchronized (PrivacyStore.class) {
            ensureLoaded();
            javax.microedition.rms.RecordStore rs = open();
            try {
                for (int i = 0; i < keys.length; i++) {
                    Integer k = new Integer(keys[i]);
                    Integer recordId = (Integer)recordIds.get(k);
                    if (newValues[i] == null) {
                        if (recordId != null) {
                            rs.deleteRecord(recordId.intValue());
                            recordIds.remove(k);
                        }
                        values.remove(k);
                        continue;
                    }
                    byte[] data = toRecord(keys[i], newValues[i]);
                    if (recordId != null) {
                        rs.setRecord(recordId.intValue(), data, 0, data.length);
                    } else {
                        recordId = new Integer(rs.addRecord(data, 0, data.length));
                        recordIds.put(k, recordId);
                    }
                    values.put(k, newValues[i]);
                    changedIds[i] = recordId.intValue();
                }
            } finally {
                close(rs);
            }
            manager = listener;
        }
        if (manager != null) {
            for (int i = 0; i < keys.length; i++) {
                manager.sendWithType(keys[i], changedIds[i]);
            }
        }
    }

    private static byte[] toRecord(int key, Object value) throws RecordStoreException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        try {
            out.writeInt(key);
            if (value instanceof Integer) {
                out.writeByte(typeInt);
                out.writeInt(((Integer)value).intValue());
            } else if (value instanceof Long) {
                out.writeByte(typeLong);
                out.writeLong(((Long)value).longValue());
            } else if (value instanceof Boolean) {
                out.writeByte(typeBoolean);
                out.writeBoolean(((Boolean)value).booleanValue());
            } else if (value instanceof String) {
                out.writeByte(typeString);
                out.writeUTF((String)value);
            } else {
                throw new RecordStoreException("setting " + key + " of unknown type " + value.getClass().getName());
            }
        } catch (IOException e) {
            throw new RecordStoreException("setting " + key + ": " + e);
        }
        return bytes.toByteArray();
    }

    private static int readKey(byte[] data) throws RecordStoreException {
        try {
            return new DataInputStream(new ByteArrayInputStream(data)).readInt();
        } catch (IOException e) {
            throw new RecordStoreException("bad settings record: " + e);
        }
    }

    private static Object readValue(byte[] data) throws RecordStoreException {
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
        try {
            int key = in.readInt();
            byte type = in.readByte();
            switch (type) {
            case typeInt:
                return new Integer(in.readInt());
            case typeLong:
                return new Long(in.readLong());
            case typeBoolean:
                return in.readBoolean() ? Boolean.TRUE : Boolean.FALSE;
            case typeString:
                return in.readUTF();
            default:
                throw new RecordStoreException("setting " + key + " of unknown type " + type);
            }
        } catch (IOException e) {
            throw new RecordStoreException("bad settings record: " + e);
        }
    }
}
