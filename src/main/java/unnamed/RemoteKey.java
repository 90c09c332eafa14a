/*
 * Pairs a MessageKey with an optional remote name so that both together can serve as a hash key;
 * equals and hashCode treat a null name as a value of its own.
 */
package unnamed;

public final class RemoteKey {

    public final MessageKey key;
    public final String remoteName;

    public RemoteKey(Message m) {
        this(m.key, m.remoteName);
    }

    public RemoteKey(MessageKey key, String remoteName) {
        // key is never null afterwards, so equals and hashCode can call it directly.
        if (key == null) throw new IllegalArgumentException("Can't construct four part key with null key");
        this.key = key;
        this.remoteName = remoteName;
    }

    public final boolean equals(Object obj) {
        if (!(obj instanceof RemoteKey)) return false;
        RemoteKey other = (RemoteKey) obj;
        // A null name matches only another null name with an equal key.
        if (this.remoteName == null) {
            if (other.remoteName == null && this.key.equals(other.key)) {
                return true;
            }
            return false;
        } else if (this.key.equals(other.key) && this.remoteName.equals(other.remoteName)) {
            return true;
        } else {
            return false;
        }
    }

    public final String toString() {
        // The remote name is masked before it is written out.
        return new StringBuffer().append(this.key).append("-remote=").append(AppUtils.maskJid(this.remoteName)).toString();
    }

    public final int hashCode() {
        int result = 1;
        // Example: a key hash of 5 and a name hash of 7 give 31 * (31 + 5) + 7 = 1123.
        result = 31 * result + (key == null ? 0 : key.hashCode());
        result = 31 * result + (remoteName == null ? 0 : remoteName.hashCode());
        return result;
    }
}
