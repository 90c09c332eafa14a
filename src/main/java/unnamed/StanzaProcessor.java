/*
 * Builds outgoing protocol stanzas as StanzaNode trees and writes them through a StanzaWriter, and
 * reads incoming stanzas from a Session and routes them to listener callbacks. Most request
 * methods take a fresh id from nextRequestId, store a result handler under that id in
 * pendingRequests, and then write an iq stanza carrying the same id. handleIq later removes that
 * handler using the id of the matching result or error reply and calls it. readAndDispatch handles
 * one incoming stanza per call: it receives it, switches on its tag, and the receipt and
 * notification handlers send a plain ack unless a listener took the event. An I/O or protocol
 * failure while receiving is reported to every pending handler before it is rethrown.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public final class StanzaProcessor
{
  /**
   * Source of incoming stanzas for readAndDispatch. It also supplies the start time returned by
   * getConnectionTime and the error context attached to the exceptions thrown while receiving or
   * handling an iq.
   */
  private final Session session;

  /**
   * Every outgoing stanza passes through this writer. The single-argument write, the write with a
   * boolean second argument, and writeNode with an int flag word are the three call forms used.
   */
  private final StanzaWriter stanzaWriter;

  public final Connection2 connection;

  /**
   * Used as the "to" address of the passive-mode iq, the empty result, the push config iq and the
   * ping iq, rather than the fixed server address the other requests use.
   */
  final String userJid;

  final String domain;

  /**
   * handleIq compares the id of a result that has no pending handler against this prefix. The
   * outcome is the same either way, because the result is dropped.
   */
  final String idPrefix;

  private String pushName; // our name, used in presence status updates

  /**
   * Stored by the constructor; none of the methods shown here read it.
   */
  final byte[] authKey;

  ConnectionHandler connectionHandler;

  final EventSink eventSink;
  public StateListener stateListener;
  private final EventListener eventListener;
  private final GroupListener groupListener;
  MediaHandler mediaHandler;
  private ContentMarker callHandler;

  private RetryHandler2 retryHandler;

  /**
   * Maps a request id string to the IqResultHandler waiting for its reply. Request methods put
   * into it before writing the stanza, so a fast reply always finds its handler. handleIq removes
   * the entry when a result or error arrives. notifyAllFailed calls every entry but leaves them in
   * place.
   */
  private final Hashtable pendingRequests = new Hashtable();

  /**
   * Ids of held offline stanzas, in the order flushOfflineStanzas replays them. Each id is a key
   * into offlineStanzas.
   */
  private Vector offlineIds = new Vector(); // Vector: string
  private Hashtable pendingOffline = new Hashtable();
  /**
   * flushOfflineStanzas clears this table together with offlineIds and pendingOffline once it has
   * replayed them, so the three always empty together.
   */
  private Hashtable offlineStanzas = new Hashtable(); // Hashtable: id -> StanzaNode
  private final AuxHandler auxHandler;
  private final StatusHandler extensionHandler;
  boolean debugEnabled = false;
  boolean verboseLogging = false;
  boolean autoReconnect = true;
  boolean keepAlive = true;
  /**
   * Passed as the boolean second argument of write for presence updates, push config, server
   * properties, group info, and the group and list fetches. disableUrgentSend clears it and
   * nothing here sets it again.
   */
  private boolean urgentSend = true;
  /**
   * Passed as the boolean second argument of write for every ack that sendAckNode sends on behalf
   * of the receipt and notification handlers and the sync and feature acks.
   */
  private boolean sendAcks = true;
  String deviceId;
  public Integer protocolVersion;
  private long startTimeMillis = System.currentTimeMillis();
  private boolean useReadableIds = false;

  public int retryLimit = -1;
  public int maxRetries = -1;

  public long lastSendTime;
  public long lastReceiveTime;
  public long lastPingTime;
  public long expiryTime;

  /**
   * Incremented before use, so the first id built from it is 1. One counter is shared by all
   * request kinds, so ids stay distinct across prefixes while it does not wrap.
   */
  private int idCounter;

  /**
   * Takes the read side (session) and write side (stanzaWriter) from the given connection and
   * keeps the connection itself for the presence toggles. The listener and handler references are
   * copied as given.
   */
  public StanzaProcessor(final Connection2 connection2, final String userJid,
      final String domain, final String prefix, final String pushName,
      final byte[] key, final EventListener eventListener,
      final GroupListener groupListener, final MediaHandler mediaHandler,
      final RetryHandler2 retryHandler,
      final EventSink eventSink, final StateListener stateListener,
      final AuxHandler auxHandler,
      final StatusHandler extensionHandler)
  {
    this.session = connection2.encoder;
    this.stanzaWriter = connection2.decoder;
    this.connection = connection2;
    this.userJid = userJid;
    this.domain = domain;
    this.idPrefix = prefix;
    this.pushName = pushName;
    this.authKey = key;
    this.eventListener = eventListener;
    this.groupListener = groupListener;
    this.mediaHandler = mediaHandler;
    this.retryHandler = retryHandler;
    this.eventSink = eventSink;
    this.stateListener = stateListener;
    this.auxHandler = null;
    this.extensionHandler = null;

  }

  /**
   * Returns the session's own start time. The startTimeMillis field set when this object was
   * created is not consulted.
   */
  public final long getConnectionTime()
  {
    final Session connection = this.session;
    final long startTime = connection.getStartTime();
    return startTime;
  }

  /**
   * Hands out the live table rather than a copy, so callers that add or remove entries change what
   * handleIq will match.
   */
  public final Hashtable getPendingRequests()
  {
    return this.pendingRequests;
  }

  /**
   * Stores the new name first so that sendPresenceUpdate puts it in the name attribute. An
   * IOException from the send is swallowed, so the name stays changed even if the presence update
   * never went out.
   */
  public final void updatePushName(final String pushName2)
  {
    this.pushName = pushName2;

    try
    {
      // true marks the presence as available.
      sendPresenceUpdate(true);
    }
    catch(final IOException e)
    {

    }
  }

  public final void setDeviceId(final String deviceId)
  {
    this.deviceId = deviceId;
  }

  /**
   * Turns urgentSend off for the rest of this object's life, so later presence, push config and
   * fetch stanzas are written with false as the write flag.
   */
  public final void disableUrgentSend(final boolean b)
  {
    this.urgentSend = false;
  }

  /**
   * Turns sendAcks off, so acks sent afterwards are written with false as the write flag.
   */
  public final void disableSendAcks(final boolean b)
  {
    this.sendAcks = false;
  }

  /**
   * Tells the connection to send (doSend(true)) before writing the presence. The presence stanza
   * itself carries the current push name and the given availability.
   */
  public final void enablePresence(final boolean available)
      throws IOException, ProtocolException, SessionException
  {
    this.connection.doSend(true);
    sendPresenceUpdate(available);
  }

  public final void disablePresence(final boolean available)
      throws IOException, ProtocolException, SessionException
  {
    // Mirror of enablePresence: the connection flag is cleared first, then the presence is written
    // with the given availability.
    this.connection.doSend(false);
    sendPresenceUpdate(available);
  }

  /**
   * Writes a null node through the single-argument write instead of building a stanza.
   */
  public final void sendKeepAlive()
  {
    this.stanzaWriter.write(null);
  }

  /**
   * The registered NoOpCallback is what handleIq calls when the reply with this id comes back. The
   * iq addresses the user's own jid in the passive namespace with an empty active child.
   */
  public final void sendConnectionActive(final boolean b)
  {
    final String requestId = nextRequestId("connection_active_");
    this.pendingRequests.put(requestId, new NoOpCallback(this, true));

    final StanzaNode activeNode = new StanzaNode("active", null);

    final StanzaNode iqNode = new StanzaNode("iq",
        new StanzaAttribute[] {
            new StanzaAttribute("id", requestId),
            new StanzaAttribute("xmlns", "passive"),
            new StanzaAttribute("type", "set"),
            new StanzaAttribute("to", this.userJid)
        }, activeNode);

    this.stanzaWriter.write(iqNode);

  }

  /**
   * The result iq carries no id attribute, so it cannot be matched to any particular request.
   */
  public final void sendEmptyResult()
  {
    final StanzaNode resultNode = new StanzaNode("iq",
        new StanzaAttribute[]
    {
      new StanzaAttribute("type", "result"),
      new StanzaAttribute("to", this.userJid)
    });

    this.stanzaWriter.write(resultNode);
  }

  /**
   * Flattens the attribute Vector from the DeliveryOptions into an array for the ack node. With a
   * null child the ack has no children; otherwise it has exactly that one child.
   */
  private static StanzaNode buildAck(final DeliveryOptions listener,
      final StanzaNode child)
  {
    final Vector attrs = listener.getAttributes();
    final StanzaAttribute[] attrArray = new StanzaAttribute[attrs.size()];
    attrs.copyInto(attrArray);

    final StanzaNode ackNode = new StanzaNode("ack", attrArray,
        child == null ? null : new StanzaNode[] { child });

    return ackNode;
  }

  /**
   * The composing node gets a media attribute only when media is non-null. The participant
   * attribute is added only for a non-null, non-empty subtype, so an empty string is treated the
   * same as null.
   */
  public final void sendComposing(final String jid, final String subtype,
      final String media)
  {
    final StanzaAttribute attr = media == null ? null : new StanzaAttribute("media", media);

    final StanzaNode composingNode = new StanzaNode("composing",
        attr == null? null : new StanzaAttribute[] { attr });

    final Vector attrs = new Vector();
    attrs.addElement(new StanzaAttribute("to", jid));
    if (subtype != null && subtype.length() > 0)
      attrs.addElement(new StanzaAttribute("participant", subtype));

    final StanzaAttribute[] attrArr = new StanzaAttribute[attrs.size()];
    attrs.copyInto(attrArr);

    final StanzaNode chatstateNode = new StanzaNode("chatstate", attrArr,
        composingNode);

    this.stanzaWriter.write(chatstateNode);
  }

  /**
   * Same chatstate envelope as sendComposing but with a bare paused child and never a participant
   * attribute.
   */
  public final void sendPaused(final String jid)
  {
    final StanzaNode node = new StanzaNode("paused", null);

    final StanzaNode chatstateNode = new StanzaNode("chatstate",
        new StanzaAttribute[] {
            new StanzaAttribute("to", jid)
        }, node);

    this.stanzaWriter.write(chatstateNode);
  }

  /**
   * Maps the numeric ciphertext type to the attribute value used on enc nodes: 0 gives msg, 1
   * gives pkmsg, 2 gives skmsg. Any other value throws IllegalArgumentException, which aborts the
   * stanza being built.
   */
  private static String cipherTypeName(final int type)
  {
    String typeStr;
    switch (type)
    {
    case 1:
      typeStr = "pkmsg";
      break;
    case 2:
      typeStr = "skmsg";
      break;
    case 0:
      typeStr = "msg";
      break;
    default:
      throw new IllegalArgumentException("Unsupported ciphertext type " + type);
    }
    return typeStr;
  }

  /**
   * Builds one message stanza. Its children are, in this order: an optional enc node for the
   * message, an optional participants node wrapping f, and a participants node holding one "to"
   * child per recipient. Recipients that have their own ciphertext in keys get an enc child; plain
   * jids get an empty "to". The retries value goes into buildEncNode's count parameter.
   */
  public final void sendMessage(final MessageKey key, final int retries,
      final int partIdx, final String subtype, final String pHash,
      final String mediaType, final String dedupDomain, final String sender,
      final String receipt, final CipherMessage message,
      final Hashtable keys, final Vector jids, final PreKeyList f) throws IOException
  {
    String type;

    final Vector v1 = new Vector();
    // retries becomes the enc node's count attribute and is omitted when zero. No mediareason is
    // ever sent from here.
    if (message != null)
      v1.addElement(buildEncNode(message, retries, mediaType, null));
    if (f != null)
      v1.addElement(new StanzaNode("participants", null, f));
    int keysSize;
    int jidsSize;
    if (keys != null)
      keysSize = keys.size();
    else
      keysSize = 0;
    if (jids != null)
      jidsSize = jids.size();
    else
      jidsSize = 0;
    // Example: keys holding two jids and jids holding one gives a three-slot array. Slots 0 and 1
    // get "to" nodes with enc children, and slot 2 gets a bare "to" node.
    if (keysSize > 0 || jidsSize > 0)
    {
      final StanzaNode[] nodes = new StanzaNode[keysSize + jidsSize];
      int i = 0;
      Enumeration enum2;
      CipherMessage l;
      StanzaAttribute attr;
      StanzaAttribute[] attrArr;
      if (keysSize > 0)
      {
        i = 0;
        // The loop is bounded by keysSize rather than hasMoreElements, relying on keys() yielding
        // exactly size() entries. The order of the keyed recipients follows the Hashtable's
        // enumeration order, not insertion order.
        for (enum2 = keys.keys(); i < keysSize; ++i)
        {
          final String s = (String) enum2.nextElement();
          l = (CipherMessage) keys.get(s);
          type = "jid";
          attr = new StanzaAttribute(type, s);
          attrArr = new StanzaAttribute[] { attr };
          nodes[i] = new StanzaNode("to", attrArr, buildEncNode(l, retries,
              mediaType, null));
        }
      }

      if (jidsSize > 0)
      {
        // Offsetting by keysSize places plain jids after all keyed recipients in the same array.
        for (i = 0; i < jidsSize; ++i)
        {
          final String s = (String) jids.elementAt(i);
          type = "jid";
          attr = new StanzaAttribute(type, s);
          attrArr = new StanzaAttribute[] { attr };
          nodes[i + keysSize] = new StanzaNode("to", attrArr);
        }
      }

      StanzaAttribute nameAttr;
      if (sender == null)
        nameAttr = null;
      else
        nameAttr = new StanzaAttribute("name", sender);
      // Without a sender the participants node has no attributes at all, rather than an empty
      // name.
      final StanzaAttribute[] nameAttrArr = nameAttr == null ? null : new StanzaAttribute[] { nameAttr };
      final StanzaNode participantsNode = new StanzaNode("participants",
          nameAttrArr, nodes);
      v1.addElement(participantsNode);
    }

    String s2;
    // A message we sent is addressed with "to"; otherwise the jid goes into "from". This lets the
    // same builder describe both directions.
    if (key.fromMe)
      s2 = "to";
    else
      s2 = "from";
    final StanzaAttribute typeAttr = new StanzaAttribute(s2, key.jid);
    // The stanza type is media whenever a media type is given and text otherwise. The same
    // mediaType also becomes the mediatype attribute on each enc node.
    final StanzaAttribute typeAttr2 = new StanzaAttribute("type", mediaType != null ? "media" : "text");
    final StanzaAttribute idAttr = new StanzaAttribute("id", key.id);

    final Vector v2 = new Vector();
    v2.addElement(typeAttr);
    v2.addElement(typeAttr2);
    v2.addElement(idAttr);
    if (pHash != null)
    {
      final StanzaAttribute hashAttr = new StanzaAttribute("phash", pHash);
      v2.addElement(hashAttr);
    }
    if (subtype != null)
    {
      final StanzaAttribute senderAttr = new StanzaAttribute("participant", subtype);
      v2.addElement(senderAttr);
    }

    final StanzaNode[] childArr = new StanzaNode[v1.size()];
    v1.copyInto(childArr);

    final StanzaAttribute[] attrArr3 = new StanzaAttribute[v2.size()];
    v2.copyInto(attrArr3);

    final StanzaNode messageNode = new StanzaNode("message", attrArr3, childArr);

    this.stanzaWriter.write(messageNode);
  }

  /**
   * Builds an enc node whose attributes are, in order: v and type, count when deviceId is
   * non-zero, mediatype when given, and mediareason only when mediatype is also given. The
   * ciphertext bytes become the node content. Example: version 2, type 1, deviceId 0 and no media
   * gives v="2" type="pkmsg".
   */
  public static StanzaNode buildEncNode(final CipherMessage mu,
      final int deviceId, final String mediaType, final String mediaReason)
  {
    final StanzaAttribute verAttr = new StanzaAttribute("v", Integer
        .toString(mu.version));
    final StanzaAttribute typeAttr2 = new StanzaAttribute("type", cipherTypeName(mu.type));
    final Vector v = new Vector();
    v.addElement(verAttr);
    v.addElement(typeAttr2);

    if (deviceId != 0)
    {
      final StanzaAttribute deviceIdAttr = new StanzaAttribute("count",
          String.valueOf(deviceId));
      v.addElement(deviceIdAttr);
    }
    if (mediaType != null)
    {
      final StanzaAttribute mediaTypeAttr = new StanzaAttribute("mediatype", mediaType);
      v.addElement(mediaTypeAttr);
      if (mediaReason != null)
      {
        final StanzaAttribute attr3 = new StanzaAttribute("mediareason", mediaReason);
        v.addElement(attr3);
      }
    }

    final StanzaAttribute[] attr5 = new StanzaAttribute[v.size()];
    v.copyInto(attr5);

    final StanzaNode encNode = new StanzaNode("enc", attr5, mu.data);
    return encNode;
  }

  /**
   * Every ack the receive handlers send goes through here. The urgent flag is passed straight
   * through as the write flag.
   */
  private void sendAckNode(final DeliveryOptions listener, final StanzaNode child,
      final boolean urgent)
  {
    final StanzaNode ackNode = buildAck(listener, child);

    this.stanzaWriter.write(ackNode, urgent);
  }

  public final void sendAck(final DeliveryOptions listener, final boolean urgent)
  {
    sendAckNode(listener, null, urgent);
  }

  /**
   * Acks the given stanza with a sync child whose contacts attribute is in for true and out for
   * false.
   */
  public final void sendContactsSync(final DeliveryOptions listener,
      final boolean contacts)
  {
    final StanzaAttribute contactsAttrIn = new StanzaAttribute("contacts", contacts ? "in"
            : "out");

    final StanzaNode contactsNode = new StanzaNode(
        "sync", new StanzaAttribute[] {contactsAttrIn}, (StanzaNode[]) null);

    sendAckNode(listener, contactsNode, this.sendAcks);
  }

  /**
   * A true flag adds a features child whose readreceipts attribute is "disable". A false flag
   * sends a bare ack.
   */
  public final void sendReadReceiptsFeature(final DeliveryOptions listener,
      final boolean readReceiptsEnabled)
  {
    StanzaNode featuresNode = null;

    if (readReceiptsEnabled)
    {
      final StanzaAttribute attr = new StanzaAttribute("readreceipts", "disable");
      featuresNode = new StanzaNode("features", new StanzaAttribute[] { attr }, (StanzaNode[]) null);
    }

    sendAckNode(listener, featuresNode, this.sendAcks);
  }

  /**
   * Sends a receipt with no type attribute. The message's media type, turned into a string, is
   * passed as the receipt's web attribute through buildReceiptAttrs. The message participant
   * decides the to and participant addressing.
   */
  public final void sendReceiptForMessage(final Message message,
      final String[] ids, final boolean enc)
  {
    sendReceipt(message.key, null, message.participant, ids, Message.mediaTypeToString(message.mediaType),
        enc);
  }

  /**
   * Reports unknown tags back to the sender, always with the urgent flag set.
   */
  public final void sendUnknownTagsReceipt(final Message message,
      final int[] unknownTags) throws IOException
  {
    sendUnknownTagsError(message.key, message.participant, unknownTags, true);
  }

  /**
   * Passes the message's timestamp in milliseconds; sendRetry converts it to seconds.
   */
  public final void sendRetryReceipt(final Message message, final int c,
      final byte[] encodedPreKey, final String mediaReason)
  {
    sendRetry(message.key, message.participant, c, message.timestamp,
        encodedPreKey, mediaReason);
  }

  /**
   * Builds a retry receipt with a retry child (v, count, id, t and an optional mediareason) and a
   * registration child carrying encodedPreKey.
   */
  private void sendRetry(final MessageKey key, final String participant,
      final int c, final long timestamp, final byte[] encodedPreKey,
      final String mediaReason)
  {
    // For a broadcast participant the roles swap. The receipt goes to the broadcast jid, and the
    // message's chat jid becomes the participant attribute.
    final boolean broadcast = isBroadcastJid(participant);

    final String to = broadcast ? participant : key.jid;

    final String from = broadcast ? key.jid : participant;

    final StanzaAttribute verAttr = new StanzaAttribute("v", "1");
    final StanzaAttribute countAttr = new StanzaAttribute("count",
        String.valueOf(c));
    final StanzaAttribute idAttr2 = new StanzaAttribute("id", key.id);
    // Integer division drops the sub-second part. For example, 5999 ms is sent as t="5".
    final StanzaAttribute timeAttr = new StanzaAttribute("t", String.valueOf(timestamp / 1000L));
    final Vector attrs = new Vector();
    attrs.addElement(verAttr);
    attrs.addElement(countAttr);
    attrs.addElement(idAttr2);
    attrs.addElement(timeAttr);
    // An empty mediaReason is treated like null and leaves the attribute out.
    if (mediaReason != null && mediaReason.length() > 0)
      attrs.addElement(new StanzaAttribute("mediareason", mediaReason));

    final StanzaAttribute[] attArr = new StanzaAttribute[attrs.size()];
    attrs.copyInto(attArr);
    final StanzaNode retryNode = new StanzaNode("retry", attArr);

    final StanzaNode[] v = new StanzaNode[] { retryNode,
        new StanzaNode("registration", null, encodedPreKey) };

    final StanzaAttribute[] attributes = buildReceiptAttrs(key, "retry", null,
        to, from);

    final StanzaNode receipt = new StanzaNode("receipt", attributes, v);

    this.stanzaWriter.write(receipt);
  }

  /**
   * Writes a receipt with optional type, participant and web attributes. When ids is non-null, the
   * receipt gets a single list child with one item per id. The enc flag is used as the write flag.
   */
  private void sendReceipt(final MessageKey key, final String subtype,
      final String audience, final String[] ids, final String clientData,
      final boolean enc)
  {
    // Same broadcast swap as sendRetry: a broadcast audience becomes the "to" and the chat jid
    // becomes the participant.
    final boolean broadcast = isBroadcastJid(audience);

    final String to = broadcast ? audience : key.jid;

    final String participant = broadcast ? key.jid : audience;

    final StanzaNode[] item = buildItemNodes(ids);

    final StanzaAttribute[] attributes = buildReceiptAttrs(key, subtype, clientData, to,
        participant);

    final StanzaNode receipt = new StanzaNode("receipt", attributes, item);
    this.stanzaWriter.write(receipt, enc);
  }

  /**
   * Builds an error receipt of type enc-v2-unknown-tags with one tag child per number, each
   * holding the decimal text. An empty array gives an error node with no children.
   */
  private void sendUnknownTagsError(final MessageKey key,
      final String participant, final int[] unknownTags, final boolean urgent)
  {
    final boolean broadcast = isBroadcastJid(participant);

    final String to = broadcast ? participant : key.jid;

    final String from = broadcast ? key.jid : participant;

    final StanzaNode[] tagNodes = new StanzaNode[unknownTags.length];
    for (int i = 0; i < unknownTags.length; ++i)
    {
      final int tag = unknownTags[i];
      tagNodes[i] = new StanzaNode("tag", null, String.valueOf(tag));
    }

    final StanzaNode errorNode = new StanzaNode("error", new StanzaAttribute[] { new StanzaAttribute(
        "type", "enc-v2-unknown-tags") }, tagNodes);

    final StanzaAttribute[] attributes = buildReceiptAttrs(key, "error", null,
        to, from);

    final StanzaNode receipt = new StanzaNode("receipt", attributes, errorNode);
    this.stanzaWriter.write(receipt, true);
  }

  /**
   * A null jid is not broadcast. Otherwise only the suffix is checked, so any jid ending in
   * "broadcast" counts.
   */
  private static boolean isBroadcastJid(final String jid)
  {
    if (jid == null)
      return false;
    if (jid.endsWith("broadcast"))
    {
      return true;
    }
    return false;
  }

  /**
   * Counts the attributes first so the array is exactly sized, then fills it in a fixed order: to,
   * id, then type, participant and web when present.
   */
  private static StanzaAttribute[] buildReceiptAttrs(final MessageKey key,
      final String subtype, final String clientData, final String to,
      final String participant)
  {
    int idx = 0;

    final boolean hasParticipant = participant != null
        && participant.length() > 0;

    // The two unconditional increments account for to and id.
    int attrCount = 0;
    ++attrCount;

    ++attrCount;

    if (subtype != null)
    {
      ++attrCount;
    }
    if (hasParticipant)
    {
      ++attrCount;
    }
    if (clientData != null)
    {
      ++attrCount;
    }

    final StanzaAttribute[] attributes = new StanzaAttribute[attrCount];

    // Example: subtype "read", an empty participant and null clientData give a three-slot array of
    // to, id and type. The empty participant is skipped just like null.
    attributes[idx++] = new StanzaAttribute("to", to);

    attributes[idx++] = new StanzaAttribute("id", key.id);

    if (subtype != null)
    {
      attributes[idx++] = new StanzaAttribute("type", subtype);
    }

    if (hasParticipant)
    {
      attributes[idx++] = new StanzaAttribute("participant", participant);
    }

    if (clientData != null)
    {
      // web is always last, so no index increment is needed after it.
      attributes[idx] = new StanzaAttribute("web", clientData);
    }

    return attributes;
  }

  /**
   * Returns null when ids is null, so the receipt has no children. An empty array still yields one
   * list node with no items.
   */
  private static StanzaNode[] buildItemNodes(final String[] receiptIds)
  {
    StanzaNode[] item;

    if (receiptIds != null)
    {
      item = new StanzaNode[receiptIds.length];

      for (int i = 0; i < receiptIds.length; ++i)
      {
        item[i] = new StanzaNode("item", new StanzaAttribute[] { new StanzaAttribute("id",
            receiptIds[i]) });
      }

      final StanzaNode list = new StanzaNode("list", null, item);
      item = new StanzaNode[] { list };
    }
    else
    {
      item = null;
    }
    return item;
  }

  /**
   * All three typed receipts below set the write flag to true and send no web attribute. Only the
   * read receipt can carry a list of extra ids.
   */
  public final void sendPlayedReceipt(final MessageKey key, final String subtype) throws IOException
  {
    sendReceipt(key, "played", subtype, null, null, true);
  }

  public final void sendReadReceipt(final MessageKey key,
      final String subtype, final String[] receiptIds)
  {
    sendReceipt(key, "read", subtype, receiptIds, null, true);
  }

  public final void sendServerErrorReceipt(final MessageKey key,
      final String subtype)
  {
    sendReceipt(key, "server-error", subtype, null, null, true);
  }

  /**
   * Registers a SimpleCallback that carries both callbacks, then sends an ack iq to the server in
   * the w:m namespace. The highQuality flag only adds source="self" next to the url.
   */
  public final void sendMediaAck(final String mediaKey,
      final boolean highQuality, final Runnable callback,
      final ErrorCallback errorCallback)
  {
    final String id = nextRequestId("media_received_");
    this.pendingRequests.put(id, new SimpleCallback(this, callback, errorCallback));

    final StanzaNode ackNode;
    if (highQuality)
      ackNode = new StanzaNode("ack", new StanzaAttribute[] {
          new StanzaAttribute("url", mediaKey),
          new StanzaAttribute("source", "self") });
    else
      ackNode = new StanzaNode("ack", new StanzaAttribute[] { new StanzaAttribute(
          "url", mediaKey) });

    final StanzaNode iqNode = new StanzaNode("iq",
        new StanzaAttribute[] {
            new StanzaAttribute("id", id),
            new StanzaAttribute("xmlns", "w:m"),
            new StanzaAttribute("type", "set"),
            new StanzaAttribute("to", "s.whatsapp.net")
        }, ackNode);

    this.stanzaWriter.write(iqNode);
  }

  /**
   * Fire-and-forget: no id is generated and nothing is put into pendingRequests, so no reply can
   * be matched.
   */
  public final void subscribePresence(final String jid)
  {
    final StanzaNode iqNode = new StanzaNode(
        "presence",
        new StanzaAttribute[] {
            new StanzaAttribute("type",
                "subscribe"),
            new StanzaAttribute("to", jid)
        });

    this.stanzaWriter.write(iqNode);
  }

  /**
   * Answers a server iq by echoing its id, so the server can match the result to its request.
   */
  public final void sendIqResult(final String id)
  {
    final StanzaNode iqNode = new StanzaNode(
        "iq",
        new StanzaAttribute[] {
            new StanzaAttribute("to",
                "s.whatsapp.net"),
            new StanzaAttribute("id", id),
            new StanzaAttribute("type", "result")
        });

    this.stanzaWriter.write(iqNode);
  }

  /**
   * Each call consumes one counter value even if the id is never sent. With useReadableIds false,
   * the 26th id is "1a" and the prefix is ignored. With it true, the same call gives the prefix
   * followed by 26, for example "ping_26".
   */
  private String nextRequestId(final String prefix)
  {
    ++this.idCounter;

    String id;
    if (this.useReadableIds)
    {
      id = new StringBuffer().append(prefix).append(this.idCounter)
          .toString();
    }
    else
    {
      id = Integer.toHexString(this.idCounter);
    }
    return id;
  }

  /**
   * flushBuffer right after the write pushes the unavailable presence out instead of leaving it
   * buffered.
   */
  public final void sendUnavailableAndFlush()
  {
    final StanzaNode presenceNode = new StanzaNode(
        "presence",
        new StanzaAttribute[] { new StanzaAttribute("type", "unavailable") });

    this.stanzaWriter.write(presenceNode);
    this.stanzaWriter.flushBuffer();
  }

  /**
   * The handler is registered with the registration id so it can use it once the server replies.
   * The iq children keep the order identity, registration, type, list, skey, with skey holding the
   * signed pre-key's id, value and signature.
   */
  public final void uploadPreKeys(final byte[] identityKey, final byte[] registrationId,
      final byte keyType, final PreKeyList preKeys,
      final SignedPreKey signedPreKey)
  {
    final String requestId = nextRequestId("pk_set_");
    this.pendingRequests.put(requestId, new BinaryMessageHandler(this, registrationId));

    final StanzaNode identityNode = new StanzaNode("identity", null, identityKey);

    final StanzaNode registrationIdNode = new StanzaNode("registration", null, registrationId);

    final StanzaNode typeNode = new StanzaNode("type", null, new byte[] { 0x05 });

    final StanzaNode listNode = new StanzaNode("list", null, preKeys);

    final StanzaNode skeyId = new StanzaNode("id", null, signedPreKey.id);
    final StanzaNode skeyValue = new StanzaNode("value", null, signedPreKey.value);
    final StanzaNode skeySignature = new StanzaNode("signature", null,
        signedPreKey.signature);
    final StanzaNode skeyNode = new StanzaNode("skey", null, new StanzaNode[] {
        skeyId, skeyValue, skeySignature });

    final StanzaNode iqNode = new StanzaNode("iq",
        new StanzaAttribute[] { new StanzaAttribute("id", requestId),
            new StanzaAttribute("xmlns", "encrypt"),
            new StanzaAttribute("type", "set"),
            new StanzaAttribute("to", "s.whatsapp.net") },
        new StanzaNode[] { identityNode, registrationIdNode, typeNode,
            listNode, skeyNode });

    this.stanzaWriter.write(iqNode);
  }

  /**
   * Pairs a pre-key id with its public key as id and value children of a key node.
   */
  public static StanzaNode buildKeyNode(final byte[] id,
      final byte[] publicKey)
  {
    final StanzaNode idNode = new StanzaNode("id", null, id);
    final StanzaNode valueNode = new StanzaNode("value", null, publicKey);

    final StanzaNode keyNode = new StanzaNode("key", null, new StanzaNode[] { idNode,
        valueNode });
    return keyNode;
  }

  /**
   * One user child per jid. The PreKeyGetCallback keeps the same jids array so it can relate the
   * reply to what was asked. An empty array sends a key node with no users.
   */
  public final void requestPreKeys(final String domain, final String[] jids)
  {
    final String requestId = nextRequestId("pk_get_");
    this.pendingRequests.put(requestId, new PreKeyGetCallback(this, jids));

    final StanzaNode[] userArr = new StanzaNode[jids.length];

    for (int i = 0; i < jids.length; ++i)
    {
      final String s = jids[i];
      userArr[i] = new StanzaNode("user", new StanzaAttribute[] { new StanzaAttribute(
          "jid", s) });
    }

    final StanzaNode keysRequestNode = new StanzaNode("key", null, userArr);

    final StanzaNode iqNode = new StanzaNode("iq",
        new StanzaAttribute[] { new StanzaAttribute("id", requestId),
            new StanzaAttribute("xmlns", "encrypt"),
            new StanzaAttribute("type", "get"),
            new StanzaAttribute("to", "s.whatsapp.net") }, keysRequestNode);

    this.stanzaWriter.write(iqNode);
  }

  /**
   * The digest request has no body beyond an empty digest child; the reply goes to
   * PreKeyDigestCallback.
   */
  public final void requestPreKeyDigest()
  {
    final String requestId = nextRequestId("pk_digest_");
    this.pendingRequests.put(requestId, new PreKeyDigestCallback(this));

    final StanzaNode digestNode = new StanzaNode("digest", null);

    final StanzaNode iqNode = new StanzaNode("iq",
        new StanzaAttribute[] { new StanzaAttribute("id", requestId),
            new StanzaAttribute("xmlns", "encrypt"),
            new StanzaAttribute("type", "get"),
            new StanzaAttribute("to", "s.whatsapp.net") }, digestNode);

    this.stanzaWriter.write(iqNode);
  }

  /**
   * The handler keeps the signed pre-key so the rotation can be acted on when the server confirms
   * it.
   */
  public final void rotateSignedPreKey(final SignedPreKey signedPreKey)
  {
    final String id = nextRequestId("pk_rot_");
    this.pendingRequests.put(id, new PreKeyRotateCallback(this, signedPreKey));

    final StanzaNode skey9 = new StanzaNode("id", null, signedPreKey.id);
    final StanzaNode skey12 = new StanzaNode("value", null, signedPreKey.value);
    final StanzaNode skey13 = new StanzaNode("signature", null,
        signedPreKey.signature);
    final StanzaNode skey14 = new StanzaNode("skey", null,
        new StanzaNode[] { skey9, skey12, skey13 });
    final StanzaNode rotateNode = new StanzaNode("rotate", null, skey14);

    final StanzaNode iqNode = new StanzaNode("iq",
        new StanzaAttribute[] { new StanzaAttribute("id", id),
            new StanzaAttribute("xmlns", "encrypt"),
            new StanzaAttribute("type", "set"),
            new StanzaAttribute("to", "s.whatsapp.net") }, rotateNode);

    this.stanzaWriter.write(iqNode);
  }

  /**
   * With a null token the config node carries id and platform. Otherwise it carries id, version
   * and platform, in that order.
   */
  public final void setPushConfig(final String id, final String context,
      final String token)
  {
    final String requestId = nextRequestId("config_");
    this.pendingRequests.put(requestId, new AddressCallback(this, id, context
        ));

    StanzaNode configNode;
    if (token == null)
    {
      final StanzaAttribute params2At = new StanzaAttribute("platform", context);
      configNode = new StanzaNode("config", new StanzaAttribute[] {
          new StanzaAttribute("id", id), params2At });
    }
    else
    {
      final StanzaAttribute versionAt = new StanzaAttribute("version", token.toString());
      final StanzaAttribute platformAt = new StanzaAttribute("platform", context);
      configNode = new StanzaNode("config", new StanzaAttribute[] { new StanzaAttribute(
          "id", id), versionAt, platformAt });
    }

    final StanzaNode iqNode = new StanzaNode("iq", new StanzaAttribute[] {
        new StanzaAttribute("id", requestId),
        new StanzaAttribute("xmlns", "urn:xmpp:whatsapp:push"),
        new StanzaAttribute("type", "set"),
        new StanzaAttribute("to", this.userJid) }, configNode);

    // Written with urgentSend as the write flag.
    this.stanzaWriter.write(iqNode, this.urgentSend);
  }

  /**
   * The handler is created without the given listener, so the reply only reaches PingHandler
   * itself.
   */
  public final void sendPing(final Runnable listener)
  {
    final String id = nextRequestId("ping_");
    this.pendingRequests.put(id, new PingHandler(this, null));

    final StanzaNode pingNode = new StanzaNode("ping", null);

    final StanzaNode iqNode = new StanzaNode("iq",
        new StanzaAttribute[] { new StanzaAttribute("id", id),
            new StanzaAttribute("xmlns", "w:p"),
            new StanzaAttribute("type", "get"),
            new StanzaAttribute("to", this.userJid) }, pingNode);

    this.stanzaWriter.write(iqNode);
  }

  public final void requestRecoveryToken(final DataCallback callback,
      final ErrorCallback errorCallback)
  {
    // The recovery token request and the calls below follow the same pattern: register a handler
    // with the caller's callbacks, then write one iq whose id matches.
    final String id = nextRequestId("get_recovery_token_");
    this.pendingRequests.put(id, new PinCallback(this, callback, errorCallback));

    final StanzaNode pinNode = new StanzaNode("pin", null);

    final StanzaNode iqNode = new StanzaNode("iq",
        new StanzaAttribute[] { new StanzaAttribute("id", id),
            new StanzaAttribute("xmlns", "w:ch:p"),
            new StanzaAttribute("type", "get"),
            new StanzaAttribute("to", "s.whatsapp.net") }, pinNode);

    this.stanzaWriter.write(iqNode);
  }

  public final void getNormalizedJid(final String jid, final String inJid,
      final GroupListener2 listener2, final ErrorCallback errorCallback)
  {
    final String id = nextRequestId("get_normalized_jid_");
    this.pendingRequests.put(id, new NormalizeCallback(this,
        listener2, errorCallback));

    // cc and in go out as text children in that order inside the normalize node.
    final StanzaNode ccNode = new StanzaNode("cc", null, jid);
    final StanzaNode inNode = new StanzaNode("in", null, inJid);

    final StanzaNode normalizeNode = new StanzaNode("normalize", null,
        new StanzaNode[] { ccNode, inNode });

    final StanzaNode iqNode = new StanzaNode("iq",
        new StanzaAttribute[] { new StanzaAttribute("to", "s.whatsapp.net"),
            new StanzaAttribute("xmlns", "urn:xmpp:whatsapp:account"),
            new StanzaAttribute("type", "get"), new StanzaAttribute("id", id) },
        normalizeNode);

    this.stanzaWriter.write(iqNode);
  }

  public final void changeNumber(final String remoteUser,
      final byte[] signedUserJid, final Runnable listener,
      final ErrorCallback errorCallback)
  {
    final String id = nextRequestId("send_change_number_");
    this.pendingRequests.put(id, new ModifyCallback(this, listener,
        errorCallback));

    final StanzaNode usernameNode = new StanzaNode("username", null, remoteUser);
    final StanzaNode passwordNode = new StanzaNode("password", null, signedUserJid);

    final StanzaNode modifyNode = new StanzaNode("modify", null, new StanzaNode[] {
        usernameNode, passwordNode });

    final StanzaNode iqNode = new StanzaNode("iq",
        new StanzaAttribute[] { new StanzaAttribute("id", id),
            new StanzaAttribute("xmlns", "urn:xmpp:whatsapp:account"),
            new StanzaAttribute("type", "get"), new StanzaAttribute("to", "c.us") },
        modifyNode);

    this.stanzaWriter.write(iqNode);
  }

  /**
   * A null or empty removalReason sends an empty remove node. Otherwise a body child carries the
   * reason, with lg and lc attributes, and null codes are sent as empty strings.
   */
  public final void removeAccount(final String languageCode,
      final String countryCode, final String removalReason)
  {
    final String id = nextRequestId("removeaccount_");
    this.pendingRequests.put(id, new RemoveCallback(this));

    StanzaNode[] bodyArr;

    if (removalReason == null || removalReason.length() <= 0)
    {
      bodyArr = null;
    }
    else
    {
      String language = languageCode;
      if (language == null)
      {
        language = "";
      }
      String country = countryCode;
      if (country == null)
      {
        country = "";
      }
      final StanzaNode bodyNode = new StanzaNode("body", new StanzaAttribute[] {
          new StanzaAttribute("lg", language),
          new StanzaAttribute("lc", country) }, removalReason);
      bodyArr = new StanzaNode[] { bodyNode };
    }
    final StanzaNode tagName = new StanzaNode("remove", null, bodyArr);

    final StanzaNode iqNode = new StanzaNode("iq", new StanzaAttribute[] {
        new StanzaAttribute("to", "s.whatsapp.net"),
        new StanzaAttribute("xmlns", "urn:xmpp:whatsapp:account"),
        new StanzaAttribute("type", "get"), new StanzaAttribute("id", id) },
        tagName);

    this.stanzaWriter.write(iqNode);
  }

  /**
   * The in-memory variant: the bytes become the add node's content.
   */
  public final void sendFieldStats(final byte[] data, final String protoName,
      final Runnable onFinish, final ErrorCallback onError,
      final ProgressCallback onProgress, final boolean urgent)
  {
    sendFieldStatsRequest(data, null, 0, protoName, onFinish, onError,
        onProgress, urgent);
  }

  /**
   * The streaming variant: the add node reads size bytes from the stream when it is written.
   */
  public final void sendFieldStatsStream(final InputStream in,
      final int size, final String protoName, final Runnable onFinish,
      final ErrorCallback onError, final ProgressCallback onProgress,
      final boolean urgent)
  {
    sendFieldStatsRequest(null, in, size, protoName, onFinish, onError,
        onProgress, urgent);
  }

  /**
   * Shared builder for both field-stats forms. The add node's t attribute names the payload type,
   * and an ErrorAwareCallback receives finish, error and progress notifications.
   */
  private void sendFieldStatsRequest(final byte[] data,
      final InputStream in, final int size, final String protoName,
      final Runnable onFinish, final ErrorCallback onError,
      final ProgressCallback onProgress, final boolean urgent)
  {
    final String id = nextRequestId("field_stats_");
    this.pendingRequests.put(id, new ErrorAwareCallback(this, onFinish,
        onError, onProgress));

    StanzaNode addNode;
    if (in != null)
    {
      final StanzaAttribute protoNameAttr = new StanzaAttribute("t", protoName);
      addNode = new StanzaNode("add", new StanzaAttribute[] { protoNameAttr },
          in, size);
    }
    else
    {
      final StanzaAttribute protoNameAttr = new StanzaAttribute("t", protoName);
      addNode = new StanzaNode("add", new StanzaAttribute[] { protoNameAttr },
          data);
    }

    final StanzaNode iqNode = new StanzaNode("iq", new StanzaAttribute[] {
        new StanzaAttribute("id", id),
        new StanzaAttribute("xmlns", "w:stats"),
        new StanzaAttribute("type", "set"), new StanzaAttribute("to", "s.whatsapp.net") },
        addNode);

    // Bit 1 is always set and bit 2 is set for urgent sends. An urgent request gives flags 3; a
    // non-urgent one gives 1.
    final int flags = 1 | (urgent ? 2 : 0);
    this.stanzaWriter.writeNode(iqNode, flags);
  }

  public final void setStatus(final String text, final GroupListener2 listener,
      final ErrorCallback errorCallback, final ProgressCallback progressCallback,
      final RequestOptions reqOptions)
  {
    // A supplied RequestOptions provides the id instead of the counter, so the caller can
    // correlate the reply itself. The same object adds a fifth attribute, web, taken from its
    // webValue.
    final String id = reqOptions != null ? reqOptions.id : nextRequestId("set_my_status_");

    // The handler keeps the status text so the result callback can report what was set.
    this.pendingRequests.put(id,
        new ResultErrorCallback(this, listener, text, errorCallback, null));

    final int attrLen = reqOptions == null ? 4 : 5;
    final StanzaNode statusNode = new StanzaNode("status", null, text);

    final StanzaAttribute idAt = new StanzaAttribute("id", id);
    final StanzaAttribute xmlnsAt = new StanzaAttribute("xmlns", "status");
    final StanzaAttribute typeAt = new StanzaAttribute("type", "set");
    final StanzaAttribute toAt = new StanzaAttribute("to", "s.whatsapp.net");
    final StanzaAttribute[] atts = new StanzaAttribute[attrLen];
    atts[0] = idAt;
    atts[1] = xmlnsAt;
    atts[2] = typeAt;
    atts[3] = toAt;
    if (reqOptions != null)
      atts[4] = new StanzaAttribute("web", reqOptions.webValue);

    final StanzaNode iqNode = new StanzaNode("iq", atts, statusNode);

    this.stanzaWriter.write(iqNode);
  }

  public final void getStatuses(final Hashtable jids)
  {
    sendStatusQuery(jids, new StatusResultHandler(this, jids));
  }

  /**
   * Each key of jids is a jid and each value a Long time in milliseconds, which is sent in seconds
   * as t. A value that becomes 0 after division (for example 999 ms) leaves t out. A null value
   * would throw NullPointerException at longValue.
   */
  private void sendStatusQuery(final Hashtable jids,
      final IqResultHandler resultHandler)
  {
    final String id = nextRequestId("getstatus_");
    this.pendingRequests.put(id, resultHandler);

    final Enumeration enu = jids.keys();
    final int jidCount = jids.size();
    final StanzaNode[] userArr = new StanzaNode[jidCount];

    // The loop stops at the smaller of size() and what the enumeration yields. Slots that are not
    // filled would stay null.
    for (int i = 0; i < jidCount && enu.hasMoreElements(); ++i)
    {
      final String jid = (String) enu.nextElement();
      final Long timestamp = (Long) jids.get(jid);
      final long ts = timestamp.longValue() / 1000L;
      if (ts == 0L)
      {
        final StanzaAttribute jidAt = new StanzaAttribute("jid", jid);
        userArr[i] = new StanzaNode("user", new StanzaAttribute[] { jidAt });
      }
      else
      {
        final StanzaAttribute jidAt = new StanzaAttribute("jid", jid);
        final StanzaAttribute tAt = new StanzaAttribute("t", Long.toString(ts));
        userArr[i] = new StanzaNode("user", new StanzaAttribute[] { jidAt, tAt });
      }
    }
    final StanzaNode statusNode = new StanzaNode("status", null, userArr);

    final StanzaNode iqNode = new StanzaNode(
        "iq",
        new StanzaAttribute[] {
            new StanzaAttribute("id",
                id),
            new StanzaAttribute("xmlns",
                "status"),
            new StanzaAttribute("type", "get"),
            new StanzaAttribute("to",
                "s.whatsapp.net")
        }, statusNode);

    this.stanzaWriter.write(iqNode);
  }

  /**
   * Maps syncType to a mode and context pair. For example, 3 gives delta plus interactive and 7
   * gives chunked plus interactive. Type 4 and any value outside 0 to 8 fall through to delta plus
   * background.
   */
  public final void sendSync(final String modeInt, final int indexInt,
      final boolean last, final int syncType, final Vector users,
      final Vector deletions, final boolean sendLastRecord)
  {
    String mode;
    String context;
    switch (syncType)
    {
    case 0:
      mode = "full";
      context = "registration";
      break;
    case 1:
      mode = "full";
      context = "interactive";
      break;
    case 2:
      mode = "full";
      context = "background";
      break;
    case 3:
      mode = "delta";
      context = "interactive";
      break;
    case 4:
    default:
      mode = "delta";
      context = "background";
      break;
    case 5:
      mode = "query";
      context = "interactive";
      break;
    case 6:
      mode = "chunked";
      context = "registration";
      break;
    case 7:
      mode = "chunked";
      context = "interactive";
      break;
    case 8:
      mode = "chunked";
      context = "background";
      break;
    }
    sendSyncRequest(mode, context, modeInt, indexInt, last, users, deletions,
        sendLastRecord);
  }

  /**
   * Writes one sync iq with a user child per jid. Plain users carry the jid as text with an empty
   * attribute list. Deletions carry jid and type="delete" attributes and come after all plain
   * users.
   */
  public final void sendSyncRequest(final String mode,
      final String context, final String modeInt, final int indexInt,
      final boolean last, final Vector users, final Vector deletions,
      final boolean sendLastRecord)
  {
    final String id = nextRequestId("sync_");
    this.pendingRequests.put(id, new SyncResultHandler(this, modeInt,
        indexInt));

    // deletions may be null and counts as empty, but users must not be null because its size is
    // read unconditionally.
    final int delCnt = deletions == null ? 0 : deletions.size();
    final StanzaNode[] users3 = new StanzaNode[users.size() + delCnt];

    int numberOfValidUsers = 0;

    for (int i = 0; i < users.size(); ++i)
    {
      final String otherUserJid = (String) users.elementAt(i);

      users3[numberOfValidUsers++] = new StanzaNode("user",
          new StanzaAttribute[] {}, otherUserJid);
    }

    for (int i = 0; i < delCnt; ++i)
    {
      final String otherUserJid = (String) deletions.elementAt(i);

      users3[numberOfValidUsers++] = new StanzaNode("user",
          new StanzaAttribute[] { new StanzaAttribute("jid", otherUserJid),
              new StanzaAttribute("type", "delete") }, (StanzaNode[]) null);
    }
    // mode is sent on the first chunk (index 0) and on every chunked request. context is sent only
    // on the first chunk.
    final boolean hasMode = indexInt == 0 || "chunked".equals(mode);
    // Example: index 0 with last set gives 5 slots: sid, index, mode, context, last. A chunked
    // request at index 2 without last gives 3 slots: sid, index, mode. A delta request at index 2
    // with last gives 3 slots: sid, index, last.
    final int syncAttrCount = 2 + (hasMode ? 1 : 0) + (indexInt == 0 ? 1 : 0)
        + (last ? 1 : 0);
    final StanzaAttribute[] syncAttrs = new StanzaAttribute[syncAttrCount];
    syncAttrs[0] = new StanzaAttribute("sid", modeInt);
    syncAttrs[1] = new StanzaAttribute("index", String.valueOf(indexInt));
    if (hasMode)
      syncAttrs[2] = new StanzaAttribute("mode", mode);
    // When index is 0, hasMode was also true, so slot 2 already holds mode and is written again
    // with the same value before context goes into slot 3.
    if (indexInt == 0)
    {
      syncAttrs[2] = new StanzaAttribute("mode", mode);
      syncAttrs[3] = new StanzaAttribute("context", context);
    }
    if (last)
    {
      // last always takes the final slot, whichever optional attributes came before it.
      final int lastIdx = syncAttrs.length - 1;
      syncAttrs[lastIdx] = new StanzaAttribute("last", "true");
    }
    final StanzaNode syncNode = new StanzaNode("sync", syncAttrs, users3);

    final StanzaNode iqNode = new StanzaNode(
        "iq",
        new StanzaAttribute[] {
            new StanzaAttribute("id", id),
            new StanzaAttribute("xmlns",
                "urn:xmpp:whatsapp:sync"),
            new StanzaAttribute("type", "get")
        }, syncNode);

    // Same flag layout as the field-stats request: 1, or 3 when sendLastRecord is set.
    final int flags = 1 | (sendLastRecord ? 2 : 0);
    this.stanzaWriter.writeNode(iqNode, flags);
  }

  /**
   * Asks for the list named default in the jabber privacy namespace. The reply is handled by
   * BlocklistHandler.
   */
  public final void requestPrivacyList()
  {
    final String requestId = nextRequestId("privacylist_");
    this.pendingRequests.put(requestId, new BlocklistHandler(this));

    final String listName = "default";
    final StanzaNode listNode = new StanzaNode("list", new StanzaAttribute[] { new StanzaAttribute("name",
        listName) });
    final StanzaNode queryNode = new StanzaNode("query", null, listNode);

    final StanzaNode iqNode = new StanzaNode("iq",
        new StanzaAttribute[] {
            new StanzaAttribute("id", requestId),
            new StanzaAttribute("xmlns", "jabber:iq:privacy"),
            new StanzaAttribute("type", "get") }, queryNode);

    this.stanzaWriter.write(iqNode);
  }

  public final void getPrivacySettings()
  {
    final String id = nextRequestId("get_privacy_settings_");

    this.pendingRequests.put(id, new PrivacyGetHandler(this));

    final StanzaNode privacyNode = new StanzaNode("privacy", null);

    final StanzaNode iqNode = new StanzaNode("iq",
        new StanzaAttribute[] { new StanzaAttribute("to", "s.whatsapp.net"),
            new StanzaAttribute("id", id),
            new StanzaAttribute("xmlns", "privacy"),
            new StanzaAttribute("type", "get") }, privacyNode);

    this.stanzaWriter.write(iqNode);
  }

  /**
   * Each key and value pair of categories becomes a category child with name and value attributes.
   * The order follows the Hashtable's enumeration.
   */
  public final void setPrivacySettings(final Hashtable categories)
  {
    final String id = nextRequestId("send_privacy_settings_");
    this.pendingRequests.put(id, new PrivacySetHandler(this));

    final StanzaNode[] categoryNodes = new StanzaNode[categories.size()];
    final Enumeration names = categories.keys();
    int i = 0;
    while (names.hasMoreElements())
    {
      final String s = (String) names.nextElement();
      final String value = (String) categories.get(s);

      final StanzaAttribute categoryName = new StanzaAttribute("name", s);
      final StanzaAttribute categoryValue = new StanzaAttribute("value", value);
      categoryNodes[i] = new StanzaNode("category", new StanzaAttribute[] {
          categoryName, categoryValue });
      ++i;
    }

    final StanzaNode privacyNode = new StanzaNode("privacy", null, categoryNodes);

    final StanzaNode iqNode = new StanzaNode("iq",
        new StanzaAttribute[] { new StanzaAttribute("to", "s.whatsapp.net"),
            new StanzaAttribute("type", "set"),
            new StanzaAttribute("id", id),
            new StanzaAttribute("xmlns", "privacy") }, privacyNode);

    this.stanzaWriter.write(iqNode);
  }

  /**
   * Sends the complete default block list: every jid given becomes a deny item, and an empty table
   * sends the list with no items.
   */
  public final void setBlockList(final Hashtable add, final Runnable callback,
      final ErrorCallback errorCallback, final RequestOptions reqOptions)
  {
    final String listName = "default";

    final String id = reqOptions != null ? reqOptions.id
        : nextRequestId("privacy_");
    this.pendingRequests.put(id, new ResultCallbackHandler(this, callback,
        errorCallback));

    final StanzaNode[] userArr = new StanzaNode[add.size()];
    // elements() walks the values, so the jids must be the values of add; its keys are not used.
    final Enumeration items = add.elements();
    int blockIdx = 0;
    while (items.hasMoreElements())
    {
      final String otherUserJid = (String) items.nextElement();

      final StanzaAttribute userTypeAttr = new StanzaAttribute("type", "jid");
      final StanzaAttribute userNameAttr = new StanzaAttribute("value", otherUserJid);
      final StanzaAttribute orderAttr = new StanzaAttribute("action", "deny");
      // order numbers the items from 0 in enumeration order.
      final StanzaAttribute sequenceAttr = new StanzaAttribute("order", Integer.toString(blockIdx));
      userArr[blockIdx] = new StanzaNode("item", new StanzaAttribute[] {
          userTypeAttr, userNameAttr, orderAttr, sequenceAttr });
      ++blockIdx;
    }

    final StanzaNode listNode = new StanzaNode("list", new StanzaAttribute[] { new StanzaAttribute("name",
        listName) }, userArr.length == 0 ? null : userArr);

    final StanzaNode queryNode = new StanzaNode("query", null, listNode);

    final int attrLen = reqOptions == null ? 3 : 4;
    final StanzaAttribute[] attrs = new StanzaAttribute[attrLen];
    attrs[0] = new StanzaAttribute("id", id);
    attrs[1] = new StanzaAttribute("xmlns", "jabber:iq:privacy");
    attrs[2] = new StanzaAttribute("type", "set");

    if (reqOptions != null)
      attrs[3] = new StanzaAttribute("web", reqOptions.webValue);

    final StanzaNode iqNode = new StanzaNode("iq", attrs, queryNode);
    this.stanzaWriter.write(iqNode);
  }

  /**
   * Rejects a null jid with NullPointerException. It rejects an empty jid, or one that is only the
   * server domain with an empty user part, with IllegalArgumentException. Both checks run before
   * an id is consumed or a handler registered.
   */
  public final void getPicture(final String jid, final String pictureId,
      final String pictureType)
  {
    if (jid == null)
    {
      throw new NullPointerException("jid must not be null");
    }
    if (jid.length() == 0 || "@s.whatsapp.net".equals(jid))
    {
      throw new IllegalArgumentException("jid must not be empty");
    }

    final String id = nextRequestId("get_picture_");
    this.pendingRequests.put(id, new PictureHandler(this, jid, pictureId, pictureType));

    StanzaAttribute[] pictureAttr;
    // Without a known picture id only the type is requested; with one, id comes before type.
    if (pictureId == null)
      pictureAttr = new StanzaAttribute[] { new StanzaAttribute("type", pictureType) };
    else
    {
      final StanzaAttribute idAt = new StanzaAttribute("id", pictureId);
      final StanzaAttribute typeAt = new StanzaAttribute("type", pictureType);
      pictureAttr = new StanzaAttribute[] { idAt, typeAt };
    }
    final StanzaNode pictureNode = new StanzaNode("picture", pictureAttr);

    final StanzaNode iqNode = new StanzaNode("iq",
        new StanzaAttribute[] { new StanzaAttribute("id", id),
            new StanzaAttribute("xmlns", "w:profile:picture"),
            new StanzaAttribute("to", jid),
            new StanzaAttribute("type", "get") }, pictureNode);

    this.stanzaWriter.write(iqNode);
  }

  /**
   * Public entry that always streams the picture; the byte-array parameters of the private
   * overload are passed as null.
   */
  public final void setPicture(final String s, final InputStream in,
      final int inSize, final InputStream thumb, final int thumbSize,
      final GroupListener2 listener2, final ErrorCallback errorCallback,
      final RequestOptions options)
  {
    this.setPicture(s, null, in, inSize, null, thumb, thumbSize, listener2,
        errorCallback, options);
  }

  private void setPicture(final String s, final byte[] pictureBytes1,
      final InputStream in, final int inSize, final byte[] pictureBytes2,
      final InputStream thumb, final int thumbSize,
      final GroupListener2 listener2, final ErrorCallback errorCallback,
      final RequestOptions options)
  {
    final String id = options != null ? options.id : nextRequestId("set_picture_");
    // PictureIdHandler is told whether no picture stream was given (in == null).
    this.pendingRequests.put(id, new PictureIdHandler(this,
        listener2, in == null, errorCallback));

    StanzaNode pictureNode;
    if (in != null)
    {
      final StanzaAttribute typeAt = new StanzaAttribute("type", "image");
      pictureNode = new StanzaNode("picture", new StanzaAttribute[] { typeAt }, in, inSize);
    }
    else
    {
      final StanzaAttribute typeAt = new StanzaAttribute("type", "image");
      pictureNode = new StanzaNode("picture", new StanzaAttribute[] { typeAt }, (byte[]) null);
    }

    StanzaNode thumbNode;
    if (thumb != null)
    {
      final StanzaAttribute typeAt = new StanzaAttribute("type", "preview");
      thumbNode = new StanzaNode("picture", new StanzaAttribute[] { typeAt }, thumb, thumbSize);
    }
    else
    {
      final StanzaAttribute typeAt = new StanzaAttribute("type", "preview");
      thumbNode = new StanzaNode("picture", new StanzaAttribute[] { typeAt }, (byte[]) null);
    }

    final int attrLen = options == null ? 4 : 5;
    final StanzaAttribute[] attributes = new StanzaAttribute[attrLen];
    attributes[0] = new StanzaAttribute("id", id);
    attributes[1] = new StanzaAttribute("xmlns", "w:profile:picture");
    attributes[2] = new StanzaAttribute("to", s);
    attributes[3] = new StanzaAttribute("type", "set");

    if (options != null)
      attributes[4] = new StanzaAttribute("web", options.webValue);

    // The preview node is built either way but is attached only when a thumbnail stream was given.
    final StanzaNode[] childNodes = thumb == null ? new StanzaNode[] { pictureNode }
        : new StanzaNode[] { pictureNode, thumbNode };

    final StanzaNode iqNode = new StanzaNode("iq", attributes, childNodes);
    this.stanzaWriter.write(iqNode);
  }

  public final void getPictureIds(final String[] jids)
  {
    final String id = nextRequestId("get_picture_ids_");
    this.pendingRequests.put(id, new PictureIdListHandler(this));

    final StanzaNode[] userArr = new StanzaNode[jids.length];

    for (int i = 0; i < jids.length; ++i)
    {
      final String jid = jids[i];
      final StanzaAttribute jidAt = new StanzaAttribute("jid", jid);
      userArr[i] = new StanzaNode("user", new StanzaAttribute[] { jidAt });
    }

    // An empty jids array sends a list node with no children rather than an empty array.
    final StanzaNode listNode = new StanzaNode("list", null, userArr.length == 0 ? null
        : userArr);

    final StanzaNode iqNode = new StanzaNode("iq",
        new StanzaAttribute[] { new StanzaAttribute("id", id),
            new StanzaAttribute("xmlns", "w:profile:picture"),
            new StanzaAttribute("type", "get") }, listNode);

    this.stanzaWriter.write(iqNode);
  }

  /**
   * Clears one dirty category on the server. The NoopResultHandler only consumes the reply.
   */
  public final void cleanDirty(final String category)
  {
    final String requestId = nextRequestId("clean_dirty_");
    this.pendingRequests.put(requestId, new NoopResultHandler(this));

    final StanzaAttribute typeAt = new StanzaAttribute("type", category);

    final StanzaNode cleanNode = new StanzaNode("clean",
        new StanzaAttribute[] { typeAt }, (StanzaNode[]) null);

    final StanzaNode iqNode = new StanzaNode("iq",
        new StanzaAttribute[] { new StanzaAttribute("id", requestId),
            new StanzaAttribute("xmlns", "urn:xmpp:whatsapp:dirty"),
            new StanzaAttribute("type", "set"),
            new StanzaAttribute("to", "s.whatsapp.net") }, cleanNode);

    this.stanzaWriter.write(iqNode);
  }

  public final void getServerProperties()
  {
    final String id = nextRequestId("get_server_properties_");
    this.pendingRequests.put(id, new PropsHandler(this));

    final StanzaNode propsNode = new StanzaNode("props", null);

    final StanzaNode iqNode = new StanzaNode("iq",
        new StanzaAttribute[] { new StanzaAttribute("id", id),
            new StanzaAttribute("xmlns", "w"),
            new StanzaAttribute("type", "get"),
            new StanzaAttribute("to", "s.whatsapp.net") }, propsNode);

    // Written with urgentSend as the write flag.
    this.stanzaWriter.write(iqNode, this.urgentSend);
  }

  /**
   * Creates a group with the subject as an attribute of the create node and one participant child
   * per jid. With no users the create node has no children. subjectTime and subjectOwner are not
   * put on the stanza.
   */
  public final void createGroup(final String subject,
      final String subjectTime, final String subjectOwner, final Vector users,
      final GroupListener2 listener2, final ErrorCallback errorCallback,
      final RequestOptions reqOptions) throws IOException
  {
    final String id = reqOptions != null ? reqOptions.id : nextRequestId("create_group_");
    this.pendingRequests.put(id,
        new GroupCreateHandler(this, listener2, errorCallback));

    StanzaNode[] partcipants = null;
    if (users.size() > 0)
    {
      partcipants = new StanzaNode[users.size()];
      for (int meJidIdx = 0; meJidIdx < partcipants.length; ++meJidIdx)
      {
        final String meJid = (String) users.elementAt(meJidIdx);

        final StanzaAttribute participantJid = new StanzaAttribute("jid", meJid);
        partcipants[meJidIdx] = new StanzaNode("participant", new StanzaAttribute[] { participantJid });
      }
    }

    StanzaNode createNode;
    final StanzaAttribute subjectAt = new StanzaAttribute("subject", subject);
    if (partcipants == null)
      createNode = new StanzaNode("create", new StanzaAttribute[] {
          subjectAt });
    else
      createNode = new StanzaNode("create", new StanzaAttribute[] {
          subjectAt }, partcipants);

    final int attrLen = reqOptions == null ? 4 : 5;
    final StanzaAttribute[] createAttributes = new StanzaAttribute[attrLen];
    createAttributes[0] = new StanzaAttribute("xmlns", "w:g2");
    createAttributes[1] = new StanzaAttribute("id", id);
    createAttributes[2] = new StanzaAttribute("type", "set");
    createAttributes[3] = new StanzaAttribute("to", "g.us");

    if (reqOptions != null)
      createAttributes[4] = new StanzaAttribute("web", reqOptions.webValue);

    final StanzaNode iqNode = new StanzaNode("iq", createAttributes, createNode);
    this.stanzaWriter.write(iqNode);
  }

  /**
   * Queries one group with an empty query child; the reply goes to GroupInfoHandler.
   */
  public final void getGroupInfo(final String group, final String unk)
  {
    final String id = nextRequestId("get_g_info_");
    this.pendingRequests.put(id, new GroupInfoHandler(this));

    final StanzaNode iqNode = new StanzaNode(
        "iq",
        new StanzaAttribute[] { new StanzaAttribute("id", id),
            new StanzaAttribute("xmlns", "w:g2"),
            new StanzaAttribute("type", "get"),
            new StanzaAttribute("to", group) }, new StanzaNode("query", null));

    this.stanzaWriter.write(iqNode, this.urgentSend);
  }

  /**
   * synchronized together with fetchGroups, getLists and fetchLists, so these calls on one
   * processor run one at a time.
   */
  public synchronized final void getGroups()
  {
    fetchGroups(null, null);
  }

  private synchronized void fetchGroups(final Runnable listener,
      final ErrorCallback errorCallback)
  {
    final String id = nextRequestId("get_groups_");
    // The handler receives null callbacks, so the listener and errorCallback given to fetchGroups
    // are not used.
    this.pendingRequests.put(id, new GroupsListHandler(this,
        null, null));

    final StanzaNode iqNode = new StanzaNode("iq",
        new StanzaAttribute[] { new StanzaAttribute("id", id),
            new StanzaAttribute("xmlns", "w:g2"),
            new StanzaAttribute("type", "get"), new StanzaAttribute("to", "g.us") },
        new StanzaNode("participating", new StanzaAttribute[] { new StanzaAttribute(
            "type", "list") }));

    this.stanzaWriter.write(iqNode, this.urgentSend);
  }

  /**
   * Built like the other group-set requests: id, xmlns, type, to, then an optional web attribute
   * from RequestOptions.
   */
  public final void setGroupSubject(final String group, final String subject,
      final Runnable callback, final ErrorCallback errorCallback,
      final RequestOptions reqOptions)
  {
    final String id = reqOptions != null ? reqOptions.id : nextRequestId("set_group_subject_");
    this.pendingRequests.put(id, new CompletionHandler(this,
        callback, errorCallback));

    final StanzaNode subjectNode = new StanzaNode("subject", null, subject);

    final int attrLen = reqOptions == null ? 4 : 5;
    final StanzaAttribute[] attrs = new StanzaAttribute[attrLen];
    attrs[0] = new StanzaAttribute("id", id);
    attrs[1] = new StanzaAttribute("xmlns", "w:g2");
    attrs[2] = new StanzaAttribute("type", "set");
    attrs[3] = new StanzaAttribute("to", group);

    if (reqOptions != null)
      attrs[4] = new StanzaAttribute("web", reqOptions.webValue);

    final StanzaNode iqNode = new StanzaNode("iq", attrs, subjectNode);

    this.stanzaWriter.write(iqNode);
  }

  /**
   * Each membership change registers its own handler type and then shares sendParticipantUpdate.
   * The four methods differ only in the handler and the tag name of the child.
   */
  public final void addGroupParticipants(final String group,
      final Vector participants, final Runnable listener,
      final ErrorCallback errorCallback, final RequestOptions reqOptions)
  {
    final String id = reqOptions != null ? reqOptions.id : nextRequestId("add_group_participants_");
    this.pendingRequests.put(id, new AddParticipantsHandler(this,
        listener, errorCallback));

    sendParticipantUpdate(group, participants, id, "add", reqOptions);
  }

  public final void removeGroupParticipants(final String group,
      final Vector participants, final Runnable completionCallback,
      final ErrorCallback errorCallback, final RequestOptions reqOptions)
  {
    final String id = reqOptions != null ? reqOptions.id : nextRequestId("remove_group_participants_");
    this.pendingRequests.put(id, new RemoveParticipantsHandler(this,
        completionCallback, errorCallback));

    sendParticipantUpdate(group, participants, id, "remove", reqOptions);
  }

  public final void promoteGroupParticipants(final String group,
      final Vector participants, final Runnable completionCallback,
      final ErrorCallback errorCallback, final RequestOptions reqOptions)
  {
    final String id = reqOptions != null ? reqOptions.id : nextRequestId("promote_group_participants_");
    this.pendingRequests.put(id, new PromoteParticipantsHandler(this,
        completionCallback, errorCallback));

    sendParticipantUpdate(group, participants, id, "promote", reqOptions);
  }

  public final void demoteGroupParticipants(final String group,
      final Vector participants, final Runnable listener,
      final ErrorCallback errorCallback, final RequestOptions reqOptions)
  {
    final String id = reqOptions != null ? reqOptions.id : nextRequestId("demote_group_participants_");
    this.pendingRequests.put(id, new DemoteParticipantsHandler(this,
        listener, errorCallback));

    sendParticipantUpdate(group, participants, id, "demote", reqOptions);
  }

  /**
   * Leaves every listed group in one request; each group is named by an id attribute, not a jid.
   */
  public final void leaveGroups(final Vector groups, final Runnable listener,
      final ErrorCallback errorCallback, final RequestOptions reqOptions)
  {
    final String id = reqOptions != null ? reqOptions.id : nextRequestId("leave_group_");

    this.pendingRequests.put(id, new LeaveGroupHandler(this,
        listener, errorCallback));

    final int partNum = groups.size();
    final StanzaNode[] groupNodes = new StanzaNode[partNum];
    for (int i = 0; i < partNum; ++i)
    {
      final String participant = (String) groups.elementAt(i);

      final StanzaAttribute partAt = new StanzaAttribute("id", participant);
      groupNodes[i] = new StanzaNode("group", new StanzaAttribute[] { partAt });
    }

    final StanzaNode leaveNode = new StanzaNode("leave", null, groupNodes);

    final int attrLen = reqOptions == null ? 4 : 5;
    final StanzaAttribute[] attrs = new StanzaAttribute[attrLen];
    final StanzaAttribute idAt = new StanzaAttribute("id", id);
    final StanzaAttribute xmlnsAt = new StanzaAttribute("xmlns", "w:g2");
    final StanzaAttribute typeAt = new StanzaAttribute("type", "set");
    final StanzaAttribute toAt = new StanzaAttribute("to", "g.us");
    attrs[0] = idAt;
    attrs[1] = xmlnsAt;
    attrs[2] = typeAt;
    attrs[3] = toAt;
    if (reqOptions != null)
    {
      final StanzaAttribute webAt = new StanzaAttribute("web", reqOptions.webValue);
      attrs[4] = webAt;
    }

    final StanzaNode iqNode = new StanzaNode("iq", attrs, leaveNode);
    this.stanzaWriter.write(iqNode);
  }

  /**
   * updateType becomes the tag of the child node, for example "add" or "promote". Each participant
   * jid becomes a participant child of it.
   */
  private void sendParticipantUpdate(final String group,
      final Vector participants, final String requestId,
      final String updateType, final RequestOptions reqOptions)
  {
    final int partNum = participants.size();
    final StanzaNode[] participantNodes = new StanzaNode[partNum];

    for (int i = 0; i < partNum; ++i)
    {
      final String participant = (String) participants.elementAt(i);

      final StanzaAttribute partAt = new StanzaAttribute("jid", participant);
      participantNodes[i] = new StanzaNode("participant", new StanzaAttribute[] { partAt });
    }

    final StanzaNode typeNode = new StanzaNode(updateType, null, participantNodes);

    final int attrLen = reqOptions == null ? 4 : 5;
    final StanzaAttribute[] attrs = new StanzaAttribute[attrLen];
    final StanzaAttribute idAt = new StanzaAttribute("id", requestId);
    final StanzaAttribute xmlnsAt = new StanzaAttribute("xmlns", "w:g2");
    final StanzaAttribute typeAt = new StanzaAttribute("type", "set");
    final StanzaAttribute toAt = new StanzaAttribute("to", group);
    attrs[0] = idAt;
    attrs[1] = xmlnsAt;
    attrs[2] = typeAt;
    attrs[3] = toAt;
    if (reqOptions != null)
    {
      final StanzaAttribute webAt = new StanzaAttribute("web", reqOptions.webValue);
      attrs[4] = webAt;
    }

    final StanzaNode iqNode = new StanzaNode("iq", attrs, typeNode);

    this.stanzaWriter.write(iqNode);
  }

  public synchronized final void getLists()
  {
    fetchLists(null, null);
  }

  private synchronized void fetchLists(final Runnable listener,
      final ErrorCallback errorCallback)
  {
    final String id = nextRequestId("get_lists_");
    // As with fetchGroups, the handler gets null callbacks.
    this.pendingRequests.put(id, new GroupRefreshHandler(this,
        null, null));

    final StanzaNode listsNode = new StanzaNode("lists", null);

    final StanzaNode iqNode = new StanzaNode("iq",
        new StanzaAttribute[] { new StanzaAttribute("id", id),
            new StanzaAttribute("xmlns", "w:b"),
            new StanzaAttribute("type", "get"),
            new StanzaAttribute("to", "s.whatsapp.net") }, listsNode);

    this.stanzaWriter.write(iqNode, this.urgentSend);
  }

  /**
   * For each list child under lists, this reports the id, name and the recipient jids in order to
   * groupListener.onList. A reply without a lists child reports nothing, and a recipient without
   * jid yields a null entry.
   */
  private void handleLists(final StanzaNode node)
  {
    final StanzaNode listsNode = node.getChild("lists");
    if (listsNode != null)
    {
      final Vector children = listsNode.getChildren("list");
      for (int listCount = children.size(), lIdx = 0; lIdx < listCount; ++lIdx)
      {
        final StanzaNode listNode = (StanzaNode) children.elementAt(lIdx);

        final String name = listNode.getAttr("id", null);
        final String listName = listNode.getAttr("name", null);

        final Vector participants = listNode.getChildren("recipient");
        final int cnt = participants.size();
        final String[] recipients = new String[cnt];
        for (int i = 0; i < cnt; ++i)
        {
          final StanzaNode participantNode = (StanzaNode) participants
              .elementAt(i);

          recipients[i] = participantNode.getAttr("jid", null);
        }
        this.groupListener.onList(name, listName, recipients);
      }
    }
  }

  /**
   * Deletes several lists in one iq, each named by an id attribute.
   */
  public final void deleteLists(final String[] ids,
      final Runnable listener, final ErrorCallback errorCallback)
  {
    final String id = nextRequestId("delete_list_");
    this.pendingRequests.put(id, new CallbackOnlyHandler(this,
        listener, errorCallback));

    final StanzaNode[] listArr = new StanzaNode[ids.length];
    for (int i = 0; i < ids.length; ++i)
    {
      final String name = ids[i];

      final StanzaAttribute partAt = new StanzaAttribute("id", name);
      listArr[i] = new StanzaNode("list", new StanzaAttribute[] { partAt });
    }
    final StanzaNode deleteNode = new StanzaNode("delete", null, listArr);

    final StanzaNode iqNode = new StanzaNode("iq",
        new StanzaAttribute[] { new StanzaAttribute("id", id),
            new StanzaAttribute("xmlns", "w:b"),
            new StanzaAttribute("type", "set"),
            new StanzaAttribute("to", "s.whatsapp.net") }, deleteNode);

    this.stanzaWriter.write(iqNode);
  }

  /**
   * s is the hash, s2 the original hash, s3 the type and n the size. orighash is added between
   * hash and type only when s2 is non-null.
   */
  public final void requestMediaUpload(final String s, final String s2,
      final String s3, final long n, final MediaUploadListener listener)
  {
    final String id = nextRequestId("request_media_upload_");
    this.pendingRequests.put(id, new MediaUploadCallback(
        this, listener));

    StanzaNode mediaNode;
    if (s2 == null)
    {
      final StanzaAttribute hashAt = new StanzaAttribute("hash", s);
      final StanzaAttribute typeAt = new StanzaAttribute("type", s3);
      final StanzaAttribute sizeAt = new StanzaAttribute("size", Long.toString(n));
      mediaNode = new StanzaNode("media", new StanzaAttribute[] {
          hashAt, typeAt, sizeAt });
    }
    else
    {
      final StanzaAttribute hashAt = new StanzaAttribute("hash", s);
      final StanzaAttribute origHashAt = new StanzaAttribute("orighash", s2);
      final StanzaAttribute typeAt = new StanzaAttribute("type", s3);
      final StanzaAttribute sizeAt = new StanzaAttribute("size", Long.toString(n));
      mediaNode = new StanzaNode("media", new StanzaAttribute[] {
          hashAt, origHashAt, typeAt, sizeAt });
    }

    final StanzaNode iqNode = new StanzaNode("iq",
        new StanzaAttribute[] { new StanzaAttribute("id", id),
            new StanzaAttribute("xmlns", "w:m"),
            new StanzaAttribute("type", "set"),
            new StanzaAttribute("to", "s.whatsapp.net") }, mediaNode);

    this.stanzaWriter.write(iqNode);
  }

  /**
   * The hash attribute is computed here from the file bytes by the crypto provider. The first
   * argument is sent as the media type attribute despite its name.
   */
  public final void requestEncryptedMediaUpload(final String defaultCountryCode,
      final byte[] mediaFileBytes, final MediaUploadListener listener)
  {
    final String id = nextRequestId("request_encrypted_media_upload_url_");
    this.pendingRequests.put(id, new EncryptedMediaUploadCallback(
        this, listener));

    final StanzaAttribute typeAt = new StanzaAttribute("type",
        defaultCountryCode);
    final StanzaAttribute hashAt = new StanzaAttribute("hash", CryptoUtil
        .getProvider().hashBytes(mediaFileBytes));
    final StanzaNode encrMediaNode = new StanzaNode("encr_media",
        new StanzaAttribute[] { typeAt, hashAt });

    final StanzaNode iqNode = new StanzaNode("iq",
        new StanzaAttribute[] { new StanzaAttribute("id", id),
            new StanzaAttribute("xmlns", "w:m"),
            new StanzaAttribute("type", "set"),
            new StanzaAttribute("to", "s.whatsapp.net") }, encrMediaNode);

    this.stanzaWriter.write(iqNode);
  }

  public final void sendAvailable()
  {
    final StanzaAttribute typeAt = new StanzaAttribute("type", "available");

    final StanzaNode presenceNode = new StanzaNode("presence",
        new StanzaAttribute[] { typeAt });

    this.stanzaWriter.write(presenceNode);
  }

  public final void sendUnavailable()
  {
    final StanzaAttribute typeAt = new StanzaAttribute("type", "unavailable");

    final StanzaNode presenceNode = new StanzaNode("presence",
        new StanzaAttribute[] { typeAt });

    this.stanzaWriter.write(presenceNode);
  }

  /**
   * Unlike sendAvailable and sendUnavailable, this presence carries the push name and uses
   * urgentSend as the write flag.
   */
  private void sendPresenceUpdate(final boolean available) throws IOException
  {
    final StanzaAttribute typeAt = new StanzaAttribute("type", available ? "available"
        : "unavailable");
    final StanzaAttribute nameAt = new StanzaAttribute("name", this.pushName);

    final StanzaNode presenceNode = new StanzaNode("presence",
        new StanzaAttribute[] { typeAt, nameAt });

    this.stanzaWriter.write(presenceNode, this.urgentSend);
  }

  /**
   * Does nothing, and consumes no id, when there is no eventListener. Otherwise it sends a feature
   * iq with a list of users and, when capabilities are given, a query node with one empty child
   * whose tag is each capability name.
   */
  public final void sendCapabilities(final String[] jids,
      final String[] capabilities)
  {
    if (this.eventListener == null)
      return;

    final String id = nextRequestId("capability");
    this.pendingRequests.put(id, new CapabilityCallback(
        this, jids));

    final StanzaNode[] users = new StanzaNode[jids.length];
    for (int i = 0; i < jids.length; ++i)
    {
      users[i] = new StanzaNode("user", new StanzaAttribute[] { new StanzaAttribute(
          "jid", jids[i]) });
    }

    final StanzaNode listNode = new StanzaNode("list", null, users);
    StanzaNode queryNode = null;

    if (capabilities != null && capabilities.length > 0)
    {
      final StanzaNode[] caps = new StanzaNode[capabilities.length];
      for (int j = 0; j < capabilities.length; ++j)
      {
        caps[j] = new StanzaNode(capabilities[j], null);
      }

      queryNode = new StanzaNode("query", null, caps);
    }

    final StanzaNode[] children = queryNode == null ? new StanzaNode[] { listNode }
        : new StanzaNode[] { listNode, queryNode };

    final StanzaNode featureNode = new StanzaNode("feature", null, children);

    final StanzaNode iqNode = new StanzaNode("iq",
        new StanzaAttribute[] { new StanzaAttribute("id", id),
            new StanzaAttribute("xmlns", "features"),
            new StanzaAttribute("type", "get"),
            new StanzaAttribute("to", "s.whatsapp.net") }, featureNode);

    this.stanzaWriter.write(iqNode);
  }

  /**
   * Appends the group domain suffix to a bare group id and interns the result through AppUtils, so
   * equal group jids share one String instance. A null id becomes the text "null" plus the suffix.
   */
  private static String toGroupJid(final String aNum)
  {
    return AppUtils.internString(new StringBuffer().append(aNum).append(
        "@g.us").toString());
  }

  /**
   * Calls onError on every pending handler with the same exception. The entries are not removed
   * here, so a reply arriving later for one of those ids would still find it in pendingRequests.
   */
  private void notifyAllFailed(final Exception ex)
  {
    final Enumeration items = this.pendingRequests.elements();
    while (items.hasMoreElements())
    {
      final IqResultHandler pr = (IqResultHandler) items.nextElement();
      pr.onError(ex);
    }
  }

  /**
   * Receives and handles one stanza. It returns false when the session yields none and true once a
   * stanza was dispatched, including stanzas whose tag no branch handles. Failures leave through
   * rethrowUnchecked with their original type, so checked IOException and ProtocolException escape
   * even though none is declared.
   */
  public final boolean readAndDispatch()
  {
    try
    {
      StanzaNode stanza;
      try
      {
        // IOException and ProtocolException fail all pending requests before propagating. A
        // ConnectionException propagates untouched, and any other Throwable is wrapped in a
        // ConnectionException with the session's error context. Neither of those last two notifies
        // pending handlers.
        stanza = this.session.receive();
      }
      catch(final IOException ex)
      {
        notifyAllFailed(ex);
        throw ex;
      }
      catch(final ProtocolException pex)
      {
        notifyAllFailed(pex);
        throw pex;
      }
      catch(final ConnectionException cex)
      {
        throw cex;
      }
      catch(final Throwable other)
      {
        throw new ConnectionException(other, this.session.getErrorContext());
      }

      // A null stanza means nothing was read; the caller gets false and no handler runs.
      if (stanza == null)
        return false;

      try
      {
        // The order of these checks decides dispatch; each stanza goes to at most one handler.
        if (StanzaNode.isTag(stanza, "iq"))
          handleIq(stanza);
        else if (StanzaNode.isTag(stanza, "ack"))
          handleAck(stanza);
        else if (StanzaNode.isTag(stanza, "receipt"))
          handleReceipt(stanza);
        else if (StanzaNode.isTag(stanza, "chatstate"))
          handleChatState(stanza);
        else if (StanzaNode.isTag(stanza, "notification"))
          handleNotification(stanza);
        else if (StanzaNode.isTag(stanza, "presence"))
          handlePresence(stanza);
        else if (StanzaNode.isTag(stanza, "message"))
          handleMessage(stanza);
        else if (StanzaNode.isTag(stanza, "ib"))
          handleIbNode(stanza);
        // a call stanza is ignored when there is a call handler
        else if ((!StanzaNode.isTag(stanza, "call") || this.callHandler == null)
            && StanzaNode.isTag(stanza, "stream:error"))
        {
          final StanzaNode errorNode = stanza;
          this.eventListener.onStreamError(errorNode.children);
        }
        return true;
      }
      catch(final RuntimeException bug)
      {
        // Unchecked failures inside a handler, such as NumberFormatException from a numeric
        // attribute or ClassCastException, become ConnectionException with context.
        // ProtocolException from a handler is not caught here and reaches the outer catch
        // unchanged.
        throw new ConnectionException(bug, this.session.getErrorContext());
      }
    }
    catch(final Throwable undeclared)
    {
      throw rethrowUnchecked(undeclared);
    }
  }

  // throws a checked exception without declaring it
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException rethrowUnchecked(
      final Throwable thrown) throws T
  {
    // The cast to the type parameter is unchecked and erased, so the original exception object is
    // thrown as it is. The RuntimeException return type lets callers write throw
    // rethrowUnchecked(...) to end their control flow, even though the method never returns
    // normally.
    throw (T) thrown;
  }

  /**
   * Only the first child decides the action: offline, dirty or streamdebug. Anything else is
   * ignored and no ack is sent for it.
   */
  private void handleIbNode(final StanzaNode node) throws ProtocolException
  {
    final StanzaNode child = node.getChild(0);
    String countStr;

    if (StanzaNode.isTag(child, "offline"))
    {
      countStr = child.getAttr("count", null);
      // A non-numeric count skips onOfflineCount but still flushes the held offline stanzas. A
      // missing count skips both.
      if (countStr != null)
      {
        try
        {
          final int count = Integer.parseInt(countStr);
          this.eventListener.onOfflineCount(count);
        }
        catch(final NumberFormatException nfe)
        {

        }
        flushOfflineStanzas();
      }
    }
    else if (StanzaNode.isTag(child, "dirty"))
    {
      // The whole ib node is passed, not the dirty child, because parseDirtyNodes walks all dirty
      // children of it.
      this.eventListener.onDirty(parseDirtyNodes(node));
    }
    else if (StanzaNode.isTag(child, "streamdebug"))
    {
      final String remoteAddr = child.getAttr("ip", null);
      final String reconnect = child.getAttr("reconnect", null);
      countStr = child.getAttr("stanzalogcount", null);
      int stanzaLogCount = -1;
      // A non-numeric stanzalogcount throws NumberFormatException here, which readAndDispatch
      // wraps. The parsed value and the reconnect attribute are not passed on, only the ip
      // attribute is.
      if (countStr != null)
        stanzaLogCount = Integer.parseInt(countStr);
      this.eventListener.onStreamDebug(remoteAddr);
    }
  }

  /**
   * Presence without a from attribute is ignored. Types other than unavailable, unsubscribe or
   * available (with a missing type counted as available) are also ignored.
   */
  private void handlePresence(final StanzaNode node)
  {
    final String from = node.getAttr("from", null);
    if (from == null)
      return;
    final String subtype = node.getAttr("type", null);
    final String name = node.getAttr("name", null);

    // last is in seconds: a missing value means seen now, deny, error or none map to 0, and a
    // number such as "60" becomes 60000 ms. A non-numeric value throws NumberFormatException.
    if ("unavailable".equals(subtype))
    {
      long time;
      final String lastAttr = node.getAttr("last", null);
      if (lastAttr == null)
      {
        time = System.currentTimeMillis();
      }
      else if ("deny".equals(lastAttr) || "error".equals(lastAttr)
          || "none".equals(lastAttr))
      {
        time = 0L;
      }
      else
      {
        time = Long.parseLong(lastAttr) * 1000L;
      }
      this.eventListener.onLastSeen(from, time);
    }
    else if ("unsubscribe".equals(subtype))
    {
      this.eventListener.onUnsubscribed(from);
    }
    else if (subtype == null || "available".equals(subtype))
    {
      this.eventListener.onAvailable(from);
    }
  }

  private void handleChatState(final StanzaNode node)
  {
    // Only the first child is examined; a chatstate without children matches neither branch and
    // nothing is reported.
    final StanzaNode child = node.getChild(0);
    final String from = node.getAttr("from", null);

    final String subjectId = node.getAttr("participant", null);
    if (StanzaNode.isTag(child, "composing"))
    {
      final String type = child.getAttr("media", null);
      if (this.eventListener != null)
        this.eventListener.onComposing(from, subjectId, type);
    }
    else if (StanzaNode.isTag(child, "paused") && this.eventListener != null)
    {
      this.eventListener.onPaused(from, subjectId);
    }
  }

  /**
   * Reports a receipt to the event or retry listener according to its type attribute, which
   * defaults to delivery. doFallbackAck is set once a listener has taken the receipt. When it
   * stays false the generic ack is sent at the end, so call receipts, retries without a retry
   * handler or with an unknown version, and unknown types are all acked here.
   */
  private void handleReceipt(final StanzaNode ackNode) throws ProtocolException
  {
    final String fromJid = ackNode.getAttr("from", null);
    final String id = ackNode.getAttr("id", null);
    final String type = ackNode.getAttr("type", "delivery");
    final String participant = ackNode.getAttr("participant", null);

    boolean doFallbackAck = false;
    // The ack attributes are built from this object, so class, id, type, from and participant echo
    // the receipt being acknowledged.
    final DeliveryOptions listener = new DeliveryOptions();
    listener.from = fromJid;
    listener.messageClass = "receipt";
    listener.id = id;
    listener.type = type;
    listener.participant = participant;

    StanzaNode child;
    String tAttr;
    String[] participants;
    long time;
    if ("delivery".equals(type))
    {
      // A delivery receipt whose first child is an offer, accept or reject is a call receipt. None
      // of these set doFallbackAck, so they are always acked.
      child = ackNode.getChild(0);
      if (StanzaNode.isTag(child, "offer"))
      {
        if (this.callHandler != null)
        {
          final StanzaNode client = child.getChild("client");
          if (client != null)
          {
            // Overwrites an attribute on the parsed node only; nothing reads the node afterwards
            // in this method.
            client.setIntAttr("callee_bad_asn", 0);
          }
          final String callId = child.getAttrValue("call-id");
        }
      }
      else if (StanzaNode.isTag(child, "accept"))
      {
        if (this.callHandler != null)
        {
          final String callId = child.getAttrValue("call-id");
        }
      }
      else if (StanzaNode.isTag(child, "reject"))
      {
        if (this.callHandler != null)
        {
          final String callId = child.getAttrValue("call-id");
        }
      }
      else
      {
        doFallbackAck = true;
        // The receipt's own id is first in the list, followed by any ids in its list child.
        participants = resolveReceiptParticipants(id, ackNode.children);

        tAttr = ackNode.getAttr("t", null);
        try
        {
          // t is in seconds. "12" gives 12000 ms, while a missing or non-numeric t gives 0 rather
          // than failing the receipt.
          time = 1000L * (tAttr == null ? 0L : Long.parseLong(tAttr));
        }
        catch(final NumberFormatException nfe)
        {
          time = 0L;
        }
        this.eventListener.onDelivered(listener, participants, time);
      }
    }
    else if ("played".equals(type))
    {
      doFallbackAck = true;
      participants = resolveReceiptParticipants(id, ackNode.children);

      tAttr = ackNode.getAttr("t", null);
      try
      {
        time = 1000L * (tAttr == null ? 0L : Long.parseLong(tAttr));
      }
      catch(final NumberFormatException nfe)
      {
        time = 0L;
      }
      this.eventListener.onPlayed(listener, participants, time);
    }
    else if ("read".equals(type))
    {
      doFallbackAck = true;
      participants = resolveReceiptParticipants(id, ackNode.children);

      tAttr = ackNode.getAttr("t", null);
      try
      {
        time = 1000L * (tAttr == null ? 0L : Long.parseLong(tAttr));
      }
      catch(final NumberFormatException nfe)
      {
        time = 0L;
      }
      this.eventListener.onRead(listener, participants, time);
    }
    else if ("server-error".equals(type))
    {
      doFallbackAck = true;
      participants = resolveReceiptParticipants(id, ackNode.children);

      this.eventListener.onServerError(listener, participants);
    }
    else if ("retry".equals(type))
    {
      // requireNode enforces that both children exist. The registration content must be exactly 4
      // bytes, otherwise a ProtocolException rejects the whole receipt and no ack is sent.
      child = StanzaNode.requireNode(ackNode.getChild("retry"));
      final StanzaNode registrationNode = StanzaNode.requireNode(ackNode.getChild("registration"));
      final byte[] registrationId = registrationNode.content;
      if (registrationId == null || registrationId.length != 4)
      {
        throw new ProtocolException("invalid registration node");
      }
      // Only version 1, the default when v is absent, is understood. Any other version falls
      // through unhandled and gets the generic ack.
      final String retryVersion = child.getAttr("v", "1");
      if ("1".equals(retryVersion))
      {
        final String cnt = child.getAttr("count", "1");
        int retryCount;
        try
        {
          // count defaults to 1, but a present non-numeric count or t is a protocol error.
          retryCount = Integer.parseInt(cnt);
        }
        catch(final NumberFormatException nfe)
        {
          throw new ProtocolException("invalid count on retry receipt: " + cnt);
        }
        tAttr = child.getAttrValue("t");
        long timestamp;
        try
        {
          timestamp = Long.parseLong(tAttr);
        }
        catch(final NumberFormatException nfe)
        {
          throw new ProtocolException("invalid timestamp on retry receipt: "
              + tAttr);
        }
        final String msgId = child.getAttrValue("id");
        // The key is marked as ours (true) because a retry receipt refers to a message we sent to
        // that jid. The parsed timestamp and mediareason are not passed to the handler.
        final MessageKey key = new MessageKey(listener.from, true, msgId);
        final boolean mediaRetry = "retry".equals(child.getAttr("mediareason",
                null));
        if (this.retryHandler != null)
        {
          doFallbackAck = true;
          this.retryHandler.onRetry(listener, key, registrationId, retryCount);
        }
      }
    }
    else if ("error".equals(type))
    {
      // The error child is required. Each recognised error type is passed on only when a retry
      // handler exists; otherwise, and for unknown types, the receipt is acked here.
      child = StanzaNode.requireNode(ackNode.getChild("error"));
      final String errorType = child.getAttrValue("type");
      if ("plaintext-only".equals(errorType))
      {
        if (this.retryHandler != null)
        {
          doFallbackAck = true;
          this.retryHandler.onPlaintextOnly(listener, new MessageKey(
              listener.from, true, id));
        }
      }
      else if ("enc-v1".equals(errorType))
      {
        if (this.retryHandler != null)
        {
          doFallbackAck = true;
          this.retryHandler.onEncV1(listener, new MessageKey(listener.from,
              true, id));
        }
      }
      else if ("enc-v2-unknown-tags".equals(errorType))
      {
        if (this.retryHandler != null)
        {
          doFallbackAck = true;
          // A missing children array gives a null tags array. Each tag child's text must be an
          // integer, and the first non-numeric one raises a ProtocolException that names it.
          final int cnt = child.children == null ? 0 : child.children.length;
          int[] tags;
          if (cnt > 0)
          {
            tags = new int[cnt];
          }
          else
          {
            tags = null;
          }
          for (int i = 0; i < cnt; ++i)
          {
            final String tagStr = child.children[i].getText();
            try
            {
              tags[i] = Integer.parseInt(tagStr);
            }
            catch(final NumberFormatException nfe)
            {
              throw new ProtocolException("invalid tag number: " + child.children[i].getText());
            }
          }
          this.retryHandler.onUnknownTags(listener, new MessageKey(
              listener.from, true, id), tags);
        }
      }
    }
    if (!doFallbackAck)
    {
      sendAckNode(listener, null, this.sendAcks);
    }
  }

  /**
   * Handles the server's ack for something we sent, selected by its class attribute. Message acks
   * confirm delivery or report an error code. Receipt acks confirm that our played or read receipt
   * arrived, or carry a retry request. Call acks and unknown classes are ignored, and no ack is
   * sent back.
   */
  private void handleAck(final StanzaNode ackNode)
  {
    final DeliveryOptions listener = new DeliveryOptions();
    listener.from = ackNode.getAttr("from", null);
    listener.participant = ackNode.getAttr("participant", null);
    listener.id = ackNode.getAttr("id", null);
    listener.messageClass = ackNode.getAttr("class", null);
    listener.type = ackNode.getAttr("type", null);

    if ("message".equals(listener.messageClass))
    {
      final MessageKey key = new MessageKey(
          listener.from, true, listener.id);
      final String error = ackNode.getAttr("error", null);
      final String idx = ackNode.getAttr("count", null);
      final String defaultCountryCode = ackNode.getAttr("phash", null);
      // A count that is missing or non-numeric leaves retries at 0.
      int retries = 0;
      try
      {
        if (idx != null)
          retries = Integer.parseInt(idx);
      }
      catch(final NumberFormatException nfe)
      {

      }
      final String timeStr = ackNode.getAttr("t", null);
      if (timeStr != null)
      {
        try
        {
          // t is only parsed; its value is discarded and a parse failure is ignored.
          Long.parseLong(timeStr);
        }
        catch(final NumberFormatException nfe)
        {

        }
      }

      if (error == null)
      {
        this.eventListener.onMessageReceived(key, listener.participant,
            defaultCountryCode, retries);
      }
      else
      {
        // A non-numeric error code is reported as 0, so the listener still learns that the message
        // failed.
        int errorCode = 0;
        try
        {
          errorCode = Integer.parseInt(error);
        }
        catch(final NumberFormatException nfe)
        {

        }
        this.eventListener.onMessageError(key, listener.participant,
            errorCode, defaultCountryCode);
      }
    }
    else if ("receipt".equals(listener.messageClass))
    {
      if ("played".equals(listener.type) || "server-error".equals(listener.type)
          || "read".equals(listener.type))
      {
        final MessageKey key;
        // For a broadcast sender the participant identifies the chat. Keys are marked as not ours
        // (false) because they name the message our receipt referred to.
        if (isBroadcastJid(listener.from))
        {
          key = new MessageKey(listener.participant, false,
              listener.id);
        }
        else
        {
          key = new MessageKey(listener.from, false, listener.id);
        }

        // server-error acks are recognised but reported to no listener.
        if ("played".equals(listener.type))
        {
          this.eventListener.onMessagePlayed(key);
        }
        else if ("server-error".equals(listener.type))
        {

        }
        else if ("read".equals(listener.type))
        {

          this.eventListener.onMessageRead(key);
        }
      }
      else if ("retry".equals(listener.type) && this.retryHandler != null)
      {
        // Both children are optional here and a bad version is ignored silently, unlike the
        // stricter retry branch in handleReceipt. The t attribute is converted from seconds to
        // milliseconds.
        final StanzaNode retry = ackNode.getChild("retry");
        final StanzaNode registrationNode = ackNode.getChild("registration");
        final String retryVersion = retry != null ? retry.getAttr("v", "1")
            : "1";
        if (retry != null && registrationNode != null
            && "1".equals(retryVersion))
        {
          final byte[] registrationId = registrationNode.content;
          final int count = retry.getIntAttr("count");
          final String msgId = retry.getAttrValue("id");
          final long timestamp = retry.getLongAttr("t") * 1000L;
          final MessageKey key = new MessageKey(listener.from, false, msgId);
          this.retryHandler.onRetryReceipt(key, registrationId, count, timestamp);
        }
      }
    }
    else if ("call".equals(listener.messageClass))
    {
    }
  }

  /**
   * Routes an iq by its type. Results and errors are matched to pendingRequests by id. A get is
   * either a server ping or ignored, and a set is acted on only for a password update. A missing
   * or unknown type is a ProtocolException carrying the session context.
   */
  private void handleIq(final StanzaNode stanza) throws ProtocolException
  {
    final String type = stanza.getAttr("type", null);
    final String id = stanza.getAttr("id", null);
    final String from = stanza.getAttr("from", null);
    final String xmlns = stanza.getAttr("xmlns", null);

    if (type == null)
    {
      throw new ProtocolException("missing 'type' attribute in iq stanza",
          this.session.getErrorContext());
    }
    if (type.equals("result"))
    {
      // Removing rather than reading the handler means a duplicated reply for the same id reaches
      // no handler. A result without an id makes Hashtable.remove throw NullPointerException,
      // which readAndDispatch wraps.
      final IqResultHandler handler = (IqResultHandler) this.pendingRequests
          .remove(id);
      if (handler != null)
      {
        handler.onResult(stanza, from);
      }
      else
      {
        // The prefix test has no effect: an unmatched result is dropped either way.
        if (id.startsWith(this.idPrefix))
        {

        }
      }
    }
    else if (type.equals("error"))
    {
      // An error for an id with no pending handler is dropped without notice.
      final IqResultHandler handler = (IqResultHandler) this.pendingRequests
          .remove(id);
      if (handler != null)
      {
        handler.onErrorNode(stanza);
      }
    }
    else if (type.equals("get"))
    {
      StanzaNode pingChild;
      pingChild = stanza.getChild(0);

      // The ping namespace is checked on the iq itself, not on its child. t defaults to 0 when
      // missing or non-numeric. Other get requests get no reply from here.
      if ("urn:xmpp:ping".equals(xmlns))
      {
        long ts;
        final String tAttr = stanza.getAttr("t", null);
        try
        {
          ts = tAttr == null ? 0L : Long.parseLong(tAttr);
        }
        catch(final NumberFormatException e)
        {
          ts = 0L;
        }
        this.eventListener.onPing(ts);
      }
      else
      {
        StanzaNode.isTag(pingChild, "relay");
      }
    }
    else if (type.equals("set"))
    {
      final StanzaNode child = stanza.getChild(0);
      if (StanzaNode.isTag(child, "password"))
      {
        final byte[] resultId = child.content;
        // The password is reported only when there is an id, the namespace is w:pw:set and the
        // content is non-empty; anything else is ignored.
        if (id != null && "w:pw:set".equals(xmlns) && resultId != null
            && resultId.length > 0)
        {
          this.eventListener.onPasswordSet(id, resultId);
        }
      }
    }
    else
    {
      throw new ProtocolException("unknown iq type attribute: " + type,
          this.session.getErrorContext());
    }
  }

  /**
   * Despite the parameter name, callers pass the receipt's id, which always comes first in the
   * result. With exactly one child, that child must be a list of item nodes. For example, id "A"
   * with items "B" and "C" gives A, B, C. With zero or several children only the id is returned.
   */
  private static String[] resolveReceiptParticipants(final String myJid,
      final StanzaNode[] children) throws ProtocolException
  {
    String[] idList;
    if (children == null || children.length != 1)
    {
      idList = new String[] { myJid };
    }
    else
    {
      final StanzaNode listNode = children[0];
      StanzaNode.requireTag(listNode, "list");
      final StanzaNode[] items = listNode.children;
      idList = new String[items.length + 1];
      idList[0] = myJid;
      for (int i = 0; i < items.length; ++i)
      {
        final StanzaNode child = items[i];
        StanzaNode.requireTag(child, "item");
        idList[i + 1] = child.getAttr("id", null);
      }
    }
    return idList;
  }

  /**
   * Builds a Message from a text or media stanza and passes it to onMessage. Other stanza types
   * are ignored without an ack. body, media and enc children add to one builder in document order,
   * and the others are skipped.
   */
  private void handleMessage(final StanzaNode node) throws ProtocolException
  {
    MessageBuilder m = new MessageBuilder();

    final String id = node.getAttr("id", null);
    final String timeAttr = node.getAttr("t", null);
    String fromJid = node.getAttr("from", null);
    final String offlineCount = node.getAttr("offline", null);
    final String name = node.getAttr("notify", null);
    String subjectId;
    // For a broadcast, the broadcast jid becomes the participant, and the sender is read from the
    // participant attribute instead of from.
    final boolean isBroadcast = isBroadcastJid(fromJid);
    if (isBroadcast)
    {
      subjectId = fromJid;
      fromJid = node.getAttr("participant", null);
    }
    else
    {
      subjectId = node.getAttr("participant", null);
    }
    // A missing participant is stored as an empty string, never null.
    if (subjectId == null)
      subjectId = "";
    final String subtype = node.getAttr("type", null);
    if ("text".equals(subtype) || "media".equals(subtype))
    {
      long t;
      try
      {
        // t is in seconds. A missing or non-numeric value falls back to the local clock, since
        // Long.parseLong(null) also throws NumberFormatException.
        t = Long.parseLong(timeAttr) * 1000L;
      }
      catch(final NumberFormatException nfe)
      {
        t = System.currentTimeMillis();
      }
      m.setTimestamp(t);
      // A non-numeric offline attribute throws NumberFormatException here, which readAndDispatch
      // wraps as a connection error.
      m.setOfflineCount(offlineCount == null ? null : Integer.valueOf(offlineCount));
      m.setBroadcast(isBroadcast ? Boolean.TRUE : Boolean.FALSE);
      m.setNotifyName(name);
      m.setId(id);
      m.setFlag(false);

      m.setFrom(fromJid);
      m.setParticipant(subjectId);

      final StanzaNode[] children = node.children == null ? new StanzaNode[0]
          : node.children;

      for (int i = 0; i < children.length; i++)
      {
        final StanzaNode child = children[i];
        if (StanzaNode.isTag(child, "body"))
        {
          // Children are used only when the stanza has an id; without one the message is built
          // from the header attributes alone.
          if (id == null)
            continue;
          m = applyOrigin(m, child);
        }
        else if (StanzaNode.isTag(child, "media"))
        {
          if (id == null)
            continue;
          m = parseMediaNode(m, child);
        }
        else if (StanzaNode.isTag(child, "enc"))
        {
          if (id == null)
            continue;
          m = parseEncNode(m, child);
        }
      }
      // build may return null, in which case nothing is reported. A missing eventListener also
      // drops the message silently.
      final Message msg = m.build();
      if (msg != null && this.eventListener != null)
      {
        this.eventListener.onMessage(msg);
      }
    }
  }

  /**
   * Dispatches a notification by its type attribute and its first child. defaultFeedbackHandling
   * records whether a listener took the event; only when it stays false is the plain ack sent at
   * the end. So unhandled child tags, the account type, unknown types and branches skipped for a
   * missing listener are acked here.
   */
  private void handleNotification(final StanzaNode aMessage) throws ProtocolException
  {
    boolean defaultFeedbackHandling = false;

    final String from = aMessage.getAttr("from", null);
    final String id = aMessage.getAttr("id", null);
    // The notification's participant attribute, or an empty string, becomes the participant on the
    // DeliveryOptions and the author passed to the subject callback.
    String subtype = aMessage.getAttr("participant", null);
    if (subtype == null)
      subtype = "";
    final String t = aMessage.getAttr("t", null);
    final String type = aMessage.getAttr("type", null);
    final DeliveryOptions listener = new DeliveryOptions();
    listener.from = from;
    listener.messageClass = "notification";
    listener.id = id;
    listener.type = type;
    listener.participant = subtype;

    String message;

    StanzaNode pictureNode;
    if ("picture".equals(type))
    {
      pictureNode = aMessage.getChild(0);
      if (pictureNode != null)
      {
        if (StanzaNode.isTag(pictureNode, "set"))
        {
          defaultFeedbackHandling = true;
          final String jid = pictureNode.getAttr("jid", null);
          final String author = pictureNode.getAttr("author", null);
          final String pictureId = pictureNode.getAttr("id", null);
          // the timestamp must be numeric
          Integer.parseInt(t);
          this.eventListener.onPictureSet(listener, jid, author, pictureId);
        }
        else if (StanzaNode.isTag(pictureNode, "delete"))
        {
          // A delete is reported through onPictureSet with a null picture id; t must again parse
          // as an int.
          defaultFeedbackHandling = true;
          final String jid = pictureNode.getAttr("jid", null);
          final String author = pictureNode.getAttr("author", null);
          Integer.parseInt(t);
          this.eventListener.onPictureSet(listener, jid, author, null);
        }
        else if (StanzaNode.isTag(pictureNode, "request"))
        {
          // A picture request does not check t.
          defaultFeedbackHandling = true;
          this.eventListener.onPictureRequested(listener, pictureNode.getAttr(
              "jid", null));
        }
      }
    }
    else if ("subject".equals(type))
    {
      // The subject text comes from the body child, or null without one. t must parse as an int,
      // otherwise NumberFormatException escapes.
      pictureNode = aMessage.getChild("body");
      message = null;
      if (pictureNode != null)
        message = pictureNode.getText();
      defaultFeedbackHandling = true;
      this.groupListener.onSubjectChanged(listener, message, subtype, Integer
          .parseInt(t));
    }
    else if ("w:gp2".equals(type))
    {
      // The group handler's return value decides the ack, as for the other types.
      defaultFeedbackHandling = handleGroupNotification(aMessage, listener);
    }
    else if ("status".equals(type))
    {
      pictureNode = aMessage.getChild(0);
      if (pictureNode != null && this.eventListener != null)
      {
        if (StanzaNode.isTag(pictureNode, "set"))
        {
          defaultFeedbackHandling = true;
          String status;

          status = pictureNode.getText();
          // Status times arrive in seconds. A missing or non-numeric t throws
          // NumberFormatException rather than falling back.
          final long timestamp = Long.parseLong(t) * 1000L;
          this.eventListener.onStatusSet(listener, from, timestamp, status);
        }
        else if (StanzaNode.isTag(pictureNode, "delete"))
        {
          defaultFeedbackHandling = true;
          this.eventListener.onStatusDeleted(listener, from);
        }
      }
    }
    else if ("contacts".equals(type))
    {
      pictureNode = aMessage.getChild(0);
      if (pictureNode != null && this.eventListener != null)
      {
        if (StanzaNode.isTag(pictureNode, "add"))
        {
          defaultFeedbackHandling = true;
          final byte[] bytes = pictureNode.content;
          this.eventListener.onContactAdded(listener, bytes);
        }
        else if (StanzaNode.isTag(pictureNode, "remove"))
        {
          defaultFeedbackHandling = true;
          final String jid = pictureNode.getAttr("jid", null);
          this.eventListener.onContactRemoved(listener, jid);
        }
        else if (StanzaNode.isTag(pictureNode, "update"))
        {
          defaultFeedbackHandling = true;
          final String jid = pictureNode.getAttr("jid", null);
          this.eventListener.onContactUpdated(listener, jid);
        }
        else if (StanzaNode.isTag(pictureNode, "sync"))
        {
          defaultFeedbackHandling = true;
          final String after = pictureNode.getAttr("after", null);
          // If after is non-numeric both times stay 0. If only t is bad, time is already set and
          // timestamp stays 0, because the assignments happen in order inside one try.
          long time = 0L;
          long timestamp = 0L;
          try
          {
            time = Long.parseLong(after) * 1000L;
            timestamp = Long.parseLong(t) * 1000L;
          }
          catch(final NumberFormatException nfe)
          {

          }
          this.eventListener.onContactSync(listener, timestamp, time);
        }
      }
    }
    else if ("account".equals(type))
    {
    }
    else if ("server".equals(type))
    {
      pictureNode = aMessage.getChild(0);
      if (pictureNode != null && this.eventListener != null)
      {
        if (StanzaNode.isTag(pictureNode, "log"))
        {
          this.eventListener.onServerLog(listener);
          defaultFeedbackHandling = true;
        }
      }
    }
    else if ("features".equals(type))
    {
      pictureNode = aMessage.getChild(0);
      if (pictureNode != null && this.eventListener != null)
      {
        if (StanzaNode.isTag(pictureNode, "feature"))
        {
          // A feature child without children is not reported and therefore gets the generic ack.
          // Each child becomes a pair of its tag name and its value attribute.
          if (pictureNode.children != null && pictureNode.children.length > 0)
          {
            final Vector features = new Vector(pictureNode.children.length);
            for (int i = 0; i < pictureNode.children.length; ++i)
            {
              features.addElement(new StanzaAttribute(
                  pictureNode.children[i].tag, pictureNode.children[i]
                      .getAttrValue("value")));
            }
            this.eventListener.onFeatures(listener, features);
            defaultFeedbackHandling = true;
          }
        }
      }
    }
    else if ("encrypt".equals(type))
    {
      pictureNode = aMessage.getChild(0);
      if (pictureNode != null && this.retryHandler != null)
      {
        if (StanzaNode.isTag(pictureNode, "count"))
        {
          // A non-numeric value is a protocol error, so the notification is neither reported nor
          // acked.
          final String tValue = pictureNode.getAttrValue("value");
          int tVal;
          try
          {
            tVal = Integer.parseInt(tValue);
          }
          catch(final NumberFormatException nfe)
          {
            throw new ProtocolException("value '" + tValue
                + "' is not numeric");
          }
          this.retryHandler.onEncryptCount(listener, tVal);
          defaultFeedbackHandling = true;
        }
      }
    }
    if (!defaultFeedbackHandling)
    {
      sendAckNode(listener, null, this.sendAcks);
    }
  }

  /**
   * Handles the group notification types and returns true when the event was passed on, or for the
   * delete, locked and unlocked types, which are accepted without a callback. Add, demote,
   * promote, remove and modify with no participant children return false, so the caller acks them.
   */
  private boolean handleGroupNotification(final StanzaNode aMessage,
      final DeliveryOptions listener)
  {
    boolean defaultFeedback = false;
    final StanzaNode child = aMessage.getChild(0);
    // This is the notification's participant attribute, already defaulted to an empty string, used
    // as the author for modify.
    final String from = listener.participant;

    // The notify attribute, defaulted to an empty string, is passed only to onModified.
    String subtype = aMessage.getAttr("notify", null);
    if (subtype == null)
      subtype = "";

    StanzaNode groupNode;
    if (StanzaNode.isTag(child, "add"))
    {
      final Hashtable participants = new Hashtable();
      // Participants are keyed by jid, so a repeated jid keeps only its last type.
      collectParticipants(child, participants);
      if (participants.size() > 0)
      {
        defaultFeedback = true;
        this.groupListener.onParticipantsAdded(listener,
            participants);
      }
    }
    else if (StanzaNode.isTag(child, "create"))
    {
      groupNode = child.getChild(0);
      final String normalize = child.getAttr("type", null);
      final String key = child.getAttr("key", null);
      if (StanzaNode.isTag(groupNode, "group"))
      {
        final String id = groupNode.getAttr("id", null);

        // The bare group id is turned into a full group jid before it reaches the listener.
        String normalizedId = toGroupJid(id);
        final String creator = groupNode.getAttr("creator", null);
        final String creationTime = groupNode.getAttr("creation", null);
        long creationTimeLong;
        try
        {
          // creation and s_t are seconds; missing or non-numeric values become 0 instead of
          // failing the notification.
          creationTimeLong = Long.parseLong(creationTime) * 1000L;
        }
        catch(final NumberFormatException e)
        {
          creationTimeLong = 0L;
        }
        final String subject = groupNode.getAttr("subject", null);

        final String subjectTime = groupNode.getAttr("s_t", null);
        long subjectTimeLong;
        try
        {
          subjectTimeLong = Long.parseLong(subjectTime) * 1000L;
        }
        catch(final NumberFormatException e)
        {
          subjectTimeLong = 0L;
        }
        final String subjectOwners = groupNode.getAttr("s_o", null);
        final String joinApproval = groupNode.getAttr("type", null);
        final Hashtable participants = new Hashtable();
        collectParticipants(groupNode, participants);

        defaultFeedback = true;
        this.groupListener.onGroupCreated(listener, normalizedId, creator,
            creationTimeLong, subject, subjectTimeLong, participants);
      }
    }
    else if (StanzaNode.isTag(child, "delete"))
    {
      defaultFeedback = true;
    }
    else if (StanzaNode.isTag(child, "demote"))
    {
      final Vector participants = new Vector();
      collectAttributes(child, participants, "participant", "jid");
      if (participants.size() > 0)
      {
        defaultFeedback = true;
        this.groupListener.onDemoted(listener, participants);
      }
    }
    else if (StanzaNode.isTag(child, "locked"))
    {
      defaultFeedback = true;
    }
    else if (StanzaNode.isTag(child, "modify"))
    {
      final Vector participants = new Vector();
      collectAttributes(child, participants, "participant", "jid");
      if (participants.size() > 0)
      {
        // Only the first participant of a modify is reported, paired with the notification author.
        final String participant = (String) participants.elementAt(0);
        defaultFeedback = true;
        this.groupListener.onModified(listener, from, participant, subtype);
      }
    }
    else if (StanzaNode.isTag(child, "promote"))
    {
      final Vector participants = new Vector();
      collectAttributes(child, participants, "participant", "jid");
      if (participants.size() > 0)
      {
        defaultFeedback = true;
        this.groupListener.onPromoted(listener, participants);
      }
    }
    else if (StanzaNode.isTag(child, "remove"))
    {
      final String reason = child.getAttr("subject", null);
      final Vector participants = new Vector();
      collectAttributes(child, participants, "participant", "jid");
      if (participants.size() > 0)
      {
        defaultFeedback = true;
        this.groupListener.onRemoved(listener, participants, reason);
      }
    }
    else if (StanzaNode.isTag(child, "subject"))
    {
      final String subject = child.getAttr("subject", null);
      final String subjectTime = child.getAttr("s_t", null);
      final String s_o = child.getAttr("s_o", null);

      defaultFeedback = true;
      // Unlike creation times, s_t here must be a valid int or NumberFormatException escapes to
      // readAndDispatch.
      this.groupListener.onSubjectChanged(listener, subject, s_o, Integer
          .parseInt(subjectTime));
    }
    else if (StanzaNode.isTag(child, "unlocked"))
    {
      defaultFeedback = true;
    }
    return defaultFeedback;
  }

  /**
   * Replays each held offline stanza as a notification, in offlineIds order, after stripping its
   * offline attribute. Then it clears all three offline tables. An id with no stored stanza is
   * skipped.
   */
  private void flushOfflineStanzas() throws ProtocolException
  {
    final int count = this.offlineIds.size();
    for (int i = 0; i < count; ++i)
    {
      final String id = (String) this.offlineIds.elementAt(i);
      final StanzaNode stanza = (StanzaNode) this.offlineStanzas.get(id);
      if (stanza != null)
      {
        final int attrLen = stanza.attributes.length;
        int pos = 0;
        // The copy is one slot shorter, so each stored stanza must carry exactly one offline
        // attribute. A second match would overflow the array, and none would leave the last slot
        // null.
        final StanzaAttribute[] attrs = new StanzaAttribute[attrLen - 1];
        for (int j = 0; j < attrLen; ++j)
        {
          final StanzaAttribute attr = stanza.attributes[j];
          if (!"offline".equals(attr.key))
          {
            attrs[pos++] = attr;
          }
        }
        final StanzaNode node = new StanzaNode(stanza.tag, attrs, stanza.children);
        // handleNotification may throw ProtocolException; the tables are then left uncleared,
        // because clearing happens only after the loop.
        handleNotification(node);
      }
    }
    this.offlineIds.removeAllElements();
    this.pendingOffline.clear();
    this.offlineStanzas.clear();
  }

  /**
   * Reads the body's origin: a missing origin or live gives 1, library gives 2, forward gives 3,
   * and any other value gives 0. Media nodes use a different default, see parseMediaNode.
   */
  private static MessageBuilder applyOrigin(final MessageBuilder m,
      final StanzaNode node)
  {
    final String originAttr = node.getAttr("origin", null);
    int origin = 0;
    if (originAttr == null || "live".equals(originAttr))
    {
      origin = 1;
    }
    else if ("library".equals(originAttr))
    {
      origin = 2;
    }
    else if ("forward".equals(originAttr))
    {
      origin = 3;
    }
    final String text = node.getText();
    return m.builder().setContent(text).setOrigin(origin);
  }

  /**
   * Adds one enc child to the builder and checks that it agrees with earlier enc children of the
   * same message. Retry count, media type, the retry mediareason and the cipher version must
   * match; any mismatch is a ProtocolException that drops the whole message.
   */
  private static MessageBuilder parseEncNode(final MessageBuilder m,
      final StanzaNode node) throws ProtocolException
  {
    final CipherMessage mu = CipherMessage.parse(node);
    // Type 2 is the sender-key ciphertext and is stored apart from the per-recipient ciphertexts.
    if (mu.type == 2)
    {
      m.setSenderKey(mu);
    }
    else
    {
      m.addCiphertext(mu);
    }
    // count defaults to 0. The first enc node sets it and later ones must repeat the same value;
    // for example, counts 1 then 2 are rejected.
    final String cntAttr = node.getAttr("count", "0");
    int cnt;
    try
    {
      cnt = Integer.parseInt(cntAttr);
    }
    catch(final NumberFormatException e)
    {
      throw new ProtocolException("invalid retry count provided: " + cntAttr);
    }
    Integer retryCount = m.getRetryCount();
    if (retryCount != null && retryCount.intValue() != cnt)
    {
      throw new ProtocolException(
          "retry count may not mismatch between two enc nodes in the same message");
    }
    m.setRetryCount(cnt);

    String mediaType = node.getAttr("mediatype", null);
    if (mediaType != null)
    {
      byte mediaTypeCode = Message.mediaTypeFromString(mediaType);
      Byte currentMediaType = m.getMediaType();
      if (currentMediaType != null && currentMediaType.byteValue() != mediaTypeCode)
      {
        throw new ProtocolException("mediatype may not mismatch between two enc nodes in the same message");
      }
      else
      {
        m.setMediaType(mediaTypeCode);
      }
    }

    String reason = node.getAttr("mediareason", null);
    if (reason != null)
    {
      // retry is the only accepted mediareason value. Any other value is a protocol error, even on
      // the first enc node.
      if (!reason.equals("retry"))
      {
        throw new ProtocolException("unknown mediareason " + reason);
      }
      Boolean retry = m.getMediaReasonRetry();
      if (retry != null && !retry.booleanValue())
      {
        throw new ProtocolException("mediareason retry may not mismatch between two enc nodes in the same message");
      }
      m.setRetryReason(Boolean.TRUE);
    }

    // The version check runs only once both a primary and a secondary cipher are present, so a
    // single enc node never fails it.
    if (m.getPrimaryCipher() != null && m.getSecondaryCipher() != null
        && m.getPrimaryCipher().version != m.getSecondaryCipher().version)
    {
      throw new ProtocolException("ciphertext version may not mismatch between two enc nodes in the same message");
    }
    return m.builder();
  }

  /**
   * Copies a media child's attributes into the builder. Malformed size, seconds or page_count
   * values are logged and skipped rather than rejected. The media type decides what happens to the
   * node content: location (5) reads latitude and longitude, 4 takes name and data from the first
   * child, and 0 with type url is a link preview.
   */
  private MessageBuilder parseMediaNode(final MessageBuilder m,
      final StanzaNode node) throws ProtocolException
  {
    byte fileType;
    final String originAttr = node.getAttr("origin", null);
    int origin = 0;
    // Here a missing origin means library (2), whereas for a body it means live (1).
    if (originAttr == null || "library".equals(originAttr))
    {
      origin = 2;
    }
    else if ("live".equals(originAttr))
    {
      origin = 1;
    }
    else if ("forward".equals(originAttr))
    {
      origin = 3;
    }
    fileType = Message.mediaTypeFromString(node.getAttr("type", null));
    m.setMediaType(fileType).setUrl(node.getAttr("url", null)).setHost(
        node.getAttr("ip", null)).setCaption(node.getAttr("caption", null))
        .setOrigin(origin);

    String sizeAttr = node.getAttr("size", null);
    try
    {
      if (sizeAttr != null)
      {
        m.setFileSize(Long.parseLong(sizeAttr));
      }
    }
    catch(final NumberFormatException e)
    {
      Log.warn("invalid fmsg param size=\"" + sizeAttr + "\": ", e);
    }

    String durationSecsAttr = node.getAttr("seconds", null);
    try
    {
      if (durationSecsAttr != null)
      {
        m.setSeconds(Integer.parseInt(durationSecsAttr));
      }
    }
    catch(final NumberFormatException e)
    {
      Log.warn("invalid fmsg param seconds=\"" + durationSecsAttr + "\": ", e);
    }

    String pageCntAttr = node.getAttr("page_count", null);
    try
    {
      if (pageCntAttr != null)
      {
        m.setPageCount(Integer.parseInt(pageCntAttr));
      }
    }
    catch(final NumberFormatException e)
    {
      Log.warn("invalid fmsg param page_count=\"" + pageCntAttr + "\": ", e);
    }
    m.setMimeType(node.getAttr("mimetype", null));
    m.setFileHash(node.getAttr("filehash", null));
    String encoding = node.getAttr("encoding", null);
    // Only the exact value raw selects encoding 1; anything else, including a missing attribute,
    // selects 0.
    if (encoding != null && encoding.equals("raw"))
    {
      m.setEncoding(1);
    }
    else
    {
      m.setEncoding(0);
    }
    Double longitude;
    if (m.getMediaType().byteValue() == 5)
    {
      String latAttr = node.getAttr("latitude", null);
      String longAttr = node.getAttr("longitude", null);
      // Missing coordinates are logged and replaced with 0, while present but non-numeric ones are
      // a ProtocolException that carries the session context.
      if (latAttr == null || longAttr == null)
      {
        Log.warn("missing fmsg param lat/long", null);
        latAttr = "0";
        longAttr = "0";
      }
      Double latitude;
      try
      {
        latitude = Double.valueOf(latAttr);
        longitude = Double.valueOf(longAttr);
      }
      catch(final NumberFormatException e)
      {
        throw new ProtocolException(
            "location message exception parsing lat or long attribute: "
                + latAttr + " " + longAttr, this.session.getErrorContext());
      }
      m.setLatitude(latitude).setLongitude(longitude);
      m.setText(node.getAttr("name", null));
    }
    String reason = node.getAttr("reason", null);
    if ("retry".equals(reason))
    {
      m.setRetryReason(Boolean.TRUE);
    }
    StanzaNode child;
    if (m.getMediaType().byteValue() == 4)
    {
      child = node.getChild(0);
      if (child != null)
      {
        m.setText(child.getAttr("name", null)).setData(child.content);
      }
    }
    else if (m.getMediaType().byteValue() == 0)
    {
      if ("url".equals(node.getAttr("type", null)))
      {

        m.setCaption(node.getAttr("title", null)).setText(
            node.getAttr("description", null)).setUrl(
            node.getAttr("canonical-url", null));
        // A raw preview takes its thumbnail straight from the node bytes and resets the encoding
        // to 0. Otherwise the node text is base64 decoded, and a missing text leaves the thumbnail
        // null.
        if (m.getEncoding().intValue() == 1)
        {

          m.setEncoding(0);
          m.setThumbnail(node.content);
        }
        else
        {
          final String thumbBase64 = node.getText();
          byte[] thumb = null;
          if (thumbBase64 != null)
          {
            thumb = CryptoUtil.getProvider().decodeBase64(
                thumbBase64);
          }
          m.setThumbnail(thumb);
        }
      }
      else
      {
        m.setData(node.content);
      }
    }
    else
    {
      m.setData(node.content);
    }
    return m.builder();
  }

  /**
   * Collects every dirty child of the given node into a table of type to timestamp. A dirty child
   * missing either attribute makes Hashtable.put throw NullPointerException, and a repeated type
   * keeps its last timestamp.
   */
  private static Hashtable parseDirtyNodes(final StanzaNode node)
  {
    final Hashtable dirty = new Hashtable();
    if (node.children != null)
    {
      for (int i = 0; i < node.children.length; i++)
      {
        final StanzaNode child = node.children[i];
        if (StanzaNode.isTag(child, "dirty"))
        {
          final String type = child.getAttr("type", null);
          dirty.put(type, child.getAttr("timestamp", null));
        }
      }
    }
    return dirty;
  }

  /**
   * Appends nodeAttr of each nodeTag child to values in document order. Missing attributes are
   * appended as null, which keeps parallel lists built from the same node aligned by index.
   */
  private static void collectAttributes(final StanzaNode node,
      final Vector values, final String nodeTag, final String nodeAttr)
  {
    final Vector nodes = node.getChildren(nodeTag);
    for (int i = 0; i < nodes.size(); i++)
    {
      final StanzaNode node2 = (StanzaNode) nodes.elementAt(i);
      values.addElement(node2.getAttr(nodeAttr, null));
    }
  }

  /**
   * Fills participants with jid to type, using an empty string for a missing type. A participant
   * without jid would make Hashtable.put throw NullPointerException.
   */
  private static void collectParticipants(final StanzaNode node,
      final Hashtable participants)
  {
    final Vector children = node.getChildren("participant");
    for (int i = 0; i < children.size(); i++)
    {
      final StanzaNode child = (StanzaNode) children.elementAt(i);

      final String jid = child.getAttr("jid", null);
      String type = child.getAttr("type", null);
      if (type == null)
        type = "";
      participants.put(jid, type);
    }
  }

  /**
   * Splits the participant children of the tag child into two tables. A participant with an error
   * attribute goes into errors as jid to code, and any other participant goes into the types table
   * as jid to type, or an empty string. The three lists are read at the same index, which is safe
   * because collectAttributes keeps nulls.
   */
  private void collectParticipantErrors(final StanzaNode node,
      final Hashtable pendingRequests2, final Hashtable errors,
      final String tag)
  {
    final StanzaNode subnode = node.getChild(tag);
    final Vector jidList = new Vector();
    collectAttributes(subnode, jidList, "participant", "jid");
    final Vector typeList = new Vector();
    collectAttributes(subnode, typeList, "participant", "type");
    final Vector codeList = new Vector();
    collectAttributes(subnode, codeList, "participant", "error");
    for (int i = 0; i < jidList.size(); ++i)
    {
      final String jid = (String) jidList.elementAt(i);
      final Object obj = codeList.elementAt(i);
      String type;
      String id;
      if (obj instanceof String)
      {
        id = (String) obj;
        Integer errorCode;
        try
        {
          errorCode = Integer.valueOf(id);
        }
        catch(final Exception e)
        {
          // A non-numeric code is recorded as 499; for example, error="403" stores 403 while
          // error="x" stores 499.
          errorCode = new Integer(499);
        }
        errors.put(jid, errorCode);
      }
      else
      {
        type = (String) typeList.elementAt(i);
        if (type == null)
          type = "";
        pendingRequests2.put(jid, type);
      }
    }
  }

  /**
   * The static helpers below give the handler classes that receive this processor access to its
   * private listeners and parsing helpers.
   */
  static EventListener getEventListener(final StanzaProcessor processor)
  {
    return processor.eventListener;
  }

  static RetryHandler2 getRetryHandler(final StanzaProcessor processor)
  {
    return processor.retryHandler;
  }

  /**
   * The processor argument is not used; the conversion does not depend on any instance.
   */
  static String toGroupJidStatic(final StanzaProcessor processor, final String id)
  {
    return toGroupJid(id);
  }

  /**
   * The types table receives participants without an error and the errors table those with one.
   */
  static void delegateParticipantErrors(final StanzaProcessor processor,
      final StanzaNode node, final Hashtable types, final Hashtable errors,
      final String tag)
  {
    processor.collectParticipantErrors(node, types, errors, tag);
  }

  static GroupListener getGroupListener(final StanzaProcessor processor)
  {
    return processor.groupListener;
  }

  static void delegateParticipants(final StanzaProcessor processor,
      final StanzaNode node, final Hashtable participants)
  {
    collectParticipants(node, participants);
  }

  static void delegateAttributes(final StanzaProcessor processor,
      final StanzaNode node, final Vector values, final String nodeTag,
      final String nodeAttr)
  {
    collectAttributes(node, values, nodeTag, nodeAttr);
  }

  /**
   * Only the node is used; the lists Vector is not filled, because the results go to
   * groupListener.onList.
   */
  static void delegateHandleLists(final StanzaProcessor processor,
      final StanzaNode node, final Vector lists)
  {
    processor.handleLists(node);
  }
}
