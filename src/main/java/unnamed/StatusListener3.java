/*
 * Callbacks PhoneStatus invokes for network, SIM and Wi-Fi status changes.
 */
package unnamed;

public interface StatusListener3 {
    void onNetworkStatus(String status, String detail);
    void onSimStatus(String status, String detail);
    void onWifiStatus(boolean status);
}
