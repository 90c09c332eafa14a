package unnamed;

/**
 * A queued end-to-end task on one message: execute does the work, finish
 * hands the result on; the size of the message is the task's weight.
 */
public abstract class EncryptTask extends SendTask {

    public EncryptTask(String name) {
        super(name);
    }

    public abstract boolean execute();

    public abstract void finish();

    public abstract int getSize();

    public final boolean run() {
        if (!execute()) {
            return false;
        }
        finish();
        // the next message waiting for its end-to-end task
        KeyManager keys = KeyManager.getInstance();
        if (this instanceof MessageDecryptTask) {
            keys.updatePreKeyRetryTask();
        } else if (keys.preKeyTask == this) {
            keys.updatePreKeyTask();
        }
        return true;
    }

    public final int priority() {
        return getSize();
    }

    /**
     * The plaintext of an outgoing message: the message (its text, when it has
     * one) and the group sender key, if any, padded with 1 to 16 bytes that
     * each hold the pad length.
     */
    static byte[] buildPlaintext(Message message, KeyBundle keyBundle) {
        Packet packet = new Packet();
        if (message != null && message.mediaType == 1 && message.mediaUrl != null) {
            // a photo, as IncomingMessageCallback.handleImage reads it: its thumbnail is the message's data
            Image image = new Image();
            image.setId(message.mediaUrl);
            image.setVersion(message.mimeType);
            image.setContent(Base64Codec.decode(message.hash));
            image.setSize(message.mediaSize);
            image.setData(Base64Codec.decode(message.mediaKey));
            if (message.hasData()) {
                image.setSignature(message.getBytes());
            }
            packet.setBody(image);
        } else if (message != null && message.mediaType == 3 && message.mediaUrl != null) {
            // a video, as IncomingMessageCallback.handleVideo reads it
            Status2 video = new Status2();
            video.set(message.mediaUrl, message.mimeType, Base64Codec.decode(message.hash), message.mediaSize,
                    message.duration, Base64Codec.decode(message.mediaKey));
            packet.setStatus(video);
        } else if (message != null && message.mediaType == 2 && message.mediaUrl != null) {
            // a voice note, as IncomingMessageCallback.handleAudio reads it
            Info audio = new Info();
            audio.setTitle(message.mediaUrl);
            audio.setSummary(message.mimeType);
            audio.setThumbnail(Base64Codec.decode(message.hash));
            audio.setTimestamp(message.mediaSize);
            audio.setSize(message.duration);
            audio.setEnabled(message.mediaSubtype == 1);
            audio.setData(Base64Codec.decode(message.mediaKey));
            packet.setInfo(audio);
        } else if (message != null && message.dataFormat != 1 && message.hasData()) {
            packet.setKey(message.getData());
        }
        if (keyBundle != null) {
            packet.setHeader(keyBundle);
        }
        byte[] body = ByteCodec.toBytes(packet);
        int pad = new HashPrng().nextInt(16) + 1;
        byte[] padded = new byte[body.length + pad];
        System.arraycopy(body, 0, padded, 0, body.length);
        for (int i = body.length; i < padded.length; i++) {
            padded[i] = (byte) pad;
        }
        return padded;
    }
}
