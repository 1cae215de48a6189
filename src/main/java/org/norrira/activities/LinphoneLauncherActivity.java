/*
 * Runs the app's startup sequence before its main screens. onCreate checks connectivity, then
 * checkAppVersion fetches remote configuration and may force an update. routeAfterCheck then
 * either shows an offer image or calls connectAndLaunch, which stores switch and SIP settings,
 * obtains the required permissions and waits for LinphoneService to be ready. fetchTunnelDetails
 * then keeps one audio codec and runs ServerLookupTask, whose result configures the tunnel and
 * chooses the next screen after a one-second delay. Values pass between these steps through fields
 * set by earlier callbacks, such as the server values and the handler, so the steps must run in
 * this order.
 */
package org.norrira.activities;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.dragankrstic.autotypetextview.AutoTypeTextView;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.linphone.core.Core;
import org.linphone.core.PayloadType;
import org.norrira.CoreHolder;
import org.norrira.LinphoneService;
import org.norrira.R;
import org.norrira.navigation.AppPreferences;
import org.norrira.navigation.ConnectivityChecker;
import org.norrira.navigation.Screen1;
import org.norrira.settings.LinphoneSettings;

public class LinphoneLauncherActivity extends Activity {

    /**
     * Polling thread, started whenever the service is not ready yet; it clears this field itself
     * after it hands off to the UI thread.
     */
    private ServiceWaiter serviceWaiter;
    ConnectivityChecker networkChecker;
    ServerLookupTask lookupTask;
    AutoTypeTextView autoTypeText;
    AppPreferences prefs;
    /**
     * Created in connectAndLaunch, which runs before every path that reaches fetchTunnelDetails.
     * ServiceWaiter and ServerLookupTask post to it, and because it is created on the UI thread,
     * what they post runs there.
     */
    private Handler handler;
    String appVersion;
    /**
     * Server values read from the configuration response in checkAppVersion; connectAndLaunch uses
     * them only when the response marks the new server.
     */
    String baseUrl = "";
    String serverIp = "";
    String serverPort = "";
    String offerImage = "";
    /**
     * wasNewServer holds the server type stored by the previous launch and isNewServer the type
     * just reported. If they differ, the stored login data is later reset.
     */
    boolean wasNewServer = false;
    boolean isNewServer = false;

    /**
     * Checks only the five permissions needed to go on. The SMS and storage permissions that
     * requestPermissions also asks for are not required, so denying them does not block startup.
     */
    private boolean hasPermissions() {
        int writeContacts = ContextCompat.checkSelfPermission(getApplicationContext(),
                Manifest.permission.WRITE_CONTACTS);
        int readContacts = ContextCompat.checkSelfPermission(getApplicationContext(),
                Manifest.permission.READ_CONTACTS);
        int audio = ContextCompat.checkSelfPermission(getApplicationContext(),
                Manifest.permission.RECORD_AUDIO);
        int state = ContextCompat.checkSelfPermission(getApplicationContext(),
                Manifest.permission.READ_PHONE_STATE);
        int bluetooth = ContextCompat.checkSelfPermission(getApplicationContext(),
                Manifest.permission.BLUETOOTH_ADMIN);
        return (writeContacts == PackageManager.PERMISSION_GRANTED
                && readContacts == PackageManager.PERMISSION_GRANTED
                && audio == PackageManager.PERMISSION_GRANTED
                && state == PackageManager.PERMISSION_GRANTED
                && bluetooth == PackageManager.PERMISSION_GRANTED);
    }

    private void fetchTunnelDetails() {
        try {
            // A failure here only shows a toast, so the tunnel lookup still runs even if the codec
            // could not be set.
            enableCodec("G729");
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(getApplicationContext(), "Exception 1 " + e.getMessage(), Toast.LENGTH_LONG).show();
        }

        // Connectivity is checked again before the lookup; without it the app exits through
        // showFatalDialog.
        if (!networkChecker.isConnected()) {
            showFatalDialog("Please connect to Internet and try again", "No Internet!");
        } else {
            // A new task is created on each call, since an AsyncTask can be executed only once and
            // must be executed on the UI thread; that is why ServiceWaiter posts this method
            // through the handler.
            lookupTask = new ServerLookupTask();
            if (lookupTask.getStatus() == AsyncTask.Status.RUNNING) {
                lookupTask.cancel(true);
                lookupTask.execute();
            } else {
                lookupTask.execute();
            }
        }
    }

    /**
     * Request code 1 is the one onRequestPermissionsResult checks. The order of this array fixes
     * the indexes it reads: write contacts 3, read contacts 4, audio 5, phone state 7, Bluetooth
     * 8.
     */
    private void requestPermissions() {
        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.RECEIVE_SMS, Manifest.permission.READ_SMS,
                Manifest.permission.SEND_SMS, Manifest.permission.WRITE_CONTACTS,
                Manifest.permission.READ_CONTACTS,
                Manifest.permission.RECORD_AUDIO, Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.READ_PHONE_STATE, Manifest.permission.BLUETOOTH_ADMIN}, 1);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getResources().getBoolean(R.bool.orientation_portrait_only)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        if (!getResources().getBoolean(R.bool.use_full_screen_image_splashscreen)) {
            setContentView(R.layout.launch_screen);
        }

        prefs = new AppPreferences(this);

        autoTypeText = findViewById(R.id.autotype);

        Typeface myTypeface = Typeface.createFromAsset(getAssets(), "fonts/poorich.TTF");
        autoTypeText.setTypeface(myTypeface);

        networkChecker = new ConnectivityChecker(this);

        // Without a connection this builds the same non-cancelable exit dialog as showFatalDialog,
        // and the configuration request is never sent. Otherwise the startup chain begins with
        // checkAppVersion.
        if (!networkChecker.isConnected()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(LinphoneLauncherActivity.this);
            builder.setCancelable(false);
            builder.setMessage("Please connect to Internet and try again");
            builder.setTitle("No Internet!");
            builder.setPositiveButton("Okay", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface paramDialogInterface, int paramInt) {
                    paramDialogInterface.dismiss();
                    stopService(new Intent(Intent.ACTION_MAIN).setClass(LinphoneLauncherActivity.this, LinphoneService.class));
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {

                            Intent home = new Intent(Intent.ACTION_MAIN);
                            home.addCategory(Intent.CATEGORY_HOME);
                            home.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            startActivity(home);
                            finish();
                            System.exit(0);
                        }
                    }, 1000);
                }
            });
            AlertDialog alert = builder.create();
            alert.show();
            alert.getButton(DialogInterface.BUTTON_POSITIVE).setAllCaps(false);
        } else {
            checkAppVersion();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only request code 1 is handled. An empty result, which Android delivers when the request
        // is interrupted, is ignored.
        if (requestCode == 1 && grantResults.length > 0) {
            // Indexes follow the order of the array in requestPermissions()
            boolean writeContacts = grantResults[3] == PackageManager.PERMISSION_GRANTED;
            boolean readContacts = grantResults[4] == PackageManager.PERMISSION_GRANTED;
            boolean audio = grantResults[5] == PackageManager.PERMISSION_GRANTED;
            boolean state = grantResults[7] == PackageManager.PERMISSION_GRANTED;
            boolean bluetooth = grantResults[8] == PackageManager.PERMISSION_GRANTED;
            // If any of the five required permissions is denied, it asks again only when the
            // system would still show a rationale for contacts, audio or phone state. Otherwise
            // the system asks no more, so a dialog tells the user to allow them in the settings
            // and its Okay ends the app.
            if (!writeContacts || !readContacts || !audio || !state || !bluetooth) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && (shouldShowRequestPermissionRationale(Manifest.permission.WRITE_CONTACTS) || shouldShowRequestPermissionRationale(Manifest.permission.RECORD_AUDIO) || shouldShowRequestPermissionRationale(Manifest.permission.READ_PHONE_STATE))) {
                    showDialogWithAction("You need to allow access to all the permissions", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                // Asking again leads back into this method with the same request
                                // code. The loop lasts until all five are granted or the system
                                // stops showing a rationale.
                                requestPermissions();
                            }
                        }
                    });
                } else {
                    showFatalDialog("Allow all the permissions in the app's settings, then start it again", "Permissions needed");
                }
            } else {
                // With all five granted, startup goes on as in connectAndLaunch: straight to the
                // lookup if the service is ready, otherwise it starts the service and polls.
                if (LinphoneService.isReady()) {
                    fetchTunnelDetails();
                } else {
                    startService(new Intent(Intent.ACTION_MAIN).setClass(this, LinphoneService.class));
                    serviceWaiter = new ServiceWaiter();
                    serviceWaiter.start();
                }
            }
        }
    }

    /**
     * Fetches the remote configuration with Volley and decides the next step in its callback,
     * which runs on the UI thread. On success it stores the domain at once, keeps the address,
     * port and base URL in fields and either forces an update or calls routeAfterCheck. A false
     * result flag, a missing key or a network error only shows a toast, and startup stops on the
     * launch screen.
     */
    public void checkAppVersion() {

        final RequestQueue requestQueue = Volley.newRequestQueue(this);
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(
                Request.Method.GET,
                "https://config-server.example/api/voipm",
                null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            if (response.getBoolean("result")) {
                                JSONObject details = response.getJSONObject("data");

                                // Read before anything is saved, so it holds the previous launch's
                                // value. The new value is stored only after ServerLookupTask has
                                // compared the two.
                                wasNewServer = prefs.isNewServer();
                                // Any value other than 0 counts as the new server, for example 1
                                // or 2.
                                if (details.getInt("is_newserver") == 0) {
                                    isNewServer = false;
                                } else {
                                    isNewServer = true;
                                }

                                prefs.setDomain(details.getString("domain"));
                                baseUrl = details.getString("baseurl");
                                serverIp = details.getString("ip");
                                // The port arrives as a number and is kept as text for
                                // saveSipConfig; for example, 5060 becomes "5060".
                                serverPort = details.getInt("port") + "";

                                try {
                                    appVersion = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
                                } catch (PackageManager.NameNotFoundException e) {
                                    e.printStackTrace();
                                }
                                details.getString("android_current_version");
                                String minimumVersion = details.getString("android_minimum_version");

                                // Versions are compared part by part as numbers, so "1.10" is
                                // newer than "1.9". A part that is not a number or a null
                                // appVersion throws, which is caught below as "Something went wrong".
                                if (isOlderVersion(appVersion, minimumVersion)) {
                                    // If the installed version is older, startup stops at the
                                    // update dialog.
                                    showUpdateDialog(true);
                                } else {
                                    routeAfterCheck();
                                }
                            } else {
                                Toast.makeText(LinphoneLauncherActivity.this, "Something went wrong", Toast.LENGTH_SHORT).show();
                            }
                        } catch (Exception e) {
                            Toast.makeText(LinphoneLauncherActivity.this, "Something went wrong", Toast.LENGTH_SHORT).show();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Toast.makeText(LinphoneLauncherActivity.this, "Something went wrong", Toast.LENGTH_SHORT).show();
                    }
                }
        ) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headers = new HashMap<String, String>();
                headers.put("Accept", "application/json");
                return headers;
            }
        };
        // Clearing the cache after each finished request keeps a later launch from being answered
        // with a stored copy of the configuration.
        requestQueue.addRequestFinishedListener(new RequestQueue.RequestFinishedListener<Object>() {
            @Override
            public void onRequestFinished(Request<Object> requestInfo) {
                requestQueue.getCache().clear();
            }
        });

        requestQueue.add(jsonObjectRequest);
    }

    /**
     * Stores the switch and SIP settings for the server type chosen in checkAppVersion: the
     * response's values for the new server, fixed values otherwise. From Build.VERSION_CODES.M on
     * it then asks for any missing permission, and onRequestPermissionsResult resumes from there.
     * Otherwise it makes sure the service is running before fetchTunnelDetails.
     */
    public void connectAndLaunch() {
        handler = new Handler();
        if (isNewServer) {
            prefs.saveSwitchConfig(234, 0, baseUrl, "234", "https://admin-server.example");
            prefs.saveSipConfig(serverIp, serverPort, "0");
        } else {
            prefs.saveSwitchConfig(234, 0, "https://switch-api.example", "234", "https://admin-server.example");
            prefs.saveSipConfig("203.0.113.10", "5060", "0");
        }

        prefs.setDelayTimeMs("10000");

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!hasPermissions()) {
                requestPermissions();
            } else {
                if (LinphoneService.isReady()) {
                    fetchTunnelDetails();
                } else {
                    startService(new Intent(Intent.ACTION_MAIN).setClass(LinphoneLauncherActivity.this, LinphoneService.class));
                    serviceWaiter = new ServiceWaiter();
                    serviceWaiter.start();
                }
            }
        } else {

            // Below Build.VERSION_CODES.M permissions are not requested at run time, so no check
            // is made.
            if (LinphoneService.isReady()) {
                fetchTunnelDetails();
            } else {
                startService(new Intent(Intent.ACTION_MAIN).setClass(LinphoneLauncherActivity.this, LinphoneService.class));
                serviceWaiter = new ServiceWaiter();
                serviceWaiter.start();
            }
        }
    }

    /**
     * Cancelable dialog with a single Okay button. Only the given listener acts; dismissing the
     * dialog another way does nothing more.
     */
    private void showDialogWithAction(String message, DialogInterface.OnClickListener listener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton("Okay", listener)
                .create()
                .show();
    }

    /**
     * Enables each audio payload type whose MIME type matches, ignoring case, and disables all
     * others. With no core nothing changes. If the core has no matching type, every audio payload
     * ends up disabled. A failure on one payload shows a toast, and the loop goes on with the
     * next.
     */
    private void enableCodec(String mimeType) {
        Core mCore = CoreHolder.getCore();
        if (mCore != null) {
            for (PayloadType pt : mCore.getAudioPayloadTypes()) {
                try {
                    if (pt.getMimeType().equalsIgnoreCase(mimeType)) {
                        pt.enable(true);
                    } else {
                        pt.enable(false);
                    }
                } catch (Exception e) {
                    Toast.makeText(getApplicationContext(), "Exception 3 " + e.getMessage(), Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * The dialog cannot be cancelled, so Okay is the only way out. Okay stops LinphoneService; one
     * second later it sends the user to the home screen, finishes this activity and ends the
     * process with System.exit.
     */
    private void showFatalDialog(String message, String title) {
        AlertDialog.Builder builder = new AlertDialog.Builder(LinphoneLauncherActivity.this);
        builder.setCancelable(false);
        builder.setTitle(title);
        builder.setMessage(message);
        builder.setPositiveButton("Okay", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface paramDialogInterface, int paramInt) {
                stopService(new Intent(Intent.ACTION_MAIN).setClass(LinphoneLauncherActivity.this, LinphoneService.class));
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {

                        Intent home = new Intent(Intent.ACTION_MAIN);
                        home.addCategory(Intent.CATEGORY_HOME);
                        home.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(home);
                        finish();
                        System.exit(0);
                    }
                }, 1000);
            }
        });
        AlertDialog alert = builder.create();
        alert.show();
        alert.getButton(DialogInterface.BUTTON_POSITIVE).setAllCaps(false);
    }

    /**
     * Looks up the tunnel servers over HTTP on a worker thread and applies the answer on the UI
     * thread in onPostExecute, which also schedules the move to the next screen.
     */
    public class ServerLookupTask extends AsyncTask<Object, String, String> {

        @Override
        protected String doInBackground(Object... params) {

            HttpURLConnection conn = null;
            BufferedReader reader = null;
            String response = "";
            try {
                java.net.URL url = new java.net.URL("https://tunnel-lookup.example/getip.php");
                conn = (HttpURLConnection) url.openConnection();
                conn.setConnectTimeout(30000);
                conn.setRequestMethod("POST");
                conn.setDoOutput(true);
                OutputStreamWriter wr = new OutputStreamWriter(conn.getOutputStream());
                wr.write("");
                wr.flush();

                // Getting the response code completes the request before the body is read.
                conn.getResponseCode();
                reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                StringBuilder sb = new StringBuilder();
                String line = null;
                while ((line = reader.readLine()) != null) {
                    sb.append(line + "\n");
                }
                response = sb.toString();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                try {
                    if (reader != null) {
                        reader.close();
                    }
                    if (conn != null) {
                        conn.disconnect();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            return response;
        }

        @Override
        protected void onPostExecute(String result) {
            // An empty result from a failed lookup is not null. It reaches the parser, which
            // throws a JSONException, so it ends in the warning dialog.
            if (result != null) {
                try {
                    JSONObject response = new JSONObject(result);
                    JSONObject details = response.getJSONObject("details");
                    if (details != null) {

                        String tunnelip1 = details.getString("tunnelip1");
                        String tunnelip2 = details.getString("tunnelip2");
                        String tunnelport1 = details.getString("tunnelport1");
                        String tunnelport2 = details.getString("tunnelport2");
                        String tunnelid = details.getString("tunnelid");
                        String tunnelversionid = details.getString("tunnelversionid");

                        // Only the first tunnel's address and port go into the stored tunnel
                        // configuration. The text values are parsed to integers; for example,
                        // "3000" becomes 3000.
                        prefs.saveTunnelConfig(Integer.valueOf(tunnelversionid), Integer.valueOf(tunnelport1), tunnelip1, Integer.valueOf(tunnelid));

                        try {
                            LinphoneSettings mSettings = LinphoneSettings.getInstance();
                            Core mCore = CoreHolder.getCore();
                            // Both branches enable the tunnel, reset the core's network
                            // reachability, commit, then set the primary address, port and the
                            // "always" mode; only the second also sets the secondary tunnel.
                            // Without a settings instance, the tunnel is marked as switched in the
                            // preferences instead.
                            if (mSettings != null) {
                                // Tunnel id "3000" uses only the primary tunnel
                                if (tunnelid.equals("3000")) {
                                    mSettings.setTunnelEnabled(true);
                                    mCore.setNetworkReachable(false);
                                    mCore.setNetworkReachable(true);
                                    mSettings.commit();

                                    mSettings.setSecondaryTunnel(false);
                                    mSettings.setTunnelIp(tunnelip1);
                                    mSettings.setTunnelPort(Integer.valueOf(tunnelport1));
                                    mSettings.setMode("always");
                                    prefs.setTunnelSwitched(false);
                                } else {
                                    mSettings.setTunnelEnabled(true);
                                    mCore.setNetworkReachable(false);
                                    mCore.setNetworkReachable(true);
                                    mSettings.commit();
                                    mSettings.setSecondaryTunnel(true);
                                    mSettings.setTunnelIp(tunnelip1);
                                    mSettings.setTunnelPort(Integer.valueOf(tunnelport1));
                                    mSettings.setSecondaryTunnelIp(tunnelip2);
                                    mSettings.setSecondaryTunnelPort(Integer.valueOf(tunnelport2));
                                    mSettings.setMode("always");
                                    prefs.setTunnelSwitched(false);
                                }
                            } else {
                                prefs.setTunnelSwitched(true);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        // After one second, picks the next screen from the stored login data. An
                        // empty country code means no login, so Screen1 opens. A logged-in user
                        // whose server type changed since the last launch, for example stored
                        // false and now true, has the intro flag, country, mobile and balance data
                        // cleared and also goes to Screen1. Otherwise DialerActivity opens.
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                Intent intent;
                                HashMap<String, String> creds = prefs.getLoginData();
                                Class dest;
                                if (creds.get("CountryCode").trim().length() == 0) {
                                    dest = Screen1.class;
                                } else {
                                    if (wasNewServer != isNewServer) {
                                        AppPreferences mPreferences;
                                        mPreferences = new AppPreferences(getApplicationContext());
                                        mPreferences.setIntroShown(false);
                                        mPreferences.setCountryAndMobile("", "");
                                        mPreferences.setSipBalanceAndRegister("false", getString(R.string.loading_credit));
                                        dest = Screen1.class;
                                    } else {
                                        dest = DialerActivity.class;
                                    }
                                }

                                // Saved only after the comparison above, so the next launch
                                // compares against this run's server type.
                                prefs.setNewServer(isNewServer);
                                intent = new Intent(LinphoneLauncherActivity.this, dest);
                                intent.putExtra("launcher", "launcher");
                                // The data URI this activity was started with is passed on
                                // unchanged to the next screen.
                                intent.setData(getIntent().getData());
                                startActivity(intent);
                                // finishAffinity closes this activity and those below it in the
                                // task, so going back from the next screen does not return here.
                                finishAffinity();
                            }
                        }, 1000);
                    } else {
                        showFatalDialog("Please try again later...", getString(R.string.app_name) + " Warning!");
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    showFatalDialog("Please try again later...", getString(R.string.app_name) + " Warning!");
                }
            } else {
                showFatalDialog("Please try again later...", getString(R.string.app_name) + " Warning!");
            }
            super.onPostExecute(result);
        }
    }

    /** Whether the dotted version is below the minimum; a missing part counts as 0. */
    private static boolean isOlderVersion(String version, String minimum) {
        String[] parts = version.split("\\."), minimumParts = minimum.split("\\.");
        // Walks the longer of the two part lists. For "1.2" against "1.2.1", parts 1 and 2 match,
        // then 0 is below 1, so it returns true. "2.0" against "1.9.9" returns false at the first
        // part, and equal versions fall through to false.
        for (int i = 0; i < Math.max(parts.length, minimumParts.length); i++) {
            int part = i < parts.length ? Integer.parseInt(parts[i]) : 0;
            int minimumPart = i < minimumParts.length ? Integer.parseInt(minimumParts[i]) : 0;
            if (part != minimumPart) {
                return part < minimumPart;
            }
        }
        return false;
    }

    /**
     * Reads an "img" extra from the launching intent. Without extras, getExtras() returns null,
     * the exception is caught and offerImage stays empty. A non-empty value opens OfferActivity
     * and finishes this activity; otherwise startup goes on with connectAndLaunch.
     */
    public void routeAfterCheck() {
        try {
            offerImage = getIntent().getExtras().getString("img", "");
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (!offerImage.equals("")) {
            Intent intent = new Intent(this, OfferActivity.class);
            intent.putExtra("img", offerImage);
            startActivity(intent);
            finish();
        } else {
            connectAndLaunch();
        }

    }

    // Waits until the service is ready, then continues on the UI thread
    private class ServiceWaiter extends Thread {
        @Override
        public void run() {
            // Polls every 30 ms on this background thread. An interruption ends the thread with an
            // exception, and then fetchTunnelDetails is never posted.
            while (!LinphoneService.isReady()) {
                try {
                    Thread.sleep(30);
                } catch (InterruptedException e) {
                    throw new RuntimeException("waiting thread sleep() has been interrupted");
                }
            }
            // fetchTunnelDetails executes an AsyncTask and shows dialogs, so it is posted to the
            // UI thread through the handler instead of being called here.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    fetchTunnelDetails();
                }
            });
            serviceWaiter = null;
        }
    }

    /**
     * The dialog cannot be cancelled, and its only button opens the app's store page by package
     * name and closes the task, so the user cannot continue from here.
     */
    public void showUpdateDialog(Boolean required) {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        alertDialogBuilder.setCancelable(false);
        alertDialogBuilder.setMessage("Update Available");

        alertDialogBuilder.setPositiveButton("Update", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                String url = "https://play.google.com/store/apps/details?id=" + getPackageName() + "&hl=en";
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                finishAffinity();
            }
        });

        AlertDialog dialog = alertDialogBuilder.create();
        dialog.show();
    }
}
