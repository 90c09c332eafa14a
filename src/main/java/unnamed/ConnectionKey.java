/*
 * Value key pairing an address, cut down to node@domain (or the domain alone when there is no
 * node), with a kind from 0 to 5, for use as a hash key.
 */
package unnamed;

public final class ConnectionKey {
  private Address identity;
  private short kind;

  public ConnectionKey(Address addr, short kind) {
    if(addr == null) {
      throw new NullPointerException();
    }
    StringBuffer sb = new StringBuffer();
    if(addr.node != null) {
      sb.append(addr.node).append('@');
    }
    sb.append(addr.domain);
    this.identity = new Address(sb.toString());
    // Any kind outside 0..5 throws IllegalArgumentException, so every key holds a kind in that
    // range.
    switch(kind) {
      case 0:
      case 1:
      case 2:
      case 3:
      case 4:
      case 5:
        this.kind = kind;
        return;
      default:
        throw new IllegalArgumentException();
    }
  }

  public final boolean equals(Object obj) {
    if(this == obj) {
      return true;
    }
    if(obj == null || this.getClass() != obj.getClass()) {
      return false;
    }
    ConnectionKey other = (ConnectionKey)obj;
    if(this.kind != other.kind || !Equality.areEqual(this.identity, other.identity)) {
      return false;
    }
    return true;
  }

  public final int hashCode() {
    int result = this.identity == null ? 0 : this.identity.hashCode();
    // Example: an identity hash of 7 with kind 2 gives 7 * 31 + 2 = 219.
    return result * 31 + this.kind;
  }
}
