/*
 * Stores capability records keyed by a JID string in one index that the constructor opens from the
 * given factory. getCapabilities and putCapabilities read and write records directly.
 * storeCapabilities instead writes a type-1 change event whose set and clear flags both hold the
 * record's caps.
 */
package unnamed;

public final class CapabilityCache {
   private final CdbIndexFactory2 pageCache;
   private CdbIndex3 capabilityCache = null;

   public CapabilityCache(CdbIndexFactory2 pageCache) {
      this.pageCache = pageCache;
      this.capabilityCache = this.pageCache.openIndex("capabilities_by_jid", 3, new CacheOptions(), CapRecord.serializer, CapRecord.versionCodec, 1024, 1800000L, true, -1);
   }

   public final CapRecord getCapabilities(String jid) {
      CapRecord record = (CapRecord)this.capabilityCache.get(jid);
      return record;
   }

   public final void putCapabilities(String jid, CapRecord record) {
      this.capabilityCache.put(jid, record);
   }

   public final void storeCapabilities(String jid, CapRecord record) {
      ChangeEvent event = new ChangeEvent();
      event.type = 1;
      event.setFlags = record.caps;
      event.clearFlags = record.caps;
      this.capabilityCache.putWithMode(jid, event, false);
   }
}
