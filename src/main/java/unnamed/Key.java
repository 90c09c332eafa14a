package unnamed;

public final class Key {

    public final String remoteJid;
    public final boolean fromMe;
    public final String messageId;

    public Key(String remoteJid, boolean fromMe, String messageId) {
        this.remoteJid = remoteJid;
        this.fromMe = fromMe;
        this.messageId = messageId;
    }

    public final int hashCode()
    {
        short hashCodeShort = 31;
        int hashCode = hashCodeShort +
                (fromMe ? 1231 : 1237);
        hashCode = hashCode
                * hashCodeShort
                + (messageId == null ? 0 : messageId.hashCode());
        hashCode = hashCode
                * hashCodeShort
                + (remoteJid == null ? 0 : remoteJid.hashCode());

        return hashCode;
    }

    public final boolean equals(Object obj)
    {
        if (this == obj)
            return true;

        if (obj == null)
            return false;

        if (getClass() != obj.getClass())
            return false;


        Key temp = (Key)obj;
        if (fromMe != temp.fromMe)
            return false;

        if (messageId == null)
        {
            if (temp.messageId != null)
                return false;
        }
        else if (!messageId.equals(temp.messageId))
            return false;

        if (remoteJid == null)
        {
            if (temp.remoteJid != null)
                return false;
        }
        else if (!remoteJid.equals(temp.remoteJid))
            return false;

        return true;
    }

    public final String toString()
    {
        StringBuffer build = new StringBuffer("Key[");
        build.append("id=").append(messageId);
        build.append(", ").append("from_me=").append(fromMe);
        build.append(", ").append("remote_jid=").append(AppUtils.maskJid(remoteJid));
        build.append("]");
        return build.toString();
    }
}
