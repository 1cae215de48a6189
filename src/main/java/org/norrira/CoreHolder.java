package org.norrira;

import android.content.Context;
import android.content.Intent;

import org.linphone.core.Core;
import org.linphone.core.CoreListenerStub;
import org.linphone.core.ProxyConfig;
import org.linphone.core.RegistrationState;

/**
 * Owns the SIP engine while LinphoneService runs, and tells the app when the default account's
 * registration succeeds ("sipregistered") or ends ("sipunregistered").
 */
public class CoreHolder {
    private static CoreHolder instance;
    private final Context context;
    private final Core core;

    private CoreHolder(Context context) {
        this.context = context;
        core = new Core();
        core.setLogCollectionPath(context.getFilesDir().getPath());
        core.addListener(new CoreListenerStub() {
            @Override
            public void onRegistrationStateChanged(Core core, ProxyConfig config, RegistrationState state, String message) {
                updateAccountState();
            }
        });
    }

    static synchronized void create(Context context) {
        if (instance == null) {
            instance = new CoreHolder(context.getApplicationContext());
        }
    }

    static synchronized void destroy() {
        if (instance != null) {
            instance.core.stop();
            instance = null;
        }
    }

    public static synchronized CoreHolder getInstance() {
        return instance;
    }

    /**
     * Null while the service is not running.
     */
    public static synchronized Core getCore() {
        return instance == null ? null : instance.core;
    }

    /**
     * Broadcasts the default account's state; a registration still in progress sends nothing.
     */
    public void updateAccountState() {
        ProxyConfig config = core.getDefaultProxyConfig();
        RegistrationState state = config == null ? RegistrationState.None : config.getState();
        if (state == RegistrationState.Ok) {
            context.sendBroadcast(new Intent("sipregistered").setPackage(context.getPackageName()));
        } else if (state != RegistrationState.Progress) {
            context.sendBroadcast(new Intent("sipunregistered").setPackage(context.getPackageName()));
        }
    }
}
