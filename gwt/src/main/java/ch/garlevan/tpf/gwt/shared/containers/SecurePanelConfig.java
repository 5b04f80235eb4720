/*
 * Describes one menu panel: a short and a full title, a security key, a local address and whether
 * a login update is requested. Every setter returns this, so a configuration can be built in one
 * chained expression. All strings start empty and the flag starts false.
 */
package ch.garlevan.tpf.gwt.shared.containers;

/**
 * Simple POJO Class to define a panel in a menu which has some security level to respect.
 */

public class SecurePanelConfig {
    private String shortTitle = "";
    private String fullTitle = "";
    /**
     * No setter checks for null, so a getter returns null if null was passed in; nothing here
     * tests the key against a user's rights.
     */
    private String securityKey = "";
    private String localAddress = "";
    private boolean loginUpdateRequested = false;


    public String getShortTitle() {
        return shortTitle;
    }

    public SecurePanelConfig setShortTitle(String shortTitle) {
        this.shortTitle = shortTitle;
        return this;
    }

    public String getFullTitle() {
        return fullTitle;
    }

    public SecurePanelConfig setFullTitle(String fullTitle) {
        this.fullTitle = fullTitle;
        return this;
    }

    public String getSecurityKey() {
        return securityKey;
    }

    public SecurePanelConfig setSecurityKey(String securityKey) {
        this.securityKey = securityKey;
        return this;
    }

    public String getLocalAddress() {
        return localAddress;
    }

    public SecurePanelConfig setLocalAddress(String localAddress) {
        this.localAddress = localAddress;
        return this;
    }

    public boolean isLoginUpdateRequested() {
        return loginUpdateRequested;
    }

    public SecurePanelConfig setLoginUpdateRequested(boolean loginUpdateRequested) {
        this.loginUpdateRequested = loginUpdateRequested;
        return this;
    }
}
