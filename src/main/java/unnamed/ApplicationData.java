/*
 * Holds the application fields read from one group of a status notification: name, vendor, source
 * and display name. The constructor consumes elements until the group end, and the caller reads
 * the closing marker itself, as StatusSubscriber.handleMessage does with getEnd.
 */
package unnamed;

public final class ApplicationData {

    public final String name;

    public final String vendor;

    private final String source;

    private final String displayName;

    /**
     * Reads the fields of the current group until its end.
     */
    ApplicationData(BebReader reader) throws ServiceException {

        String name = null;
        String vendor = null;
        String source = null;
        String displayName = null;

        while (!reader.isGroupEnd()) {
            // The key comes from repeatElement, and every branch below then consumes the element
            // with nextElement, so the loop always advances. Keys are matched without regard to
            // case.
            String key = reader.repeatElement().name;

            if ("name".equalsIgnoreCase(key)) {
                name = reader.nextElement().getString();
            } else {
                if ("vendor".equalsIgnoreCase(key)) {
                    vendor = reader.nextElement().getString();
                } else {
                    if ("source".equalsIgnoreCase(key)) {
                        // Source and display name are decoded as UTF-16, while name and vendor use
                        // getString.
                        source = reader.nextElement().getUtf16String();
                    } else {
                        if ("display_name".equalsIgnoreCase(key)) {
                            displayName = reader.nextElement().getUtf16String();
                        } else {
                            // Unrecognized keys are consumed and discarded, so they are skipped
                            // instead of ending the loop.
                            reader.nextElement();
                        }
                    }
                }
            }
        }

        
        // A field that is absent from the group stays null.
        this.name = name;
        this.vendor = vendor;
        this.displayName = displayName;
        this.source = source;
    
    }

    @Override
    public final String toString() {

        StringBuffer sb = new StringBuffer();
        sb.append("ApplicationData[");
        sb.append("name=").append(name).append(',');
        sb.append("vendor=").append(vendor).append(',');
        // The source value is printed under the label path.
        sb.append("path=").append(source).append(',');
        sb.append("displayName=").append(displayName);
        sb.append("]");

        return sb.toString();
    }

}
