package unnamed;

/** Result codes of end-to-end encryption and decryption in the statistics. */
public final class AppConfig {

    public static final AppConfig SUCCESS = new AppConfig(1);

    public final int code;

    private AppConfig(int code) {
        this.code = code;
    }
}
