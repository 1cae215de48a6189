/*
 * Runs a screen where a signed-in user recharges with a voucher code. When the screen is launched
 * with a "hide" extra, it instead starts SIP account registration from stored preferences.
 * onCreate binds the views and shows either the voucher form or a waiting view. It also checks
 * connectivity, wires the voucher button to a JSON request on the application's request queue, and
 * registers a receiver that writes SIP registration state into the preferences. Registration runs
 * registerWithStoredConfig, then registerWithConfigFlag, configureAndRegister and registerAccount,
 * gated by pendingRegistration. Several exits share a check on the stored tunnel id and promo
 * code: a match ends the task behind a dialog, anything else opens DialerActivity.
 */
package org.norrira.assistant;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.provider.Settings;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import com.android.volley.AuthFailureError;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;
import com.android.volley.toolbox.JsonObjectRequest;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.linphone.core.TransportType;
import org.norrira.Application;
import org.norrira.LinphoneService;
import org.norrira.R;
import org.norrira.activities.DialerActivity;
import org.norrira.navigation.AppPreferences;
import org.norrira.navigation.ConnectivityChecker;
import org.norrira.navigation.Screen1;
import org.norrira.settings.LinphoneSettings;

/**
 * Implements TextWatcher and View.OnClickListener, so the same instance can serve as a text
 * listener and a click listener for views that register it.
 */
public class TestActivity extends BaseActivity implements TextWatcher, View.OnClickListener {
    /**
     * These views are public static, so each onCreate overwrites them with the newest instance's
     * views and other classes can reach them without a reference to the activity.
     */
    public static TextView toolbarNameText, signupText, welcomeText, promoText, mobileNumberText, creditBalanceText;
    public static ImageView iconImage;
    public static EditText voucherInput;
    public static Button registerButton;
    /**
     * Holds the LinphoneSettings singleton, assigned in onCreate before any registration path
     * runs, because configureAndRegister calls it directly.
     */
    public static LinphoneSettings sipManager;
    private EditText usernameInput, passwordInput;
    /**
     * True when the launching intent carries a "hide" extra of any value; it chooses between the
     * waiting layout with automatic registration and the voucher form.
     */
    boolean hiddenMode;
    AppPreferences sessionStore;
    private TextView submitView;
    private ImageView backButton;
    Toolbar toolbar;
    /**
     * Guards registration: while it is true, configureAndRegister returns at once, and
     * registerWithStoredConfig routes through startRegistration, which clears it.
     */
    private boolean pendingRegistration = false;
    /**
     * The voucher callbacks read this field when a response arrives, so they dismiss whichever
     * dialog was stored most recently.
     */
    ProgressDialog progressDialog;
    ConnectivityChecker networkChecker;
    LinearLayout topBarLayout;
    ProgressBar progressBar;

    /**
     * Clears the pending flag first; configureAndRegister returns early while the flag is set, so
     * without this the call below would register nothing.
     */
    public void startRegistration(String username, String password, String displayName, String domain, TransportType transport) {
        pendingRegistration = false;
        // The phone number is the plain concatenation of the stored country code and mobile
        // number, for example "44" and "7700900123" give "447700900123". configureAndRegister sets
        // it again the same way.
        sipManager.setPhoneNumber(sessionStore.getLoginData().get("CountryCode") + sessionStore.getLoginData().get("MobNumber"));
        // Passes null as the domain and this method's domain argument as sipIp, which
        // configureAndRegister then uses as the account domain.
        configureAndRegister(username, password, null, displayName, domain, transport);
    }

    @Override
    public void onBackPressed() {
        // Both stored values must equal fixed constants. Only then does back show a non-cancelable
        // dialog whose button ends the task; otherwise back moves to the dialer.
        if (sessionStore.getTunnelIdData().get("tunnelid").toString().equals("524541") && sessionStore.getPromoCodeData().get("promocode").equals("GA1200")) {

            AlertDialog.Builder builder = new AlertDialog.Builder(TestActivity.this);
            builder.setCancelable(false);
            builder.setMessage("Registration in progress");
            builder.setPositiveButton("Okay",
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                            // finishAffinity closes this activity and every activity below it in
                            // the same task, so the app leaves the foreground instead of returning
                            // to an earlier screen.
                            finishAffinity();
                        }
                    });
            AlertDialog alert = builder.create();
            alert.show();
            // AlertDialog creates its buttons only when shown, so getButton must come after show()
            // to get a non-null button.
            Button positiveButton = alert.getButton(DialogInterface.BUTTON_POSITIVE);
            positiveButton.setAllCaps(false);
        }

        else {
            // The dialer is started before this activity finishes, so it takes its place on the
            // stack and back does not return here.
            startActivity(new Intent(this, DialerActivity.class));
            finish();
        }
    }

    @Override
    public void onClick(View v) {
        // The keyboard is hidden before leaving so it does not stay open over the next screen;
        // only the back id also calls finish() directly.
        int id = v.getId();
        if (id == R.id.back) {
            hideKeyboard();
            onBackPressed();
            finish();
        } else if (id == R.id.status) {
            hideKeyboard();
            onBackPressed();
        }
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.assistant);
        Window window = getWindow();
        // The status bar color set below takes effect only with the translucent flag cleared and
        // FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS added.
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(ContextCompat.getColor(this, R.color.primary));
        sessionStore = new AppPreferences(getApplicationContext());
        progressDialog = new ProgressDialog(this);
        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        creditBalanceText = findViewById(R.id.creditbalance);
        // The credit balance is always hidden on this screen, whatever the mode.
        creditBalanceText.setVisibility(View.GONE);
        toolbarNameText = findViewById(R.id.toolbarname);
        signupText = findViewById(R.id.signup);
        welcomeText = findViewById(R.id.welcome);
        promoText = findViewById(R.id.promodialog);
        mobileNumberText = findViewById(R.id.mobile_no);
        iconImage = findViewById(R.id.icon);
        progressBar = findViewById(R.id.spinkit);
        toolbarNameText.setText(getString(R.string.app_name));
        backButton = findViewById(R.id.back);
        topBarLayout = findViewById(R.id.top_bar);
        // Repeats the onBackPressed logic for the toolbar back view: the same tunnel-id and
        // promo-code check, then either the task-ending dialog or a move to DialerActivity.
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (sessionStore.getTunnelIdData().get("tunnelid").toString().equals("524541") && sessionStore.getPromoCodeData().get("promocode").equals("GA1200")) {

                    AlertDialog.Builder builder = new AlertDialog.Builder(TestActivity.this);
                    builder.setCancelable(false);
                    builder.setMessage("Registration in progress");
                    builder.setPositiveButton("Okay",
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.cancel();
                                    finishAffinity();
                                }
                            });
                    AlertDialog alert = builder.create();
                    alert.show();
                    Button positiveButton = alert.getButton(DialogInterface.BUTTON_POSITIVE);
                    positiveButton.setAllCaps(false);
                }

                else {
                    Intent intent = new Intent(TestActivity.this, DialerActivity.class);
                    startActivity(intent); // change the page to dialer activity
                    finish(); // destroy this current activity

                }

            }
        });

        // getSupportActionBar is non-null here because setSupportActionBar was called with the
        // toolbar earlier in onCreate.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);  // add the home icon as the back button and display it
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        networkChecker = new ConnectivityChecker(this);
        registerButton = findViewById(R.id.register);
        voucherInput = findViewById(R.id.voucher);
        // hasExtra tests only that the key is present, so any value, even false, turns on hidden
        // mode.
        hiddenMode = getIntent().hasExtra("hide");
        sessionStore.setHideMode(hiddenMode);
        // Hidden mode shows only the icon, welcome text and spinner while registration runs. The
        // other branch shows the top bar, the voucher field, the register button and the two info
        // lines.
        if (hiddenMode) {
            promoText.setVisibility(View.GONE);
            mobileNumberText.setVisibility(View.GONE);
            iconImage.setVisibility(View.VISIBLE);
            welcomeText.setVisibility(View.VISIBLE);
            progressBar.setVisibility(View.VISIBLE);
            topBarLayout.setVisibility(View.GONE);
            voucherInput.setVisibility(View.GONE);
            registerButton.setVisibility(View.GONE);

        } else {
            promoText.setVisibility(View.VISIBLE);
            mobileNumberText.setVisibility(View.VISIBLE);
            iconImage.setVisibility(View.GONE);
            welcomeText.setVisibility(View.GONE);
            progressBar.setVisibility(View.GONE);
            topBarLayout.setVisibility(View.VISIBLE);
            voucherInput.setVisibility(View.VISIBLE);
            registerButton.setVisibility(View.VISIBLE);
            // Shows the stored promo code, for example "Voucher Codes accepted only under the
            // promocode - X" when the stored value is "X".
            promoText.setText("Voucher Codes accepted only under the promocode - " + sessionStore.getPromoCodeData().get("promocode"));
            mobileNumberText.setText("Your Registered number is +" + sessionStore.getLoginData().get("CountryCode") + sessionStore.getLoginData().get("MobNumber"));
        }
        // When offline, the dialog's button only turns off the up arrow and shows the welcome text
        // and icon; the activity stays open and setup continues below.
        if (!networkChecker.isConnected()) {

            AlertDialog.Builder builder = new AlertDialog.Builder(TestActivity.this);
            builder.setCancelable(false);
            builder.setTitle("No Internet!");
            builder.setMessage("Please connect to Internet and try again");
            builder.setPositiveButton("Okay", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {

                    welcomeText.setText("Please try after getting internet!");
                    getSupportActionBar().setDisplayHomeAsUpEnabled(false);
                    welcomeText.setVisibility(View.VISIBLE);
                    iconImage.setVisibility(View.VISIBLE);

                }
            });
            AlertDialog alert = builder.create();
            alert.show();
            Button positiveButton = alert.getButton(DialogInterface.BUTTON_POSITIVE);
            positiveButton.setAllCaps(false);
        }
        boolean isLinphonePhoneNumber = getIntent().getBooleanExtra("LinkPhoneNumber", false);
        if (isLinphonePhoneNumber) {
            boolean isNavigatingToCreateAccount = getIntent().getBooleanExtra("FromPref", false);
        }
        boolean echoCancellation = true;
        if (savedInstanceState != null) {
            if (savedInstanceState.containsKey("echoCanceller")) {
                echoCancellation = savedInstanceState.getBoolean("echoCanceller");
            }
        }
        sipManager = LinphoneSettings.getInstance();
        registerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Input that is empty after trimming, such as "   ", only sets a field error and
                // sends no request.
                if (voucherInput.getText().toString().trim().length() == 0) {
                    voucherInput.setError("please enter the vouchercode!");
                } else {
                    voucherInput.setError(null);
                    if (networkChecker.isConnected()) {

                        // A new non-cancelable progress dialog is built for each request, so the
                        // user cannot tap again until a callback dismisses it.
                        progressDialog = new ProgressDialog(TestActivity.this);
                        progressDialog.setMessage("Please wait...");
                        progressDialog.setCancelable(false);
                        progressDialog.show();

                        // The request body is a flat JSON object of strings. The voucher is
                        // trimmed as in the check above, and uniqueid is the device's
                        // Settings.Secure ANDROID_ID.
                        HashMap<String, String> params = new HashMap<String, String>();
                        params.put("username", sessionStore.getLoginData().get("SubscriberId"));
                        params.put("clientkey", "YOUR_CLIENT_KEY");
                        params.put("uniqueid", Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID));
                        params.put("useragent", "softphone");
                        params.put("voucher", voucherInput.getText().toString().trim());
                        JSONObject jsonObj = new JSONObject(params);
                        // With a non-null JSON body and no method argument, Volley's
                        // JsonObjectRequest sends a POST and parses the reply as a JSON object.
                        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(
                                "https://api.billing.example/api/v1/voucher/recharge",
                                jsonObj, new Response.Listener<JSONObject>() {

                            @Override
                            public void onResponse(JSONObject response) {
                                // The dialog is dismissed before parsing, so it closes even when
                                // the body has no usable "status".
                                progressDialog.dismiss();
                                try {
                                    // The outcome comes from the "status" field in the JSON body,
                                    // not from the HTTP code. 200 counts as success, 404 and 405
                                    // each show their own toast, and any other value shows
                                    // nothing. A missing field throws JSONException, which is only
                                    // printed.
                                    int statusCode = response.getInt("status");
                                    if (statusCode == 200) {
                                        Toast.makeText(getApplicationContext(), "Recharge was successful", Toast.LENGTH_SHORT).show();
                                        // After a successful recharge, the same tunnel-id and
                                        // promo-code check as on back decides between ending the
                                        // task and moving to the dialer.
                                        if (sessionStore.getTunnelIdData().get("tunnelid").toString().equals("524541") && sessionStore.getPromoCodeData().get("promocode").equals("GA1200")) {

                                            AlertDialog.Builder builder = new AlertDialog.Builder(TestActivity.this);
                                            builder.setCancelable(false);
                                            builder.setMessage("Registration in progress");
                                            builder.setPositiveButton("Okay",
                                                    new DialogInterface.OnClickListener() {
                                                        public void onClick(DialogInterface dialog, int id) {
                                                            dialog.cancel();
                                                            finishAffinity();
                                                        }
                                                    });
                                            AlertDialog alert = builder.create();
                                            alert.show();
                                            Button positiveButton = alert.getButton(DialogInterface.BUTTON_POSITIVE);
                                            positiveButton.setAllCaps(false);
                                        }

                                        else {
                                            Intent intent = new Intent(TestActivity.this, DialerActivity.class);
                                            startActivity(intent); // change the page to dialer activity
                                            finish(); // destroy this current activity

                                        }
                                    }
                                    if (statusCode == 404) {
                                        Toast.makeText(getApplicationContext(), "Invalid Voucher", Toast.LENGTH_SHORT).show();
                                    }
                                    if (statusCode == 405) {
                                        Toast.makeText(getApplicationContext(), "Inactive Voucher", Toast.LENGTH_SHORT).show();
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        }, new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError error) {
                                // Runs for network failures and HTTP error responses; the progress
                                // dialog is dismissed and a generic warning is shown.
                                VolleyLog.e("Error: ", error.getMessage());
                                progressDialog.dismiss();
                                showAlert("Please try after sometime...", getString(R.string.app_name) + " Warning");
                            }
                        }) {

                            @Override
                            public Map<String, String> getHeaders() throws AuthFailureError {
                                HashMap<String, String> headers = new HashMap<>();
                                headers.put("Accept", "application/json");
                                headers.put("Content-Type", "application/json");
                                return headers;
                            }
                        };
                        // The request goes onto the application-wide queue, and Volley delivers
                        // both callbacks on the main thread, so they can touch views and dialogs
                        // directly.
                        Application.getInstance().addToRequestQueue(jsonObjectRequest);
                    } else {
                        showAlert("No Internet Connection!", "Oops!");
                    }
                }
            }
        });
        // Turns the two broadcast actions into the strings "true" and "false" in the preferences;
        // any other action changes nothing.
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent.getAction().equals("sipregistered")) {
                    sessionStore.setSipRegister("true");
                } else if (intent.getAction().equals("sipunregistered")) {
                    sessionStore.setSipRegister("false");
                }
            }
        };
        IntentFilter sipFilter = new IntentFilter("sipregistered");
        sipFilter.addAction("sipunregistered");
        registerReceiver(receiver, sipFilter);
        // The SIP credentials are the stored subscriber id and password from the login data.
        String sipUserName = sessionStore.getLoginData().get("SubscriberId");
        String sipPassword = sessionStore.getLoginData().get("Password");
        String sipProxyIp = sessionStore.getSwitchIpData().get("switchip");
        // Hidden mode registers automatically unless the tunnel-id and promo-code check matches,
        // in which case only the task-ending dialog is shown.
        if (hiddenMode) {
            if (sessionStore.getTunnelIdData().get("tunnelid").toString().equals("524541") && sessionStore.getPromoCodeData().get("promocode").equals("GA1200")) {

                AlertDialog.Builder builder = new AlertDialog.Builder(TestActivity.this);
                builder.setCancelable(false);
                builder.setMessage("Registration in progress");
                builder.setPositiveButton("Okay",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                                finishAffinity();
                            }
                        });
                AlertDialog alert = builder.create();
                alert.show();
                Button positiveButton = alert.getButton(DialogInterface.BUTTON_POSITIVE);
                positiveButton.setAllCaps(false);
            }

            else {
                LinphoneSettings.getInstance();

                // The domain argument is not used: registerWithStoredConfig takes the server
                // address and transport from the stored SIP config.
                registerWithStoredConfig(sipUserName, sipPassword, null, "203.0.113.25:5060", TransportType.Udp);

            }
        }
        // Signing up again asks for confirmation first. Yes clears the stored country and mobile
        // number, resets the SIP register flag to "false" and the balance to the loading text, and
        // stops LinphoneService. It then opens Screen1 with FLAG_ACTIVITY_CLEAR_TOP and finishes
        // this screen.
        signupText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog.Builder builder = new AlertDialog.Builder(TestActivity.this);
                builder.setTitle("Do you really want to signup ?");
                builder.setCancelable(false)
                        .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                                sessionStore.setCountryAndMobile("", "");
                                sessionStore.setSipBalanceAndRegister("false", getString(R.string.loading_credit));
                                stopService(new Intent(Intent.ACTION_MAIN).setClass(TestActivity.this, LinphoneService.class));
                                Intent screen1Intent = new Intent(TestActivity.this, Screen1.class);
                                screen1Intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                startActivity(screen1Intent);
                                finish();

                            }
                        })
                        .setNegativeButton("No", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        });
                AlertDialog alert = builder.create();
                alert.show();
                Button positiveButton = alert.getButton(DialogInterface.BUTTON_POSITIVE);
                positiveButton.setAllCaps(false);
                Button negativeButton = alert.getButton(DialogInterface.BUTTON_NEGATIVE);
                negativeButton.setAllCaps(false);
            }
        });
    }


    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // Enables submit only when both username and password contain text, for example "a" and an
        // empty password leaves it disabled.
        submitView.setEnabled(!usernameInput.getText().toString().isEmpty() && !passwordInput.getText().toString().isEmpty());
    }

    @Override
    public void afterTextChanged(Editable s) {
    }

    public void hideKeyboard() {
        InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
        View currentFocusView = getCurrentFocus();

        // With no focused view there is no window token to hide the keyboard from, so nothing is
        // done.
        if (inputMethodManager != null && currentFocusView != null) {
            inputMethodManager.hideSoftInputFromWindow(currentFocusView.getWindowToken(), 0);
        }
    }

    /**
     * Fills the sipAccount fields with an empty display name, then applies the registration. Any
     * exception from these steps closes the whole task with finishAffinity instead of leaving this
     * screen open.
     */
    public void registerAccount(String username, String domain, String password, TransportType transport) {

        try {
            sipAccount.setUsername(username);
            sipAccount.setDomain(domain);
            sipAccount.setPassword(password);
            sipAccount.setDisplayName("");
            sipAccount.setTransport(transport);
            applyRegistration();
        } catch (Exception e) {
            finishAffinity();
        }
    }

    /**
     * The button's listener does nothing; AlertDialog dismisses itself after a button click, so
     * the dialog still closes.
     */
    private void showAlert(String msg, String title) {

        AlertDialog.Builder builder = new AlertDialog.Builder(TestActivity.this);
        builder.setCancelable(false);
        builder.setTitle(title);
        builder.setMessage(msg);
        builder.setPositiveButton("Okay", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {

            }
        });
        AlertDialog alert = builder.create();
        alert.show();
        Button positiveButton = alert.getButton(DialogInterface.BUTTON_POSITIVE);
        positiveButton.setAllCaps(false);

    }

    /**
     * The transport argument is replaced by the stored "siptype": "0" gives UDP, "1" gives TCP and
     * any other value, for example "2", gives TLS. The server address is the stored "sipip", and
     * "sipport" is read but not passed on.
     */
    public void registerWithStoredConfig(String username, String password, String displayName, String domain, TransportType transport) {

        HashMap<String, String> map = sessionStore.getSipConfig();
        String sipIp = map.get("sipip");
        String sipPort = map.get("sipport");
        String sipType = map.get("siptype");
        if (sipType.equalsIgnoreCase("0"))
            transport = TransportType.Udp;
        else if (sipType.equalsIgnoreCase("1")) {
            transport = TransportType.Tcp;
        } else
            transport = TransportType.Tls;

        // A pending registration goes through startRegistration, which clears the flag. Otherwise
        // registration goes straight to configureAndRegister through registerWithConfigFlag.
        if (pendingRegistration) {
           startRegistration(username, password, displayName, sipIp, transport);


        } else {
            registerWithConfigFlag(username, password, null, displayName, sipIp, transport, false);
        }

    }


    /**
     * Forwards its arguments unchanged to configureAndRegister, with the domain passed in as
     * given.
     */
    private void registerWithConfigFlag(String username, String password, String domain, String displayName, String sipIp, TransportType transport, boolean flag123) {

        configureAndRegister(username, password, domain, displayName, sipIp, transport);
    }

    /**
     * The account domain is sipIp; the domain parameter is not passed on. STUN, ICE and the phone
     * number are set on sipManager before the account is registered.
     */
    public void configureAndRegister(String username, String password, String domain, String displayName, String sipIp, TransportType transport) {
        // Returns without configuring anything while a registration is pending; startRegistration
        // clears the flag before calling here, so its call proceeds.
        if (pendingRegistration) {
            return;
        }
        // The STUN server comes from a string resource, and ICE is turned on before the account is
        // registered, so both are in place for the registration that follows.
        sipManager.setStunServer(getString(R.string.default_stun));
        sipManager.setIceEnabled(true);
        sipManager.setPhoneNumber(sessionStore.getLoginData().get("CountryCode") + sessionStore.getLoginData().get("MobNumber"));
        // registerAccount takes domain before password, so sipIp fills the domain slot here.
        registerAccount(username, sipIp, password, transport);
    }

}
