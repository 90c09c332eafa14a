package unnamed;

import java.util.Vector;

/**
 * An internet access point of the phone, as the connectivity settings service
 * reports it.
 */
final class AccessPoint {

    private String id;
    private String type;
    private String group;
    private String name;
    private String accessPointName;
    private String userName;
    private boolean passwordPrompt;
    private String password;
    private String authentication;
    private String homePage;
    private String dnsAddress;
    /** ProxySettings. */
    private Vector proxies;
    /** Bearers. */
    private Vector bearers;

    final void setId(String id) {
        this.id = id;
    }

    final void setType(String type) {
        this.type = type;
    }

    final void setGroup(String group) {
        this.group = group;
    }

    final void setName(String name) {
        this.name = name;
    }

    final String getApnName() {
        return accessPointName;
    }

    final void setAccessPointName(String accessPointName) {
        this.accessPointName = accessPointName;
    }

    final void setUserName(String userName) {
        this.userName = userName;
    }

    final void setPasswordPrompt(boolean passwordPrompt) {
        this.passwordPrompt = passwordPrompt;
    }

    final void setPassword(String password) {
        this.password = password;
    }

    final void setAuthentication(String authentication) {
        this.authentication = authentication;
    }

    final void setHomePage(String homePage) {
        this.homePage = homePage;
    }

    final void setDnsAddress(String dnsAddress) {
        this.dnsAddress = dnsAddress;
    }

    final void setProxies(Vector proxies) {
        this.proxies = proxies;
    }

    final void setBearers(Vector bearers) {
        this.bearers = bearers;
    }
}
