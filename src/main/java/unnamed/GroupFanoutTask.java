/*
 * Encrypts one outgoing group or broadcast message and queues it for sending. execute picks a
 * path. A message whose hash differs from the group's current key goes only to members listed
 * under that hash. Broadcast lists get one-to-one encryption per member. Groups whose sender key
 * is already shared, or whose fan-out is in progress, get one sender-key ciphertext. Other groups
 * get a fresh sender-key distribution encrypted for each member. Per-member payloads are held in
 * memory for at most 7 members with an empty send queue, and otherwise written to a file.
 * deliverFanout hands the result to the send queue.
 */
package unnamed;

import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.io.file.FileConnection;

public final class GroupFanoutTask extends EncryptTask {
	
   private CapabilityManager sessionStore;
   private final Message account;
   private final String groupId;
   private Config protocolStore;
   
   /**
    * hashMismatch is set when the hashed member list is missing or empty, or when no participants
    * are given. awaitingPrekeys is set when some member has no session; fanOut then queues
    * nothing.
    */
   private boolean hashMismatch = false,
			       awaitingPrekeys = false;
   
   /**
    * Only one of serializedPath and perRecipientPayloads is filled per fan-out, by serializeFanout
    * or encryptPerRecipient respectively; both stay null on the pure sender-key path.
    */
   private String serializedPath = null;
   private Hashtable perRecipientPayloads = null;
   /**
    * For special chats this is a copy of all group entries taken in execute; fanOut turns members
    * missing from its target list into extra recipients and then clears it.
    */
   private Vector recipients = null;
   private String senderKeyId = null;
   private SendState sendState;
   private CapRecord sessionRecord = null;
   
   
   
   /**
    * The group JID is taken from the message key, so the message must already carry its
    * conversation key.
    */
   public GroupFanoutTask(Message params,
		   Config protocolStore) {
      super("AXOLOTL_ENCRYPT_GROUP");
      this.account = params;
      this.sessionStore = MainController.getInstance().capabilityManager;
      this.groupId = params.key.jid;
      
      this.protocolStore = protocolStore;
      this.sendState = new SendState();
   }
   

   /**
    * Every path returns true. Missing media key, size or URL are reloaded from the stored copy of
    * the message before encrypting, so that the plaintext carries complete media details.
    */
   public final boolean execute() {
	   sendState.priority = 2;

	   sendState.senderWeight = KeyManager.getSenderWeight(groupId);
	   sendState.resultCode = AppConfig.SUCCESS.code;
	   sendState.id = account.key.id;
	   
	   final CapRecord capabilities = CapabilityManager.emptyCaps();
	   this.sessionRecord = capabilities;

	   if (EncryptionPolicy.hasMedia(account)) {
	   		if (account.mediaKey == null || account.mediaSize == 0
	           || account.mediaUrl == null) {
	        Message def = MainController.getInstance().chatDb.getMessage(account.key, true);
	        account.mediaKey = def.mediaKey;
	        account.mediaSize = def.mediaSize;
	        account.mediaIv = def.mediaIv;
	        account.mediaUrl = def.mediaUrl;
	     }
	   }

	   // The capability record is freshly built as empty just above, so a group update
	   // notification follows whenever that empty record reports itself invalid.
	   if (!capabilities.isValid())
		   sessionStore.notifyGroupUpdate(groupId, true);

	   ChatEntry conv = MainController.getInstance().chatStore.getEntry(groupId);

	   if (conv == null || conv.info == null) {
		   return true;
	   } else {
		   // If the group info has no names and saving it fails, the task stops without sending.
		   if (conv.isSpecialChat()) {
			   if (conv.info.hasNoNames()
					   && !MainController.getInstance().chatDb.saveInfo(groupId, conv.info)) {
				   AppUtils.logEntry(-3689413337265296341L,
						   new Object[] { (new StringBuffer()).append(groupId).toString() });
				   return true;
			   }

			   recipients = conv.info.copyAllEntries();
			   senderKeyId = conv.info.displayName;
		   }

		   // A message hash that differs from the group's current key means the message belongs to
		   // an earlier membership; it is sent only to that earlier member list, intersected with
		   // the current members.
		   boolean isFiltered = account.hash != null
				   && !account.hash.equals(conv.info.getGroupKey());

		   if (isFiltered) {
			   fanOutToHashedRecipients(conv.info);

		   } else {
			   Vector def = HashStore.load(groupId, conv.info.matchedGroupKey);
			   dispatchGroupMessage(conv.info, def);

			   // With no stored member list for the matched key, the group key is refreshed so a
			   // later send can find one.
			   if (def == null) {
				   conv.info.refreshGroupKey(groupId, true);
			   }
		   }
		   return true;
	   }
   }   
   
   /**
    * Broadcast-list name and address caches are trimmed only when execute took no copy of the
    * recipients. The end time is recorded on every call.
    */
   public final void finish() {
	   if (recipients == null && ChatEntry.isStatusJid(groupId)) {
		   ChatEntry conv = MainController.getInstance().chatStore.getEntry(groupId);
		   if (conv != null && conv.info != null) {
			   conv.info.trimNames();
			   conv.info.trimAddresses();
		   }
	   }
	   
	   sendState.setEndTime(MetricsManager.getInstance().getClockValue());
   }




   /**
    * Encrypts under the sender key named by the group JID and the "self" address. On
    * InvalidKeyException the send state is marked failed and null is returned; both callers then
    * remove the stored sender key and reset the group key check.
    */
   private CipherMessage buildSenderKeyMessage() {
      ProtocolAddress senderName = Config.toProtocolAddress("self");
      SenderKeyName name = new SenderKeyName(groupId, senderName);
      GroupCipher g = new GroupCipher(protocolStore.getSenderKeyStore(), name);
      byte[] plaintext = buildPlaintext(account, null);

      byte[] msgData;
      
      try {
    	  msgData = g.encrypt(plaintext);
      } catch (InvalidKeyException e) {
    	  sendState.resultCode = 0;
    	  sendState.errorCode = ErrorType.ENCRYPTION_FAILED.code;
    	  AppUtils.logEntry(593928652442356560L,
                  new Object[]{(new StringBuffer()).append(e).toString()});
         return null;
      }
      
      CipherMessage msg = new CipherMessage(2, 2, msgData);
      
      return msg;
   }

   /**
    * Example: hashed list [a, b, c] and current members [a, c, d] give targets [a, c]. An empty
    * intersection is only logged and nothing is queued.
    */
   private void fanOutToHashedRecipients(ChatUser people) {
      AppUtils.logEntry(-1376845981924758922L, new Object[0]);
      Vector recipients;
      
      if ((recipients = HashStore.load(groupId, account.hash)) == null 
    		  	|| recipients.size() == 0) {
    	  AppUtils.logEntry(8713002637606786997L, new Object[0]);
    	  hashMismatch = true;
    	  CrashLogReporter.sendCrashLog(false,
    			  "E2E_G: hash mismatch no value",
    			   null, null, true);
      } else {
    	  Vector jids = people.copyAllEntries();
    	  Vector targets = new Vector();

    	  for (int i = 0; i < recipients.size(); i++) {
    		  String jid = (String)recipients.elementAt(i);
    		  if (jids.contains(jid)) {
    			  targets.addElement(jid);
    		  }
    	  }

    	  if (targets.isEmpty()) {
    		  AppUtils.logEntry(6975018030372243566L,
                      new Object[]{(new StringBuffer()).append(AppUtils.maskJid(groupId)).toString()});
    	  } else {
    		  fanOut(targets, account.hash, false);
    	  }
      }
   }

   private void dispatchGroupMessage(ChatUser people, Vector filteredGroup) {
      AppUtils.logEntry(776958447164516605L, new Object[0]);
      String groupKey = people.getGroupKey();
      if (ChatEntry.isStatusJid(groupId)) {
         // a broadcast list: each recipient takes the message as a one-to-one message from us
         // (StanzaProcessor.handleMessage), so it goes to each encrypted to them, not with a sender key
         fanOut(people.copyAllEntries(), groupKey, false);
         return;
      }
      // The sender key counts as shared only when the group key matched and the matched key equals
      // the current key.
      boolean senderKeyShared = people.groupKeyMatches && people.matchedGroupKey.equals(groupKey);
      boolean needsDistribution = MainController.getInstance().sendQueue
    		  	.isInFanout(groupId);
      AppUtils.logEntry(6028886665495610193L,
              new Object[]{(new StringBuffer()).append(senderKeyShared).toString(),
            (new StringBuffer()).append(needsDistribution).toString()});
      if (senderKeyShared || needsDistribution) {
         CipherMessage msg;
         
         if ((msg = this.buildSenderKeyMessage()) == null) {
            MainController.getInstance().keyStore.removeSenderKey(groupId);
            people.checkGroupKey(null);
            AppUtils.logEntry(522771054603303730L,
                    new Object[]{(new StringBuffer()).append(AppUtils.maskJid(groupId)).toString()});
            return;
         }
         
         account.senderKeyCipher = msg;
         // Special-chat members copied in execute ride along as extra recipients of the single
         // sender-key message.
         deliverFanout(groupKey, recipients);
      } else {
         // Members already listed under the stored hash are excluded, so only the rest receive the
         // per-member distribution.
         Vector targets = filteredGroup == null ? 
        		 people.copyAllEntries() 
        		 : 
        		 excludeMembers(filteredGroup, people.copyAllEntries());
         fanOut(targets, groupKey, true);
      }
   }

   /**
    * With full set, the per-member payloads are built with a null message and the message itself
    * travels in the sender-key ciphertext set on the account. Without full, each member's payload
    * carries the message.
    */
   private void fanOut(Vector recipients, String groupKey, boolean full) {
      Message mParams = full ? null : this.account;
      KeyBundle bundles = KeyManager.getInstance().buildKeyBundle(groupId);

      Vector extras = null;
      boolean prepared;
      
      if ((prepared = prepareRecipients(recipients, bundles, mParams))
    		  						&& !awaitingPrekeys) {
         CipherMessage skm;
         if (full) {
            skm = buildSenderKeyMessage();
            if (skm == null) {
               MainController.getInstance().keyStore.removeSenderKey(groupId);
               ChatEntry conv;
               if ((conv = MainController.getInstance().chatStore.getEntry(groupId)) != null
            		   && conv.info != null) {
                  conv.info.checkGroupKey(null);
               }

               AppUtils.logEntry(-1832088644571320973L,
                       new Object[]{(new StringBuffer()).append(AppUtils.maskJid(groupId)).toString()});
               return;
            }

            account.senderKeyCipher = skm;
         }

         // Extras are the copied members not in this fan-out and not our own JID. Example: copy
         // [a, b, self] and targets [a] give extras [b].
         if (this.recipients != null) {
            for(int i = 0; i < this.recipients.size(); ++i) {
               String id = (String)this.recipients.elementAt(i);
               if (!recipients.contains(id) 
            		   && !MainController.getInstance().ownJid.equals(id)) {
                  if (extras == null) {
                     extras = new Vector(8);
                  }

                  extras.addElement(id);
               }
            }
         }

         this.recipients = null;
         deliverFanout(groupKey, extras);
      }
   }

   private static Vector excludeMembers(Vector group, Vector participants) {
      Vector remaining = new Vector();

      for(int i = 0; i < participants.size(); ++i) {
         String member = (String)participants.elementAt(i);
         if (!group.contains(member)) {
            remaining.addElement(member);
         }
      }

      return remaining;
   }

   /**
    * A null or empty list sets hashMismatch and returns false. Members without a session are
    * queued as pending on this message, and their keys are fetched in batches; the send then
    * waits. Otherwise up to 7 members with an empty send queue are encrypted in memory, and larger
    * lists go to a file.
    */
   private boolean prepareRecipients(Vector participants, 
		   KeyBundle bundles, Message m) {
      int count = participants != null ? participants.size() : -1;
      (new StringBuffer("DEBUG: fanning out group msg to "))
      		.append(count).append(" people").append(participants);
      AppUtils.doNothing();
      if (participants != null && count > 0) {
         Vector recipientsList;
         if ((recipientsList = findUnregisteredRecipients(participants))
        		 .size() > 0) {
            AppUtils.logEntry(5245565215704985267L,
                    new Object[]{(new StringBuffer()).append(account.address).toString(),
                  (new StringBuffer()).append(recipientsList.size()).toString()});
            (new StringBuffer("Missing prekeys for ")).append(recipientsList);
            AppUtils.doNothing();
            KeyManager.getInstance().keyStore.addPendingForJids(recipientsList, account);
            KeyManager.getInstance().fetchKeysInBatches(recipientsList);
            awaitingPrekeys = true;
            return false;
         } else {
            return count <= 7 &&
            		MainController.getInstance().sendQueue.size() == 0 
            			? 
		            this.encryptPerRecipient(participants, bundles, m)
		            : 
		            this.serializeFanout(participants, bundles, m);
         }
      } else {
         hashMismatch = true;
         return false;
      }
   }

   /**
    * The file holds the header bytes, then an int count that excludes our own JID, then for each
    * other member a nullable UTF JID followed by its cipher message. An existing file is truncated
    * first, so stale entries from an earlier attempt are not read back.
    */
   private boolean serializeFanout(Vector v, KeyBundle bundle, Message m) {
      AppUtils.doNothing();
      long before = System.currentTimeMillis();
      int count = v != null ? v.size() : -1;
      FileConnection conn = null;
      DataOutputStream stream = null;
      String fanoutPath = buildFanoutPath(this.account);
      try {
         conn = AppUtils.openFileConnection(fanoutPath, 3);
         if (conn.exists()) {
            conn.truncate(0L);
         } else {
            conn.create();
         }
         stream = conn.openDataOutputStream();
         stream.write(AppConstants.zeroBytes);
         // own JID is skipped below
         stream.writeInt(v.contains(MainController.getInstance().ownJid) ? count - 1 : count);

         for(int i = 0; i < v.size(); ++i) {
            String jid;
            if (!(jid = (String)v.elementAt(i)).equals(
            		MainController.getInstance().ownJid)) {
               CipherMessage cipher = this.encryptForRecipient(jid, bundle, m);
               AppUtils.writeNullableUTF(jid, stream);
               MessageCodec.writeCipherMessage(cipher, stream);
            }
         }

         (new StringBuffer("Filename for serialization is "))
         		.append(fanoutPath);
         AppUtils.doNothing();
         long delta;
         // Example: 90 ms over 3 members logs 30 ms per member. The count includes our own JID
         // when present. count is above zero here because prepareRecipients only calls this with a
         // non-empty list.
         long perRecipient = (delta = System.currentTimeMillis() - before) / count;

         AppUtils.logEntry(-3390686640873626372L, 
        		 new Object[]{(new StringBuffer()).append(delta).toString(),
               (new StringBuffer()).append(count).toString(),
               (new StringBuffer()).append(perRecipient).toString()});
         // The path is recorded only after every entry is written; on IOException it stays unset
         // and false is returned. The finally block closes the stream and the connection on both
         // outcomes.
         serializedPath = fanoutPath;
         return true;
      } catch (IOException e) {
    	  AppUtils.logEntry(-7594363384383414463L,
                  new Object[]{(new StringBuffer()).append(e).toString()});
         return false;
      } finally {
         AppUtils.closeOutput(stream);
         AppUtils.closeConnection(conn);
      }
   }
   
   
   private boolean encryptPerRecipient(Vector participants,
		   KeyBundle bundle, Message m) {
      AppUtils.doNothing();
      long before = System.currentTimeMillis();
      Hashtable perRecipientPayloads = new Hashtable();

      for(int i = 0; i < participants.size(); ++i) {
         String jid;
         if (!(jid = (String)participants.elementAt(i)).equals(
        		 MainController.getInstance().ownJid)) {
            CipherMessage msg = this.encryptForRecipient(jid, bundle, m);
            perRecipientPayloads.put(jid, msg);
         }
      }

      long delta;
      // The per-member time divides by the full list size, own JID included; the list is non-empty
      // because prepareRecipients checks it.
      long perRecipient = (delta = System.currentTimeMillis() - before) / participants.size();
      AppUtils.logEntry(-3390686640873626372L, 
    		  new Object[]{(new StringBuffer()).append(delta).toString(),
            (new StringBuffer()).append(participants.size()).toString(),
            (new StringBuffer()).append(perRecipient).toString()});
      this.perRecipientPayloads = perRecipientPayloads;
      return true;
   }
   
   

   /**
    * Our own JID is never checked. Any other member without a session in the protocol store is
    * returned. Null input gives null, but prepareRecipients only passes non-null lists.
    */
   private Vector findUnregisteredRecipients(Vector participants) {
      if (participants == null) {
         return null;
      } else {
         Vector failed = new Vector();

         for(int i = 0; i < participants.size(); ++i) {
            String participant;
            if (!(participant = (String)participants.elementAt(i))
            		.equals(MainController.getInstance().ownJid)) {
               ProtocolAddress address = Config.toProtocolAddress(participant);
               if (!this.protocolStore.hasSession(address)) {
                  failed.addElement(participant);
               }
            }
         }

         return failed;
      }
   }

   private void deliverFanout(String groupKey, Vector extraRecipients) {

      // With no group key nothing is enqueued, and the message is not sent by this task.
      if (groupKey == null) {
    	  AppUtils.logEntry(-6742364243982454745L, 
    			  new Object[]{(new StringBuffer()).append(groupKey).toString()});
      } else {
         MainController.getInstance().sendQueue.enqueueGroup(account, 
        		 serializedPath, 
        		 perRecipientPayloads,
               	groupKey, extraRecipients, senderKeyId);
      }
   }   
   

   
   private CipherMessage encryptForRecipient(String jid,
		   KeyBundle bundles, Message m) {
      ProtocolAddress address = Config.toProtocolAddress(jid);
      SessionBuilder baked = new SessionBuilder(protocolStore, address);
      byte[] msgData = buildPlaintext(m, bundles);
            
      // The session's raw ciphertext type is mapped through KeyManager before it is wrapped, so
      // the stored type follows the app's own numbering.
      CiphertextMessage result = baked.encrypt(msgData);
      
      int rawType = result.getType();
      int type;
      
      type = KeyManager.toCiphertextType(rawType);
      
      return new CipherMessage(2, type, result.serialize());
   }
   
   public final Message getAccount() {
      return account;
   }
   
   
   
	   /**
	    * Example: JID "g1" and id "X" give the private directory plus "crypto/fanout_" plus the
	    * sanitized form of "g1_X". One file per message is used, and a retry overwrites it.
	    */
	   private static String buildFanoutPath(Message m) {
	      return (new StringBuffer())
	    		  .append(AppConstants.privateDirectory)
	    		  	  .append("crypto/fanout_")
	    		  	      .append(AppUtils.sanitizeFileName(
	    		  	    		  		(new StringBuffer())
	    		  	    		  		.append(m.key.jid)
	    		  	    		  		.append("_")
	    		  	    		  		.append(m.key.id).toString()
	    		  	    		  ))
	    		 	.toString();
	   }
	   
   


	   /**
	    * Estimates send cost. When the group key does not match, each member needs its own
	    * payload. Up to 7 names multiply the size by names+1, for example 3 names give 4×. More
	    * than 7 names give only 2×, matching the cutoff above which payloads go to a file.
	    */
	   public final int getSize() {
		   ChatEntry info = MainController.getInstance().chatStore.getEntry(groupId);
		   int mult = 1;

		   if (info != null && info.info != null && !info.info.groupKeyMatches) {
			   mult = info.info.getNameCount() > 7 ?
					   2 : (info.info.getNameCount() + 1);
		   }

		   return account.size() * mult;
	   }
   
}
