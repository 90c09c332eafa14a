/*
 * Immutable identity of a message, made of the remote jid, a direction flag and an id. It works as
 * a hash key because equals and hashCode use the same three fields with null-safe checks.
 */
package unnamed;

public final class MessageKey {

    public final String jid;
    public final boolean fromMe;
    public final String id;

    public MessageKey(String jid, boolean fromMe, String id) {
        this.jid = jid;
        this.fromMe = fromMe;
        this.id = id;
    }

    public final int hashCode()
    {
        // Example: fromMe true with null id and jid gives 31 + 1231 = 1262, then 1262 * 31 =
        // 39122, then 39122 * 31 = 1212782.
        short hashCodeShort = 31;
        int hashCode = hashCodeShort +
                (fromMe ? 1231 : 1237);
        hashCode = hashCode
                * hashCodeShort
                + (id == null ? 0 : id.hashCode());
        hashCode = hashCode
                * hashCodeShort
                + (jid == null ? 0 : jid.hashCode());

        return hashCode;
    }

    public final boolean equals(Object obj)
    {
        if (this == obj)
            return true;

        if (obj == null)
            return false;

        // An exact class match is required; because the class is final, this only excludes other
        // types.
        if (getClass() != obj.getClass())
            return false;


        MessageKey temp = (MessageKey)obj;
        if (fromMe != temp.fromMe)
            return false;

        if (id == null)
        {
            if (temp.id != null)
                return false;
        }
        else if (!id.equals(temp.id))
            return false;

        if (jid == null)
        {
            if (temp.jid != null)
                return false;
        }
        else if (!jid.equals(temp.jid))
            return false;

        return true;
    }

    public final String toString()
    {
        StringBuffer build = new StringBuffer("Key[");
        build.append("id=").append(id);
        build.append(", ").append("from_me=").append(fromMe);
        // The jid goes through AppUtils.maskJid instead of being printed raw.
        build.append(", ").append("remote_jid=").append(AppUtils.maskJid(jid));
        build.append("]");
        return build.toString();
    }
}
