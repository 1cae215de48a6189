/*
 * Writes the app's settings as keys in the engine's config, under the sections tunnel, net and
 * app; commit is the only method that calls sync.
 */
package org.norrira.settings;

import org.linphone.core.Config;
import org.linphone.core.Core;
import org.norrira.CoreHolder;

/**
 * The app's engine settings (tunnel, STUN, ICE, phone number), stored in the engine's config.
 */
public class LinphoneSettings {
    private static LinphoneSettings instance;
    private final Core core;

    private LinphoneSettings(Core core) {
        this.core = core;
    }

    /**
     * Null until the engine exists.
     */
    public static synchronized LinphoneSettings getInstance() {
        Core core = CoreHolder.getCore();
        if (core == null) {
            return null;
        }
        // A restarted service makes a new Core, so the cached wrapper is replaced rather than
        // writing into the stopped engine's config.
        if (instance == null || instance.core != core) {
            instance = new LinphoneSettings(core);
        }
        return instance;
    }

    private Config config() {
        // The config is fetched on each call rather than kept.
        return core.getConfig();
    }

    public void setTunnelEnabled(boolean enabled) {
        config().setBool("tunnel", "enabled", enabled);
    }

    public void setSecondaryTunnel(boolean enabled) {
        config().setBool("tunnel", "secondary", enabled);
    }

    public void setTunnelIp(String ip) {
        config().setString("tunnel", "host", ip);
    }

    public void setTunnelPort(int port) {
        // Each tunnel has its own host and port keys: host with port for the first, host2 with
        // port2 for the secondary.
        config().setInt("tunnel", "port", port);
    }

    public void setSecondaryTunnelIp(String ip) {
        config().setString("tunnel", "host2", ip);
    }

    public void setSecondaryTunnelPort(int port) {
        config().setInt("tunnel", "port2", port);
    }

    public void setMode(String mode) {
        config().setString("tunnel", "mode", mode);
    }

    public void commit() {
        // Call once after a group of setters to write the config out.
        config().sync();
    }

    public void setStunServer(String server) {
        config().setString("net", "stun_server", server);
    }

    public void setIceEnabled(boolean enabled) {
        config().setBool("net", "ice", enabled);
    }

    public void setPhoneNumber(String number) {
        config().setString("app", "phone_number", number);
    }
}
