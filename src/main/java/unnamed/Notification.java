package unnamed;

import java.io.IOException;

/**
 * A point-to-point or publish-subscribe message as read from a server event.
 */
public final class Notification extends IdentifiedNotification {

    /**
     * Reads the message fields that follow the event name. The item
     * identifier is sent from protocol version 2.3 on.
     *
     * @param element the event being read
     * @param version major and minor protocol version
     */
    final void read(BebReader element, int[] version) throws IOException, ServiceException {
        from = OmbClient.readOptionalUri("from", element);
        title = element.expectName("title").getString();
        senderInformation = element.expectName("sender_info").getString();
        timestamp = element.getLong("timestamp");

        element.expectElement("payload", BebElement.Typ_StructPtr);
        String data = element.expectName("data").getString();
        String encoding = element.expectName("encoding").getString();
        String type = element.expectName("type").getString();
        element.expectElement("payload", BebElement.Typ_Empty);
        if (data.length() > 0 || type.length() > 0) {
            payload = new ContactInfo(data, encoding, type);
        }

        if (version[0] > 2 || (version[0] == 2 && version[1] >= 3)) {
            String itemId = element.expectName("notification_item_id").getString();
            notificationItemId = DeviceInfo.isBlank(itemId) ? null : itemId;
        }
    }
}
