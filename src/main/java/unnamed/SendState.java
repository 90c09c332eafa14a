package unnamed;

/** Statistics of the encryption of one outgoing message; logged when done. */
public final class SendState {

    public int version;
    public int resultCode;
    public double errorCode = Double.NaN;
    public double senderWeight;
    public int priority;
    public String id;

    public final void setEndTime(long endTime) {
        AppUtils.logEntry(-2615713096522409286L, new Object[] { String.valueOf(id), String.valueOf(version),
                String.valueOf(resultCode), String.valueOf(errorCode), String.valueOf(senderWeight),
                String.valueOf(priority), String.valueOf(endTime) });
    }
}
