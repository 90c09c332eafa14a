/*
 * Keeps a small file of signed pre-keys on top of RecordStore, one PreKeyRecord per key.
 * generatePreKey reads all records, trims the oldest and picks an id one above the highest stored.
 * It then generates a key signed with the given identity pair and rewrites the whole file.
 * loadPreKey and removePreKey work by id, and getLatestPayload turns the newest key into a
 * publishable SignedPreKey.
 */
package unnamed;

import java.io.IOException;
import java.util.Vector;

final class PreKeyStore2 extends RecordStore {

    /**
     * Upper bound on stored keys, counting the one generatePreKey is about to add.
     */
    private static int maxRecords = 5;

    public PreKeyStore2(String path) {
        super(path, E2ECache.payloadOffset);
    }

    public final Record parseRecord(byte[] rawRecord) {
        if (rawRecord == null) return null;
        PreKeyRecord pr = new PreKeyRecord();
        pr.load(rawRecord);
        return pr;
    }

    /**
     * A missing record, a record without a key and a read failure all end in the same
     * InvalidPreKeyException.
     */
    public final SignedPreKey2 loadPreKey(String otherAddrJid, int preKeyId) throws InvalidPreKeyException {
        long mt = System.currentTimeMillis();
        try {
            if (false) throw new IOException();
            PreKeyRecord record = (PreKeyRecord)getRecordById(preKeyId);

            AppUtils.logEntry(-4672208256064705746L, new Object[] {record != null ? "not-null" : "null",
                                                        System.currentTimeMillis() - mt+""});
        	if (record != null && record.preKey != null)
        		return record.preKey;

        } catch (IOException e) {
            AppUtils.logEntry(-4060562808493789491L, new Object[] {
                    AppUtils.maskJid(otherAddrJid)+"",preKeyId+"",e+""});
        }

        throw new InvalidPreKeyException("invalid prekey record with id " + preKeyId);
    }

    private Vector loadRecordList(String otherAddrJid) {
        Vector list = null;
        try {
            if (false) throw new IOException();
            list = readAll(maxRecords);
        } catch (IOException e) {
            AppUtils.logEntry(-3393401339836552814L, new Object[] {
                otherAddrJid+"",e+""});
        }
        return list;
    }

    public final SignedPreKey getLatestPayload() {
        long mt = System.currentTimeMillis();
        SignedPreKey output = null;
        try {
            if (false) throw new IOException();
            PreKeyRecord record = (PreKeyRecord)getLatest();

            if (record != null && record.preKey != null) {
	            SignedPreKey2 key = record.preKey;
	            /*
	             * extract the payload
	             *
	             */
	            byte[] indexKeyBytesWithByte = key.getKeyPair().getPublicKey().serialize();
	            // Drops the first byte of the serialized public key; for example, 33 bytes become
	            // 32.
	            byte[] indexKeyBytes = new byte[indexKeyBytesWithByte.length - 1];
	            System.arraycopy(indexKeyBytesWithByte, 1, indexKeyBytes, 0, indexKeyBytes.length);

	            output = new SignedPreKey(ByteUtils.int24ToBytes(key.getId()), indexKeyBytes, key.getSignature());

	            AppUtils.logEntry(-381130701832465759L, new Object[] {
	               key.getId() +"", System.currentTimeMillis() - mt + ""
	            });
            }

        } catch (IOException e) {
            AppUtils.logEntry(4276641872190315940L,  new Object[] {e+""});
        }
        return output;
    }

    public final SignedPreKey2 generatePreKey(String packetId, IdentityKeyPair ownKeyPair) {
        long m1 = System.currentTimeMillis();
        Vector records = loadRecordList(packetId);
        int maxKeyId = 0;
        if (records != null) {
            int recordCount = records.size();

	        /*
	         * delete the earliest record if number of records exceed the threshold
	         */
	        int toDelete = 0;
	        // With maxRecords 5 and 5 stored records, toDelete is 5 + 1 - 5 = 1, so 5 remain after
	        // the new key is added. With 7 stored, 3 are dropped; with 4 stored, none are.
	        if (recordCount >= maxRecords)
	            toDelete = recordCount + 1 - maxRecords;

	        // Index 0 is the first record in file order, as readAll returns them.
	        for (int count = 0; count < toDelete; count++)
	            records.removeElementAt(0); // remove the earliest one

	        /*
	         * find the highest used key id in stored keys
	         */
	        for (int count = 0; count < records.size(); count++) {
	            PreKeyRecord record = (PreKeyRecord)records.elementAt(count);
	            if (record.getId() > maxKeyId)
	                maxKeyId = record.getId();
	        }
	        // With no stored records the id starts at 0 and becomes 1; an id reaching
	        // Limits.MAX_VALUE restarts at 0.
	        maxKeyId++; // new id
	        maxKeyId = maxKeyId < Limits.MAX_VALUE ? maxKeyId : 0; // wrap around to 0

            AppUtils.logEntry(-2377365004993529307L,  new Object[] {
               recordCount + "", maxRecords + "", toDelete + "", maxKeyId + ""
            });
        }

        SignedPreKey2 key = null;
        try {
            if (false) throw (InvalidKeyException) null;
            key = KeyFactory2.generateSignedPreKey(new HashPrng(), ownKeyPair, maxKeyId);
        } catch (InvalidKeyException e) {
            AppUtils.logEntry(-3900047534470902016L,  new Object[] {e+""});
        }

        // A failed generation or an unreadable record list stores nothing, and the caller gets
        // null.
        if (key == null || records == null) return null;
        PreKeyRecord record = new PreKeyRecord();
        record.preKey = key;
        records.addElement(record);

        try {
            if (false) throw new IOException();
            // Trimmed records leave the file only through this full rewrite, which also writes the
            // new key.
            rewriteAll(records);
            AppUtils.logEntry(6182895652347866217L, new Object[] {
                records.size()+"", System.currentTimeMillis() - m1+""
            });
            return key;
        } catch (IOException e) {
            AppUtils.logEntry(-4612252177947281109L, new Object[] {e+""});
        }
        return null;
    }

    public final void removePreKey(String otherAddrJid, int preKeyId) {
        try {
            if (false) throw new IOException();
            // Passing false makes RecordStore cut the record's bytes out rather than only flagging
            // it.
            removeById(preKeyId, false);
        } catch (IOException e) {
            AppUtils.logEntry(-4060562808493789491L, new Object[] {
                    AppUtils.maskJid(otherAddrJid)+"",preKeyId+"",e+""});
        }
    }
}
