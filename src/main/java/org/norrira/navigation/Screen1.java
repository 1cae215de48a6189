/*
 * Signs a phone number in to the dialer. The user enters a country code and a mobile number, and
 * the screen steps through server calls and an OTP screen until a SIP login is saved in
 * AppPreferences and DialerActivity is opened. The login button posts to a promo request endpoint
 * with Volley. That answer either logs in at once or starts OTPVerification, whose result returns
 * through onActivityResult under request code 2, or 4 for the forgotten-PIN path. The other steps
 * run as AsyncTasks or as OtpRequestTask and hand data on through shared fields: requestParams is
 * filled before a task starts, response and the status strings are written in the background and
 * read in onPostExecute, and userCredentials must be set before ResetPinTask finishes.
 */
package org.norrira.navigation;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.android.volley.AuthFailureError;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;
import com.android.volley.toolbox.JsonObjectRequest;

import com.rilixtech.Country;
import com.rilixtech.CountryCodePicker;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.norrira.Application;
import org.norrira.LinphoneService;
import org.norrira.R;
import org.norrira.activities.DialerActivity;

/**
 * One activity covers login, registration and PIN reset. It shows and hides the same PIN fields
 * and buttons, and it rebinds loginButton as the user moves between these modes, so the button's
 * action depends on which step last set its listener.
 */
public class Screen1 extends Activity {

    /**
     * Holds the PIN typed into pinInput. The forgot-PIN button and the customer-exists login
     * button both write it. startPinReset sends it as new_pin_number, and the permission result
     * for code 3 sends it as pin_number.
     */
    String pin;
    /**
     * Trimmed PIN from the registration form. It is read only when promo verification returns 200
     * while registerMode is set, where it becomes pin_number in the body that ResetPinTask posts
     * to registerUrl.
     */
    String signupPin;
    /**
     * Built once in onCreate as the stored base URL plus /api/login. LoginTask posts requestParams
     * here.
     */
    String loginUrl;
    /**
     * loginStatus and loginMessage are written by LoginTask on its background thread. loginStatus
     * is compared with the string "true" in onPostExecute.
     */
    String loginStatus;
    String loginMessage;
    /**
     * Set from customer_exists in the check-user reply. The literal "true" leads to the PIN login
     * form, and any other value leads to the registration form.
     */
    String customerExists;
    String customerExistsMessage;
    /**
     * checkUserUrl, resetPinUrl and registerUrl are derived in onCreate from the same stored base
     * URL.
     */
    String checkUserUrl;
    String resetPinUrl;
    String registerUrl;
    /**
     * Status string from whichever request ResetPinTask last posted. That can be the reset-pin
     * call or the register call, because both go through the same task.
     */
    String resetPinStatus;
    String resetPinMessage;

    Button changeButton, registerButton, loginButton;
    EditText mobileInput, pinInput, confirmPinInput;
    LinearLayout countryBar;
    TextView forgotPasswordText, conditionText;
    CountryCodePicker countryCodePicker;
    /**
     * One shared reference. Every step that shows a spinner replaces it with a new dialog, and the
     * callback that ends the step dismisses whatever dialog the field holds at that moment.
     */
    ProgressDialog progressDialog;
    /**
     * Keeps the promo-code prompt reachable from its submit listener, which dismisses it once a
     * valid code is sent.
     */
    AlertDialog dialog;
    LoginTask loginTask;
    ResetPinTask resetPinTask;
    ConnectivityChecker networkChecker;

    /**
     * Preference store that holds the base URL, switch address, promo code and the saved login.
     * onCreate creates it, and handleLoginResponse and startPinReset replace it with a fresh
     * instance before writing.
     */
    AppPreferences sessionManager;

    /**
     * Body for the next CheckUserTask, LoginTask or ResetPinTask. It must be rebuilt just before
     * execute, because the tasks read this field and take no body argument.
     */
    JSONObject requestParams;
    /**
     * Shared by all three AsyncTasks. Each one overwrites it in doInBackground, so its value only
     * belongs to the task that ran most recently.
     */
    JSONObject response;
    /**
     * Holds subscriberId and password for ResetPinTask to save on success. startPinReset fills it
     * with the getCredentials reply, and the register path builds it from the username and
     * password returned by promo verification.
     */
    JSONObject userCredentials;
    CheckUserTask checkUserTask;
    /**
     * Toggles the forgot-PIN link. When false, a tap opens the new-PIN fields. When true, a tap
     * returns the form to plain login and clears the fields.
     */
    boolean forgotMode;
    /**
     * True when the promo request reported userexist as "no". It decides, in onActivityResult code
     * 2, whether the verified OTP is checked directly or a promo code is asked for first.
     */
    public boolean userNotFound = false;
    /**
     * Set by sendOtp before anything else. The permission callback for code 5 and the promo verify
     * reply read it later to tell registration apart from PIN reset.
     */
    Boolean registerMode = false;
    /**
     * Raw userexist value from the promo request reply. It is stored as the promo code when promo
     * verification succeeds.
     */
    String userExist = "";



    /**
     * Asks for nine permissions under request code 1. onRequestPermissionsResult reads the grant
     * results by position, so the order of this array must not change.
     */
    private void requestBasePermissions() {
        ActivityCompat.requestPermissions(Screen1.this,
                new String[]{
                        Manifest.permission.RECEIVE_SMS,
                        Manifest.permission.READ_SMS,
                        Manifest.permission.SEND_SMS,
                        Manifest.permission.WRITE_CONTACTS,
                        Manifest.permission.READ_CONTACTS,
                        Manifest.permission.RECORD_AUDIO,
                        Manifest.permission.READ_EXTERNAL_STORAGE,
                        Manifest.permission.READ_PHONE_STATE,
                        Manifest.permission.BLUETOOTH_ADMIN
                }, 1);
    }

    /**
     * Request code 3 uses the same first nine entries plus a second READ_CONTACTS at the end.
     * Positions 3 to 8, which the result handler checks, still match the other arrays.
     */
    private void requestContactPermissions() {
        ActivityCompat.requestPermissions(Screen1.this,
                new String[]{
                        Manifest.permission.RECEIVE_SMS,
                        Manifest.permission.READ_SMS,
                        Manifest.permission.SEND_SMS,
                        Manifest.permission.WRITE_CONTACTS,
                        Manifest.permission.READ_CONTACTS,
                        Manifest.permission.RECORD_AUDIO,
                        Manifest.permission.READ_EXTERNAL_STORAGE,
                        Manifest.permission.READ_PHONE_STATE,
                        Manifest.permission.BLUETOOTH_ADMIN,
                        Manifest.permission.READ_CONTACTS
                }, 3);
    }

    /**
     * Request code 5 is asked for when an OTP send is blocked by missing permissions. Its result
     * handler sends the OTP itself once the checked permissions are granted.
     */
    private void requestOtpPermissions() {
        ActivityCompat.requestPermissions(Screen1.this,
                new String[]{
                        Manifest.permission.RECEIVE_SMS,
                        Manifest.permission.READ_SMS,
                        Manifest.permission.SEND_SMS,
                        Manifest.permission.WRITE_CONTACTS,
                        Manifest.permission.READ_CONTACTS,
                        Manifest.permission.RECORD_AUDIO,
                        Manifest.permission.READ_EXTERNAL_STORAGE,
                        Manifest.permission.READ_PHONE_STATE,
                        Manifest.permission.BLUETOOTH_ADMIN
                }, 5);
    }

    /**
     * Handles the two OTPVerification returns. Code 4 comes from the forgot-PIN path, and code 2
     * comes from registration or the promo request. Both read the code typed on that screen from
     * the otp_value extra.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            case 4:
                if (resultCode == RESULT_OK) {
                    // The entered OTP is passed on to the getCredentials call below. The server's
                    // answer decides whether the PIN reset may go ahead.
                    String otp = data.getStringExtra("otp_value");
                    String ip;
                    if (sessionManager.getSwitchIpData().get("switchip").toLowerCase().contains("http")) {
                        if (sessionManager.getSwitchPortData().get("switchport") == 0) {
                            ip = sessionManager.getSwitchIpData().get("switchip") + "/";
                        } else {
                            ip = sessionManager.getSwitchIpData().get("switchip") + ":" + sessionManager.getSwitchPortData().get("switchport") + "/";
                        }
                    } else {
                        if (sessionManager.getSwitchPortData().get("switchport") == 0) {
                            ip = "https://" + sessionManager.getSwitchIpData().get("switchip") + "/";
                        } else {
                            ip = "https://" + sessionManager.getSwitchIpData().get("switchip") + ":" + sessionManager.getSwitchPortData().get("switchport") + "/";
                        }
                    }
                    if (networkChecker.isConnected()) {
                        showProgress("Please wait...");
                        // The listener runs with the parsed reply. A null result means the call
                        // produced nothing usable and shows a generic retry alert. Otherwise
                        // startPinReset checks statusCode and continues the reset.
                        OtpRequestTask otpRequestTask = new OtpRequestTask(new JsonResultListener() {
                            @Override
                            public void onJsonReceived(JSONObject result) {
                                progressDialog.dismiss();
                                if (result != null) {
                                    startPinReset(result);
                                } else {
                                    showAlertDialog("Please try after sometime...", getString(R.string.app_name) + " Warning");
                                }
                            }
                        });
                        // New and old servers take different argument lists for the same
                        // getCredentials action: the new one gets its domain last, the old one a
                        // fixed trailing string. The full number is the country code followed
                        // directly by the local digits, with no plus sign.
                        if (sessionManager.isNewServer()) {
                            otpRequestTask.execute(ip + "ott/ott.jsp?", 21, "getCredentials", countryCodePicker.getSelectedCountryCode() + mobileInput.getText().toString(), otp, sessionManager.getDomain());
                        } else {
                            otpRequestTask.execute(ip + "ott/ott.jsp?", 2, "getCredentials", countryCodePicker.getSelectedCountryCode() + mobileInput.getText().toString(), otp, "sendSms");
                        }
                    } else {
                        showAlertDialog("No Internet Connection!", "Oops!");
                    }
                    break;
                }
                // a result that is not OK falls through and is ignored
            case 2:
                // Code 2 also receives the non-OK code-4 results that fall through. Those skip
                // this block too, because resultCode is tested again here.
                if (resultCode == RESULT_OK) {
                    String otpValue = data.getStringExtra("otp_value");
                    // A known user's OTP is verified directly. An unknown user must first enter a
                    // promo code, and the OTP is then sent together with that code.
                    if (!userNotFound) {
                        if (networkChecker.isConnected()) {
                            progressDialog = new ProgressDialog(this);
                            progressDialog.setMessage("Please wait...");
                            progressDialog.setCancelable(false);
                            progressDialog.show();
                            Map<String, String> postParam = new HashMap<>();
                            // The server is keyed by the joined number. For example, country code
                            // 971 and a nine-digit local number give a twelve-digit string.
                            postParam.put("mobileno", countryCodePicker.getSelectedCountryCode() + mobileInput.getText().toString());
                            postParam.put("clientkey", "YOUR_CLIENT_KEY");
                            // ANDROID_ID identifies the device to the promo service alongside the
                            // number. The same value is sent in the request, verify and codeverify
                            // calls.
                            postParam.put("uniqueid", Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID));
                            postParam.put("otpvalue", otpValue);
                            JSONObject jsonObject = new JSONObject(postParam);
                            // Volley sends a JsonObjectRequest with a non-null body as a POST, and
                            // it delivers onResponse and onErrorResponse on the main thread, so
                            // the UI can be touched directly in them.
                            JsonObjectRequest jsonObjectRequest = new JsonObjectRequest("https://api.dialer.example/api/v1/otp/promo/verify",
                                    jsonObject, new Response.Listener<JSONObject>() {
                                @Override
                                public void onResponse(JSONObject response) {
                                    progressDialog.dismiss();
                                    try {
                                        // Any missing status, message, username or password key
                                        // throws JSONException, which is only printed. The user
                                        // then stays on this screen with the spinner already
                                        // dismissed.
                                        int status = response.getInt("status");
                                        Toast.makeText(getApplicationContext(), response.getString("message"), Toast.LENGTH_SHORT).show();
                                        // registerMode is true only when sendOtp(true) started
                                        // this OTP round, so the registration form's PIN must
                                        // still be stored on the admin server before the login
                                        // counts.
                                        if (status == 200 && registerMode) {
                                            // The OTP is verified: the chosen PIN goes to the admin server.
                                            // ResetPinTask posts it the same way and, on "true", saves
                                            // userCredentials as the login and opens the dialer.
                                            sessionManager.setPromoCode(userExist);
                                            userCredentials = new JSONObject().put("subscriberId", response.getString("username"))
                                                    .put("password", response.getString("password"));
                                            requestParams = new JSONObject().put("category_id", getString(R.string.category_id))
                                                    .put("country_code", countryCodePicker.getSelectedCountryCode())
                                                    .put("mobile_number", mobileInput.getText().toString()).put("pin_number", signupPin);
                                            new ResetPinTask().execute(registerUrl);
                                        } else if (status == 200) {
                                            // A plain verified login saves the returned SIP
                                            // username and password, the country code and the
                                            // local number, and then replaces this screen with the
                                            // dialer. finish() keeps Back from returning here.
                                            sessionManager.saveLogin(response.getString("username"), response.getString("password"), "0", countryCodePicker.getSelectedCountryCode(), mobileInput.getText().toString(), "false");
                                            sessionManager.setPromoCode(userExist);
                                            Intent dialerIntent = new Intent(Screen1.this, DialerActivity.class);
                                            startActivity(dialerIntent);
                                            finish();
                                        }
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                }
                            }, new Response.ErrorListener() {
                                @Override
                                public void onErrorResponse(VolleyError error) {
                                    VolleyLog.e("Error: ", error.getMessage());
                                    progressDialog.dismiss();
                                    showAlertDialog("Please try after sometime...", getString(R.string.app_name) + " Warning");
                                }
                            }) {

                                // Both promo calls send and expect JSON. These headers are added
                                // to every request built from this anonymous subclass.
                                @Override
                                public Map<String, String> getHeaders() throws AuthFailureError {
                                    HashMap<String, String> headers = new HashMap<String, String>();
                                    headers.put("Accept", "application/json");
                                    headers.put("Content-Type", "application/json");
                                    return headers;
                                }
                            };

                            // Queued on the app-wide Volley queue held by Application, so the
                            // request outlives this method and reports back through the listeners
                            // above.
                            Application.getInstance().addToRequestQueue(jsonObjectRequest);
                        } else {
                            showAlertDialog("No Internet Connection!", "Oops!");
                        }

                    } else {
                        // The prompt is built from the alertcustom layout and cannot be cancelled,
                        // so the user leaves it only by submitting a code that passes the check
                        // below and reaching the network.
                        LayoutInflater li = LayoutInflater.from(this);
                        View promptsView = li.inflate(R.layout.alertcustom, null);
                        //Creating an alert dialog to take user input
                        final AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);

                        //Adding the view to alert dialog
                        alertDialogBuilder.setView(promptsView);
                        //Creating dialog box
                        alertDialogBuilder.setCancelable(false);
                        dialog = alertDialogBuilder.create();
                        Button submitButton = (Button) promptsView.findViewById(R.id.submit);
                        final EditText promocode = promptsView.findViewById(R.id.promocode);

                        //Button OK Click Listener
                        submitButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Input is trimmed and uppercased before comparison. For example,
                                // " ga1200 " becomes GA1200 and matches the list. An empty result
                                // only sets a field error and keeps the dialog open.
                                String code = promocode.getText().toString().trim().toUpperCase();
                                if (code.length() == 0) {
                                    promocode.setError("Enter Promocode");
                                } else if (code.equalsIgnoreCase("BA6195") || code.equalsIgnoreCase("GA1200") || code.equalsIgnoreCase("GA9999") || code.equalsIgnoreCase("GA7777") || code.equalsIgnoreCase("BA5555") || code.equalsIgnoreCase("BA3333")) {
                                    promocode.setError(null);

                                    if (networkChecker.isConnected()) {
                                        // The dialog closes only after connectivity is confirmed.
                                        // With no connection the prompt stays open behind the
                                        // alert, so the user can retry.
                                        dialog.dismiss();
                                        // The code is stored as the promo code before the server
                                        // has answered, so it stays saved even if codeverify
                                        // fails.
                                        sessionManager.setPromoCode(code);
                                        progressDialog = new ProgressDialog(Screen1.this);
                                        progressDialog.setMessage("Please wait...");
                                        progressDialog.setCancelable(false);
                                        progressDialog.show();
                                        Map<String, String> postParam = new HashMap<String, String>();
                                        postParam.put("mobileno", countryCodePicker.getSelectedCountryCode() + mobileInput.getText().toString());
                                        postParam.put("clientkey", "YOUR_CLIENT_KEY");
                                        postParam.put("uniqueid", Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID));
                                        postParam.put("otpvalue", otpValue);
                                        // Unlike the plain verify call, this body also carries the
                                        // chosen promo code, and it goes to the codeverify
                                        // endpoint.
                                        postParam.put("promocode", code);
                                        JSONObject jsonObject = new JSONObject(postParam);
                                        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest("https://api.dialer.example/api/v1/otp/promo/codeverify",
                                                jsonObject, new Response.Listener<JSONObject>() {
                                            @Override
                                            public void onResponse(JSONObject response) {
                                                progressDialog.dismiss();
                                                try {
                                                    int status = response.getInt("status");
                                                    // Only status 200 saves the login and opens the
                                                    // dialer. Any other status just leaves the spinner
                                                    // dismissed and the user on this screen, with no
                                                    // message.
                                                    if (status == 200) {
                                                        sessionManager.saveLogin(response.getString("username"), response.getString("password"), "0", countryCodePicker.getSelectedCountryCode(), mobileInput.getText().toString(), "false");
                                                        Intent dialerIntent = new Intent(Screen1.this, DialerActivity.class);
                                                        startActivity(dialerIntent);
                                                        finish();
                                                    }
                                                } catch (JSONException e) {
                                                    e.printStackTrace();
                                                }
                                            }
                                        }, new Response.ErrorListener() {
                                            @Override
                                            public void onErrorResponse(VolleyError error) {
                                                VolleyLog.e("Error: ", error.getMessage());
                                                progressDialog.dismiss();
                                                showAlertDialog("Please try after sometime...", getString(R.string.app_name) + " Warning");
                                            }
                                        }) {

                                            @Override
                                            public Map<String, String> getHeaders() throws AuthFailureError {
                                                HashMap<String, String> headers = new HashMap<String, String>();
                                                headers.put("Accept", "application/json");
                                                headers.put("Content-Type", "application/json");
                                                return headers;
                                            }
                                        };

                                        Application.getInstance().addToRequestQueue(jsonObjectRequest);

                                    } else {
                                        showAlertDialog("No Internet Connection!", "Oops!");
                                    }


                                } else
                                    promocode.setError("Invalid Promocode");
                            }
                        });
                        // Shown after the listener is attached, so the first tap on submit is
                        // already handled.
                        dialog.show();


                    }
                    break;
                }

            default:
                break;
        }
    }

    /**
     * Checks six of the requested permissions: contacts read and write, audio, external storage,
     * phone state and Bluetooth admin. The SMS permissions are requested but not required here.
     */
    private boolean hasAllPermissions() {
        int writeContacts = ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.WRITE_CONTACTS);
        int readContacts = ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.READ_CONTACTS);
        int recordAudio = ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.RECORD_AUDIO);
        int storageRead = ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.READ_EXTERNAL_STORAGE);
        int phoneState = ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.READ_PHONE_STATE);
        int blueTooth = ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.BLUETOOTH_ADMIN);

        return writeContacts == PackageManager.PERMISSION_GRANTED &&
                readContacts == PackageManager.PERMISSION_GRANTED &&
                recordAudio == PackageManager.PERMISSION_GRANTED &&
                storageRead == PackageManager.PERMISSION_GRANTED &&
                phoneState == PackageManager.PERMISSION_GRANTED &&
                blueTooth == PackageManager.PERMISSION_GRANTED
                ;
    }

    /**
     * Switches the form to new-PIN entry. It shows both PIN fields and the change button, hides
     * login and register, and binds the change button to validate and then request a reset OTP.
     */
    public void showPinFields() {
        pinInput.setVisibility(View.VISIBLE);
        confirmPinInput.setVisibility(View.VISIBLE);
        changeButton.setVisibility(View.VISIBLE);
        loginButton.setVisibility(View.GONE);
        registerButton.setVisibility(View.GONE);

        changeButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // pin is assigned before validation, so it holds whatever was typed even when a
                // check fails. startPinReset reads it later as the new PIN.
                pin = pinInput.getText().toString();
                final String pin2 = confirmPinInput.getText().toString();

                if (pinInput.getText().toString().length() == 0) {
                    pinInput.setError("Enter New PIN");
                    pinInput.setSelection(pinInput.getText().length());
                    confirmPinInput.setError(null);

                } else if (confirmPinInput.getText().toString().length() == 0) {
                    confirmPinInput.setError("Re-enter PIN");
                    confirmPinInput.setSelection(confirmPinInput.getText().length());
                    pinInput.setError(null);
                } else if (pinInput.getText().toString().trim().length() < 4) {
                    pinInput.setError("PIN length should be four digits");
                    confirmPinInput.setError("PIN length should be four digits");
                } else if (!pin.equalsIgnoreCase(pin2)) {
                    confirmPinInput.setError("PIN mismatch found");
                    confirmPinInput.setSelection(confirmPinInput.getText().length());
                    pinInput.setError(null);
                } else {

                    // false marks this OTP as a PIN reset rather than a registration. A successful
                    // send then leads to OTPVerification under request code 4.
                    sendOtp(false);
                }
            }
        });
    }

    /**
     * First step of the login button. It posts the number, device id and client details to the
     * promo request endpoint, and the reply either completes login at once (status 201) or routes
     * the user through OTP verification.
     */
    public void requestPromoCode() {
        progressDialog = new ProgressDialog(Screen1.this);
        progressDialog.setMessage("Please wait...");
        progressDialog.setCancelable(false);
        progressDialog.show();
        Map<String, String> postParam = new HashMap<String, String>();
        postParam.put("mobileno", countryCodePicker.getSelectedCountryCode() + mobileInput.getText().toString());
        postParam.put("clientkey", "YOUR_CLIENT_KEY");
        postParam.put("uniqueid", Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID));
        // useragent, model, os and build describe the client to the promo service. model comes
        // from the device, and the other three are fixed strings.
        postParam.put("useragent", "norrira");
        postParam.put("model", Build.MODEL);
        postParam.put("os", "android");
        postParam.put("build", "7.13");
        JSONObject jsonObject = new JSONObject(postParam);
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest("https://api.dialer.example/api/v1/otp/promo/request",
                jsonObject, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                progressDialog.dismiss();
                try {
                    int status = response.getInt("status");
                    String message = response.getString("message");
                    Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT).show();
                    // Status 201 means the server returned credentials straight away: they are
                    // saved along with userexist as the promo code, and the dialer opens without
                    // any OTP step.
                    if (status == 201) {
                        sessionManager.saveLogin(response.getString("username"), response.getString("password"), "0", countryCodePicker.getSelectedCountryCode(), mobileInput.getText().toString(), "false");
                        sessionManager.setPromoCode(response.getString("userexist"));
                        Intent dialerIntent = new Intent(Screen1.this, DialerActivity.class);
                        startActivity(dialerIntent);
                        finish();
                    } else {
                        // Any other status starts OTP verification. A userexist of "no" marks the
                        // user as not found, so the OTP result later asks for a promo code; any
                        // other value counts as found.
                        userExist = response.getString("userexist");
                        if (userExist.equals("no")) {
                            userNotFound = true;
                        } else {
                            userNotFound = false;
                        }
                        Intent otpIntent = new Intent(Screen1.this, OTPVerification.class);
                        otpIntent.putExtra("from", "signup");
                        otpIntent.putExtra("userexist", userExist);
                        otpIntent.putExtra("mobnum", mobileInput.getText().toString());
                        otpIntent.putExtra("ccode", countryCodePicker.getSelectedCountryCode());
                        // Request code 2 sends the result to the verify branch of
                        // onActivityResult. The extras give OTPVerification the number and the
                        // signup origin.
                        startActivityForResult(otpIntent, 2);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                VolleyLog.e("Error: ", error.getMessage());
                progressDialog.dismiss();
                showAlertDialog("Please try after sometime...", getString(R.string.app_name) + " Warning");
            }
        }) {

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                HashMap<String, String> headers = new HashMap<String, String>();
                headers.put("Accept", "application/json");
                headers.put("Content-Type", "application/json");
                return headers;
            }
        };

        Application.getInstance().addToRequestQueue(jsonObjectRequest);
    }

    /**
     * Asks the admin server whether the number is registered. The category, country code and local
     * number are written into requestParams first, because CheckUserTask posts that shared field.
     */
    public void checkUser() {
        try {
            requestParams = new JSONObject();
            requestParams.put("category_id", getString(R.string.category_id));
            requestParams.put("country_code", countryCodePicker.getSelectedCountryCode());
            requestParams.put("mobile_number", mobileInput.getText().toString());
        } catch (JSONException e1) {
            e1.printStackTrace();
        }

        checkUserTask = new CheckUserTask();
        if (checkUserTask.getStatus() == AsyncTask.Status.RUNNING) {
            checkUserTask.cancel(true);
            checkUserTask.execute(checkUserUrl);
        } else {
            checkUserTask.execute(checkUserUrl);
        }
    }

    /**
     * Back stops LinphoneService, then after a one-second delay opens the home screen, finishes
     * this activity and ends the process with System.exit(0).
     */
    @Override
    public void onBackPressed() {
        stopService(new Intent(Intent.ACTION_MAIN).setClass(Screen1.this, LinphoneService.class));
        Handler h = new Handler();
        h.postDelayed(new Runnable() {
            @Override
            public void run() {
                Intent i = new Intent(Intent.ACTION_MAIN);
                i.addCategory(Intent.CATEGORY_HOME);
                i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(i);
                Screen1.this.finish();
                System.exit(0);
            }
        }, 1000);
    }

    /**
     * Installs the crash handler, binds the views, derives the four admin URLs from the stored
     * base URL and wires the listeners. Until another step rebinds it, the login button runs
     * requestPromoCode.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // setDefaultUncaughtExceptionHandler is process-wide, so uncaught exceptions on any thread
        // go to CrashHandler from this point on, not only those on this screen.
        Thread.setDefaultUncaughtExceptionHandler(new CrashHandler(Screen1.this));
        setContentView(R.layout.activity_screen1);

        countryBar = (LinearLayout) findViewById(R.id.country_bar);
        registerButton = (Button) findViewById(R.id.register_but);
        loginButton = (Button) findViewById(R.id.login_but);
        changeButton = (Button) findViewById(R.id.change_but);
        countryCodePicker = (CountryCodePicker) findViewById(R.id.countrycode);
        networkChecker = new ConnectivityChecker(Screen1.this);
        mobileInput = (EditText) findViewById(R.id.mobile_no);
        pinInput = (EditText) findViewById(R.id.enter_pin);
        confirmPinInput = (EditText) findViewById(R.id.re_pin);
        conditionText = (TextView) findViewById(R.id.condition);
        sessionManager = new AppPreferences(this);
        forgotPasswordText = (TextView) findViewById(R.id.forgot_password);

        // Each URL is the stored baseurl plus a fixed path. A baseurl that ends in a slash would
        // give a double slash, because nothing here trims it.
        checkUserUrl = sessionManager.getBaseUrlData().get("baseurl") + "/api/check-user";
        loginUrl = sessionManager.getBaseUrlData().get("baseurl") + "/api/login";
        registerUrl = sessionManager.getBaseUrlData().get("baseurl") + "/api/register";
        resetPinUrl = sessionManager.getBaseUrlData().get("baseurl") + "/api/reset-pin";

        mobileInput.setSelection(mobileInput.getText().length());


        // A calling screen can send the number back under the back extra. It is copied into the
        // field and the cursor is moved to its end.
        if (getIntent().getExtras() != null && !getIntent().getExtras().isEmpty()) {
            mobileInput.setText(getIntent().getStringExtra("back"));
            mobileInput.setSelection(mobileInput.getText().length());
        }

        // Any touch on the number field resets the form to plain login: the PIN fields and the
        // change and register buttons are hidden and cleared, and loginButton is rebound to
        // requestPromoCode, replacing any PIN-login listener set by CheckUserTask.
        mobileInput.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                countryBar.setBackground(getDrawable(R.drawable.country_bar_bg));
                pinInput.setVisibility(View.GONE);
                confirmPinInput.setVisibility(View.GONE);
                changeButton.setVisibility(View.GONE);
                registerButton.setVisibility(View.GONE);
                loginButton.setVisibility(View.VISIBLE);
                pinInput.setText("");
                confirmPinInput.setText("");
                pinInput.setHint("Enter Pin");
                forgotPasswordText.setVisibility(View.VISIBLE);
                loginButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        requestPromoCode();
                    }
                });
                // Returning false leaves the touch unconsumed, so the EditText still gets focus
                // and cursor placement.
                return false;
            }
        });
        forgotPasswordText.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The first tap enters forgot-PIN mode and the second leaves it. forgotMode
                // becomes true even when the number fails validation, so the next tap resets the
                // form instead of trying again.
                if (!forgotMode) {
                    pinInput.setHint("Enter New Pin");
                    // An empty or blank number is refused before any server call.
                    if (mobileInput.getText().toString().trim().length() == 0) {
                        mobileInput.setError("Enter mobile number!");
                        mobileInput.setSelection(mobileInput.getText().length());
                    } else if (countryCodePicker.getSelectedCountryCode().equalsIgnoreCase("971")) {

                        if ((mobileInput.getText().toString().trim().length() != 9) || mobileInput.getText().toString().trim().startsWith("0")) {
                            mobileInput.setError("Enter a valid mobile number!");
                            mobileInput.setSelection(mobileInput.getText().length());
                        } else {
                            mobileInput.setError(null);
                            checkUser();
                            showPinFields();
                        }
                    } else {
                        // Other countries skip both the length check and the check-user call and
                        // go straight to the new-PIN fields.
                        mobileInput.setError(null);
                        showPinFields();
                    }
                    forgotMode = true;
                    pinInput.setText("");
                    confirmPinInput.setText("");
                } else {
                    pinInput.setHint("Enter Pin");
                    pinInput.setVisibility(View.GONE);
                    confirmPinInput.setVisibility(View.GONE);
                    changeButton.setVisibility(View.GONE);
                    loginButton.setVisibility(View.VISIBLE);
                    registerButton.setVisibility(View.GONE);
                    forgotMode = false;
                    pinInput.setText("");
                    confirmPinInput.setText("");
                }

            }
        });


        // Code 971 shows the condition text and other countries hide it. Any earlier error on the
        // number is cleared, because the rules depend on the country.
        countryCodePicker.setOnCountryChangeListener(new CountryCodePicker.OnCountryChangeListener() {
            @Override
            public void onCountrySelected(Country selectedCountry) {
                mobileInput.setError(null);
                if (countryCodePicker.getSelectedCountryCode().equalsIgnoreCase("971")) {
                    conditionText.setVisibility(View.VISIBLE);
                } else {
                    conditionText.setVisibility(View.GONE);
                }
            }
        });

        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                requestPromoCode();
            }
        });
    }

    /**
     * Handles the getCredentials reply after a successful PIN login. statusCode 1000 or 1001 saves
     * subscriberId and password and opens the dialer, and any other code shows an error alert. If
     * statusCode is missing it stays 0 and counts as an error.
     */
    private void handleLoginResponse(JSONObject response) {
        int statuscode = 0;
        String groupId;
        try {
            statuscode = response.getInt("statusCode");

        } catch (JSONException e2) {
            e2.printStackTrace();
        }

        // 1000 and 1001 are the only accepted codes here. groupId is read separately so that a
        // missing group still allows the login, with an empty promo code.
        if (statuscode == 1000 || statuscode == 1001) {
            groupId = "";
            try {
                groupId = response.getString("groupId");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            try {
                sessionManager = new AppPreferences(Screen1.this);
                // Maps the server's groupId to a stored promo code case-insensitively: Norrira to
                // BA6195, Harlow to GA1200, and any other value, including an empty one, to an
                // empty code.
                if (groupId.equalsIgnoreCase("Norrira")) {
                    sessionManager.setPromoCode("BA6195");
                } else if (groupId.equalsIgnoreCase("Harlow")) {
                    sessionManager.setPromoCode("GA1200");
                } else {
                    sessionManager.setPromoCode("");
                }
                // If subscriberId or password is missing, the JSONException is only printed and
                // nothing is saved, but the dialer is still opened below.
                sessionManager.saveLogin(response.getString("subscriberId"), response.getString("password"), "0", countryCodePicker.getSelectedCountryCode(), mobileInput.getText().toString(), "false");
            } catch (JSONException e1) {
                e1.printStackTrace();
            }
            Intent dialerIntent = new Intent(Screen1.this, DialerActivity.class);
            startActivity(dialerIntent);
            finish();
        } else {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setCancelable(false);
            try {
                builder.setTitle("Oops!");
                // The alert shows the last three digits of the code. Java's % keeps the sign of
                // the dividend, so -3901607 % 1000 is -607, and multiplying by -1 shows 607. A
                // code of 0 shows 0.
                if ((statuscode == -3901607) || (statuscode == -3901608)) {
                    builder.setMessage("Invalid OTP\nError code : " + (statuscode % 1000) * -1);
                } else {
                    builder.setMessage("Please try after some time!\nError code : " + (statuscode % 1000) * -1);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            builder.setPositiveButton("Okay", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                }
            });
            AlertDialog alert = builder.create();
            alert.show();
            final Button positive = alert.getButton(DialogInterface.BUTTON_POSITIVE);
            positive.setAllCaps(false);
        }
    }


    /**
     * Requests an OTP from the switch for the entered number. register is true for sign-up and
     * false for PIN reset. On API 23 and above with missing permissions it only asks for them, and
     * the send is redone in the permission callback.
     */
    private void sendOtp(boolean register) {
        // Stored first because the code-5 permission callback has no access to the argument and
        // reads registerMode to choose between the signup handler and the reset path.
        registerMode = register;


        if (networkChecker.isConnected()) {
            if (Build.VERSION.SDK_INT >= 23) {
                if (!hasAllPermissions()) {
                    requestOtpPermissions();
                } else {
                    String ip;

                    // A fresh AppPreferences instance is read here rather than sessionManager. The
                    // switch address is built the same way as in onActivityResult.
                    AppPreferences appPrefManager = new AppPreferences(Screen1.this);

                    if (appPrefManager.getSwitchIpData().get("switchip").toLowerCase().contains("http")) {
                        if (appPrefManager.getSwitchPortData().get("switchport") == 0) {
                            ip = appPrefManager.getSwitchIpData().get("switchip") + "/";
                        } else {
                            ip = appPrefManager.getSwitchIpData().get("switchip") + ":" + appPrefManager.getSwitchPortData().get("switchport") + "/";
                        }
                    } else {
                        if (appPrefManager.getSwitchPortData().get("switchport") == 0) {
                            ip = "https://" + appPrefManager.getSwitchIpData().get("switchip") + "/";
                        } else {
                            ip = "https://" + appPrefManager.getSwitchIpData().get("switchip") + ":" + appPrefManager.getSwitchPortData().get("switchport") + "/";
                        }
                    }
                    showProgress("Requesting OTP...");
                    OtpRequestTask otpRequestTask = new OtpRequestTask(new JsonResultListener() {
                        @Override
                        public void onJsonReceived(JSONObject result) {
                            progressDialog.dismiss();
                            if (result != null) {
                                // Sign-up replies go to handleSignupOtpResponse. Reset replies are
                                // checked here, and only statusCode 1000 continues to OTP entry.
                                if (register) {
                                    handleSignupOtpResponse(result);
                                } else {
                                    int statuscode = 0;
                                    try {
                                        statuscode = result.getInt("statusCode");
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }

                                    if (statuscode == 1000) {
                                        Intent otpIntent = new Intent(Screen1.this, OTPVerification.class);
                                        otpIntent.putExtra("from", "FORGOT");
                                        otpIntent.putExtra("mobnum", mobileInput.getText().toString());
                                        otpIntent.putExtra("ccode", countryCodePicker.getSelectedCountryCode());
                                        // Request code 4 routes the entered OTP to the
                                        // getCredentials step in onActivityResult, which then runs
                                        // startPinReset.
                                        startActivityForResult(otpIntent, 4);
                                    } else {
                                        AlertDialog.Builder builder = new AlertDialog.Builder(Screen1.this);
                                        builder.setCancelable(false);
                                        try {
                                            builder.setTitle("Oops!");
                                            if ((statuscode == -3901607) || (statuscode == -3901608)) {
                                                builder.setMessage("Invalid OTP\nError code : " + (statuscode % 1000) * -1);
                                            } else {
                                                builder.setMessage("Please try after some time!\nError code : " + (statuscode % 1000) * -1);
                                            }
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                        builder.setPositiveButton("Okay", new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialogInterface, int i) {
                                            }
                                        });
                                        AlertDialog alert = builder.create();
                                        alert.show();
                                        final Button positive = alert.getButton(DialogInterface.BUTTON_POSITIVE);
                                        positive.setAllCaps(false);
                                    }
                                }
                            } else {
                                showAlertDialog("Please try after sometime...", getString(R.string.app_name) + " Warning");
                            }
                        }
                    });
                    // sendOTP takes an action code and the domain on new servers, and a different
                    // code with no domain on old ones. The number is passed without a plus sign in
                    // both cases.
                    if (appPrefManager.isNewServer()) {
                        otpRequestTask.execute(ip + "ott/ott.jsp?", 5, "sendOTP", countryCodePicker.getSelectedCountryCode() + mobileInput.getText().toString(), appPrefManager.getDomain());
                    } else {
                        otpRequestTask.execute(ip + "ott/ott.jsp?", 0, "sendOTP", countryCodePicker.getSelectedCountryCode() + mobileInput.getText().toString());
                    }
                }
            } else {

                // Below API 23 permissions are granted at install time, so the OTP is sent
                // directly with the same address building and reply handling as the branch above.
                String ip;

                AppPreferences appPrefManager = new AppPreferences(Screen1.this);

                if (appPrefManager.getSwitchIpData().get("switchip").toLowerCase().contains("http")) {
                    if (appPrefManager.getSwitchPortData().get("switchport") == 0) {
                        ip = appPrefManager.getSwitchIpData().get("switchip") + "/";
                    } else {
                        ip = appPrefManager.getSwitchIpData().get("switchip") + ":" + appPrefManager.getSwitchPortData().get("switchport") + "/";
                    }
                } else {
                    if (appPrefManager.getSwitchPortData().get("switchport") == 0) {
                        ip = "https://" + appPrefManager.getSwitchIpData().get("switchip") + "/";
                    } else {
                        ip = "https://" + appPrefManager.getSwitchIpData().get("switchip") + ":" + appPrefManager.getSwitchPortData().get("switchport") + "/";
                    }
                }

                showProgress("Requesting OTP...");
                OtpRequestTask otpRequestTask = new OtpRequestTask(new JsonResultListener() {
                    @Override
                    public void onJsonReceived(JSONObject result) {
                        progressDialog.dismiss();
                        if (result != null) {
                            if (register) {
                                handleSignupOtpResponse(result);
                            } else {
                                int statuscode = 0;
                                try {
                                    statuscode = result.getInt("statusCode");
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }

                                if (statuscode == 1000) {
                                    Intent otpIntent = new Intent(Screen1.this, OTPVerification.class);
                                    otpIntent.putExtra("from", "FORGOT");
                                    otpIntent.putExtra("mobnum", mobileInput.getText().toString());
                                    otpIntent.putExtra("ccode", countryCodePicker.getSelectedCountryCode());
                                    startActivityForResult(otpIntent, 4);
                                } else {
                                    AlertDialog.Builder builder = new AlertDialog.Builder(Screen1.this);
                                    builder.setCancelable(false);
                                    try {
                                        builder.setTitle("Oops!");
                                        if ((statuscode == -3901607) || (statuscode == -3901608)) {
                                            builder.setMessage("Invalid OTP\nError code : " + (statuscode % 1000) * -1);
                                        } else {
                                            builder.setMessage("Please try after some time!\nError code : " + (statuscode % 1000) * -1);
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                    builder.setPositiveButton("Okay", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialogInterface, int i) {
                                        }
                                    });
                                    AlertDialog alert = builder.create();
                                    alert.show();
                                    final Button positive = alert.getButton(DialogInterface.BUTTON_POSITIVE);
                                    positive.setAllCaps(false);
                                }
                            }
                        } else {
                            showAlertDialog("Please try after sometime...", getString(R.string.app_name) + " Warning");
                        }
                    }
                });
                if (appPrefManager.isNewServer()) {
                    otpRequestTask.execute(ip + "ott/ott.jsp?", 5, "sendOTP", countryCodePicker.getSelectedCountryCode() + mobileInput.getText().toString(), appPrefManager.getDomain());
                } else {
                    otpRequestTask.execute(ip + "ott/ott.jsp?", 0, "sendOTP", countryCodePicker.getSelectedCountryCode() + mobileInput.getText().toString());
                }
            }
        } else {
            showAlertDialog("No Internet Connection!", "Oops!");
        }
    }

    /**
     * Continues the PIN reset with the getCredentials reply. On status 1000 or 1001 the reply
     * itself becomes userCredentials, the promo code is set from groupId, and ResetPinTask posts
     * the new PIN; other codes show an error alert.
     */
    private void startPinReset(JSONObject response) {
        int statuscode = 0;
        String groupId = "";
        try {
            statuscode = response.getInt("statusCode");
            // groupId is read after statusCode in the same try block, so a reply without groupId
            // keeps its status code but leaves groupId empty, which stores an empty promo code.
            groupId = response.getString("groupId");

        } catch (JSONException e2) {
            e2.printStackTrace();
        }

        if (statuscode == 1000 || statuscode == 1001) {
            try {
                // The whole reply is kept, and ResetPinTask later reads subscriberId and password
                // from it. If either key is missing there, the save is skipped but the dialer
                // still opens.
                userCredentials = response;
                sessionManager = new AppPreferences(Screen1.this);
                if (groupId.equalsIgnoreCase("Norrira")) {
                    sessionManager.setPromoCode("BA6195");
                } else if (groupId.equalsIgnoreCase("Harlow")) {
                    sessionManager.setPromoCode("GA1200");
                } else {
                    sessionManager.setPromoCode("");
                }
                try {
                    requestParams = new JSONObject();
                    requestParams.put("category_id", getString(R.string.category_id));
                    requestParams.put("country_code", countryCodePicker.getSelectedCountryCode());
                    requestParams.put("mobile_number", mobileInput.getText().toString());
                    // pin comes from the change-button validation in showPinFields and is sent as
                    // new_pin_number, in contrast to pin_number used for login and register.
                    requestParams.put("new_pin_number", pin);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                resetPinTask = new ResetPinTask();
                if (resetPinTask.getStatus() == AsyncTask.Status.RUNNING) {
                    resetPinTask.cancel(true);
                    resetPinTask.execute(resetPinUrl);
                } else {
                    resetPinTask.execute(resetPinUrl);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setCancelable(false);
            try {
                builder.setTitle("Oops!");
                if ((statuscode == -3901607) || (statuscode == -3901608)) {
                    builder.setMessage("Invalid OTP\nError code : " + (statuscode % 1000) * -1);
                } else {
                    builder.setMessage("Please try after some time!\nError code : " + (statuscode % 1000) * -1);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            builder.setPositiveButton("Okay", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                }
            });
            AlertDialog alert = builder.create();
            alert.show();
            final Button positive = alert.getButton(DialogInterface.BUTTON_POSITIVE);
            positive.setAllCaps(false);
        }
    }

    /**
     * Decides whether a sign-up OTP was sent. statusCode 1000 opens OTPVerification under request
     * code 2, and any other code, including 0 when the key is missing, shows the error alert with
     * the three-digit code.
     */
    private void handleSignupOtpResponse(JSONObject response) {

        int statuscode = 0;
        try {
            statuscode = response.getInt("statusCode");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        if (statuscode == 1000) {
            Intent otpIntent = new Intent(Screen1.this, OTPVerification.class);
            otpIntent.putExtra("from", "signup");
            otpIntent.putExtra("mobnum", mobileInput.getText().toString());
            otpIntent.putExtra("ccode", countryCodePicker.getSelectedCountryCode());
            // Request code 2 routes the OTP back to the verify branch. With registerMode already
            // true, a verified 200 reply there posts the signup PIN to registerUrl.
            startActivityForResult(otpIntent, 2);
        } else {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setCancelable(false);
            try {
                builder.setTitle("Oops!");
                if ((statuscode == -3901607) || (statuscode == -3901608)) {
                    builder.setMessage("Invalid OTP\nError code : " + (statuscode % 1000) * -1);
                } else {
                    builder.setMessage("Please try after some time!\nError code : " + (statuscode % 1000) * -1);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            builder.setPositiveButton("Okay", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                }
            });
            AlertDialog alert = builder.create();
            alert.show();
            final Button positive = alert.getButton(DialogInterface.BUTTON_POSITIVE);
            positive.setAllCaps(false);
        }
    }

    /**
     * Each request code gets the same test: writeContacts, readContacts, recordAudio, phoneState
     * and blueTooth must all be granted. The SMS results at positions 0 to 2 and storage at
     * position 6 are not part of it. An empty grantResults, which comes back when the request is
     * interrupted, does nothing.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // indices follow the order of the requested permission arrays
        switch (requestCode) {
            case 5: {
                if (grantResults.length > 0) {
                    // Positions 3, 4, 5, 7 and 8 are WRITE_CONTACTS, READ_CONTACTS, RECORD_AUDIO,
                    // READ_PHONE_STATE and BLUETOOTH_ADMIN in each of the three request arrays.
                    boolean writeContacts = grantResults[3] == PackageManager.PERMISSION_GRANTED;
                    boolean readContacts = grantResults[4] == PackageManager.PERMISSION_GRANTED;
                    boolean recordAudio = grantResults[5] == PackageManager.PERMISSION_GRANTED;
                    boolean phoneState = grantResults[7] == PackageManager.PERMISSION_GRANTED;
                    boolean blueTooth = grantResults[8] == PackageManager.PERMISSION_GRANTED;

                    // Once granted, the OTP send that sendOtp deferred is done here with the same
                    // address building and server-specific arguments.
                    if (writeContacts && readContacts && recordAudio && phoneState && blueTooth) {

                        String ip;

                        final AppPreferences appPrefManager = new AppPreferences(Screen1.this);

                        if (appPrefManager.getSwitchIpData().get("switchip").toLowerCase().contains("http")) {
                            if (appPrefManager.getSwitchPortData().get("switchport") == 0) {
                                ip = appPrefManager.getSwitchIpData().get("switchip") + "/";
                            } else {
                                ip = appPrefManager.getSwitchIpData().get("switchip") + ":" + appPrefManager.getSwitchPortData().get("switchport") + "/";
                            }
                        } else {
                            if (appPrefManager.getSwitchPortData().get("switchport") == 0) {
                                ip = "https://" + appPrefManager.getSwitchIpData().get("switchip") + "/";
                            } else {
                                ip = "https://" + appPrefManager.getSwitchIpData().get("switchip") + ":" + appPrefManager.getSwitchPortData().get("switchport") + "/";
                            }
                        }
                        showProgress("Requesting OTP...");
                        OtpRequestTask otpRequestTask = new OtpRequestTask(new JsonResultListener() {
                            @Override
                            public void onJsonReceived(JSONObject result) {
                                progressDialog.dismiss();
                                if (result != null) {
                                    // Reads the registerMode field because this callback has no
                                    // access to sendOtp's parameter, which is why sendOtp sets the
                                    // field before it checks permissions.
                                    if (registerMode) {
                                        handleSignupOtpResponse(result);
                                    } else {
                                        int statuscode = 0;
                                        try {
                                            statuscode = result.getInt("statusCode");
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }

                                        if (statuscode == 1000) {
                                            Intent otpIntent = new Intent(Screen1.this, OTPVerification.class);
                                            otpIntent.putExtra("from", "FORGOT");
                                            otpIntent.putExtra("mobnum", mobileInput.getText().toString());
                                            otpIntent.putExtra("ccode", countryCodePicker.getSelectedCountryCode());
                                            startActivityForResult(otpIntent, 4);
                                        } else {
                                            AlertDialog.Builder builder = new AlertDialog.Builder(Screen1.this);
                                            builder.setCancelable(false);
                                            try {
                                                builder.setTitle("Oops!");
                                                if ((statuscode == -3901607) || (statuscode == -3901608)) {
                                                    builder.setMessage("Invalid OTP\nError code : " + (statuscode % 1000) * -1);
                                                } else {
                                                    builder.setMessage("Please try after some time!\nError code : " + (statuscode % 1000) * -1);
                                                }
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                            }
                                            builder.setPositiveButton("Okay", new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialogInterface, int i) {
                                                }
                                            });
                                            AlertDialog alert = builder.create();
                                            alert.show();
                                            final Button positive = alert.getButton(DialogInterface.BUTTON_POSITIVE);
                                            positive.setAllCaps(false);
                                        }
                                    }
                                } else {
                                    showAlertDialog("Please try after sometime...", getString(R.string.app_name) + " Warning");
                                }
                            }
                        });
                        if (appPrefManager.isNewServer()) {
                            otpRequestTask.execute(ip + "ott/ott.jsp?", 5, "sendOTP", countryCodePicker.getSelectedCountryCode() + mobileInput.getText().toString(), appPrefManager.getDomain());
                        } else {
                            otpRequestTask.execute(ip + "ott/ott.jsp?", 0, "sendOTP", countryCodePicker.getSelectedCountryCode() + mobileInput.getText().toString());
                        }
                    } else {
                        // After a denial the request is offered again only when the system would
                        // show a rationale for contacts, audio or phone state. After a permanent
                        // denial no dialog appears and the user stays on this screen.
                        if (Build.VERSION.SDK_INT >= 23 && (shouldShowRequestPermissionRationale(Manifest.permission.WRITE_CONTACTS) || shouldShowRequestPermissionRationale(Manifest.permission.RECORD_AUDIO) || shouldShowRequestPermissionRationale(Manifest.permission.READ_PHONE_STATE))) {
                            showAlertWithAction("You need to allow access to all the permissions",
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            if (Build.VERSION.SDK_INT >= 23) {
                                                requestOtpPermissions();
                                            }
                                        }
                                    });
                        }
                    }
                }
                break;
            }
            // Code 3 comes from the PIN-login button. Once the checked permissions are granted,
            // the login is repeated with the PIN captured when the button was pressed.
            case 3:
                if (grantResults.length > 0) {
                    boolean writeContacts = grantResults[3] == PackageManager.PERMISSION_GRANTED;
                    boolean readContacts = grantResults[4] == PackageManager.PERMISSION_GRANTED;
                    boolean recordAudio = grantResults[5] == PackageManager.PERMISSION_GRANTED;
                    boolean phoneState = grantResults[7] == PackageManager.PERMISSION_GRANTED;
                    boolean blueTooth = grantResults[8] == PackageManager.PERMISSION_GRANTED;
                    if (writeContacts && readContacts && recordAudio && phoneState && blueTooth) {  //permission granted
                        if (networkChecker.isConnected()) {
                            try {
                                requestParams = new JSONObject();
                                requestParams.put("category_id", getString(R.string.category_id));
                                requestParams.put("country_code", countryCodePicker.getSelectedCountryCode());
                                requestParams.put("mobile_number", mobileInput.getText().toString());
                                requestParams.put("pin_number", pin);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            // A new LoginTask is created for every attempt, because an AsyncTask
                            // instance can be executed only once.
                            loginTask = new LoginTask();
                            if (loginTask.getStatus() == AsyncTask.Status.RUNNING) {
                                loginTask.cancel(true);
                                loginTask.execute(loginUrl);
                            } else {
                                loginTask.execute(loginUrl);
                            }
                        } else {
                            showAlertDialog("No Internet Connection!", "Oops!");
                        }
                    } else {             //permission denied
                        if (Build.VERSION.SDK_INT >= 23 && (shouldShowRequestPermissionRationale(Manifest.permission.WRITE_CONTACTS) || shouldShowRequestPermissionRationale(Manifest.permission.RECORD_AUDIO) || shouldShowRequestPermissionRationale(Manifest.permission.READ_PHONE_STATE))) {
                            showAlertWithAction("You need to allow access to all the permissions",
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            if (Build.VERSION.SDK_INT >= 23) {
                                                requestContactPermissions();
                                            }
                                        }
                                    });
                        }
                    }
                }
                break;
            // Code 1 retries a sign-up OTP send. Its reply always goes to handleSignupOtpResponse
            // whatever registerMode holds.
            case 1:
                if (grantResults.length > 0) {
                    boolean writeContacts = grantResults[3] == PackageManager.PERMISSION_GRANTED;
                    boolean readContacts = grantResults[4] == PackageManager.PERMISSION_GRANTED;
                    boolean recordAudio = grantResults[5] == PackageManager.PERMISSION_GRANTED;
                    boolean phoneState = grantResults[7] == PackageManager.PERMISSION_GRANTED;
                    boolean blueTooth = grantResults[8] == PackageManager.PERMISSION_GRANTED;

                    if (writeContacts && readContacts && recordAudio && phoneState && blueTooth) {  //permission granted
                        if (networkChecker.isConnected()) {
                            String ip;
                            AppPreferences appPrefManager = new AppPreferences(Screen1.this);
                            if (appPrefManager.getSwitchIpData().get("switchip").toLowerCase().contains("http")) {
                                if (appPrefManager.getSwitchPortData().get("switchport") == 0) {
                                    ip = appPrefManager.getSwitchIpData().get("switchip") + "/";
                                } else {
                                    ip = appPrefManager.getSwitchIpData().get("switchip") + ":" + appPrefManager.getSwitchPortData().get("switchport") + "/";
                                }
                            } else {
                                if (appPrefManager.getSwitchPortData().get("switchport") == 0) {
                                    ip = "https://" + appPrefManager.getSwitchIpData().get("switchip") + "/";
                                } else {
                                    ip = "https://" + appPrefManager.getSwitchIpData().get("switchip") + ":" + appPrefManager.getSwitchPortData().get("switchport") + "/";
                                }
                            }

                            showProgress("Requesting OTP...");
                            OtpRequestTask otpRequestTask = new OtpRequestTask(new JsonResultListener() {
                                @Override
                                public void onJsonReceived(JSONObject result) {
                                    progressDialog.dismiss();
                                    if (result != null) {
                                        handleSignupOtpResponse(result);
                                    } else {
                                        showAlertDialog("Please try after sometime...", getString(R.string.app_name) + " Warning");
                                    }
                                }
                            });
                            if (appPrefManager.isNewServer()) {
                                otpRequestTask.execute(ip + "ott/ott.jsp?", 5, "sendOTP", countryCodePicker.getSelectedCountryCode() + mobileInput.getText().toString(), appPrefManager.getDomain());
                            } else {
                                otpRequestTask.execute(ip + "ott/ott.jsp?", 0, "sendOTP", countryCodePicker.getSelectedCountryCode() + mobileInput.getText().toString());
                            }
                        } else {
                            showAlertDialog("No Internet Connection!", "Oops!");
                        }
                    } else {             //permission denied
                        // Unlike codes 3 and 5, this rationale check also includes external
                        // storage.
                        if (Build.VERSION.SDK_INT >= 23 && (shouldShowRequestPermissionRationale(Manifest.permission.WRITE_CONTACTS) || shouldShowRequestPermissionRationale(Manifest.permission.RECORD_AUDIO) || shouldShowRequestPermissionRationale(Manifest.permission.READ_EXTERNAL_STORAGE) || shouldShowRequestPermissionRationale(Manifest.permission.READ_PHONE_STATE))) {
                            showAlertWithAction("You need to allow access to all the permissions",
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            if (Build.VERSION.SDK_INT >= 23) {
                                                requestBasePermissions();
                                            }
                                        }
                                    });
                        }
                    }
                }
        }
    }

    /**
     * Posts requestParams to checkUserUrl. Depending on customer_exists, onPostExecute sets up
     * either the PIN login button or the registration form.
     */
    private class CheckUserTask extends AsyncTask<String, Void, Void> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Runs on the main thread before the background work, so the spinner is up before the
            // network call starts.
            progressDialog = new ProgressDialog(Screen1.this);
            progressDialog.setMessage("Please wait...");
            progressDialog.setCancelable(false);
            progressDialog.show();
        }

        @Override
        protected Void doInBackground(String... params) {
            // Spaces and newlines in the URL become %20 before posting. For example, a base URL
            // with a trailing space gives %20/api/check-user.
            params[0] = params[0].replace(" ", "%20");
            params[0] = params[0].replace("\n", "%20");
            // postJson runs off the main thread here. A null reply skips parsing and leads to the
            // generic retry alert in onPostExecute.
            response = JsonRequester.postJson(params[0], requestParams);
            if (response != null) {
                try {
                    customerExists = response.getString("customer_exists");
                    customerExistsMessage = response.getString("message");
                } catch (JSONException e) {
                    Log.e("Error", e.getMessage());
                    e.printStackTrace();
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            progressDialog.dismiss();
            if (response != null) {
                // Compared with the literal "true". Any other value, such as "false", switches the
                // form to registration.
                if (customerExists.equals("true")) {
                    pinInput.setVisibility(View.VISIBLE);
                    loginButton.setVisibility(View.VISIBLE);
                    pinInput.requestFocus();
                    // Rebinds loginButton from the promo request to a PIN login. pin is read at
                    // click time, and on API 23 and above, missing permissions defer the login to
                    // request code 3.
                    loginButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            pin = pinInput.getText().toString();
                            if (Build.VERSION.SDK_INT >= 23) {
                                if (!hasAllPermissions()) {
                                    requestContactPermissions();
                                } else {  //permission is granted
                                    try {
                                        requestParams = new JSONObject();
                                        requestParams.put("category_id", getString(R.string.category_id));
                                        requestParams.put("country_code", countryCodePicker.getSelectedCountryCode());
                                        requestParams.put("mobile_number", mobileInput.getText().toString());
                                        requestParams.put("pin_number", pin);
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }

                                    loginTask = new LoginTask();
                                    if (loginTask.getStatus() == AsyncTask.Status.RUNNING) {
                                        loginTask.cancel(true);
                                        loginTask.execute(loginUrl);
                                    } else {
                                        loginTask.execute(loginUrl);
                                    }
                                }
                            } else {
                                try {
                                    requestParams = new JSONObject();
                                    requestParams.put("category_id", getString(R.string.category_id));
                                    requestParams.put("country_code", countryCodePicker.getSelectedCountryCode());
                                    requestParams.put("mobile_number", mobileInput.getText().toString());
                                    requestParams.put("pin_number", pin);
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }

                                loginTask = new LoginTask();
                                if (loginTask.getStatus() == AsyncTask.Status.RUNNING) {
                                    loginTask.cancel(true);
                                    loginTask.execute(loginUrl);
                                } else {
                                    loginTask.execute(loginUrl);
                                }
                            }
                        }
                    });
                } else {

                    // Unregistered numbers get both PIN fields and the register button. The
                    // forgot-PIN link is hidden, because there is no PIN to reset yet.
                    showAlertDialog("You need to register!", getString(R.string.app_name) + " Message");
                    pinInput.setSelection(pinInput.getText().length());
                    pinInput.setVisibility(View.VISIBLE);
                    pinInput.setSelection(pinInput.getText().length());
                    confirmPinInput.setVisibility(View.VISIBLE);
                    registerButton.setVisibility(View.VISIBLE);
                    loginButton.setVisibility(View.GONE);
                    forgotPasswordText.setVisibility(View.GONE);
                    pinInput.requestFocus();
                    registerButton.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            // signupPin is trimmed when captured, while the checks below compare
                            // the untrimmed field texts, apart from the length test.
                            signupPin = pinInput.getText().toString().trim();
                            if (pinInput.getText().toString().length() == 0) {
                                pinInput.setError("Enter PIN");
                                pinInput.setSelection(pinInput.getText().length());
                                confirmPinInput.setError(null);
                            } else if (confirmPinInput.getText().toString().length() == 0) {
                                confirmPinInput.setError("Re-enter PIN");
                                confirmPinInput.setSelection(confirmPinInput.getText().length());
                                pinInput.setError(null);
                            } else if (pinInput.getText().toString().trim().length() < 4) {
                                pinInput.setError("PIN length should be four digits");
                                confirmPinInput.setError("PIN length should be four digits");
                            } else if (!pinInput.getText().toString().equalsIgnoreCase(confirmPinInput.getText().toString())) {
                                confirmPinInput.setError("PIN mismatch found");
                                confirmPinInput.setSelection(confirmPinInput.getText().length());
                                pinInput.setError(null);
                            } else if (countryCodePicker.getSelectedCountryCode().equalsIgnoreCase("971")) {
                                if ((mobileInput.getText().toString().trim().length() != 9) || mobileInput.getText().toString().trim().startsWith("0")) {
                                    mobileInput.setError("Enter a valid mobile number!");
                                    mobileInput.setSelection(mobileInput.getText().length());
                                } else {
                                    mobileInput.setError(null);
                                    sendOtp(true);
                                }
                            } else {
                                mobileInput.setError(null);
                                sendOtp(true);
                            }
                        }
                    });
                }
            } else {
                showAlertDialog("Please try after sometime...", getString(R.string.app_name) + " Warning");
            }
        }
    }

    /**
     * Posts the number and PIN to loginUrl. A "true" status then fetches the SIP credentials from
     * the switch with getCredentials and passes them to handleLoginResponse.
     */
    private class LoginTask extends AsyncTask<String, Void, Void> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = new ProgressDialog(Screen1.this);
            progressDialog.setMessage("Login...");
            progressDialog.setCancelable(false);
            progressDialog.show();
        }

        @Override
        protected Void doInBackground(String... params) {
            params[0] = params[0].replace(" ", "%20");
            params[0] = params[0].replace("\n", "%20");
            response = JsonRequester.postJson(params[0], requestParams);
            if (response != null) {
                try {
                    loginStatus = response.getString("status");
                    loginMessage = response.getString("message");
                } catch (JSONException e) {
                    Log.e("Error", e.getMessage());
                    e.printStackTrace();
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            progressDialog.dismiss();
            if (response != null) {
                // Only a status of "true" continues to the switch. Any other status, including a
                // failed PIN, shows Enter Correct Pin and returns focus to the PIN field.
                if (loginStatus.equals("true")) {
                    String ip;
                    AppPreferences appPrefManager = new AppPreferences(Screen1.this);
                    if (appPrefManager.getSwitchIpData().get("switchip").toLowerCase().contains("http")) {
                        if (appPrefManager.getSwitchPortData().get("switchport") == 0) {
                            ip = appPrefManager.getSwitchIpData().get("switchip") + "/";
                        } else {
                            ip = appPrefManager.getSwitchIpData().get("switchip") + ":" + appPrefManager.getSwitchPortData().get("switchport") + "/";
                        }
                    } else {
                        if (appPrefManager.getSwitchPortData().get("switchport") == 0) {
                            ip = "https://" + appPrefManager.getSwitchIpData().get("switchip") + "/";
                        } else {
                            ip = "https://" + appPrefManager.getSwitchIpData().get("switchip") + ":" + appPrefManager.getSwitchPortData().get("switchport") + "/";
                        }
                    }

                    // Replaces the field with a new spinner for the switch call. The OTP listener
                    // dismisses that new instance, not the login one already dismissed above.
                    showProgress("Please wait...");
                    OtpRequestTask otpRequestTask = new OtpRequestTask(new JsonResultListener() {
                        @Override
                        public void onJsonReceived(JSONObject result) {
                            progressDialog.dismiss();
                            if (result != null) {
                                handleLoginResponse(result);
                            } else {
                                showAlertDialog("Please try after sometime...", getString(R.string.app_name) + " Warning");
                            }
                        }
                    });
                    // The same getCredentials action as in the reset path, but with no OTP
                    // argument, and with action code 5 or 0 depending on the server type.
                    if (appPrefManager.isNewServer()) {
                        otpRequestTask.execute(ip + "ott/ott.jsp?", 5, "getCredentials", countryCodePicker.getSelectedCountryCode() + mobileInput.getText().toString(), appPrefManager.getDomain());
                    } else {
                        otpRequestTask.execute(ip + "ott/ott.jsp?", 0, "getCredentials", countryCodePicker.getSelectedCountryCode() + mobileInput.getText().toString());
                    }
                } else {
                    showAlertDialog("Enter Correct Pin", getString(R.string.app_name) + " Warning");
                    pinInput.requestFocus();
                }
            } else {
                showAlertDialog("Please try after sometime...", getString(R.string.app_name) + " Warning");
            }
        }
    }

    /**
     * Posts requestParams to whichever URL it is given, resetPinUrl for a reset or registerUrl for
     * a registration. On a "true" status it saves the credentials already held in userCredentials
     * and opens the dialer.
     */
    private class ResetPinTask extends AsyncTask<String, Void, Void> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = new ProgressDialog(Screen1.this);
            progressDialog.setMessage("Please wait...");
            progressDialog.setCancelable(false);
            progressDialog.show();
        }

        @Override
        protected Void doInBackground(String... params) {
            params[0] = params[0].replace(" ", "%20");
            params[0] = params[0].replace("\n", "%20");
            response = JsonRequester.postJson(params[0], requestParams);
            if (response != null) {
                try {
                    resetPinStatus = response.getString("status");
                    resetPinMessage = response.getString("message");
                } catch (JSONException e) {
                    Log.e("Error", e.getMessage());
                    e.printStackTrace();
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            progressDialog.dismiss();
            if (response != null) {
                // Both callers set userCredentials before executing this task, so the saved login
                // comes from the switch or promo reply, not from this response.
                if (resetPinStatus.equals("true")) {
                    try {
                        sessionManager.saveLogin(userCredentials.getString("subscriberId"), userCredentials.getString("password"), "0", countryCodePicker.getSelectedCountryCode(), mobileInput.getText().toString(), "false");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    Intent dialerIntent = new Intent(Screen1.this, DialerActivity.class);
                    startActivity(dialerIntent);
                    finish();
                } else {
                    // A failure shows the server's own message. If the message key was missing it
                    // is still null here, and the alert shows no message.
                    showAlertDialog(resetPinMessage, getString(R.string.app_name) + " Warning");
                }
            } else {
                showAlertDialog("Please try after sometime...", getString(R.string.app_name) + " Warning");
            }
        }
    }

    /**
     * Note the argument order, message first and title second. The alert cannot be cancelled and
     * has one Okay button that only closes it.
     */
    private void showAlertDialog(String msg, String title) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setCancelable(false);
        builder.setTitle(title);
        builder.setMessage(msg);
        builder.setPositiveButton("Okay", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
            }
        });
        AlertDialog alert = builder.create();
        alert.show();
        // getButton returns the button only after show() has created the dialog's views, so this
        // call must stay after show.
        final Button positive = alert.getButton(DialogInterface.BUTTON_POSITIVE);
        positive.setAllCaps(false);
    }

    /**
     * Unlike showAlertDialog, this one can be cancelled and has no title. The caller's listener
     * runs on Okay, which the permission handler uses to ask for permissions again.
     */
    private void showAlertWithAction(String msg, DialogInterface.OnClickListener clickListener) {
        new AlertDialog.Builder(Screen1.this)
                .setMessage(msg)
                .setPositiveButton("Okay", clickListener)
                .create().show();
    }

    /**
     * Replaces progressDialog with a new non-cancellable spinner. The caller's completion listener
     * must dismiss it, because nothing else holds this instance.
     */
    public void showProgress(String msg) {
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(msg);
        progressDialog.setCancelable(false);
        progressDialog.show();
    }
}
