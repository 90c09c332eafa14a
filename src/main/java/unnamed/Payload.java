package unnamed;

import java.io.IOException;

/**
 * The location part of a message (field 5 of Packet): where, its name and address, a
 * link, and a thumbnail of the map.
 */
public final class Payload implements ByteStreamable {

    private double latitude;
    private boolean latitudeSet;
    private double longitude;
    private boolean longitudeSet;
    private String name;
    private boolean nameSet;
    private String address;
    private boolean addressSet;
    private String url;
    private boolean urlSet;
    private byte[] data;
    private boolean dataSet;

    public Payload() {
    }

    public final double getLatitude() {
        return latitude;
    }

    public final boolean hasLatitude() {
        return latitudeSet;
    }

    public final double getLongitude() {
        return longitude;
    }

    public final String getName() {
        return name;
    }

    public final boolean hasName() {
        return nameSet;
    }

    public final String getAddress() {
        return address;
    }

    public final boolean hasAddress() {
        return addressSet;
    }

    public final String getUrl() {
        return url;
    }

    /** The thumbnail (JPEG). */
    public final byte[] getData() {
        return data;
    }

    public final boolean hasData() {
        return dataSet;
    }

    public final void writeTo(Output output) throws IOException {
        if (latitudeSet) {
            output.writeDouble(1, latitude);
        }
        if (longitudeSet) {
            output.writeDouble(2, longitude);
        }
        if (nameSet) {
            output.writeString(3, name);
        }
        if (addressSet) {
            output.writeString(4, address);
        }
        if (urlSet) {
            output.writeString(5, url);
        }
        if (dataSet) {
            output.writeBytes(16, data);
        }
    }

    public final void readFrom(FieldReader input) throws IOException {
        while (true) {
            int tag;
            switch (tag = input.readTag()) {
                case 0:
                    return;
                case 9:
                    latitude = input.readDouble();
                    latitudeSet = true;
                    break;
                case 17:
                    longitude = input.readDouble();
                    longitudeSet = true;
                    break;
                case 26:
                    name = input.readString();
                    nameSet = true;
                    break;
                case 34:
                    address = input.readString();
                    addressSet = true;
                    break;
                case 42:
                    url = input.readString();
                    urlSet = true;
                    break;
                case 130:
                    data = input.readBytes();
                    dataSet = true;
                    break;
                default:
                    input.skipField(tag);
            }
        }
    }
}
