package unnamed;

/**
 * A screen told of what the background MIDlet reports: the login stage
 * (packets 17, 87, 99, 102) and the presence of a contact, as a time
 * (packet 4) or as a text (route updates).
 */
public interface StatusListener4 {
    void onCode(int stage);

    void onEventTime(String jid, int kind, long time);

    void onTextEvent(String jid, String text, int kind);
}
