/*
 * Immutable name and vendor pair that StatusSubscriber.uninstall uses to choose which application
 * to remove.
 */
package unnamed;

public final class AppIdentifier {

    final Long uaid = null;

    final String name;

    final String vendor;

    final String source;

    public AppIdentifier(String name, String vendor) {
        this.name = name;
        this.vendor = vendor;
        this.source = null;
    }

}
