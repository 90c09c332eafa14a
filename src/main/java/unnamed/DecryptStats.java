package unnamed;

/**
 * The outcome of decrypting a received message, logged when the message is
 * done with.
 */
public final class DecryptStats {

    public int version;
    public int resultCode;
    public double errorCode = Double.NaN;
    public double senderWeight;
    public int retryCount;
    public int cipherType;
    public int mediaKind;

    public final void setEndTime(long endTime) {
        AppUtils.logEntry(8815216632460916603L, new Object[] { String.valueOf(version), String.valueOf(resultCode),
                String.valueOf(errorCode), String.valueOf(senderWeight), String.valueOf(retryCount),
                String.valueOf(cipherType), String.valueOf(mediaKind), String.valueOf(endTime) });
    }
}
