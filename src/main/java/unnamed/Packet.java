/*
 * Envelope that nests the other records. readFrom sends each tag either to the string key or to a
 * freshly built sub-record, which is passed to readMessage. writeTo sends the key and then each
 * sub-record under field numbers 2 to 10. Only the key has a presence flag; for nested records,
 * presence means a non-null reference, which is what the has methods test. parseFrom turns raw
 * bytes into a Packet.
 */
package unnamed;

import java.io.IOException;
import java.util.Vector;

public final class Packet implements ByteStreamable {
    
    private String key;
    private boolean keySet;
    private KeyBundle header;
    private Image body;
    private Meta meta;
    private Payload payload;
    private TextNote note;
    private FileAttachment media;
    private Info info;
    private Status2 status;
    /**
     * Tag numbers of skipped fields, stored as Integer objects in read order with duplicates kept.
     * The vector starts with capacity 2, grows by 2, and is never cleared by readFrom.
     */
    public Vector unknownFields;
    private Signature signature;
    
    /**
     * Creating the vector here lets readFrom append to it from the first unknown tag onward.
     */
    public Packet() {
        unknownFields = new Vector(2, 2);
    }
    
    public final String getKey() {
        return key;
    }
    
    public final void setKey(String key) {
        this.key = key;
        keySet = true;
    }
    
    public final boolean hasKey() {
        return keySet;
    }
    
    public final KeyBundle getHeader() {
        return header;
    }
    
    /**
     * Nested setters only store the reference, so passing null makes hasHeader return false.
     */
    public final void setHeader(KeyBundle header) {
        this.header = header;
    }
    
    public final boolean hasHeader() {
        if (header != null) {
            return true;
        }
        return false;
    }
    
    public final Image getBody() {
        return body;
    }
    
    public final void setBody(Image body) {
        this.body = body;
    }
    
    public final boolean hasBody() {
        if (body != null) {
            return true;
        }
        return false;
    }
    
    public final Meta getMeta() {
        return meta;
    }
    
    public final void setMeta(Meta meta) {
        this.meta = meta;
    }
    
    public final boolean hasMeta() {
        if (meta != null) {
            return true;
        }
        return false;
    }
    
    public final Payload getPayload() {
        return payload;
    }
    
    public final void setPayload(Payload payload) {
        this.payload = payload;
    }
    
    public final boolean hasPayload() {
        if (payload != null) {
            return true;
        }
        return false;
    }
    
    public final TextNote getNote() {
        return note;
    }
    
    public final boolean hasNote() {
        if (note != null) {
            return true;
        }
        return false;
    }
    
    public final FileAttachment getMedia() {
        return media;
    }
    
    public final boolean hasMedia() {
        if (media != null) {
            return true;
        }
        return false;
    }
    
    public final Info getInfo() {
        return info;
    }
    
    public final void setInfo(Info info) {
        this.info = info;
    }
    
    public final boolean hasInfo() {
        if (info != null) {
            return true;
        }
        return false;
    }
    
    public final Status2 getStatus() {
        return status;
    }
    
    public final void setStatus(Status2 status) {
        this.status = status;
    }
    
    public final boolean hasStatus() {
        if (status != null) {
            return true;
        }
        return false;
    }
    
    /**
     * The key is written only when flagged. Nested records are handed to writeMessage in field
     * order 2 to 10 whatever their state, null references included.
     */
    public final void writeTo(Output output) throws IOException {
        if (keySet) {
            output.writeString(1, key);
        }
        output.writeMessage(2, header);
        output.writeMessage(3, body);
        output.writeMessage(4, meta);
        output.writeMessage(5, payload);
        output.writeMessage(6, note);
        output.writeMessage(7, media);
        output.writeMessage(8, info);
        output.writeMessage(9, status);
        output.writeMessage(10, signature);
    }
    
    public final void readFrom(FieldReader input) throws
        IOException {
        while (true) {
            int tag;
            try {
                // tag 0 marks the end of the input
                switch (tag = input.readTag()) {
                    case 0:
                        return;
                    // 10 is field 1 times 8 plus 2. The nested cases below step by 8, from 18 for
                    // field 2 up to 82 for field 10.
                    case 10:
                        key = input.readString();
                        keySet = true;
                        break;
                    case 18:
                        // A new instance is built for every occurrence, so a second tag 18
                        // replaces the earlier record instead of merging into it.
                        header = new KeyBundle();
                        input.readMessage(header);
                        break;
                    case 26:
                        body = new Image();
                        input.readMessage(body);
                        break;
                    case 34:
                        meta = new Meta();
                        input.readMessage(meta);
                        break;
                    case 42:
                        payload = new Payload();
                        input.readMessage(payload);
                        break;
                    case 50:
                        note = new TextNote();
                        input.readMessage(note);
                        break;
                    case 58:
                        media = new FileAttachment();
                        input.readMessage(media);
                        break;
                    case 66:
                        info = new Info();
                        input.readMessage(info);
                        break;
                    case 74:
                        status = new Status2();
                        input.readMessage(status);
                        break;
                    case 82:
                        signature = new Signature();
                        input.readMessage(signature);
                        break;
                    default:
                        // Unrecognised tags are recorded before being skipped, so callers can see
                        // what was passed over.
                        unknownFields.addElement(new
                            Integer(tag));
                        input.skipField(tag);
                }
            } catch (Throwable e) {
                throw e;
            }
        }
    }
    
    /**
     * Builds an empty Packet and lets ByteCodec.fromBytes fill it from the array. Each call
     * returns a new instance, so unknownFields holds only that parse's tags.
     */
    public static Packet parseFrom(byte[] bytes) {
        Packet msg = new Packet();
        ByteCodec.fromBytes(bytes, msg);
        return msg;
    }
}
