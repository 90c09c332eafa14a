/*
 * Turns a jid and an identity key into a 30-digit string. First the user part is reduced to a
 * stable form. That form is hashed with SHA-512 in 5200 rounds, each round keyed by a one-byte tag
 * plus the identity key. The first 30 bytes of the result become six five-digit groups.
 */
package unnamed;

public final class StableIdHasher {
  private static final byte[] IV_PREFIX = { 0x00, 0x00 };
  private static final byte[] VERSION_TAG = new byte[] { 0x05 };

  public static String hashJid(String jid, byte[] identityKey) {
    byte[] jidBytes = AppUtils.encodeUtf8(extractStableJid(jid), false);
    byte[] versionedKey = ByteUtils.concat(VERSION_TAG, identityKey);

    // The hash input is a two-zero-byte prefix, then the tagged key, then the UTF-8 stable jid.
    // The same tagged key is mixed into every round.
    byte[] input = ByteUtils.concat(IV_PREFIX, versionedKey, jidBytes);
    return formatDigits(stretchHash(input, versionedKey));
  }

  private static byte[] stretchHash(byte[] input, byte[] keyBytes) {
    byte[] result = new byte[input.length];
    long start = System.currentTimeMillis();
    System.arraycopy(input, 0, result, 0, result.length);
    Sha512Hash digest = new Sha512Hash();
    // Round one hashes the whole input. Every later round hashes the previous 64-byte digest
    // followed by the key.
    for (int i = 0; i < 5200; i++) {
      digest.update(result, 0, result.length);
      digest.update(keyBytes, 0, keyBytes.length);
      if (result.length != 64) {
        result = new byte[64];
      }
      digest.doFinal(result, 0);
    }
    long end = System.currentTimeMillis();

    new StringBuffer("SHA512 Test start-").append(start).append(", end-").append(end).append(", total ").append(end - start);
    AppUtils.doNothing();

    return result;
  }

  private static String extractStableJid(String jid) {
    // The jid must contain '@'. The substring call is outside the try, so without '@' it throws.
    String jid_user = jid.substring(0, jid.indexOf('@'));
    // Group 1 is a one-to-three-digit prefix picked by the alternatives. The lazy middle lets
    // group 2 take as many trailing digits as it can, up to six. Example: "15551234567" gives "1"
    // and "234567", so the stable jid is "1234567". When the pattern does not match, the whole
    // jid, domain included, is returned.
    Regex jidPattern = new Regex("^([17]|2[07]|3[0123469]|4[013456789]|5[12345678]|6[0123456]|8[1246]|9[0123458]|\\d{3})\\d*?(\\d{4,6})$");
    if (!jidPattern.match(jid_user, 0)) {
      return jid;
    }
    try {
      new StringBuffer("E2E_IV: regex info ").append(jidPattern.getDebugInfo());
      AppUtils.doNothing();
      String head = jidPattern.getGroup(1);
      String tail = jidPattern.getGroup(2);
      String stable = head + tail;
      new StringBuffer("E2E_IV: stable jid is ").append(stable);
      AppUtils.doNothing();
      return stable;
    } catch (Exception e) {
      return "bad jid";
    }
  }

  private static long bytesToLong(byte[] bytes, int pos, int count) {
    long result = 0L;
    // Reads at most five bytes from pos, big-endian, into a value of up to 40 bits. The count
    // argument is not used.
    int max = bytes.length < pos + 5 ? bytes.length : pos + 5;
    for (int i = pos; i < max; i++) {
      result = (result << 8) + (bytes[i] & 0xFF);
    }
    return result;
  }

  private static String formatDigits(byte[] bytes) {
    StringBuffer buffer = new StringBuffer();
    for (int offset = 0; offset < 30; offset += 5) {
      long value = bytesToLong(bytes, offset, 5);
      long remainder = value % 100000L;
      // Each five-byte block is reduced mod 100000 and left-padded to five digits. Example: 42
      // becomes "00042". Six blocks give 30 digits.
      if (remainder <= 10000L) {
        if (remainder < 10L) {
          buffer.append("0000");
        } else if (remainder < 100L) {
          buffer.append("000");
        } else if (remainder < 1000L) {
          buffer.append("00");
        } else if (remainder < 10000L) {
          buffer.append("0");
        }
      }
      buffer.append(remainder);
    }
    return buffer.toString();
  }
}
