/*
 * Callback through which StatusSubscriber passes on the status notifications it parses.
 */
package unnamed;

public interface AppStatusListener {

    void notifyAppStatus(String app_id, ApplicationData data);

}
