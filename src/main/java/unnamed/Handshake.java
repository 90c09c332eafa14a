package unnamed;

import java.io.IOException;

/**
 * The frame authentication that a login sets up: HMAC-SHA256 with one key for each
 * direction. Every MAC also covers the number of the frame in its direction, so that a
 * frame cannot be replayed or dropped unnoticed.
 */
public final class Handshake implements ConnectionHandler {

    private final Hmac inputMac;
    private final Hmac outputMac;
    private int inputCount = 0;
    private int outputCount = 0;

    public Handshake(byte[] input, byte[] output) throws IOException {
        if (input == null || input.length < 16 || output == null || output.length < 16) {
            throw new IOException("invalid key");
        }
        inputMac = new Hmac(input);
        outputMac = new Hmac(output);
    }

    public final synchronized void updateMac(byte[] data, int offset, int length) {
        outputMac.update(data, offset, length);
    }

    public final synchronized byte[] getMac() {
        byte[] mac = finish(outputMac, outputCount);
        outputCount++;
        return mac;
    }

    public final synchronized boolean verifyMac(byte[] data, int offset, int length, byte[] mac, int macOffset) {
        inputMac.update(data, offset, length);
        byte[] expected = finish(inputMac, inputCount);
        inputCount++;
        int diff = 0;
        for (int i = 0; i < 4; i++) {
            diff |= expected[i] ^ mac[macOffset + i];
        }
        return diff == 0;
    }

    private static byte[] finish(Hmac hmac, int count) {
        byte[] counter = new byte[4];
        AppUtils.writeInt(counter, count, 0);
        hmac.update(counter, 0, 4);
        byte[] mac = new byte[hmac.getMacSize()];
        hmac.doFinal(mac, 0);
        return mac;
    }
}
