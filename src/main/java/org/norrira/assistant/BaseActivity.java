/*
 * Turns the filled-in sipAccount into the engine's account: applyRegistration removes every
 * existing account and credential, adds credentials for the username and domain, and builds the
 * identity and server address from them.
 */
package org.norrira.assistant;

import androidx.appcompat.app.AppCompatActivity;

import org.linphone.core.Address;
import org.linphone.core.AuthInfo;
import org.linphone.core.Core;
import org.linphone.core.ProxyConfig;
import org.linphone.core.TransportType;
import org.norrira.CoreHolder;

/**
 * Base of the account screens: they fill sipAccount, and applyRegistration registers it on the
 * engine as its only, default account.
 */
public abstract class BaseActivity extends AppCompatActivity {
    protected final SipAccount sipAccount = new SipAccount();

    public void applyRegistration() {
        // Needs LinphoneService running: getCore is null otherwise and the calls below would
        // throw.
        Core core = CoreHolder.getCore();
        core.clearProxyConfig();
        core.clearAllAuthInfo();
        core.addAuthInfo(new AuthInfo(sipAccount.username, sipAccount.password, sipAccount.domain));
        Address identity = core.createAddress("sip:" + sipAccount.username + "@" + sipAccount.domain);
        identity.setDisplayName(sipAccount.displayName);
        identity.setTransport(sipAccount.transport);
        ProxyConfig config = core.createProxyConfig();
        config.setIdentityAddress(identity);
        config.setServerAddr(identity.asStringUriOnly());
        config.enableRegister(true);
        core.addProxyConfig(config);
        // Making it the default ties it to CoreHolder's registered and unregistered broadcasts,
        // which read only the default account.
        core.setDefaultProxyConfig(config);
    }

    /**
     * The SIP account being set up.
     */
    public static class SipAccount {
        String username;
        String domain;
        String password;
        String displayName;
        /**
         * An account whose transport is never set registers over UDP.
         */
        TransportType transport = TransportType.Udp;

        public void setUsername(String username) {
            this.username = username;
        }

        public void setDomain(String domain) {
            this.domain = domain;
        }

        public void setPassword(String password) {
            this.password = password;
        }

        public void setDisplayName(String displayName) {
            this.displayName = displayName;
        }

        public void setTransport(TransportType transport) {
            this.transport = transport;
        }
    }
}
