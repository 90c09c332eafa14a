package unnamed;

/**
 * The configuration of a publish-subscribe channel.
 */
public final class ChannelConfig {

    public final String title;
    public final String description;
    /** Who may subscribe: 0 open, 1 by authorization, 2 by whitelist. */
    public final short accessModel;

    public ChannelConfig(String title, String description, short accessModel) {
        this.title = title;
        this.description = description;
        this.accessModel = accessModel;
    }
}
