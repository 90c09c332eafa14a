/*
 * Splits a string of the form node@domain/resource into three parts and checks them in the
 * constructor, which throws IllegalArgumentException on any violation. toString rebuilds the
 * string from the parts, and equals and hashCode work on the same three parts.
 */
package unnamed;

public final class Address {
    final String node;
    final String domain;
    private final String resource;
    
    public Address(String jid) {
        if (jid == null) {
            throw new IllegalArgumentException
                ("JID not valid: JID cannot be null");
        }
        String jidStr = jid;
        int atIndex = jidStr.indexOf('@');
        int slashIndex = jidStr.indexOf('/');
        node = atIndex != -1 ? jidStr.substring(0, atIndex) :
            null;
        resource = slashIndex != -1 ?
            jidStr.substring(slashIndex + 1) : null;
        int startIndex = atIndex != -1 ? atIndex + 1 : 0;
        int endIndex = slashIndex != -1 ? slashIndex :
            jidStr.length();
        // An empty domain gives an empty range, and an '@' after the first '/' gives a reversed
        // one. "a@" gives start 2 and end 2, and "b/x@y" gives start 4 and end 1, so both are
        // rejected here.
        if (startIndex >= endIndex) {
            throw new IllegalArgumentException
                (new StringBuffer().append
                ("Malformed JID: ").append(jidStr)
                .toString());
        }
        domain = jidStr.substring(startIndex, endIndex);
        // All three fields are assigned by this point, so toString can rebuild the whole string.
        // The 255-character limit on it is checked before the per-part limits.
        Address jid2 = this;
        if (jid2.toString().length() > 255) {
            throw new IllegalArgumentException
                ("JID too long (255 max)");
        }
        String s;
        // A node is optional, but once an '@' is present the node must be non-empty, so "@b" fails
        // here. It may contain neither the listed separators nor control characters.
        if ((s = jid2.node) != null) {
            if (s.length() == 0) {
                throw new IllegalArgumentException
                    ("JID not valid (node empty)");
            }
            if (s.length() > 255) {
                throw new IllegalArgumentException
                    ("JID not valid (node too long).");
            }
            if (!isLegalNodeOrDomain(s)) {
                throw new IllegalArgumentException
                    ("JID not valid (node contains illegal characters).");
            }
        }
        if ((s = jid2.domain) == null || s.length() == 0) {
            throw new IllegalArgumentException
                ("JID not valid (domain empty).");
        }
        if (s.length() > 255) {
            throw new IllegalArgumentException
                ("JID not valid (domain too long).");
        }
        if (!isLegalNodeOrDomain(s)) {
            throw new IllegalArgumentException("JID not valid "
                + "(domain contains illegal characters).");
        }
        // The resource only has to be non-empty, at most 255 chars and free of control characters.
        // For example, "a@b/c d/e" keeps resource "c d/e", and "b/" fails as empty.
        if ((s = jid2.resource) != null) {
            if (s.length() == 0) {
                throw new IllegalArgumentException
                    ("JID not valid (resource empty)");
            }
            if (s.length() > 255) {
                throw new IllegalArgumentException
                    ("JID not valid (resource too long).");
            }
            if (!hasNoControlCharacters(s)) {
                throw new IllegalArgumentException("JID not valid "
                    + "(domain contains illegal characters).");
            }
        }
    }
    
    /**
     * Returns false if any of the tabled code points occurs, and otherwise defers to the
     * control-character check. The loop bound 26 equals the table's length, so every entry is
     * tested.
     */
    private static boolean isLegalNodeOrDomain(String s) {
        // space characters and separators that may not appear in a node or domain
        int[] chars = { 
            32, 160, 5760, 8192, 8193, 8194, 8195,
            8196, 8197, 8198, 8199, 8200, 8201, 8202, 8203, 8239, 8287,
            12288, 34, 38, 39, 47, 58, 60, 62, 64 };
        for (int i = 0; i < 26; i++) {
            if (s.indexOf(chars[i]) != -1) {
                return false;
            }
        }
        return hasNoControlCharacters(s);
    }
    
    /**
     * Returns false at the first char at or below 31 or from 127 to 159 inclusive. Every other
     * char passes, and an empty string returns true.
     */
    private static boolean hasNoControlCharacters(String s) {
        int length = s.length();
        for (int i = 0; i < length; i++) {
            char c;
            if ((c = s.charAt(i)) > 31 && (c < 127 || c > 159)) {
                continue;
            }
            return false;
        }
        return true;
    }
    
    /**
     * '@' and '/' are added only when node or resource is present, so a bare domain "b" rebuilds
     * as "b".
     */
    public final String toString() {
        StringBuffer jid = new StringBuffer();
        if (node != null) {
            jid.append(node).append('@');
        }
        jid.append(domain);
        if (resource != null) {
            jid.append('/').append(resource);
        }
        return jid.toString();
    }
    
    /**
     * Requires exactly the same class, then compares domain, node and resource through the
     * Equality helpers.
     */
    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (other == null || getClass() != other.getClass()) {
            return false;
        }
        Address o;
        if (!Equality.stringsEqual((o = (Address) other).domain, domain) ||
            !Equality.stringsEqual(o.node, node) || !Equality.objectsEqual
            ((Object) o.resource, (Object) resource)) {
            return false;
        }
        return true;
    }
    
    /**
     * Folds domain, node and resource with multiplier 31, taking 0 for null. Domain and node are
     * lower-cased first; resource is not. With node and resource null, the result is (31 + hash of
     * lower-cased domain) * 961.
     */
    public final int hashCode() {
        int result;
        return (result = (31 + (domain == null ? 0 :
            domain.toLowerCase().hashCode())) * 31 +
            (node == null ? 0 : node.toLowerCase().hashCode())) * 31 +
            (resource == null ? 0 : resource.hashCode());
    }
}
