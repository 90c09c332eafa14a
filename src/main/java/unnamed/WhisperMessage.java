package unnamed;

/**
 * A message of an established session: version byte, the fields, and the
 * first 8 bytes of an HMAC-SHA256 over both identity keys and the rest.
 */
public final class WhisperMessage implements CiphertextMessage {

    private static final int MAC_LENGTH = 8;

    private final int messageVersion;
    private final WhisperPayload payload;
    private final EcPublicKey senderRatchetKey;
    private final byte[] serialized;

    public WhisperMessage(byte[] serialized) throws InvalidMessageException, InvalidVersionException {
        if (serialized == null || serialized.length < 1 + MAC_LENGTH) {
            throw new InvalidMessageException("message too short");
        }
        int version = (serialized[0] & 0xff) >> 4;
        if (version != CURRENT_VERSION) {
            throw new InvalidVersionException("unknown version: " + version);
        }
        byte[] body = new byte[serialized.length - 1 - MAC_LENGTH];
        System.arraycopy(serialized, 1, body, 0, body.length);
        WhisperPayload fields = new WhisperPayload();
        try {
            ByteCodec.fromBytes(body, fields);
        } catch (CodecException e) {
            throw new InvalidMessageException(e.getMessage());
        }
        if (fields.ciphertext == null || fields.ratchetKey == null) {
            throw new InvalidMessageException("incomplete message");
        }
        try {
            this.senderRatchetKey = KeyGenerator.decodePublicKey(fields.ratchetKey, 0);
        } catch (InvalidKeyException e) {
            throw new InvalidMessageException(e.getMessage());
        }
        this.messageVersion = version;
        this.payload = fields;
        this.serialized = serialized;
    }

    WhisperMessage(int messageVersion, byte[] macKey, EcPublicKey senderRatchetKey, int counter, int previousCounter,
                   byte[] ciphertext, EcPrivateKey senderIdentityKey, EcPrivateKey receiverIdentityKey) {
        WhisperPayload fields = new WhisperPayload();
        fields.ratchetKey = senderRatchetKey.serialize();
        fields.counter = counter;
        fields.previousCounter = previousCounter;
        fields.ciphertext = ciphertext;
        byte[] version = { (byte) ((messageVersion << 4) | CURRENT_VERSION) };
        byte[] message = ByteUtils.concat(version, ByteCodec.toBytes(fields));
        byte[] mac = getMac(senderIdentityKey, receiverIdentityKey, macKey, message);
        this.serialized = ByteUtils.concat(message, mac);
        this.messageVersion = messageVersion;
        this.payload = fields;
        this.senderRatchetKey = senderRatchetKey;
    }

    public final WhisperPayload getPayload() {
        return payload;
    }

    final EcPublicKey getSenderRatchetKey() {
        return senderRatchetKey;
    }

    final int getMessageVersion() {
        return messageVersion;
    }

    final int getCounter() {
        return payload.counter;
    }

    final byte[] getBody() {
        return payload.ciphertext;
    }

    final void verifyMac(EcPrivateKey senderIdentityKey, EcPrivateKey receiverIdentityKey, byte[] macKey)
            throws InvalidMessageException {
        byte[][] parts = ByteUtils.split(serialized, serialized.length - MAC_LENGTH, MAC_LENGTH);
        byte[] ourMac = getMac(senderIdentityKey, receiverIdentityKey, macKey, parts[0]);
        if (AppUtils.bytesDiffer(ourMac, parts[1])) {
            throw new InvalidMessageException("bad mac");
        }
    }

    private static byte[] getMac(EcPrivateKey senderIdentityKey, EcPrivateKey receiverIdentityKey, byte[] macKey,
                                 byte[] message) {
        Hmac mac = new Hmac(macKey);
        byte[] sender = senderIdentityKey.toBytes();
        byte[] receiver = receiverIdentityKey.toBytes();
        mac.update(sender, 0, sender.length);
        mac.update(receiver, 0, receiver.length);
        mac.update(message, 0, message.length);
        byte[] full = new byte[mac.getMacSize()];
        mac.doFinal(full, 0);
        return ByteUtils.truncate(full, MAC_LENGTH);
    }

    public final byte[] serialize() {
        return serialized;
    }

    public final int getType() {
        return WHISPER_TYPE;
    }
}
