package unnamed;

import javax.microedition.midlet.MIDlet;

/**
 * A class that maintains MIDlet information for MIDlet Suites.  Each instance
 * knows the index of the MIDlet in the MIDlet Suite (from 1..n), the class
 * name, the MIDlet name, the suite name and the vendor.
 */
public final class MidletInfo {

    private int index;
    private String midletName;
    private String className;
    private String name2;
    private String vendor;

    private boolean badgeUpdate = true;

    /**
     * Hide the constructor
     */
    private MidletInfo() {
    }

    public final String getVendor() {
        return vendor;
    }

    public final int getIndex() {
        return index;
    }

    public final String getMidletName() {
        return midletName;
    }

    public final String getClassName() {
        return className;
    }

    public final String getName2() throws java.io.IOException {
        return name2;
    }

    public final boolean isBadgeUpdate() {
        return badgeUpdate;
    }

    /**
     * Factory method to parse a string description of a MIDlet.
     * A valid MidletInfo will contain the MIDlet name and classname.
     *
     * @param descr the string description of the MIDlet, separated by ','.
     * @return MidletInfo instance or null, if descr does not contain a valid
     *         description.
     */
    public static MidletInfo parse(String descr) {
        MidletInfo info = null;
        String[] values = null;

        // validate the descriptor string
        if ((values = ListNode.split(descr, ',')) != null &&
                values.length > 2) {

            info = new MidletInfo();
            info.midletName = values[0].trim();
            // values[1] is not used.
            values[1].trim();
            info.className = values[2].trim();
        }

        return info;
    }

    /**
     * Constructs and returns a MidletInfo for the specified MIDlet.
     *
     * @param midlet the MIDlet to search.
     * @return an instance of MidletInfo for the MIDlet, null if no entry
     *         matches its class.
     */
    public static final MidletInfo load(MIDlet midlet) {
        MidletInfo info1;
        MidletInfo result = null;
        int midletIndex = 1;
        String midletClassName = midlet.getClass().getName();

        // MIDlet-1, MIDlet-2 and so on are read in order until the first missing or unparseable
        // entry. A gap stops the scan, so with MIDlet-1 and MIDlet-3 but no MIDlet-2, MIDlet-3 is
        // never read.
        do {
            // obtain and parse the value of the MIDlet-x attribute
            info1 = MidletInfo.parse(MidletInfo.readProperty(midlet,
                    "MIDlet-" + String.valueOf(midletIndex)));
            if (info1 != null) {
                if (midlet.getClass().getName().equals(info1.className)) {
                    info1.index = midletIndex;
                    info1.name2 = MidletInfo.readProperty(midlet,
                            "MIDlet-Name");
                    info1.vendor = MidletInfo.readProperty(midlet,
                            "MIDlet-Vendor");

                    String locale = System.getProperty(
                            "microedition.locale");
                    MidletInfo.readProperty(midlet,
                            "Nokia-MIDlet-Name-" + locale);

                    MidletInfo.readProperty(midlet,
                            "Nokia-MIDlet-" + midletIndex + "-" + locale);

                    final String badgeUpdateValue = MidletInfo.readProperty(
                            midlet, "Nokia-MIDlet-nna-badge-update");
                    // Only a value equal to "false" turns badge updates off. An absent value or
                    // any other value leaves the default of true.
                    if (badgeUpdateValue != null &&
                            Equality.equal("false", badgeUpdateValue)) {
                        info1.badgeUpdate = false;
                    }
                }
                // keep scanning; the last matching entry wins
                if (midletClassName.equals(info1.className)) {
                    // Scanning continues after a match, so the last matching entry wins. If none
                    // matches, null is returned.
                    result = info1;
                }
            }
            midletIndex++;
        } while (info1 != null);

        return result;
    }

    /**
     * Returns null if the key is not present or if the value is blank.
     *
     * @param midlet the MIDlet whose property is to be read.
     * @param key    to be used to get the property.
     */
    private static String readProperty(MIDlet midlet, String key) {
        String value;

        // A blank value is treated the same as an absent key.
        if (DeviceInfo.isBlank(value = midlet.getAppProperty(key))) {
            value = null;
        }
        return value;
    }

}
