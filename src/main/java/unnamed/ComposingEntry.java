/*
 * Holds one group participant's jid and latest chat-state kind.
 */
package unnamed;

final class ComposingEntry {
    String jid;
    int kind;

    public ComposingEntry(GroupComposingState state, String jid, int kind) {
        this.jid = jid;
        this.kind = kind;
    }
}
