/*
 * Streams queued outgoing messages from a file, one per call, each wrapped as a "to" stanza node
 * carrying an encrypted child. The constructor opens the file, skips AppConstants.zeroBytesLength
 * bytes and reads an int entry count. readNext then decodes a nullable destination JID and a
 * cipher message per call until that count is reached. release closes everything and can delete
 * the file, and close calls it without deleting.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.io.file.FileConnection;

public final class FileQueueReader implements PreKeyList {

    /**
     * numRead counts entries already returned, and numElems is the count read from the file;
     * release sets both back to zero.
     */
    private int numRead, numElems;
    private final int keyId;
    private FileConnection file;
    private InputStream inputStream;
    private DataInputStream dataStream;

    public FileQueueReader(String uri, int keyid) {
        file = null;
        inputStream = null;
        dataStream = null;

        numElems = numRead = 0;
        keyId = keyid;

        try {
            file = (FileConnection)AppUtils.openConnection(uri);
            inputStream = file.openInputStream();
            AppUtils.skipFully(inputStream, AppConstants.zeroBytesLength);
            dataStream = new DataInputStream(inputStream);
            // If opening or reading fails, numElems stays 0, so readNext returns null at once.
            numElems = dataStream.readInt();
        } catch(IOException e) {
            AppUtils.logEntry(-6040241763782435216L, new Object[] {e+""});
        }
    }

    public final int getNumElems() {
        return numElems;
    }

    public final StanzaNode readNext() {
        AppUtils.doNothing();
        StanzaNode node;

        // With numElems 3, the fourth call returns null without touching the stream.
        if(dataStream != null && numRead < numElems) {
            try {
                String destJid = AppUtils.readNullableUTF(dataStream);

                CipherMessage cipherMsg = MessageCodec.readCipherMessage(dataStream);

                numRead++;

                node = new StanzaNode("to", new StanzaAttribute[] {new StanzaAttribute("jid", destJid)},
                                      StanzaProcessor.buildEncNode(cipherMsg, keyId, null, null));

                return node;
            } catch(IOException e) {
                AppUtils.logEntry(-3480176432785738357L,  new Object[]{e+""});
                // A decoding failure releases the streams but keeps the file, and later calls
                // return null because dataStream is now null.
                release(false);
            }
        }

        return null;
    }

    public final void close() {
        release(false);
    }

    public final void release(boolean del) {
        numElems = numRead = 0;
        AppUtils.closeInput(dataStream);
        AppUtils.closeInput(inputStream);
        dataStream = null;
        inputStream = null;

        if(file != null && file.exists() && del)
            try {
                file.delete();
            } catch (IOException e) {
                AppUtils.logEntry(5913784025942044653L,  new Object[]{e+""});
            }
        AppUtils.closeConnection(file);
        file = null;
    }
}
