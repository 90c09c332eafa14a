package unnamed;

import java.util.Hashtable;
import java.util.Vector;

public final class ChatEntry {
  public String jid;
  public String remoteJid;
  public boolean fromMe;
  public int flags;
  public int unreadCount;
  public long timestamp;
  public long sortTime;
  public int sendState;
  public String draft;
  public ChatUser info;
  public String contactName;
  public byte messageType;
  public int dataSize;
  private String previewText;
  public Hashtable attributes;
  public Hashtable cache;
  public long lastSeenTime;
  public long statusTime;
  public String statusText;
  public boolean pinned;
  private int seed;
  private static String hashPrefix;

  public ChatEntry(String jid, boolean flag) {
    this.messageType = 0;
    this.dataSize = 0;
    this.unreadCount = -1;
    this.sortTime = -1L;
    this.sendState = 1;
    this.draft = null;
    this.attributes = new Hashtable();
    this.cache = new Hashtable();
    this.lastSeenTime = -1L;
    this.statusTime = -1L;
    this.statusText = null;
    this.pinned = false;
    this.seed = (int) System.currentTimeMillis() % 9999 + 1;
    this.jid = jid;
    if (flag) {
      this.info = new ChatUser();
    }
  }

  public ChatEntry() {
    this.messageType = 0;
    this.dataSize = 0;
    this.unreadCount = -1;
    this.sortTime = -1L;
    this.sendState = 1;
    this.draft = null;
    this.attributes = new Hashtable();
    this.cache = new Hashtable();
    this.lastSeenTime = -1L;
    this.statusTime = -1L;
    this.statusText = null;
    this.pinned = false;
    this.seed = (int) System.currentTimeMillis() % 9999 + 1;
  }

  public final synchronized void updateFrom(Message msg, String title, boolean extra) {
    MediaInfo media = (MediaInfo) msg.mediaInfo;
    if (media != null) {
      byte msgType = msg.mediaType;
      long sort = MediaInfo.isMediaType(msgType) ? media.getSortTime(false) : media.sortTime;
      if (sort >= 0L) {
        sortTime = sort;
      }
    }
    flags = msg.flags;
    remoteJid = msg.key.id;
    fromMe = msg.key.fromMe;
    this.timestamp = ChatEntry.needsRefresh(msg, title) ? this.timestamp : msg.timestamp;
    this.messageType = msg.mediaType;
    this.dataSize = msg.dataSize;
    this.previewText = buildPreview(msg);
    if (!msg.key.fromMe) {
      this.sendState = 1;
      // Handle unread count
      if (extra) {
        if ((msg.flags & 0x80) == 0) {
          this.unreadCount = 0;
        } else if (this.unreadCount >= 0 && !ChatEntry.isUserJid(msg.key.id)) {
          this.unreadCount++;
        }
      } else if (this.unreadCount >= 0 && !ChatEntry.isUserJid(msg.key.id)) {
        this.unreadCount++;
      }
    } else {
      this.sendState = 1;
      this.draft = null;
      this.unreadCount = 0;
    }
    if (this.info != null && AppUtils.stringsDiffer(this.info.firstNick, msg.participant)) {
      this.info.firstNick = msg.participant;
      this.info.secondNick = null;
    }
  }

  public final synchronized void refreshPreview(boolean phoneUpdate, boolean formatPhone, Cache cache) {
    if (this.info != null) {
      if (!ChatEntry.isStatusJid(this.jid)) {
        if (this.info.firstNick == null) {
          this.info.secondNick = null;
          return;
        }
        if (this.info.secondNick == null || phoneUpdate) {
          this.info.secondNick = cache.getValue(this.info.firstNick);
        }
        if (this.info.secondNick == null && formatPhone) {
          this.info.secondNick = ChatEntry.formatNumber(this.info.firstNick, true);
        }
      } else if (this.info.displayName == null || this.info.displayName.length() == 0) {
        if (this.contactName == null || this.contactName.length() == 0 || phoneUpdate) {
          Vector participants = this.info.getNamesOrArchive();
          int totalCount = participants != null ? participants.size() : 0;
          Vector co = new Vector(Math.min(totalCount, 10));
          Vector resolvedVec = new Vector(Math.min(totalCount, 10));
          int length = 0;
          for (int i = 0; i < totalCount; ++i) {
            String jid = (String) participants.elementAt(i);
            String resolved = cache.getValue(jid);
            if (resolved != null) {
              resolvedVec.addElement(jid);
              co.addElement(resolved);
              length += resolved.length();
              if (length >= 50) {
                break;
              }
            }
          }
          for (int i = 0; i < totalCount && length < 50; ++i) {
            String jid = (String) participants.elementAt(i);
            if (!resolvedVec.contains(jid)) {
              String formatted = ChatEntry.formatNumber(jid, true);
              if (formatted != null) {
                co.addElement(formatted);
                length += formatted.length();
              }
            }
          }
          if (co.size() != 0) {
            String separator = AppUtils.joinWithBidiMarks(co);
            if (co.size() < this.info.getNameCount()) {
              separator = separator + AppConstants.ellipsis;
            }
            this.contactName = separator;
          } else {
            this.contactName = null;
          }
        }
      }
    } else if (!ChatEntry.isGroupJid(this.jid)) {
      if (!ChatEntry.isStatusJid(this.jid)) {
        if (this.contactName == null || phoneUpdate) {
          this.contactName = cache.getValue(this.jid);
        }
        if (this.contactName == null && formatPhone
            && !AppState.isStateThree()) {
          this.contactName = ChatEntry.formatNumber(this.jid, true);
        }
      }
    }
  }

  public final void bumpSeed() {
    this.seed = this.seed % 9999 + 1;
  }

  public final synchronized void copyFrom(ChatEntry entry) {
    remoteJid = entry.remoteJid;
    fromMe = entry.fromMe;
    flags = entry.flags & (~0x80);
    unreadCount = 0;
    timestamp = entry.timestamp;
    messageType = entry.messageType;
    dataSize = entry.dataSize;
    previewText = entry.previewText;
    sortTime = entry.sortTime;
    info.firstNick = entry.info.firstNick;
    info.secondNick = entry.info.secondNick;
  }

  public final synchronized void updateFlags(MessageKey key, int newFlags) {
    if ((this.remoteJid != null && this.remoteJid.equals(key.id))
        || (this.remoteJid == null && key.id.equals(""))) {
      this.flags = newFlags;
      if ((flags & 0x80) == 0) {
        this.unreadCount = 0;
      }
    }
  }

  public final int compareByTime(ChatEntry entry) {
    long diff = this.timestamp - entry.timestamp;
    if (diff != 0L) {
      return diff > 0L ? 1 : -1;
    }
    return this.jid.compareTo(entry.jid);
  }

  public final boolean isIncoming() {
    return !this.fromMe && (this.flags & 0x80) > 0;
  }

  public final boolean isBroadcast() {
    return (this.flags & 0x800) == 0x800;
  }

  public final int getUnreadCount() {
    if (!this.isIncoming()) {
      this.unreadCount = 0;
    }
    return this.unreadCount;
  }

  private static String buildPreview(Message msg) {
    if (msg != null) {
      if (msg.mediaType == 0 || msg.mediaType == 7) {
        return ChatEntry.buildPreviewText(msg, 50);
      }
      if (msg.caption != null && (msg.mediaType == 1 || msg.mediaType == 3 || msg.mediaType == 2)) {
        return ChatEntry.truncate(msg.caption, 50);
      }
      if ((msg.mediaType == 2 || msg.mediaType == 3) && msg.duration > 0) {
        return TimeFormatter2.formatDuration(msg.duration * 1000L);
      }
    }
    return null;
  }

  public final String getPreview() {
    if (this.messageType != 0 && this.messageType != 7) {
      if (this.previewText != null) {
        return this.previewText;
      }
      return ChatEntry.typeLabel(this.messageType);
    }
    return this.previewText;
  }

  public final String getMediaPreview() {
    return this.messageType == 2 || this.messageType == 3 ?
        this.previewText :
        null;
  }

  public final String getPreviewText() {
    return this.previewText;
  }

  public final void setPreviewText(String text) {
    this.previewText = text;
  }

  public static String buildPreviewText(Message msg, int limit) {
    if (msg == null) {
      return "";
    }
    if (msg.mediaType != 0 && msg.mediaType != 7) {
      return typeLabel(msg.mediaType);
    }
    String text = null;
    if (msg.mediaType == 7 && !AppState.isStateThree()) {
      text = MediaUtils.buildMessageText(msg);
    }
    if (text == null && Checks.check(-5726671155226404526L, new Object[0], msg.dataFormat == 0)) {
      text = msg.getData();
    }
    return ChatEntry.truncate(text, limit);
  }

  private static String truncate(String text, int limit) {
    if (text == null) {
      return "";
    }
    return text.length() > limit ?
        text.substring(0, limit) + AppConstants.ellipsis :
        text;
  }

  private static String typeLabel(byte type) {
    switch (type) {
      case 1:
        return LangResources.getString(33);
      case 2:
        return LangResources.getString(31);
      case 3:
        return LangResources.getString(36);
      case 4:
        return LangResources.getString(32);
      case 5:
        return LangResources.getString(34);
      case 7:
        return LangResources.getString(35);
      case 9:
        return LangResources.getString(791);
      default:
        return null;
    }
  }

  private static boolean needsRefresh(Message msg, String labelTitle) {
    String jid = msg.key.id;
    if (msg.key.fromMe && msg.shared) {
      return true;
    }
    if (ChatEntry.isSystemJid(jid)) {
      if (!jid.endsWith(AppConstants.kickPrefix) && !jid.endsWith(AppConstants.addPrefix)) {
        return true;
      }
      String senderJid = msg.participant;
      if (AppUtils.stringsDiffer(senderJid, labelTitle)) {
        return true;
      }
    }
    return false;
  }

  public static boolean isStatusOrSystem(String jid, IndexRecord record) {
    new MessageKey(jid, record.marked, record.key);
    if (record.marked && record.shared) {
      return true;
    }
    if (ChatEntry.isSystemJid(record.key)) {
      return true;
    }
    return false;
  }

  private static boolean isSystemJid(String jid) {
    if (jid.startsWith(AppConstants.systemMessagePrefix) && (jid.endsWith(AppConstants.changePrefix)
        || jid.endsWith(AppConstants.groupMexTag) || jid.endsWith(AppConstants.notificationPhotoTag)
        || jid.endsWith(AppConstants.addPrefix) || jid.endsWith(AppConstants.groupAdminPrefix)
        || jid.endsWith(AppConstants.removePrefix) || jid.endsWith(AppConstants.kickPrefix)
        || jid.endsWith(AppConstants.deskPrefix) || jid.endsWith(AppConstants.e2eIdPrefix)
        || jid.endsWith(AppConstants.e2eePrefix))) {
      return true;
    }
    return false;
  }

  public static boolean isGroupStatusJid(String jid) {
    if (jid.startsWith(AppConstants.systemMessagePrefix) && (jid.endsWith(AppConstants.e2eIdPrefix)
        || jid.endsWith(AppConstants.e2eePrefix))) {
      return true;
    }
    return false;
  }

  public static boolean isNewsletterJid(String jid) {
    if (jid.startsWith(AppConstants.systemMessagePrefix) && jid.endsWith(AppConstants.e2eePrefix)) {
      return true;
    }
    return false;
  }

  public static boolean isUserJid(String jid) {
    return ChatEntry.isSystemJid(jid) ?
        true :
        (jid.endsWith(AppConstants.groupNotifyPrefix) || jid.endsWith(AppConstants.nsubPrefix) || jid.endsWith(AppConstants.newPrefix)) && jid.startsWith(AppConstants.systemMessagePrefix) ?
            true :
            (!"".equals(jid)) ? false : true;
  }

  public static boolean isStatusJid(String jid) {
    return Message.isBroadcastJid(jid);
  }

  public static boolean isGroupJid(String jid) {
    return jid != null && jid.endsWith("g.us");
  }

  public static boolean isServerJid(String jid) {
    return jid != null && jid.endsWith(AppConstants.serverHost);
  }

  public static boolean isPhoneJid(String jid) {
    if (jid == null) {
      return false;
    }
    String suffix = "@" + AppConstants.serverHost;
    int atIndex = jid.indexOf(suffix);
    if (atIndex != -1 && atIndex == jid.length() - suffix.length()) {
      String localPart = jid.substring(0, atIndex);
      int len = localPart.length();
      for (int i = 0; i < len; ++i) {
        char ch = localPart.charAt(i);
        if (ch < '0' || ch > '9') {
          return true;
        }
      }
    }
    return false;
  }

  public static String toPhoneJid(String jid) {
    String phoneJid = null;
    if (ChatEntry.isGroupJid(jid)) {
      int dash = jid.indexOf('-');
      if (dash != -1) {
        phoneJid = jid.substring(0, dash) + '@' + AppConstants.serverHost;
      } else {
        AppUtils.logEntry(-7770634945502781767L, new Object[]{jid + ""});
      }
    } else {
      AppUtils.logEntry(-7686168661092132796L, new Object[]{jid + ""});
    }
    return phoneJid;
  }

  public static String getDisplayNumber(String jid) {
    return ChatEntry.formatNumber(jid, true);
  }

  public static String formatNumber(String jid, boolean showPlus) {
    int atIndex = jid.indexOf(64);
    if (atIndex < 0) {
      return jid;
    }
    if (ChatEntry.isGroupJid(jid)) {
      return LangResources.getString(73);
    }
    if (ChatEntry.isStatusJid(jid)) {
      return LangResources.getString(74);
    }
    String number = jid.substring(0, atIndex);
    if (showPlus && Character.isDigit(jid.charAt(0))) {
      number = !AppState.isStateThree() ?
          PhoneFormatter.format("+" + number, null, true) :
          "+" + number;
    }
    return number;
  }

  public static String computeHash(Vector participants) {
    if (participants == null || participants.isEmpty()) {
      AppUtils.logEntry(-7571511050194682764L, new Object[0]);
      return null;
    }
    Vector sorted = Sorts.sortVectorNatural(participants);
    Digest2 digest = new Digest2();
    for (int i = 0; i < sorted.size(); ++i) {
      String jid = (String) sorted.elementAt(i);
      byte[] bytes = jid.getBytes();
      digest.update(bytes, 0, bytes.length);
    }
    byte[] hash = new byte[20];
    digest.doFinal(hash, 0);
    String base64 = new String(Base64Codec.encodeBytes(hash));
    return hashPrefix + base64.substring(0, Math.min(8, base64.length()));
  }

  public final synchronized String updateCursor(String lastAddress, long lastSeenMillis, String mutedUntilMillis, long expirationMillis, Cache cache) {
    if (this.info == null) {
      AppUtils.logEntry(-2423478300169799086L, new Object[0]);
      this.info = new ChatUser();
    }
    String oldMutedUntilMillis = this.info.displayName;
    // Update display name / expiration
    if (mutedUntilMillis != null && expirationMillis >= this.info.mutedUntilMillis
        || ChatEntry.isStatusJid(this.jid)) {
      this.info.displayName = mutedUntilMillis;
      this.info.mutedUntilMillis = expirationMillis;
      if (expirationMillis > this.timestamp && !ChatEntry.isStatusJid(this.jid)) {
        this.timestamp = expirationMillis;
      }
      // Refresh UI display
      if (cache != null) {
        this.refreshPreview(false, false, cache);
      }
    }
    // Update last message info
    if (lastAddress != null) {
      this.info.lastAddress = lastAddress;
    }
    // Update lastSeenMillis
    if (lastSeenMillis > 0L) {
      this.info.lastSeenMillis = lastSeenMillis;
      if (this.info.lastSeenMillis > this.timestamp) {
        this.timestamp = this.info.lastSeenMillis;
      }
    }
    return oldMutedUntilMillis;
  }

  public final synchronized void setLastSeen(long millis) {
    if (millis > this.lastSeenTime) {
      this.lastSeenTime = millis;
    }
    // Clear status after LastSeen update
    this.statusTime = -1L;
    this.statusText = null;
  }

  public final synchronized void setStatus(long millis, String text) {
    this.statusTime = millis;
    this.statusText = text;
  }

  public final boolean isSpecialChat() {
    return ChatEntry.isStatusJid(this.jid);
  }

  public final boolean isVisible() {
    if (this.isSpecialChat()) {
      return false;
    }
    return this.info == null || this.info.warningCount == 0;
  }

  static {
    hashPrefix = "1:";
  }
}
