package unnamed;

import java.io.IOException;
import java.util.Enumeration;

public final class RecordMaintenance {
   public static void saveAll() {
      ChatStore store = ChatSessionManager.getInstance().getConnection();
      store.setModeSync();
      store.cutoffTime = System.currentTimeMillis();

      Enumeration entries = store.entries();
      while(entries.hasMoreElements()) {
         ChatEntry entry;
         if (!(entry = (ChatEntry)entries.nextElement()).isSpecialChat()) {
            buildFlagged(entry);
         }
      }

      byte[] time = new byte[8];
      AppUtils.writeLong(time, store.cutoffTime, 0);
      ChatSessionManager.getInstance().sendBytes(time, (byte)105);
   }

   public static void removeAll() {
      ChatStore store = ChatSessionManager.getInstance().getConnection();
      store.setModeRestore();

      Enumeration entries = store.entries();
      while(entries.hasMoreElements()) {
         ChatEntry entry;
         if (!(entry = (ChatEntry)entries.nextElement()).isSpecialChat()) {
            buildUnflagged(entry);
         }
      }

      ChatSessionManager.getInstance().sendSimple((byte)105);
   }

   public static void persistFlagged(ChatEntry entry) {
      if (entry != null) {
         Message message = buildFlagged(entry);
         AppUtils.logEntry(3994422900763476766L, new Object[]{String.valueOf(entry.jid), String.valueOf(entry.flags), String.valueOf(message.flags)});
         ClassInfoStream stream = new ClassInfoStream(message);

         try {
            byte[] bytes = MessageCodec.sessionToBytes(stream);
            ChatSessionManager.getInstance().sendBytes(bytes, (byte)5);
            ChatSessionManager.getInstance().sendBytes(bytes, (byte)116);
         } catch (IOException e) {
            AppUtils.logEntry(4776134791344396921L, new Object[]{String.valueOf(e)});
         }

      }
   }

   public static void persistUnflagged(ChatEntry entry) {
      Message message = buildUnflagged(entry);
      AppUtils.logEntry(1521593038076235002L, new Object[]{String.valueOf(entry.jid), String.valueOf(entry.flags), String.valueOf(message.flags)});
      ClassInfoStream stream = new ClassInfoStream(message);

      try {
         byte[] bytes = MessageCodec.sessionToBytes(stream);
         ChatSessionManager.getInstance().sendBytes(bytes, (byte)5);
         ChatSessionManager.getInstance().sendBytes(bytes, (byte)116);
      } catch (IOException e) {
         AppUtils.logEntry(-8510318014139671261L, new Object[]{String.valueOf(e)});
      }

   }

   public static Message buildFlagged(ChatEntry entry) {
      Message message = null;
      if (entry != null && !entry.isSpecialChat() && !entry.isBroadcast()) {
         message = new Message(new MessageKey(entry.jid, entry.fromMe, entry.remoteJid == null ? "" : entry.remoteJid));
         message.flags = entry.flags | 2048;
         entry.updateFlags(message.key, message.flags);
      }

      return message;
   }

   public static Message buildUnflagged(ChatEntry entry) {
      Message message = null;
      if (entry != null && entry.isBroadcast()) {
         message = new Message(new MessageKey(entry.jid, entry.fromMe, entry.remoteJid == null ? "" : entry.remoteJid));
         message.flags = entry.flags & -2049;
         entry.updateFlags(message.key, message.flags);
      }

      return message;
   }
}
