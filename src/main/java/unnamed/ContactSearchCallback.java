package unnamed;

import java.util.Vector;

final class ContactSearchCallback implements EntryFilter {
   private final int[] indexHolder;
   private final String query;
   private final Vector matches;
   private final int baseSize;
   private final int maxCount;
   private final ContactFilterTask progress;
   private final ContactList2 owner;

   ContactSearchCallback(ContactList2 owner, int[] indexHolder, String query, Vector matches, int baseSize, int maxCount, ContactFilterTask progress) {
      this.owner = owner;
      this.indexHolder = indexHolder;
      this.query = query;
      this.matches = matches;
      this.baseSize = baseSize;
      this.maxCount = maxCount;
      this.progress = progress;
   }

   public final boolean accept(int index, CachedRecord record) {
      this.indexHolder[0] = index + 1;
      if(AppUtils.matchesWordPrefix(TextUtils.truncateAt(record.getTitle(), '\u0000'), this.query)) {
         this.matches.addElement(new Integer(index));
         if(this.matches.size() - this.baseSize >= this.maxCount) {
            return true;
         }
      }

      return !this.progress.refreshIfUnchanged();
   }
}
