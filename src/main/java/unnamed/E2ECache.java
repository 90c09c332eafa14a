/*
 * Stores per-contact key and session data in files that each begin with a fixed header: magic
 * bytes, a version byte, a key-present flag, a 33-byte key slot, a 32-byte filler slot and an
 * 8-byte timestamp. Session records sit after that header, and the int right after the header of
 * store 0's file is read as the stored version. Two LRU caches sit in front of the files:
 * sessionCache holds decoded session records and identityCache holds identity entries, both under
 * keys built from store and id. Saves and truncations refresh or drop the matching cache entries
 * so reads do not return outdated records. The load and save methods log I/O failures rather than
 * throw them, so callers get null, -1 or an empty record instead.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

import javax.microedition.io.file.FileConnection;

public final class E2ECache {
    /**
     * Byte length of the common header; session data and the version int both start right after
     * it.
     */
    private static final int headerSize;
    /**
     * Equal to headerSize, so the version int occupies the first 4 bytes after the header.
     */
    private static final int versionOffset;
    static final int payloadOffset;
    /**
     * Placeholder written into the 33-byte key slot when no key is present; loadRecord treats a
     * key equal to it as absent.
     */
    private static final byte[] signature;
    /**
     * Filler written into the 32-byte slot after the key in every header written here.
     */
    private static final byte[] emptyHash;
    /**
     * -1 means not known; only a positive value is treated as cached by readStoredVersion.
     */
    private int storedVersion = -1;
    /**
     * Memoized result of loadRecord("self"); cleared by reset.
     */
    private IdentityKeyPair selfRecord;
    /**
     * Holds CacheEntry objects whose size() is the record's stored byte length; created with 4096.
     */
    private final LruCache sessionCache = new LruCache(4096);
    /**
     * Holds IdentityEntry objects keyed with store 0; created with 10.
     */
    private final LruCache identityCache = new LruCache(10);

    /**
     * Returns the int stored right after the header of store 0's file for id and caches it in
     * storedVersion. The cached value is not keyed by id, so once positive it is returned for any
     * id until reset clears it.
     */
    public final int readStoredVersion(String id) {
        FileConnection fileConnection;
        // A read value of zero or below is stored but not reused, so it is read again from the
        // file on the next call.
        if (this.storedVersion > 0) {
            AppUtils.logEntry(-2282894680803434813L, new Object[]{new StringBuffer().append(this.storedVersion).toString()});
            return this.storedVersion;
        } else {
            long startTime = System.currentTimeMillis();
            fileConnection = null;
            DataInputStream dataInputStream = null;
            try {
                fileConnection = AppUtils.openFileConnection(Config.getFilePath(id, 0), 1);
                // The file must hold at least headerSize + 4 bytes; a shorter or missing file
                // returns -1 without changing storedVersion.
                if (fileConnection.exists() && fileConnection.fileSize() >= (long) (E2ECache.versionOffset + 4)) {
                    (dataInputStream = fileConnection.openDataInputStream()).skip((long) E2ECache.versionOffset);
                    this.storedVersion = dataInputStream.readInt();
                    Object[] logArgs = new Object[2];
                    logArgs[0] = new StringBuffer().append(this.storedVersion).toString();
                    logArgs[1] = new StringBuffer().append(System.currentTimeMillis() - startTime).toString();
                    AppUtils.logEntry(-8354483549682158451L, logArgs);
                    return this.storedVersion;
                }
                int i = -1;
                return i;
            } catch (IOException e) {
                AppUtils.logEntry(-6909120903800646257L, new Object[]{new StringBuffer().append(e).toString()});
            } finally {
                AppUtils.closeInput(dataInputStream);
                AppUtils.closeConnection(fileConnection);
            }
            // Reached only after an IOException, which also clears the cached value.
            return this.storedVersion = -1;
        }
    }

    /**
     * Reads a key pair from the header of store 0's file for id: the 33-byte key slot becomes the
     * private key object and the next 32 bytes are decoded by KeyGenerator. It returns null for a
     * null id, a placeholder key, an invalid key or an I/O error.
     */
    public final IdentityKeyPair loadRecord(String id) {
        long startTime;
        if (id == null) return null;
        // The check is on a non-null memo, so a failed "self" load, which stores null below, is
        // retried on the next call.
        if ("self".equals(id) && this.selfRecord != null) {
            AppUtils.logEntry(-6012660106693131320L, new Object[0]);
            return this.selfRecord;
        }
        startTime = System.currentTimeMillis();
        FileConnection fileConnection = null;
        InputStream inputStream = null;
        LimitedInputStream limitedInputStream = null;
        DataInputStream dataInputStream = null;
        IdentityKeyPair identityKeyPair = null;
        try {
            fileConnection = AppUtils.openFileConnection(Config.getFilePath(id, 0), 1);
            inputStream = fileConnection.openInputStream();
            // The stream is wrapped with headerSize, the most this method reads.
            limitedInputStream = new LimitedInputStream(inputStream, headerSize);
            dataInputStream = new DataInputStream((InputStream) limitedInputStream);
            dataInputStream.skip((long) Config.magicLength);
            // Skips the version byte and the key-present flag; the flag is not checked here, only
            // the key bytes themselves.
            dataInputStream.readByte();
            dataInputStream.readByte();
            byte[] keyBytes = new byte[33];
            byte[] privateBytes = new byte[32];
            dataInputStream.readFully(keyBytes);
            // A key equal to the placeholder means none was saved; this early return still closes
            // the streams in finally but leaves selfRecord unchanged.
            if (!AppUtils.bytesDiffer(keyBytes, signature)) return null;
            dataInputStream.readFully(privateBytes);
            EcPrivateKey ecPrivateKey = new EcPrivateKey(keyBytes, 0);
            EcSecretKey keyMaterial = KeyGenerator.decodePrivateKey(privateBytes);
            identityKeyPair = new IdentityKeyPair(ecPrivateKey, keyMaterial);
            AppUtils.logEntry(6621209734949190014L, new Object[]{new StringBuffer().append(AppUtils.maskJid(id)).toString(), new StringBuffer().append(System.currentTimeMillis() - startTime).toString()});
        } catch (InvalidKeyException e) {
            AppUtils.logEntry(-2905236696717187870L, new Object[]{new StringBuffer().append(AppUtils.maskJid(id)).toString(), new StringBuffer().append(e).toString()});
        } catch (IOException e) {
            AppUtils.logEntry(-2905236696717187870L, new Object[]{new StringBuffer().append(AppUtils.maskJid(id)).toString(), new StringBuffer().append(e).toString()});
        } finally {
            AppUtils.closeInput(dataInputStream);
            AppUtils.closeInput(limitedInputStream);
            AppUtils.closeInput(inputStream);
            AppUtils.closeConnection(fileConnection);
        }
        // Also runs after a failure, storing null, which the memo check above treats as not
        // cached.
        if ("self".equals(id)) {
            this.selfRecord = identityKeyPair;
        }
        return identityKeyPair;
    }

    /**
     * Returns the key's serialized bytes without their first byte, e.g. 32 bytes from a 33-byte
     * form; null when loadRecord finds no key.
     */
    public final byte[] loadPayload(String id) {
        long startTime = System.currentTimeMillis();
        IdentityKeyPair identityKeyPair = this.loadRecord(id);
        if (identityKeyPair == null) return null;
        EcPrivateKey ecPrivateKey = identityKeyPair.getKey();
        byte[] keyBytes = ecPrivateKey.toBytes();
        byte[] payload = new byte[keyBytes.length - 1];
        System.arraycopy(keyBytes, 1, payload, 0, payload.length);
        AppUtils.logEntry(1526272205539334546L, new Object[]{new StringBuffer().append(AppUtils.maskJid(id)).toString(), new StringBuffer().append(System.currentTimeMillis() - startTime).toString()});
        return payload;
    }

    /**
     * Rewrites the header of id's identity file with the public point of ecPrivateKey, or with the
     * placeholder and a false flag when the key is null. When a non-self contact's stored point
     * differs from the new one, MainController is notified after the write.
     */
    public final void saveRecord(String id, EcPrivateKey ecPrivateKey) {
        long startTime = System.currentTimeMillis();
        FileConnection fileConnection = null;
        InputStream inputStream = null;
        OutputStream outputStream = null;
        ChunkBuffer chunkBuffer = null;
        DataOutputStream dataOutputStream = null;
        try {
            // The file is created on first save so that fileSize and the streams below can be
            // used.
            fileConnection = AppUtils.openFileConnection(Config.getIdentityFilePath(id), 3);
            if (!fileConnection.exists()) {
                fileConnection.create();
            }
            long fileSize = fileConnection.fileSize();
            boolean identityChanged = false;
            // The comparison runs only when the flag is set, the id is not "self", a new key is
            // given and the file already holds a full header; otherwise identityChanged stays
            // false.
            if (LicenseStore.hasFlag91() && !"self".equals(id) && ecPrivateKey != null && fileSize >= (long) headerSize) {
                try {
                    inputStream = fileConnection.openInputStream();
                    IdentityEntry storedEntry = E2ECache.readIdentity(id, inputStream, startTime);
                    EcPublicKey storedPoint = storedEntry.getKey() != null ? storedEntry.getKey().getPoint() : null;
                    EcPublicKey newPoint = ecPrivateKey.getPoint();
                    // A change is a non-null new point when nothing was stored, or one whose
                    // serialized bytes differ from the stored point.
                    identityChanged = newPoint != null && (storedPoint == null || AppUtils.bytesDiffer(storedPoint.serialize(), newPoint.serialize()));
                } catch (IOException e) {
                    AppUtils.logEntry(-6185919300951580039L, new Object[]{new StringBuffer().append(e).toString()});
                } finally {
                    // The input stream is closed before the output stream is opened below, so the
                    // old header is fully read before it is overwritten.
                    AppUtils.closeInput(inputStream);
                }
            }
            outputStream = fileConnection.openOutputStream();
            // The header is assembled in a buffer sized to headerSize and then written to the file
            // in a single writeTo call.
            chunkBuffer = new ChunkBuffer(headerSize, headerSize);
            dataOutputStream = new DataOutputStream((OutputStream) chunkBuffer);
            long writeTime = System.currentTimeMillis();
            dataOutputStream.write(Config.magic);
            // Version byte 1, the same value saveBlob writes.
            dataOutputStream.writeByte(1);
            if (ecPrivateKey == null) {
                this.writeHeader(dataOutputStream, false, signature, emptyHash, writeTime);
            } else {
                this.writeHeader(dataOutputStream, true, ecPrivateKey.getPoint().serialize(), emptyHash, writeTime);
            }
            chunkBuffer.writeTo(outputStream);
            String cacheKey = E2ECache.buildCacheKey(id, 0);
            IdentityEntry cachedEntry = (IdentityEntry) this.identityCache.get(cacheKey);
            // Only an identity that is already cached is refreshed; an uncached one is read from
            // the file by the next loadIdentity. The new entry carries the same timestamp that was
            // written to the header.
            if (cachedEntry != null) {
                this.identityCache.put(cacheKey, new IdentityEntry(ecPrivateKey, writeTime));
            }
            Object[] logArgs = new Object[3];
            logArgs[0] = new StringBuffer().append(AppUtils.maskJid(id)).toString();
            logArgs[1] = new StringBuffer().append(fileConnection.fileSize()).toString();
            logArgs[2] = new StringBuffer().append(System.currentTimeMillis() - startTime).toString();
            AppUtils.logEntry(-4391041649625416804L, logArgs);
            // Notification happens only after a successful write, because an IOException returns
            // through the catch first.
            if (identityChanged) {
                MainController.getInstance().onIdentityChanged(id);
            }
            return;
        } catch (IOException e) {
            AppUtils.logEntry(2098239655758648942L, new Object[]{new StringBuffer().append(AppUtils.maskJid(id)).toString(), new StringBuffer().append(e).toString()});
            return;
        } finally {
            AppUtils.closeOutput(dataOutputStream);
            AppUtils.closeOutput(chunkBuffer);
            AppUtils.closeOutput(outputStream);
            AppUtils.closeConnection(fileConnection);
        }
    }

    /**
     * Only logs the masked id; the result is always true.
     */
    public static boolean acknowledge(String id) {
        AppUtils.logEntry(-8683293560733325803L, new Object[]{new StringBuffer().append(AppUtils.maskJid(id)).toString()});
        return true;
    }

    /**
     * Returns the cached identity, or reads it from the header of id's identity file; a missing
     * file or an I/O error gives an entry with a null key and timestamp -1.
     */
    public final IdentityEntry loadIdentity(String id) {
        String cacheKey = E2ECache.buildCacheKey(id, 0);
        IdentityEntry cachedEntry = (IdentityEntry) this.identityCache.get(cacheKey);
        if (cachedEntry != null) {
            AppUtils.logEntry(-2589025543604505773L, new Object[]{new StringBuffer().append(AppUtils.maskJid(id)).toString()});
            return cachedEntry;
        }
        long startTime = System.currentTimeMillis();
        FileConnection fileConnection = null;
        InputStream inputStream = null;
        IdentityEntry entry = new IdentityEntry(null, -1L);
        try {
            fileConnection = AppUtils.openFileConnection(Config.getIdentityFilePath(id), 1);
            if (fileConnection.exists()) {
                inputStream = fileConnection.openInputStream();
                entry = E2ECache.readIdentity(id, inputStream, startTime);
            }
        } catch (IOException e) {
            AppUtils.logEntry(-5838859720233365356L, new Object[]{new StringBuffer().append(e).toString()});
        } finally {
            AppUtils.closeInput(inputStream);
            AppUtils.closeConnection(fileConnection);
        }
        // Only entries that have a key are cached, so an absent identity is read from the file
        // again on every call.
        if (entry.getKey() != null) {
            this.identityCache.put(cacheKey, entry);
        }
        return entry;
    }

    /**
     * Parses one header from in: skips the magic and version byte, reads the key-present flag and
     * the 33-byte key, skips the 32 filler bytes and reads the timestamp.
     */
    private static IdentityEntry readIdentity(String id, InputStream in, long startTime) {
        boolean hasRecord;
        EcPrivateKey identity;
        LimitedInputStream limitedInputStream = null;
        DataInputStream dataInputStream = null;
        identity = null;
        long timestamp = -1L;
        try {
            limitedInputStream = new LimitedInputStream(in, headerSize);
            dataInputStream = new DataInputStream((InputStream) limitedInputStream);
            dataInputStream.skip((long) Config.magicLength);
            dataInputStream.readByte();
            hasRecord = dataInputStream.readBoolean();
            byte[] keyBytes = new byte[33];
            dataInputStream.readFully(keyBytes);
            dataInputStream.skip(32L);
            timestamp = dataInputStream.readLong();
            // The key is built only when the flag is set; an invalid key is logged and leaves
            // identity null while keeping the timestamp already read.
            if (hasRecord) {
                try {
                    identity = new EcPrivateKey(keyBytes, 0);
                } catch (InvalidKeyException e) {
                    AppUtils.logEntry(6303390575996985956L, new Object[]{new StringBuffer().append(AppUtils.maskJid(id)).toString(), new StringBuffer().append(e).toString()});
                }
            }
            Object[] logArgs = new Object[3];
            logArgs[0] = new StringBuffer().append(AppUtils.maskJid(id)).toString();
            logArgs[1] = new StringBuffer().append(identity != null).toString();
            logArgs[2] = new StringBuffer().append(System.currentTimeMillis() - startTime).toString();
            AppUtils.logEntry(-8765357664209697223L, logArgs);
        } catch (IOException e) {
            AppUtils.logEntry(3148235027573819064L, new Object[]{new StringBuffer().append(e).toString()});
        } finally {
            AppUtils.closeInput(dataInputStream);
            AppUtils.closeInput(limitedInputStream);
        }
        // An IOException can only come from the reads before the key is built, so after one the
        // entry always holds a null key and -1.
        IdentityEntry entry = new IdentityEntry(identity, timestamp);
        return entry;
    }

    /**
     * Returns the session record for id in the given store, taken from sessionCache or else from
     * the bytes after the header of the store's file. A missing file, a file no longer than the
     * header, a decode failure or an I/O error gives a new empty SessionRecord, which is not
     * cached.
     */
    public final SessionRecord loadBlob(String id, int store) {
        String cacheKey = E2ECache.buildCacheKey(id, store);
        CacheEntry cacheEntry = (CacheEntry) this.sessionCache.get(cacheKey);
        if (cacheEntry != null) {
            Object[] logArgs = new Object[3];
            logArgs[0] = new StringBuffer().append(AppUtils.maskJid(id)).toString();
            logArgs[1] = new StringBuffer().append(cacheEntry.byteSize).toString();
            logArgs[2] = new StringBuffer().append(this.sessionCache.size()).toString();
            AppUtils.logEntry(8609680132559450269L, logArgs);
            // The cached instance itself is returned, so callers share the object held by the
            // cache.
            return cacheEntry.blob;
        }
        long startTime = System.currentTimeMillis();
        SessionRecord record = new SessionRecord();
        FileConnection fileConnection = null;
        DataInputStream dataInputStream = null;
        try {
            int fileSize;
            byte[] data;
            int dataLength;
            fileConnection = AppUtils.openFileConnection(Config.getFilePath(id, store), 1);
            fileSize = -1;
            if (fileConnection.exists()) {
                fileSize = (int) fileConnection.fileSize();
            }
            // Data exists only past the header: a file of headerSize + 120 bytes yields a 120-byte
            // record, while one of exactly headerSize bytes has none.
            if ((long) headerSize < fileConnection.fileSize()) {
                dataInputStream = fileConnection.openDataInputStream();
                dataInputStream.skip((long) headerSize);
                dataLength = fileSize - headerSize;
                data = new byte[dataLength];
                dataInputStream.readFully(data);
                record = new SessionRecord(data);
                // The cached size is the stored byte length, the same measure saveBlob records for
                // the data.
                this.sessionCache.put(cacheKey, new CacheEntry(record, dataLength));
                Object[] logArgs = new Object[4];
                logArgs[0] = new StringBuffer().append(AppUtils.maskJid(id)).toString();
                logArgs[1] = new StringBuffer().append(dataLength).toString();
                logArgs[2] = new StringBuffer().append(this.sessionCache.size()).toString();
                logArgs[3] = new StringBuffer().append(System.currentTimeMillis() - startTime).toString();
                AppUtils.logEntry(-4330250518036779861L, logArgs);
                return record;
            } else if (!fileConnection.exists()) {
                AppUtils.logEntry(6302801613286806443L, new Object[]{new StringBuffer().append(AppUtils.maskJid(id)).toString(), new StringBuffer().append(store).toString()});
            } else if ((long) headerSize >= fileConnection.fileSize()) {
                AppUtils.logEntry(8019800212436168443L, new Object[]{new StringBuffer().append(AppUtils.maskJid(id)).toString(), new StringBuffer().append(store).toString(), new StringBuffer().append(fileSize).toString(), new StringBuffer().append(headerSize).toString()});
            }
        } catch (CodecException e) {
            AppUtils.logEntry(-2990902935813381651L, new Object[]{new StringBuffer().append(e).toString()});
        } catch (IOException e) {
            AppUtils.logEntry(104953159110245177L, new Object[]{new StringBuffer().append(e).toString()});
        } finally {
            AppUtils.closeInput(dataInputStream);
            AppUtils.closeConnection(fileConnection);
        }
        AppUtils.logEntry(494762988233375225L, new Object[]{new StringBuffer().append(AppUtils.maskJid(id)).toString(), new StringBuffer().append(System.currentTimeMillis() - startTime).toString()});
        return record;
    }

    /**
     * Writes the record's serialized bytes after the header of the store's file, and caches the
     * record only when the bytes written match the expected count. A null record or id leaves the
     * file alone, and a null serialization returns before any bytes are written.
     */
    public final void saveBlob(String id, int store, SessionRecord record) {
        if (record == null) return;
        if (id == null) return;
        String cacheKey = E2ECache.buildCacheKey(id, store);
        // The cached entry is dropped first, so a failed or partial write never leaves the old
        // record being served from the cache.
        this.sessionCache.remove(cacheKey);
        long startTime = System.currentTimeMillis();
        String path = Config.getFilePath(id, store);
        FileConnection fileConnection = null;
        OutputStream outputStream = null;
        DataOutputStream dataOutputStream = null;
        int written = 0;
        int expected = 0;
        try {
            byte[] data;
            fileConnection = AppUtils.openFileConnection(path, 3);
            if (!fileConnection.exists()) {
                fileConnection.create();
            }
            // A file without a full header, such as one just created, is written from the start
            // with a fresh header whose key slot holds the placeholder and whose flag is false.
            if (fileConnection.fileSize() < (long) headerSize) {
                // Counts magic, version, flag, key, filler and timestamp, which equals headerSize;
                // adding data.length then gives the full file length.
                expected = Config.magicLength + 1 + 1 + 33 + 32 + 8;
                dataOutputStream = fileConnection.openDataOutputStream();
                if ((data = record.serialize()) == null) return;
                expected += data.length;
                dataOutputStream.write(Config.magic);
                written += Config.magicLength;
                dataOutputStream.writeByte(1);
                ++written;
                // writeHeader returns 1 + 33 + 32 + 8 = 74 here, so written reaches expected once
                // the data is added.
                written += this.writeHeader(dataOutputStream, false, signature, emptyHash, System.currentTimeMillis());
                dataOutputStream.write(data);
                written += data.length;
                dataOutputStream.flush();
                if (expected != written) return;
                this.sessionCache.put(cacheKey, new CacheEntry(record, data.length));
                Object[] logArgs = new Object[5];
                logArgs[0] = new StringBuffer().append(AppUtils.maskJid(id)).toString();
                logArgs[1] = new StringBuffer().append(store).toString();
                logArgs[2] = new StringBuffer().append(fileConnection.fileSize()).toString();
                logArgs[3] = new StringBuffer().append(this.sessionCache.size()).toString();
                logArgs[4] = new StringBuffer().append(System.currentTimeMillis() - startTime).toString();
                AppUtils.logEntry(-4674563802308176086L, logArgs);
                return;
            }
            // With a header already present, only the data is replaced: writing starts at
            // headerSize, so the key and timestamp stay as they are.
            outputStream = fileConnection.openOutputStream((long) headerSize);
            if ((data = record.serialize()) == null) return;
            expected = data.length;
            outputStream.write(data);
            outputStream.flush();
            // Truncating to headerSize + data.length drops the tail of a longer old record;
            // replacing 300 bytes with 200 cuts the file to headerSize + 200.
            fileConnection.truncate((long) headerSize + (long) data.length);
            written += data.length;
            if (expected != written) return;
            this.sessionCache.put(cacheKey, new CacheEntry(record, data.length));
            Object[] logArgs = new Object[6];
            logArgs[0] = new StringBuffer().append(AppUtils.maskJid(id)).toString();
            logArgs[1] = new StringBuffer().append(store).toString();
            logArgs[2] = new StringBuffer().append(data.length).toString();
            logArgs[3] = new StringBuffer().append(fileConnection.fileSize()).toString();
            logArgs[4] = new StringBuffer().append(this.sessionCache.size()).toString();
            logArgs[5] = new StringBuffer().append(System.currentTimeMillis() - startTime).toString();
            AppUtils.logEntry(-162797787166646876L, logArgs);
            return;
        } catch (IOException e) {
            AppUtils.logEntry(-4970491872591508518L, new Object[]{new StringBuffer().append(AppUtils.maskJid(id)).toString(), new StringBuffer().append(e).toString()});
            return;
        } finally {
            // drop a partially written record
            if (expected > 0 && written > 0 && expected != written && fileConnection != null) {
                try {
                    // Trims the counted written bytes off the end of the file; a failure here is
                    // only logged.
                    fileConnection.truncate(fileConnection.fileSize() - (long) written);
                } catch (IOException e) {
                    AppUtils.logEntry(6427104206874811266L, new Object[]{new StringBuffer().append(e).toString()});
                }
            }
            AppUtils.closeOutput(dataOutputStream);
            AppUtils.closeOutput(outputStream);
            AppUtils.closeConnection(fileConnection);
        }
    }

    // moves the contact's cached sessions to the recently used end, to keep them while in use
    public final void markActive(String id) {
        for (int i = 0; i < Config.storeIds.length; i++) {
            this.sessionCache.get(E2ECache.buildCacheKey(id, Config.storeIds[i]));
        }
    }

    /**
     * True when at least one matching store has session data, in the cache or in its file; store
     * -1 checks every configured store.
     */
    public final boolean hasBlob(String id, int store) {
        Vector vector = this.findBlobIndices(id, store);
        if (vector.isEmpty()) return false;
        return true;
    }

    /**
     * Collects the store ids that hold a session for id: all Config.storeIds when store is -1,
     * otherwise just store. Cached entries are counted first. The files are read only when the
     * cache did not cover every candidate and the requested store was not among those found; for a
     * single store this amounts to a cache miss.
     */
    private Vector findBlobIndices(String id, int store) {
        int[] indices;
        if (store == -1) {
            indices = Config.storeIds;
        } else {
            indices = new int[]{store};
        }
        Vector vector = new Vector();
        int i = 0;
        while (i < indices.length) {
            String cacheKey = E2ECache.buildCacheKey(id, indices[i]);
            CacheEntry cacheEntry = (CacheEntry) this.sessionCache.get(cacheKey);
            if (cacheEntry != null) {
                vector.addElement(new Integer(indices[i]));
            }
            ++i;
        }
        if (vector.size() != indices.length && !vector.contains(new Integer(store))) {
            long startTime = System.currentTimeMillis();
            for (int k = 0; k < indices.length; ++k) {
                Integer index = new Integer(indices[k]);
                if (vector.contains(index)) continue;
                // loadBlob caches any record it reads, so a later call for the same store is
                // answered from the cache; empty records, including those for missing files, are
                // not counted.
                SessionRecord record = this.loadBlob(id, indices[k]);
                if (record.isEmpty()) continue;
                vector.addElement(index);
            }
            Object[] logArgs = new Object[3];
            logArgs[0] = new StringBuffer().append(AppUtils.maskJid(id)).toString();
            logArgs[1] = new StringBuffer().append(vector).toString();
            logArgs[2] = new StringBuffer().append(System.currentTimeMillis() - startTime).toString();
            AppUtils.logEntry(-5626290060295540717L, logArgs);
            return vector;
        }
        Object[] logArgs = new Object[2];
        logArgs[0] = new StringBuffer().append(AppUtils.maskJid(id)).toString();
        logArgs[1] = new StringBuffer().append(vector).toString();
        AppUtils.logEntry(-300044240461818623L, logArgs);
        return vector;
    }

    /**
     * Cuts the store's file back to its header, keeping the key and timestamp and discarding the
     * session data.
     */
    public final void truncateBlob(String id, int store) {
        Object[] logArgs;
        long startTime = System.currentTimeMillis();
        String cacheKey = E2ECache.buildCacheKey(id, store);
        FileConnection fileConnection = null;
        try {
            fileConnection = AppUtils.openFileConnection(Config.getFilePath(id, store), 3);
            if (!fileConnection.exists()) {
                AppUtils.logEntry(-181593554628528590L, new Object[]{new StringBuffer().append(AppUtils.maskJid(id)).toString(), new StringBuffer().append(store).toString()});
                return;
            }
            int fileSize = (int) fileConnection.fileSize();
            // A file no longer than the header holds no session data and is left as it is.
            if ((long) headerSize >= fileConnection.fileSize()) {
                AppUtils.logEntry(-1880720969153280855L, new Object[]{new StringBuffer().append(AppUtils.maskJid(id)).toString(), new StringBuffer().append(store).toString(), new StringBuffer().append(fileSize).toString(), new StringBuffer().append(headerSize).toString()});
                return;
            }
            fileConnection.truncate((long) headerSize);
            logArgs = new Object[4];
            logArgs[0] = new StringBuffer().append(AppUtils.maskJid(id)).toString();
            logArgs[1] = new StringBuffer().append(store).toString();
            logArgs[2] = new StringBuffer().append(fileConnection.fileSize()).toString();
            logArgs[3] = new StringBuffer().append(System.currentTimeMillis() - startTime).toString();
            AppUtils.logEntry(-1805554998392046394L, logArgs);
            return;
        } catch (IOException e) {
            AppUtils.logEntry(-5838859720233365356L, new Object[]{new StringBuffer().append(e).toString()});
            return;
        } finally {
            // Runs on every path, including a missing file or an I/O error, so the cache never
            // keeps a record whose file has been cut.
            this.sessionCache.remove(cacheKey);
            AppUtils.closeConnection(fileConnection);
        }
    }

    /**
     * Truncates each configured store for id in turn; each call opens and closes its own
     * connection.
     */
    public final void truncateAll(String id) {
        for (int i : Config.storeIds) {
            truncateBlob(id, i);
        }
    }

    /**
     * Writes the flag, the key slot, the filler slot and the timestamp, and returns the byte count
     * 1 + keyBytes.length + extraBytes.length + 8, which is 74 for the 33- and 32-byte slots used
     * here. Callers write the magic and the version byte before calling it.
     */
    public final synchronized int writeHeader(DataOutputStream dataOutputStream, boolean hasKey, byte[] keyBytes, byte[] extraBytes, long timestamp) throws IOException {
        dataOutputStream.writeBoolean(hasKey);
        dataOutputStream.write(keyBytes);
        int count = 1 + keyBytes.length;
        dataOutputStream.write(extraBytes);
        count += extraBytes.length;
        dataOutputStream.writeLong(timestamp);
        count += 8;
        return count;
    }

    /**
     * Builds a debug line from the session cache's getOrderSize and size and from the identity
     * cache's getOrderSize.
     */
    public final synchronized String getStats() {
        StringBuffer stringBuffer = new StringBuffer("[[[[E2E Sessions mru num elements: ");
        stringBuffer.append(this.sessionCache.getOrderSize());
        stringBuffer.append(" size: ");
        stringBuffer.append(this.sessionCache.size());
        stringBuffer.append("\n    E2E Identities mru num elements: ").append(this.identityCache.getOrderSize());
        stringBuffer.append("]]]]\n");
        return stringBuffer.toString();
    }

    /**
     * Store 2 and id "abc" give "D2D_abc"; identity entries reuse store 0 but live in their own
     * cache, so they do not clash with session entries.
     */
    private static String buildCacheKey(String id, int store) {
        return new StringBuffer("D").append(store).append("D_").append(id).toString();
    }

    /**
     * Clears both caches, the memoized version and the self key pair, so the next reads go back to
     * the files.
     */
    public final synchronized void reset() {
        this.sessionCache.clear();
        this.identityCache.clear();
        this.storedVersion = -1;
        this.selfRecord = null;
    }

    static {
        // magic, version byte, key flag, 33 + 32 key bytes, timestamp
        int size = Config.magicLength + 1 + 1 + 65 + 8;
        headerSize = size;
        versionOffset = size;
        // payloadOffset lies 4 bytes past the header, after the int read by readStoredVersion.
        payloadOffset = size + 4;
        // Sized to the 33-byte key slot and the 32-byte filler slot of the header.
        signature = new byte[33];
        emptyHash = new byte[32];
    }
}
