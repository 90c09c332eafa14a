/*
 * Holds one record's fixed id and owner alongside a mutable payload, count, locked flag and
 * writable flag. Every field is reached through static accessors that take the entry as their
 * first argument. Each setter returns the value it just assigned, so a call can sit inside a
 * larger expression. A new entry starts unlocked with a null payload and zero count.
 */
package unnamed;

final class RecordEntry {
  private final int id;
  private Object payload;
  private int count;
  private boolean locked;
  private boolean writable;
  private final Object owner;

  private RecordEntry(final int id, final Object owner) {
    this.id = id;
    this.owner = owner;
    this.locked = false;
    // Only this flag starts true, so isWritable reports true until setWritable is called with
    // false.
    this.writable = true;
  }

  // The byte argument is ignored; it only gives callers in the package a visible constructor.
  RecordEntry(final int id, final Object owner, final byte ignored) {
    this(id, owner);
  }

  static boolean isLocked(final RecordEntry entry) {
    return entry.locked;
  }

  static boolean setLocked(final RecordEntry entry, final boolean locked) {
    return entry.locked = locked;
  }

  static int setCount(final RecordEntry entry, final int count) {
    return entry.count = count;
  }

  static int getId(final RecordEntry entry) {
    return entry.id;
  }

  static int getCount(final RecordEntry entry) {
    return entry.count;
  }

  static Object getOwner(final RecordEntry entry) {
    return entry.owner;
  }

  static boolean isWritable(final RecordEntry entry) {
    return entry.writable;
  }

  static boolean setWritable(final RecordEntry entry, final boolean access) {
    return entry.writable = access;
  }

  static Object getPayload(final RecordEntry entry) {
    return entry.payload;
  }

  static Object setPayload(final RecordEntry entry, final Object payload) {
    return entry.payload = payload;
  }
}
