package unnamed;

/**
 * A value that the metrics report about the device, the app or the connection. Its kind
 * is 4 for a number and 5 for a text; the last value of each key is kept until sent.
 */
public final class MetricKey {

    public static final MetricKey GROUP = new MetricKey(4, 1, "group");
    public static final MetricKey APP_VERSION = new MetricKey(5, 2, "app_version");
    public static final MetricKey DEVICE_MAKER = new MetricKey(5, 3, "device_maker");
    public static final MetricKey DEVICE_MODEL = new MetricKey(5, 4, "device_model");
    public static final MetricKey LANGUAGE = new MetricKey(5, 5, "language");
    public static final MetricKey LOCALE = new MetricKey(5, 6, "locale");
    public static final MetricKey MCC = new MetricKey(4, 7, "mcc");
    public static final MetricKey MNC = new MetricKey(4, 8, "mnc");
    public static final MetricKey CELL_MCC = new MetricKey(4, 9, "cell_mcc");
    public static final MetricKey CELL_MNC = new MetricKey(4, 10, "cell_mnc");
    public static final MetricKey STATUS = new MetricKey(4, 11, "status");
    public static final MetricKey DUAL_SIM = new MetricKey(4, 12, "dual_sim");
    public static final MetricKey MARK = new MetricKey(4, 13, "mark");
    public static final MetricKey PORT = new MetricKey(4, 14, "port");
    public static final MetricKey ATTEMPT = new MetricKey(4, 15, "attempt");
    public static final MetricKey indexSize = new MetricKey(4, 16, "index_size");

    private static final MetricKey[] ALL = {
        GROUP, APP_VERSION, DEVICE_MAKER, DEVICE_MODEL, LANGUAGE, LOCALE, MCC, MNC, CELL_MCC, CELL_MNC,
        STATUS, DUAL_SIM, MARK, PORT, ATTEMPT, indexSize
    };

    public final int kind;
    public final int id;
    private final String name;

    private MetricKey(int kind, int id, String name) {
        this.kind = kind;
        this.id = id;
        this.name = name;
    }

    /** The key with the id, or null. */
    public static MetricKey forId(int id) {
        for (int i = 0; i < ALL.length; i++) {
            if (ALL[i].id == id) {
                return ALL[i];
            }
        }
        return null;
    }

    public final String toString() {
        return name;
    }
}
