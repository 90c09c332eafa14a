package unnamed;

import java.io.DataOutput;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.midlet.MIDlet;

/**
 * High level Messaging Broker client.
 * <p/>
 * The client is used to register and unregister the midlet to the OMB server,
 * to manage the listeners of server events and to dispatch the incoming
 * events to them.
 */

public final class OmbClient extends BaseClient implements ClientApi {

    /**
     * Event names handed to the base client. handleMessage matches incoming names against these
     * strings case-insensitively, and also accepts ChannelMetadata, which it ignores.
     */
    private static final String[] EVENT_NAMES = {"Capabilities", "ChannelAffiliations", "ChannelConfiguration",
            "ChannelSubscriptions", "PointToPoint", "PubSub", "SubscriptionState", "Result", "AuthFailed", "ConnStatus",
            "SubscribedChannels", "ChildChannels", "SentStored", "NidReceived", "NidInvalidated"};

    /**
     * Service identifier sent to the server.
     */
    private final String serviceId;

    /**
     * Application identifier for the client to deliver to the server.
     */
    private final String appId;

    /**
     * A non-null displayName switches register to the RegisterWebApp request and adds these five
     * fields to it; null launcher names are sent as empty strings.
     */
    private String displayName;
    private String appIconPath;
    private String launchParam;
    private String launcherMidletName;
    private String launcherVendorName;


    /**
     * Listeners wanting the notifications of connection events.
     */
    private Vector connListeners;

    /**
     * Listeners wanting the notifications of capabilities replies.
     */
    private Vector capabilitiesListeners;

    /**
     * Listeners wanting the notifications of channel affiliations replies.
     */
    private Vector affiliationListeners;

    /**
     * Listeners wanting the notifications of channel configuration replies.
     */
    private Vector channelConfigListeners;

    /**
     * Listeners wanting the notifications of subscriptions replies.
     */
    private Vector subscriptionListeners;

    /**
     * Listeners wanting the point to point messages.
     */
    private Vector pointToPointListeners;

    /**
     * Listeners wanting the publish-subscribe messages.
     */
    private Vector pubSubListeners;

    /**
     * Listeners wanting the notifications about result replies.
     */
    private Vector resultListeners;

    /**
     * Listeners wanting the notifications of subscription state change.
     */
    private Vector subscriptionStateListeners;

    /**
     * Listeners wanting the node identification updates.
     */
    private Vector nidListeners;

    /**
     * Flag indicating whether the client has sent an initialization request.
     * @see #initialize
     */
    private boolean initialized = false;

    /**
     * A map from transaction ids to the lists collecting the elements of
     * the transaction messages.
     */
    private Hashtable responseCache;

    /**
     * Guard object for manipulating the subscriptions.
     */
    private final Object subscriptionLock = new Object();

    /**
     * The subscriptions the client wants to have from the server.
     */
    private int subscriptionFlags;

    // major and minor protocol version
    private int [] version = new int[2];

    /**
     * Creates Messaging Broker client for the given local service.
     *
     * @param serviceId service identifier.
     * @param appId client's identifier.
     */
    public OmbClient(String serviceId, String appId) {
        // Every listener vector and the response cache must be non-null here, because addListener,
        // removeListener and readList synchronize on them and synchronizing on null throws
        // NullPointerException.
        super("localmsg://nokia.ombserver", "2.3", EVENT_NAMES);
        responseCache = new Hashtable();
        connListeners = new Vector();
        capabilitiesListeners = new Vector();
        affiliationListeners = new Vector();
        channelConfigListeners = new Vector();
        subscriptionListeners = new Vector();
        pointToPointListeners = new Vector();
        pubSubListeners = new Vector();
        resultListeners = new Vector();
        subscriptionStateListeners = new Vector();
        nidListeners = new Vector();
        subscriptionFlags = 0;
        this.serviceId = serviceId;
        this.appId = appId;
    }

    /**
     * A default constructor that creates an empty client for query purposes.
     *
     * @see #queryClientVersion()
     */
    public OmbClient() {
        // Leaves every listener vector and the response cache null, so adding or removing
        // listeners, notifyStatusChanged and list events would throw NullPointerException. close
        // checks responseCache for null so that this client can still be closed.
        super("localmsg://nokia.ombserver", "2.3", EVENT_NAMES);
        responseCache = null;
        connListeners = null;
        capabilitiesListeners = null;
        affiliationListeners = null;
        channelConfigListeners = null;
        subscriptionListeners = null;
        pointToPointListeners = null;
        pubSubListeners = null;
        resultListeners = null;
        subscriptionStateListeners = null;
        nidListeners = null;
        subscriptionFlags = 0;
        this.serviceId = null;
        this.appId = null;
    }

    /**
     * Connects, then splits the negotiated version at the dot; "3.1" is expected to give version
     * {3, 1}. Fewer than two parts, or a non-numeric part, makes this throw. Notification.read
     * receives this array, so it must be filled before point-to-point or publish-subscribe events
     * are parsed.
     */
    public final void parseVersion() throws IOException {
        super.connect();
        String [] parts = DeviceInfo.split(this.negotiatedVersion, '.');

        version[0] = Integer.parseInt(parts[0]);
        version[1] = Integer.parseInt(parts[1]);
    }

    /**
     * Initializes the client with the service and application identifiers.
     * This method must be called before registering.
     *
     * @throws MbException if initialization fails.
     * @see #register
     */
    public final void initialize() throws MbException {
        // Only a connection is required here; register, unregister and getNid additionally need
        // this call to have succeeded.
        checkConnected();
        try {
            BebWriter writer = new BebWriter();
            long transactionId = beginTransaction(writer, "Initialize");
            writer.writeString("service_id", serviceId);
            writer.writeString("app_id", appId);
            writer.endStruct();

            byte[] request = writer.out.toByteArray();
            BebReader response = sendRequest(request, transactionId);
            response.expectElement("event", -2);
        } catch (MbException e) {
            // MbException is rethrown unchanged so that the status code from sendRequest reaches
            // the caller; any other failure becomes code 7.
            throw e;
        } catch (Exception e) {
            throw new MbException(7, (byte) 0);
        }

        // Set only after the reply has been read, so a failed initialization leaves register,
        // unregister and getNid throwing IllegalStateException.
        initialized = true;
    }

    /**
     * Requests for the OMB server to forward all the stored transactions to
     * the client.
     *
     * @throws MbException if the request fails.
     */
    public final void requestStoredMessages() throws MbException {
        // Needs a connection but not initialize.
        checkConnected();
        try {
            // Create and send the request.
            BebWriter writer = new BebWriter();
            long transactionId = beginTransaction(writer, "GetStored");
            writer.endStruct();

            byte[] request = writer.out.toByteArray();
            BebReader response = sendRequest(request, transactionId);
            response.expectElement("event", -2);
        } catch (MbException e) {
            throw e;
        } catch (Exception e) {
            throw new MbException(7, (byte) 0);
        }
    }

    /**
     * Registers a MIDlet to the OMB server. The MIDlet name, vendor, number
     * and badge setting are taken from the MIDlet information. If that
     * information cannot be read, the registration is skipped.
     *
     * @param midlet the MIDlet to register.
     * @param requireUserAuth does the Messaging Broker server require
     * MIDlet user authorization.
     * @throws MbException if registration fails.
     */
    public final void register(MIDlet midlet, boolean requireUserAuth)
                               throws MbException {
        // The inner catch turns every request failure into MbException, so the outer IOException
        // catch only sees failures while loading or reading the MIDlet information. In that case
        // the method returns normally and nothing is sent.
        try {
            MidletInfo info = MidletInfo.load(midlet);
            String midletName = info.getName2();
            String vendorName = info.getVendor();
            int midletNo = info.getIndex();
            String midletNickName = info.getMidletName();
            boolean nnaBadgeUpdate = info.isBadgeUpdate();

            // Checked only after the MIDlet information has loaded, so an unreadable MIDlet
            // returns quietly even when the client is not initialized.
            checkInitialized();
            try {
                BebWriter writer = new BebWriter();
                long transactionId;
                if (displayName == null) {
                    transactionId = beginTransaction(writer, "Register");
                }
                else {
                    transactionId = beginTransaction(writer, "RegisterWebApp");
                }
                writer.writeUtf16String("midlet_name", midletName);
                writer.writeUtf16String("midlet_vendor", vendorName);
                writer.writeUShort("midlet_no", midletNo);
                writer.writeUtf16String("midlet_nname", midletNickName);
                // auth_required is always sent as false; only req_user_auth carries the caller's
                // choice.
                writer.writeBoolean("auth_required", false);
                writer.writeBoolean("req_user_auth", requireUserAuth);
                writer.writeBoolean("nna_badge_update", nnaBadgeUpdate);
                if (displayName != null) {
                    writer.writeUtf16String("display_name", displayName);
                    writer.writeUtf16String("app_icon_path", appIconPath);
                    writer.writeUtf16String("launch_param", launchParam);
                    // Replaces null launcher names in the fields themselves, so later
                    // registrations also send empty strings.
                    if (launcherMidletName == null) { launcherMidletName = ""; }
                    if (launcherVendorName == null) { launcherVendorName = ""; }
                    writer.writeUtf16String("launcher_midlet_name", launcherMidletName);
                    writer.writeUtf16String("launcher_vendor_name", launcherVendorName);
                }
                writer.endStruct();

                byte[] request = writer.out.toByteArray();
                BebReader response = sendRequest(request, transactionId);
                response.expectElement("event", -2);
            } catch (final MbException e) {
                throw e;
            } catch (Exception e) {
                throw new MbException(7, (byte) 0);
            }
        } catch (IOException e) {
            // The MIDlet information could not be read; registration is skipped.
            return;
        }
    }

    /**
     * Unregisters a MIDlet from the OMB server.
     *
     * @throws MbException if unregistration fails.
     */
    public final void unregister() throws MbException {
        // Needs initialize to have succeeded. A lost connection shows up as MbException(10) from
        // sendRequest, not from checkConnected.
        checkInitialized();
        try {
            BebWriter writer = new BebWriter();
            long transactionId = beginTransaction(writer, "Unregister");
            writer.endStruct();

            byte[] request = writer.out.toByteArray();
            BebReader response = sendRequest(request, transactionId);
            response.expectElement("event", -2);
        } catch (final MbException e) {
            throw e;
        } catch (Exception e) {
            throw new MbException(7, (byte) 0);
        }
    }

    /**
     * Returns the node identification for this service.
     * <p>
     * To receive notifications of NID updates, see addNidListener(...).
     *
     * @return the NID string, an empty string or a request handle, depending
     * on the status reported by the server.
     * @throws MbException if the request fails.
     */
    public final Object getNid() throws MbException {
        return fetchNid(serviceId);
    }

    /**
     * Closes the client and clears the cached partial responses.
     */
    public final void close() {
        // responseCache is null on a client built with the no-argument constructor.
        if (responseCache != null) responseCache.clear();
        super.close();
    }

    /**
     * Adds a point-to-point listener that is informed on all the incoming
     * point-to-point messages.
     *
     * @param listener the listener.
     * @see #removePointToPointListener(Listener)
     */
    public final void addPointToPointListener(Listener listener) {
        // 0x10 is this listener kind's bit in subscriptionFlags. The server update is sent when
        // the first listener sets the bit and when the vector empties.
        addListener(pointToPointListeners, listener, 0x10);
    }

    /**
     * Removes a point-to-point listener.
     *
     * @param listener the listener to remove.
     * @see #addPointToPointListener(Listener)
     */
    public final void removePointToPointListener(Listener listener) {
        removeListener(pointToPointListeners, listener, 0x10);
    }

    /**
     * Adds a connection status listener that is informed on all the changes in
     * the connection state between the MIDlet and the OMB server.
     *
     * @param listener the listener.
     * @see #removeConnListener(ProgressListener)
     */
    public final void addConnListener(ProgressListener listener) {
        // 0x100 is the connection-listener bit. Adding a ProgressListener also registers this
        // client with ClientRegistry.
        addListener(connListeners, listener, 0x100);
    }

    /**
     * Removes a connection status listener.
     *
     * @param listener the listener to remove.
     * @see #addConnListener(ProgressListener)
     */
    public final void removeConnListener(final ProgressListener listener) {
        removeListener(connListeners, listener, 0x100);
        // Deregisters the client from ClientRegistry even when other connection listeners remain
        // in the vector.
        ClientRegistry.getInstance().removeClient(this);
    }

    /**
     * Adds a listener that is informed on all the updates of the node
     * identification: its reception and its invalidation.
     *
     * @param listener the listener.
     * @see #removeNidListener(Callback)
     */
    public final void addNidListener(Callback listener) {
        // 0x200 is the NID-listener bit. NidReceived and NidInvalidated events go to these
        // listeners.
        addListener(nidListeners, listener, 0x200);
    }

    /**
     * Removes a NID update listener.
     *
     * @param listener the listener to remove.
     * @see #addNidListener(Callback)
     */
    public final void removeNidListener(Callback listener) {
        removeListener(nidListeners, listener, 0x200);
    }

    /**
     * Handles an incoming server event.
     *
     * @param event the received event.
     */
    protected final void handleMessage(byte[] event) throws IOException,
                                                        ServiceException {
        // Ignored and unknown event types leave listeners null, so no one is notified. List events
        // return early while their list is still incomplete.
        Vector listeners = null;
        int methodId = -1;
        Object[] params = null;
        BebReader element = new BebReader(event, 0, event.length);

        // Parse the event type.
        element.expectElement("event", 14);
        // Compared case-insensitively against each known type.
        String type = element.expectElement("name", 13).getAsciiString();
        if ("Capabilities".equalsIgnoreCase(type)) {
            // Read and store the capabilities event.
            String tid = EventParser.readTransactionId(element);
            String[] capabilities = (String[]) element.expectName("capabilities")
                .getArray(10);
            params = new Object[]{tid, capabilities};
            methodId = 1;
            listeners = capabilitiesListeners;

        } else if ("ChannelAffiliations".equalsIgnoreCase(type)) {
            String tid = EventParser.readTransactionId(element);
            Channel channel = EventParser.readChannel(element);

            // Read affiliations.
            ConnectionKey[] affiliations = (ConnectionKey[])
                readList(2, tid, element, null);
            if (affiliations == null) {
                return;
            }

            params = new Object[]{tid, channel, affiliations};
            methodId = 2;
            listeners = affiliationListeners;

        } else if ("ChannelConfiguration".equalsIgnoreCase(type)) {
            // Parse transaction ID and channel.
            String tid = EventParser.readTransactionId(element);
            Channel channel = EventParser.readChannel(element);

            // Read the channel configuration.
            ChannelConfig cConfig = EventParser.readChannelConfig(element);
            params = new Object[]{tid, channel, cConfig};
            methodId = 3;
            listeners = channelConfigListeners;

        } else if ("ChannelSubscriptions".equalsIgnoreCase(type)) {
            String tid = EventParser.readTransactionId(element);
            Channel channel = EventParser.readChannel(element);

            // Read subscriptions.
            Subscription[] s = (Subscription[]) readList(4, tid, element, channel);
            if (s == null) {
                return;
            }

            // The channel read above is not passed on; listeners get only the transaction id and
            // the subscriptions.
            params = new Object[]{tid, s};
            methodId = 4;
            listeners = subscriptionListeners;

        } else if ("SubscribedChannels".equalsIgnoreCase(type)) {
            String tid = EventParser.readTransactionId(element);
            String childChannel = EventParser.readChildChannelName(element);

            // Read subscriptions.
            Subscription[] s = (Subscription[]) readList(14, tid, element, null);
            if (s == null) return;

            params = new Object[]{tid, childChannel, s};
            methodId = 14;
            // Subscribed-channel and child-channel results are delivered to subscriptionListeners;
            // there is no separate vector for them.
            listeners = subscriptionListeners;

        } else if ("ChildChannels".equalsIgnoreCase(type)) {
            String tid = EventParser.readTransactionId(element);
            Channel parentChannel = EventParser.readChannel(element);

            // Read child channels.
            ChildChannel[] s = (ChildChannel[]) readList(15, tid, element, null);
            if (s == null) {
                return;
            }

            params = new Object[]{tid, parentChannel, s};
            methodId = 15;
            listeners = subscriptionListeners;

        } else if ("ChannelMetadata".equalsIgnoreCase(type)) {
            // Ignored.
        } else if ("PointToPoint".equalsIgnoreCase(type)) {
            // Read the notification.
            Notification notice = new Notification();
            notice.read(element, version);
            params = new Object[]{notice};
            methodId = 5;
            listeners = pointToPointListeners;

        } else if ("PubSub".equalsIgnoreCase(type)) {
            // Read the notification.
            Notification notice = new Notification();
            notice.read(element, version);
            params = new Object[]{notice};
            methodId = 6;
            listeners = pubSubListeners;

        } else if ("Result".equalsIgnoreCase(type)) {
            short resultType = element.expectName("result_type").getShort();
            String tid = element.expectName("result_id").getString();
            int errorStatus = element.expectName("error_code").getInt();
            ErrorCode error = ErrorCode.fromCode(errorStatus);
            params = new Object[]{tid, error};
            listeners = resultListeners;

            // Convert the result type to an event ID.
            switch (resultType) {
                case 1:
                    methodId = 9;
                    break;
                case 2:
                    methodId = 8;
                    break;
                case 3:
                    methodId = 10;
                    break;
                default:
                    methodId = -1;
                    break;
            }

        } else if ("SubscriptionState".equalsIgnoreCase(type)) {
            short subState = element.expectName("sub_state").getShort();
            Channel channel = EventParser.readChannel(element);
            // The short state is boxed so that it can travel in the Object[] params.
            params = new Object[]{
                channel, new Integer(subState)
            };
            methodId = 7;
            listeners = subscriptionStateListeners;

        } else if ("SentStored".equalsIgnoreCase(type)) {
            // Ignored.
        } else if ("AuthFailed".equalsIgnoreCase(type)) {
            // Auth type 2 maps to id 13 and every other value to 12. notifyListeners calls
            // onAuthFailed only for id 12.
            int authType = element.expectName("auth_type").getShort();

            // Convert the authorization type to an event id.
            if (authType == 2) {
                methodId = 13;
            } else {
                methodId = 12;
            }

            params = null;
            listeners = connListeners;

        } else if ("ConnStatus".equalsIgnoreCase(type)) {
            short connStatus = element.expectName("conn_status").getShort();
            short reason = element.expectName("reason").getShort();
            methodId = 11;
            params = new Object[]{
                new Integer(connStatus),
                new Integer(reason)
            };
            listeners = connListeners;

        } else if ("NidReceived".equalsIgnoreCase(type)) {
            String nid = element.expectName("nid").getString();
            methodId = 17;
            params = new Object[]{ nid };
            listeners = nidListeners;

        } else if ("NidInvalidated".equalsIgnoreCase(type)) {
            methodId = 18;
            params = null;
            listeners = nidListeners;
        }

        // Notify the listeners.
        if (listeners != null) notifyListeners(methodId, params, listeners);
    }

    /**
     * Reads a list of elements. The elements are identified by the transaction
     * ID. See {@code responseCache}.
     *
     * @param eventType event ID that selects the type of the elements.
     * @param tid the transaction ID that indexes the current responses.
     * @param element the element which is read until the end marker.
     * @param channel channel used when reading channel subscriptions.
     * @return list of elements read or null if the list is not yet complete.
     */
    private Object[] readList(int eventType, String tid, BebReader element,
                              Object channel) {
        // A list can arrive over several events that share one tid. Items collect in responseCache
        // until an event carries end = true; until then this returns null. Example: events with
        // list_len 3 (end false) and then 2 (end true) return an array of 5. channel is used only
        // for event type 4. Any type other than 2, 4, 14 or 15 throws IllegalArgumentException.
        Object[] array = null;

        // Read the list length.
        int length = element.expectName("list_len").getShort();

        // Get a container for the items.
        Vector list = getResponseList(tid, length);

        // Store all the items to the response cache until the list read is
        // complete.
        for (int c = 0; c < length; ++c) {
            Object value = null;
            switch (eventType) {
                case 2: { // channel affiliations
                    value = EventParser.readAffiliation(element);
                    break;
                }

                case 4: { // channel subscriptions
                    value = EventParser.readChannelSubscription(element,
                                                              (Channel) channel);
                    break;
                }

                case 14: { // subscribed channels
                    value = EventParser.readSubscribedChannel(element);
                    break;
                }
                case 15: { // child channels
                    value = EventParser.readChildChannelEntry(element);
                    break;
                }

                default: {
                    throw new IllegalArgumentException();
                }
            }
            list.addElement(value);
        }

        // Read the end marker to check the completion.
        boolean completed = element.expectName("end").getBoolean();
        if (completed) {
            // Remove the list from the cache.
            synchronized (responseCache) {
                responseCache.remove(tid);
            }

            // Array of exactly the list length.
            int size = list.size();
            // The array type must match the cast in handleMessage (ConnectionKey[] for 2,
            // Subscription[] for 4 and 14, ChildChannel[] for 15), or handleMessage throws
            // ClassCastException.
            switch (eventType) {
                case 2: {
                    array = new ConnectionKey[size];
                    break;
                }

                case 4:
                case 14: {
                    array = new Subscription[size];
                    break;
                }

                case 15: {
                    array = new ChildChannel[size];
                    break;
                }

                default: {
                    throw new IllegalArgumentException();
                }
            }
            list.copyInto(array);
        }

        return array;
    }

    /**
     * Checks that the client is connected.
     *
     * @throws MbException if not connected.
     */
    private final void checkConnected() throws MbException {
        // Code 10 is the same code sendRequest uses for I/O failures.
        if (!this.isConnected()) {
            throw new MbException(10, (byte) 0);
        }
    }

    /**
     * Opens a BEB stream and adds the required fields to start a transaction.
     *
     * @param writer beb writer to write the start fields into.
     * @param methodName server method name.
     * @return transaction id.
     */
    private long beginTransaction(BebWriter writer, String methodName) {
        // Open a new transaction.
        long transactionId = nextRequestId();

        // Write the name method and transaction id.
        writer.startStruct("event");
        writer.writeAsciiString("name", methodName);
        writer.writeULong("trans_id", transactionId);
        return transactionId;
    }

    /**
     * Sends a request to the OMB server and returns the data provided in the
     * response.
     *
     * @param request request to send.
     * @param transactionId transaction id.
     * @return data stored in the response reply.
     * @throws MbException if the transaction has failed.
     */
    private final BebReader sendRequest(byte[] request,
                                                  long transactionId)
                                        throws MbException {
        // The status field is read first; callers then read the remaining reply fields. Any
        // nonzero status becomes an MbException carrying that code. I/O failures map to 10 and
        // ServiceException to 7, the same mapping as toRemoteException.
        BebReader response = null;
        int errorStatus;

        try {
            // Send a request and wait for a reply.
            response = sendRequest(request, transactionId, 0l);

            // Check for errors.
            errorStatus = response.expectName("status").getInt();
        } catch (IOException e) {
            errorStatus = 10;
        } catch (ServiceException se) {
            errorStatus = 7;
        }

        if (errorStatus != 0) {
            throw new MbException(errorStatus, (byte) 0);
        }

        // Return the request containing the data.
        return response;
    }

    /**
     * Adds a listener to the specified listener vector if the vector does not
     * already contain this listener. If the subscription does not enable it,
     * the client will notify the server about the subscription update.
     */
    private void addListener(Vector listeners, Object listener,
                             int eventSubscription) {
        // A listener already in the vector is not added twice. The vector lock is released before
        // subscriptionLock is taken, so the two locks are never held in reverse order relative to
        // removeListener.
        synchronized (listeners) {
            if (!listeners.contains(listener)) {
                listeners.addElement(listener);
                if (listener instanceof ProgressListener) {
                    ClientRegistry.getInstance().addClient(this);
                }
            }
        }

        synchronized (subscriptionLock) {
            // A request is sent only when the bit is new. Example: with flags 0x100, adding a
            // point-to-point listener sends 0x110; a second point-to-point listener sends nothing.
            if ((subscriptionFlags | eventSubscription)
                != subscriptionFlags) {

                // The subscriptions have changed.
                updateSubscriptions(subscriptionFlags | eventSubscription);
            }
        }
    }

    /**
     * Removes a listener from the specified listeners vector. If the subscription
     * no longer has listeners, the client will notify the server about the
     * subscription update.
     */
    private void removeListener(Vector listeners, Object listener,
                                int eventSubscription) {
        // Holds the vector lock and then subscriptionLock. Code that takes both locks must keep
        // this order to avoid deadlock.
        synchronized (listeners) {
            listeners.removeElement(listener);

            synchronized (subscriptionLock) {
                // The bit is cleared only when the vector is empty. Example: with flags 0x310,
                // removing the last NID listener sends 0x110. The update is sent even if the
                // listener was not in the vector.
                if (listeners.size() == 0) {
                    // The subscriptions have changed if there are no listeners
                    // left for this listener.
                    updateSubscriptions(subscriptionFlags &
                                        ~eventSubscription);
                }
            }
        }
    }

    /**
     * Updates the subscriptions for this client.
     */
    private void updateSubscriptions(int subscribedEvents) {
        // subscriptionFlags changes only after the server accepts the request. When disconnected,
        // nothing is sent and the flags stay as they were, so the next add of the same kind tries
        // again. Every failure reaches the caller of add or remove as an unchecked
        // IllegalStateException.
        try {

            // Update the subscription only if the connection exists.
            if (!isConnected()) {
                return;
            }

            // Verify that the client is connected.
            checkConnected();

            // Create a subscription request message.
            BebWriter writer = new BebWriter();
            long transactionId = beginTransaction(writer, "UpdateSubscription");
            writer.startElement((byte) 6, "event_subscriptions");
            writer.writeInt(subscribedEvents);
            writer.endStruct();

            // Send the request.
            byte[] request = writer.out.toByteArray();
            sendRequest(request, transactionId);

            // Save the subscriptions.
            subscriptionFlags = subscribedEvents;
        } catch (final Exception e) {
            throw new IllegalStateException();
        }
    }

    /**
     * Notifies the listeners in the specified vector of the incoming event.
     *
     * @param method the event to notify.
     * @param params arguments of the event.
     * @param listeners listeners to notify.
     */
    private static void notifyListeners(int method, Object[] params,
                                        Vector listeners) {
        // Each listener is fetched under the vector lock but called outside it, so a listener may
        // add or remove listeners without deadlock. Size is checked again under the lock because
        // the vector can shrink between iterations, and a removal during dispatch can cause a
        // listener to be skipped.
        for (int index = 0; index < listeners.size(); ++index) {
            Object listener = null;

            // Get the listener.
            synchronized (listeners) {
                if (index >= listeners.size()) {
                    break;
                }

                listener = listeners.elementAt(index);
            }

            // Each listener is cast to the interface its event id expects. A listener of the wrong
            // type throws ClassCastException, which the catch below absorbs like any other
            // failure.
            try {
                switch (method) {

                    case 1: {// Capabilities
                        RequestHandle msg = new RequestHandle((String) params[0]);

                        break;
                    }

                    case 2: {// ChannelAffiliations
                        RequestHandle msg = new RequestHandle((String) params[0]);

                        break;
                    }

                    case 3: {// ChannelConfig
                        RequestHandle msg = new RequestHandle((String) params[0]);
                        break;
                    }

                    case 4: {// ChannelSubscriptions
                        RequestHandle msg = new RequestHandle((String) params[0]);

                        break;
                    }

                    case 14:{// SubscribedChannels
                        RequestHandle msg = new RequestHandle((String) params[0]);

                        break;

                    }
                    case 15: {// ChildChannels
                        RequestHandle msg = new RequestHandle((String) params[0]);

                        break;
                    }
                    case 5: {// P2P
                        Notification m = (Notification) params[0];
                        ((Listener) listener).handle(m);
                        break;
                    }

                    case 8: {// Result
                        RequestHandle msg = new RequestHandle((String) params[0]);

                        break;
                    }

                    case 9: {// Result
                        RequestHandle msg = new RequestHandle((String) params[0]);

                        break;
                    }

                    case 10: {// Result
                        RequestHandle msg = new RequestHandle((String) params[0]);

                        break;
                    }

                    case 7: {// SubscriptionState
                        int state = ((Integer) params[1]).intValue();
                        break;
                    }

                    case 12: {// AuthFailed
                        ProgressListener l = (ProgressListener) listener;
                        l.onAuthFailed();
                        break;
                    }

                    case 11: {// ConnStatus
                        Integer connStatus = (Integer) params[0];
                        Integer reason = (Integer) params[1];
                        ProgressListener l = (ProgressListener) listener;

                        l.onConnectionStatus(connStatus, reason);
                        break;
                    }

                    case 18: {// NidInvalidated
                        Callback l = (Callback) listener;
                        l.onFinished();
                        break;
                    }

                    case 19: {// Network error status
                        ProgressListener l = (ProgressListener) listener;
                        l.onConnectionStatus(-1, 10);
                        break;
                    }

                    case 17: {// NidReceived
                        String nid = (String) params[0];
                        Callback l = (Callback) listener;
                        l.onError(nid);
                        break;
                    }

                    default:
                        break;
                }
            } catch (Throwable t) {
                // Do not allow the listener to crash the client.
            }
        }
    }

    /**
     * Returns the uri stored into a given element. If the value is blank,
     * null is returned.
     *
     * @param name name of the element in which the uri is stored.
     * @param element beb element to read uri from.
     * @return the uri stored into a given element.
     */
    public final static Address readOptionalUri(String name,
                                                      BebReader element) {
        String value = element.expectName(name).getString();
        return DeviceInfo.isBlank(value) ? null : new Address(value);
    }

    /**
     * Writes an uri (nullable) into given output. A null uri is written as
     * a null string.
     *
     * @param out output data.
     * @param uri uri to be written.
     * @throws IOException if writing fails.
     */
    public final static void writeUri(DataOutput out, Address uri)
                                      throws IOException {
        if (uri == null) {
            NullableStrings.writeNullableString(null, out);
        } else {
            NullableStrings.writeNullableString(uri.toString(), out);
        }
    }

    /**
     * Sets the wake-up value on the server.
     *
     * @param enabled  new state of the wake up setting
     */
    public final void setWakeUp(boolean enabled) throws MbException {
        try {
            BebWriter writer = new BebWriter();
            long transactionId = beginTransaction(writer, "SetWakeUp");
            writer.writeBoolean("wakeup", enabled);
            writer.endStruct();

            byte[] request = writer.out.toByteArray();
            sendRequest(request, transactionId);
        } catch (Exception e) {
            throw toRemoteException(e);
        }
    }

    /**
     * Returns the wake-up value stored on the server.
     *
     * @return the wakeUp state of the device.
     */
    public final boolean isWakeUp() throws MbException {
        try {
            BebWriter writer = new BebWriter();
            long transactionId = beginTransaction(writer, "GetWakeUp");
            writer.endStruct();

            byte[] request = writer.out.toByteArray();
            BebReader response = sendRequest(request, transactionId);
            return response.expectName("wakeup").getBoolean();
        } catch (Exception e) {
            throw toRemoteException(e);
        }
    }

    /**
     * Sets the receive at latest value.
     *
     * @param latest new receive at latest value in seconds.
     * @throws IllegalArgumentException if the value in milliseconds is negative.
     * @throws MbException if the request failed.
     */
    public final void setReceiveAtLatest(int latest) throws MbException {
        // Convert the value from seconds to milliseconds.
        latest *= 1000;
        // The multiplication is done in int, so only 0 to 2147483 seconds give a valid millisecond
        // value. For example, -1 becomes -1000 and is rejected, and 2147484 overflows to
        // -2147483296 and is also rejected.
        if (latest < 0) {
            throw new IllegalArgumentException();
        }

        try {
            // Write the request.
            BebWriter writer = new BebWriter();
            long transactionId = beginTransaction(writer, "SetReceiveAtLatest");
            writer.writeULong("receive_at_latest", (long) latest);
            writer.endStruct();

            // Send the request
            byte[] request = writer.out.toByteArray();
            sendRequest(request, transactionId);
        } catch (Exception e) {
            throw toRemoteException(e);
        }
    }

    /**
     * Returns the receive at latest value.
     *
     * @return the receive at latest value in seconds.
     * @throws MbException if the request failed.
     */
    public final int getReceiveAtLatest() throws MbException {
        try {
            // Write the request.
            BebWriter writer = new BebWriter();
            long transactionId = beginTransaction(writer, "GetReceiveAtLatest");
            writer.endStruct();

            // Send the request.
            byte[] request = writer.out.toByteArray();
            BebReader response = sendRequest(request, transactionId);
            long ms = response.expectName("receive_at_latest").getULong();
            // Truncates to whole seconds; for example, 90500 ms returns 90.
            return (int) (ms / 1000);
        } catch (Exception e) {
            throw toRemoteException(e);
        }
    }

    /**
     * Enables or disables audio alert when receiving a message.
     *
     * @param enabled if set to true the audio alert will be enabled on the server.
     * @throws MbException if the request fails.
     */
    public final void setAudioAlertEnabled(boolean enabled) throws MbException {
        try {
            // Write the request.
            BebWriter writer = new BebWriter();
            long transactionId = beginTransaction(writer, "SetAudioAlert");
            writer.writeBoolean("audio_alert", enabled);
            writer.endStruct();

            // Send the request
            byte[] request = writer.out.toByteArray();
            sendRequest(request, transactionId);

        } catch (Exception e) {
            throw toRemoteException(e);
        }
    }

    /**
     * Returns true if the audio alert is enabled on the server.
     *
     * @return true if the audio alert is enabled and false otherwise.
     * @throws MbException if the request failed.
     */
    public final boolean isAudioAlertEnabled() throws MbException {
        try {
            // Write the request.
            BebWriter writer = new BebWriter();
            long transactionId = beginTransaction(writer, "GetAudioAlert");
            writer.endStruct();

            // Send the request.
            byte[] request = writer.out.toByteArray();
            BebReader response = sendRequest(request, transactionId);
            return response.expectName("audio_alert").getBoolean();
        } catch (Exception e) {
            throw toRemoteException(e);
        }
    }

    /**
     * Applies the same code mapping as sendRequest: MbException unchanged, IOException to 10,
     * anything else to 7.
     */
    private static MbException toRemoteException(final Exception e) {
        if (e instanceof final MbException mbe) {
            return mbe;
        } else if (e instanceof final IOException ioe) {
            return new MbException(10, (byte) 0);
        } else {
            return new MbException(7, (byte) 0);
        }
    }

    /**
     * Requests the node identification for the given service.
     *
     * @param id service identifier sent with the request.
     * @return the NID string when the status is 1, an empty string when the
     * status is 3 and the request handle otherwise.
     * @throws MbException If there happens to be a problem executing the request.
     */
    private Object fetchNid(String id) throws MbException {
        // Requires initialize. The request handle, status and nid are all read before the status
        // is checked, so the reply must contain all three fields. Both catch blocks throw, so
        // status and handle are assigned whenever the code below runs.
        checkInitialized();
        RequestHandle handle;
        short status;

        try {
            // Write the request.
            BebWriter request = new BebWriter();
            long transactionId = beginTransaction(request, "GetNid");
            request.writeString("service_id", id);
            request.endStruct();

            // Send the request.
            byte[] data = request.out.toByteArray();
            BebReader response = sendRequest(data, transactionId);

            // Read the result.
            handle = EventParser.readRequestHandle(response);
            status = response.expectName("nid_req_status").getShort();
            String nid = response.expectName("nid").getString();
            if (status == 1) {
                return nid;
            }
        } catch (MbException e) {
            throw e;
        } catch (Exception e) {
            throw new MbException(7, (byte) 0);
        }

        if (status == 3) {
            return "";
        }
        return handle;
    }

    /**
     * Returns a vector to collect the response message elements.
     *
     * @param tid transaction id to identify the vector.
     * @param size initial size of the vector.
     * @return the vector collecting the response message elements.
     */
    private Vector getResponseList(String tid, int size) {
        Vector list;
        // Lookup and insertion happen under one lock, so two events with the same tid share one
        // vector. size is only the initial capacity and is taken from whichever event arrives
        // first.
        synchronized (responseCache) {
            list = (Vector) responseCache.get(tid);
            if (list == null) {
                list = new Vector(size);
                responseCache.put(tid, list);
            }
        }
        return list;
    }

    /**
     * Fetches the client version from the OMB server.
     *
     * @return the client version if gotten from the OMB server and null otherwise.
     */
    private String getClientVersion() {
        // Checks neither connection nor initialization. Any failure, including a nonzero status,
        // returns null.
        String version = null;
        try {

            // Write the request.
            BebWriter request = new BebWriter();
            long transactionId = beginTransaction(request, "GetClientVersion");
            request.endStruct();

            // Get the response and parse it.
            byte[] data = request.out.toByteArray();
            BebReader response = sendRequest(data, transactionId);
            version = response.expectName("client_version").getString();
        } catch (Exception e) {
            version = null;
        }

        // Return the version.
        return version;
    }

    /**
     * Queries the client version using a temporary client, which is closed
     * after the call is done.
     *
     * @return the client version if gotten from the OMB server and null otherwise.
     */
    public static String queryClientVersion() {
        // Uses the listener-less client and connects through parseVersion. Any failure, including
        // a version string that cannot be parsed, returns null, and the client is closed in every
        // case.
        OmbClient client = null;
        String version = null;
        try {
            // Open the client.
            client = new OmbClient();
            client.parseVersion();

            version = client.getClientVersion();
        } catch (Exception e) {
            version = null;
        } finally {
            // Close the client.
            if (client != null) {
                client.close();
            }
        }
        return version;
    }

    /**
     * Checks that the client has sent an initialization request.
     *
     * @throws IllegalStateException if the client has not been
     * initialized.
     */
    private final void checkInitialized() {
        // Throws an unchecked IllegalStateException rather than MbException, so callers that catch
        // only MbException do not see it.
        if (!initialized) {
            throw new IllegalStateException();
        }
    }

    /**
     * Notifies the connection status listeners of a network error status.
     */
    public final void notifyStatusChanged() {
        // Notify the listeners of connection status changes.
        notifyListeners(19, null, connListeners);
    }
}
