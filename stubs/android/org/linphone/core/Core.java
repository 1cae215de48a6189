// Stand-in for the SIP/media engine's Core: accounts, registration, calls, codecs and log collection kept in memory; no network, no media.
package org.linphone.core;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.linphone.core.tools.Log;

public class Core {
    public enum LogCollectionUploadState {
        InProgress,
        Delivered,
        NotDelivered
    }

    private final Config config = new Config();
    private final List<CoreListenerStub> listeners = new ArrayList<>();
    private final List<Call> calls = new ArrayList<>();
    private final List<AuthInfo> authInfos = new ArrayList<>();
    private final List<ProxyConfig> proxyConfigs = new ArrayList<>();
    private final PayloadType[] audioPayloadTypes = {
        new PayloadType("opus"),
        new PayloadType("speex"),
        new PayloadType("PCMU"),
        new PayloadType("PCMA"),
        new PayloadType("GSM"),
        new PayloadType("G722"),
        new PayloadType("G729")
    };
    private ProxyConfig defaultProxyConfig;
    private volatile boolean networkReachable = true;
    private volatile int deviceRotation;
    private volatile String logCollectionPath;

    public Core() {
    }

    public Config getConfig() {
        return config;
    }

    // Listeners

    public void addListener(CoreListenerStub listener) {
        synchronized (listeners) {
            listeners.add(listener);
        }
    }

    public void removeListener(CoreListenerStub listener) {
        synchronized (listeners) {
            listeners.remove(listener);
        }
    }

    private List<CoreListenerStub> listenersCopy() {
        synchronized (listeners) {
            return new ArrayList<>(listeners);
        }
    }

    // Accounts and registration

    public Address createAddress(String sipUri) {
        return Address.parse(sipUri);
    }

    public ProxyConfig createProxyConfig() {
        return new ProxyConfig();
    }

    public synchronized void addAuthInfo(AuthInfo authInfo) {
        authInfos.add(authInfo);
    }

    public synchronized void clearAllAuthInfo() {
        authInfos.clear();
    }

    /** Matches username and domain; the realm is not used, as these auth infos carry none. */
    public synchronized AuthInfo findAuthInfo(String realm, String username, String domain) {
        for (AuthInfo info : authInfos) {
            if (Objects.equals(info.getUsername(), username) && Objects.equals(info.getDomain(), domain)) {
                return info;
            }
        }
        return null;
    }

    public void addProxyConfig(ProxyConfig cfg) {
        synchronized (this) {
            proxyConfigs.add(cfg);
            if (defaultProxyConfig == null) {
                defaultProxyConfig = cfg;
            }
        }
        if (!cfg.registerEnabled()) {
            return;
        }
        // The library decides a registration from the SIP server's answer, which arrives later.
        // Here the outcome is settled before addProxyConfig returns: it is Ok only when the
        // identity has a user and a domain and an AuthInfo with that same user and domain was
        // added beforehand.
        changeRegistration(cfg, RegistrationState.Progress, "Registration in progress");
        Address identity = cfg.getIdentityAddress();
        boolean ok = identity != null
                && !isEmpty(identity.getUsername())
                && !isEmpty(identity.getDomain())
                && findAuthInfo(null, identity.getUsername(), identity.getDomain()) != null;
        if (ok) {
            changeRegistration(cfg, RegistrationState.Ok, "Registration successful");
        } else {
            changeRegistration(cfg, RegistrationState.Failed, "Registration failed");
        }
    }

    public void clearProxyConfig() {
        List<ProxyConfig> removed;
        synchronized (this) {
            removed = new ArrayList<>(proxyConfigs);
            proxyConfigs.clear();
            defaultProxyConfig = null;
        }
        for (ProxyConfig cfg : removed) {
            if (cfg.getState() == RegistrationState.Ok) {
                changeRegistration(cfg, RegistrationState.Cleared, "Registration cleared");
            }
        }
    }

    public synchronized void setDefaultProxyConfig(ProxyConfig cfg) {
        defaultProxyConfig = cfg;
    }

    public synchronized ProxyConfig getDefaultProxyConfig() {
        return defaultProxyConfig;
    }

    public synchronized ProxyConfig[] getProxyConfigList() {
        return proxyConfigs.toArray(new ProxyConfig[0]);
    }

    private void changeRegistration(ProxyConfig cfg, RegistrationState state, String message) {
        cfg.setState(state);
        for (CoreListenerStub listener : listenersCopy()) {
            listener.onRegistrationStateChanged(this, cfg, state, message);
        }
    }

    // Calls

    public Call invite(String address) {
        Address remote = Address.parse(address);
        if (remote == null) {
            return null;
        }
        Call call = new Call(this, remote);
        synchronized (this) {
            calls.add(call);
        }
        // All three outgoing states reach the listeners before invite returns, and the call never
        // goes past OutgoingRinging. In the library the call moves on as the network and the
        // remote side answer.
        changeCall(call, Call.State.OutgoingInit, "Starting outgoing call");
        changeCall(call, Call.State.OutgoingProgress, "Outgoing call in progress");
        changeCall(call, Call.State.OutgoingRinging, "Remote ringing");
        return call;
    }

    public synchronized Call[] getCalls() {
        return calls.toArray(new Call[0]);
    }

    void terminateCall(Call call) {
        synchronized (this) {
            if (!calls.contains(call)) {
                return;
            }
        }
        changeCall(call, Call.State.End, "Call terminated");
        synchronized (this) {
            calls.remove(call);
        }
        changeCall(call, Call.State.Released, "Call released");
    }

    private void changeCall(Call call, Call.State state, String message) {
        call.setState(state);
        for (CoreListenerStub listener : listenersCopy()) {
            listener.onCallStateChanged(this, call, state, message);
        }
    }

    public void stop() {
        for (Call call : getCalls()) {
            call.terminate();
        }
        clearProxyConfig();
    }

    // Codecs, network and device

    public PayloadType[] getAudioPayloadTypes() {
        return audioPayloadTypes.clone();
    }

    public void setNetworkReachable(boolean reachable) {
        networkReachable = reachable;
    }

    public boolean isNetworkReachable() {
        return networkReachable;
    }

    public void setDeviceRotation(int rotation) {
        deviceRotation = rotation;
    }

    public int getDeviceRotation() {
        return deviceRotation;
    }

    // Log collection

    public void setLogCollectionPath(String dir) {
        logCollectionPath = dir;
    }

    public void uploadLogCollection() {
        changeUpload(LogCollectionUploadState.InProgress, "");
        String dir = logCollectionPath;
        if (dir == null) {
            changeUpload(LogCollectionUploadState.NotDelivered, "No log collection path set");
            return;
        }
        File file = new File(dir, "linphone-log-" + System.currentTimeMillis() + ".txt");
        try (OutputStream out = new FileOutputStream(file)) {
            out.write(Log.getCollectedLog().getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            changeUpload(LogCollectionUploadState.NotDelivered, e.getMessage());
            return;
        }
        changeUpload(LogCollectionUploadState.Delivered, "file://" + file.getAbsolutePath());
    }

    private void changeUpload(LogCollectionUploadState state, String info) {
        for (CoreListenerStub listener : listenersCopy()) {
            listener.onLogCollectionUploadStateChanged(this, state, info);
        }
    }

    private static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }
}
