package unnamed;

/**
 * A channel below a parent channel: its name and title.
 */
public final class ChildChannel {

    public final String name;
    public final String title;

    public ChildChannel(String name, String title) {
        this.name = name;
        this.title = title;
    }
}
