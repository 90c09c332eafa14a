/*
 * Collects message receipts (a type byte, a message id and a timestamp) and turns them to and from
 * bytes. Mode 1 holds one receipt in plain fields, while mode 2 keeps parallel id and time vectors
 * for each of types 1, 2 and 3. Merging in another instance's lists moves a mode-1 instance to
 * mode 2, carrying its single receipt over. size() reports byteSize, an estimate of 8 bytes per
 * timestamp plus 2 per id character.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

public final class MessageReceipts implements Sizeable, ObjectSerializer {
  private byte type;
  private String messageId;
  private long timestamp;
  private int mode;
  public Vector deliveredIds;
  public Vector deliveredTimes;
  public Vector readIds;
  public Vector readTimes;
  public Vector playedIds;
  public Vector playedTimes;
  int byteSize;
  private final StoredReceiptStore store;

  /**
   * Mode-2 constructor, also used by deserialize; each pair of lists stays null until an entry of
   * its type arrives.
   */
  public MessageReceipts(StoredReceiptStore store) {
    this.mode = 2;
    this.byteSize = 0;
    this.store = store;
  }

  public MessageReceipts(StoredReceiptStore store, byte receiptType, String msgId, long ts) {
    this.mode = 1;
    this.byteSize = 0;
    this.store = store;
    addReceipt(receiptType, msgId, ts);
  }

  /**
   * In mode 1 the single receipt fields are replaced and byteSize grows by the entry's size; in
   * mode 2 the entry joins its type's lists, and types other than 1, 2 or 3 are dropped.
   */
  public final synchronized void addReceipt(byte type, String messageId, long timestamp) {
    if(this.mode == 1) {
      this.type = type;
      this.messageId = messageId;
      this.timestamp = timestamp;
      // Example: id "ABC" adds 8 + 3 * 2 = 14.
      this.byteSize += 8 + (messageId.length() << 1);
      return;
    }
    switch(type) {
      case 1: {
        if(this.deliveredIds == null) {
          this.deliveredIds = new Vector();
          this.deliveredTimes = new Vector();
        }
        addEntry(this.deliveredIds, this.deliveredTimes, messageId, timestamp);
        break;
      }
      case 2: {
        if(this.readIds == null) {
          this.readIds = new Vector();
          this.readTimes = new Vector();
        }
        addEntry(this.readIds, this.readTimes, messageId, timestamp);
        break;
      }
      case 3: {
        if(this.playedIds == null) {
          this.playedIds = new Vector();
          this.playedTimes = new Vector();
        }
        addEntry(this.playedIds, this.playedTimes, messageId, timestamp);
        break;
      }
    }
  }

  /**
   * Only the other instance's lists are read, in type order 1, 2, 3.
   */
  public final synchronized void merge(MessageReceipts other) {
    mergeType((byte)1, other.deliveredIds, other.deliveredTimes);
    mergeType((byte)2, other.readIds, other.readTimes);
    mergeType((byte)3, other.playedIds, other.playedTimes);
  }

  private synchronized void mergeType(byte receiptType, Vector ids, Vector times) {
    if(ids != null && !ids.isEmpty()) {
      // The switch must come before adding, or the first addReceipt call would overwrite the
      // single receipt instead of adding to the lists.
      if(this.mode == 1) {
        this.mode = 2;
        this.byteSize = 0;
        addReceipt(this.type, this.messageId, this.timestamp);
      }
      for(int i = 0; i < ids.size(); i++) {
        addReceipt(receiptType, (String)ids.elementAt(i), ((Long)times.elementAt(i)).longValue());
      }
    }
  }

  private synchronized void addEntry(Vector ids, Vector times, String id, long time) {
    // An id already present for this type is skipped, so its first timestamp is kept and byteSize
    // does not count it twice.
    if(!ids.contains(id)) {
      ids.addElement(id);
      times.addElement(new Long(time));
      this.byteSize += 8 + (id.length() << 1);
    }
  }

  public final int size() {
    return this.byteSize;
  }

  public final byte[] serialize(Object obj) {
    if(obj instanceof MessageReceipts) {
      MessageReceipts task = (MessageReceipts)obj;
      ByteArrayOutputStream baos = null;
      DataOutputStream dos = null;
      try {
        baos = new ByteArrayOutputStream();
        dos = new DataOutputStream(baos);
        // Each record is a type byte, the id by writeUTF (2-byte length, then its bytes) and an
        // 8-byte timestamp, with no header or count; mode 2 writes all type-1 records, then type
        // 2, then type 3.
        if(task.mode == 1) {
          writeEntry(task.type, task.messageId, task.timestamp, dos);
        } else {
          writeType((byte)1, task.deliveredIds, task.deliveredTimes, dos);
          writeType((byte)2, task.readIds, task.readTimes, dos);
          writeType((byte)3, task.playedIds, task.playedTimes, dos);
        }
        dos.flush();
        baos.flush();
      } catch(IOException e) {
        AppUtils.logEntry(-4800452413163486817L, new Object[]{(new StringBuffer()).append(e).toString()});
      } finally {
        AppUtils.closeOutput(dos);
        AppUtils.closeOutput(baos);
      }
      return baos.toByteArray();
    }
    return null;
  }

  private void writeType(byte receiptType, Vector ids, Vector times, DataOutputStream dos) throws IOException {
    if(ids != null && !ids.isEmpty()) {
      for(int i = 0; i < ids.size(); i++) {
        writeEntry(receiptType, (String)ids.elementAt(i), ((Long)times.elementAt(i)).longValue(), dos);
      }
    }
  }

  private static void writeEntry(byte type, String id, long timestamp, DataOutputStream dos) throws IOException {
    dos.writeByte(type);
    dos.writeUTF(id);
    dos.writeLong(timestamp);
  }

  public final Object deserialize(byte[] data) {
    if(data == null) {
      return null;
    }
    MessageReceipts result = new MessageReceipts(this.store);
    ByteArrayInputStream bais = null;
    DataInputStream dis = null;
    try {
      bais = new ByteArrayInputStream(data);
      dis = new DataInputStream(bais);
      // Counts each record as 11 fixed bytes (type 1, UTF length 2, timestamp 8) plus the id
      // length; e.g. id "ABC" takes 14 bytes, so a 28-byte array holds two such records.
      int remaining = data.length;
      while(remaining > 0) {
        byte receiptType = dis.readByte();
        String msgId = AppUtils.internString(dis.readUTF());
        long ts = dis.readLong();
        result.addReceipt(receiptType, msgId, ts);
        remaining -= msgId.length() + 11;
      }
    } catch(IOException e) {
      // Entries read before the error stay in the returned object.
      AppUtils.logEntry(-8492043535149546008L, new Object[]{(new StringBuffer()).append(e).toString()});
    } finally {
      AppUtils.closeInput(dis);
      AppUtils.closeInput(bais);
    }
    return result;
  }

  public final String toString() {
    StringBuffer sb = new StringBuffer("[delivered: ");
    sb.append(this.deliveredIds).append(" ").append(this.deliveredTimes).append("]");
    sb.append(" [read: ").append(this.readIds).append(" ").append(this.readTimes).append("]");
    sb.append(" [played: ").append(this.playedIds).append(" ").append(this.playedTimes).append("]");
    return sb.toString();
  }
}
