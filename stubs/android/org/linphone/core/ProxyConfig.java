// Stand-in for the SIP/media engine's ProxyConfig: an account's identity, server and registration state in memory; no network.
package org.linphone.core;

public class ProxyConfig {
    private Address identityAddress;
    private String serverAddr;
    private boolean registerEnabled;
    private volatile RegistrationState state = RegistrationState.None;

    ProxyConfig() {
    }

    /** No realm is ever set on these configs. */
    public String getRealm() {
        return null;
    }

    public Address getIdentityAddress() {
        return identityAddress;
    }

    public void setIdentityAddress(Address identityAddress) {
        this.identityAddress = identityAddress;
    }

    public String getDomain() {
        return identityAddress == null ? null : identityAddress.getDomain();
    }

    public RegistrationState getState() {
        return state;
    }

    public void enableRegister(boolean enable) {
        registerEnabled = enable;
    }

    public void setServerAddr(String serverAddr) {
        this.serverAddr = serverAddr;
    }

    public String getServerAddr() {
        return serverAddr;
    }

    boolean registerEnabled() {
        return registerEnabled;
    }

    void setState(RegistrationState state) {
        this.state = state;
    }
}
