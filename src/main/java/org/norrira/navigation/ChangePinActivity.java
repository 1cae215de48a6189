/*
 * Lets a signed-in user change their PIN and, separately, upload and mail the call engine's logs.
 * The update button checks the three PIN fields in order, then posts the stored country code and
 * number with the old and new PINs to an endpoint built from the stored base URL. A dialog reports
 * the outcome and leads back to DialerActivity. The log button asks the shared Core to upload its
 * logs; a Core listener, added in onResume and removed in onPause, copies the delivered URL to the
 * clipboard and opens a mail chooser.
 */
package org.norrira.navigation;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.linphone.core.Call;
import org.linphone.core.ChatMessage;
import org.linphone.core.ChatRoom;
import org.linphone.core.Core;
import org.linphone.core.CoreListenerStub;
import org.linphone.core.ProxyConfig;
import org.linphone.core.RegistrationState;
import org.linphone.core.tools.Log;
import org.norrira.CoreHolder;
import org.norrira.R;
import org.norrira.activities.DialerActivity;

public class ChangePinActivity extends AppCompatActivity {

    /**
     * Only onLogCollectionUploadStateChanged acts; the other callbacks are empty. Attached to the
     * Core only while the activity is resumed.
     */
    CoreListenerStub coreListener;
    Button updateButton;
    AppPreferences prefs;
    /**
     * status and message hold the fields of the latest change-pin response.
     */
    String changePinUrl, message, status;
    ImageView back;
    /**
     * Created anew for each request; both the success and error listeners dismiss it.
     */
    ProgressDialog progressDialog;

    @Override
    public void onBackPressed() {
        // Back goes to the dialer explicitly and finishes, instead of returning to whatever screen
        // opened this one.
        Intent intent = new Intent(ChangePinActivity.this, DialerActivity.class);
        startActivity(intent);
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Installs CrashHandler as the process-wide handler for uncaught exceptions on threads
        // without their own handler.
        Thread.setDefaultUncaughtExceptionHandler(new CrashHandler(this));
        setContentView(R.layout.activity_change_pin);

        Window window = getWindow();
        // Translucent status must be cleared and system bar backgrounds enabled for
        // setStatusBarColor to take effect.
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(ContextCompat.getColor(this, R.color.primary));

        prefs = new AppPreferences(this);
        back = findViewById(R.id.back);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(ChangePinActivity.this, DialerActivity.class);
                startActivity(intent);
                finish();
            }
        });


        // Read once here, so a base URL changed later in preferences is not seen until the screen
        // is recreated.
        changePinUrl = prefs.getBaseUrlData().get("baseurl") + "/api/change-pin";
        updateButton = (Button) findViewById(R.id.update);
        final TextView olderror = (TextView) findViewById(R.id.oldpinhint);
        final EditText oldpin = (EditText) findViewById(R.id.edt_otp01);
        final TextView newerror = (TextView) findViewById(R.id.pinhint);
        final EditText newpin = (EditText) findViewById(R.id.edt_otp1);
        final TextView reerror = (TextView) findViewById(R.id.repinhint);
        final EditText repin = (EditText) findViewById(R.id.edt_otp11);


        updateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String oldpins = oldpin.getText().toString();
                String newpins = newpin.getText().toString();
                String repins = repin.getText().toString();

                // Checks run in field order and stop at the first failure; each failing branch
                // sets the error on one hint and clears the other two so only one message shows.
                if(oldpin.getText().toString().length() == 0)
                {

                    olderror.setError("Enter you old PIN");
                    newerror.setError(null);
                    reerror.setError(null);
                }
                else
                {
                    if(newpin.getText().toString().length() == 0)
                    {

                        newerror.setError("Enter you New PIN");
                        reerror.setError(null);
                        olderror.setError(null);

                    }
                    else {
                        if (repin.getText().toString().length() == 0) {

                            reerror.setError("Re-enter PIN");
                            newerror.setError(null);
                            olderror.setError(null);

                        } else {
                            // The comparison ignores letter case, so new and repeated PINs that
                            // differ only in case count as matching.
                            if (!newpins.equalsIgnoreCase(repins)) {
                                Toast.makeText(ChangePinActivity.this, "PIN mismatch found!", Toast.LENGTH_SHORT).show();
                                reerror.setError("PIN mismatch found");
                                newerror.setError(null);
                                olderror.setError(null);
                            } else {
                                try {
                                    // Country code and number come from the stored login data, not
                                    // from this screen.
                                    AppPreferences prefs = new AppPreferences(ChangePinActivity.this);
                                    String mobileNumber = prefs.getLoginData().get("MobNumber");
                                    String countryCode = prefs.getLoginData().get("CountryCode");
                                    changePin(countryCode, mobileNumber, oldpins, newpins);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    }
                }
            }

        });
        Button sendLogButton = findViewById(R.id.send_log);
        sendLogButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // With no Core available the tap does nothing.
                Core core = CoreHolder.getCore();
                if (core != null) {
                    core.uploadLogCollection();
                }

            }
        });
        coreListener = new CoreListenerStub() {

            @Override
            public void onCallStateChanged(Core core, Call call, Call.State state, String message) {
            }

            @Override
            public void onRegistrationStateChanged(
                    Core core,
                    ProxyConfig proxyConfig,
                    RegistrationState state,
                    String message) {
            }

            @Override
            public void onLogCollectionUploadStateChanged(
                    Core core, Core.LogCollectionUploadState state, String info) {
                Log.d("[Main Activity] Log upload state: " + state.toString() + ", info = " + info);
                // Only the Delivered state acts; info then carries the uploaded logs' URL, which
                // is copied and mailed.
                if (state == Core.LogCollectionUploadState.Delivered) {
                    ClipboardManager clipboard =
                            (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                    ClipData clip = ClipData.newPlainText("Logs url", info);
                    clipboard.setPrimaryClip(clip);
                    Toast.makeText(
                            ChangePinActivity.this,
                            getString(R.string.logs_url_copied_to_clipboard),
                            Toast.LENGTH_SHORT)
                            .show();
                    emailLogs(info);
                }

            }

            @Override
            public void onMessageReceived(Core core, ChatRoom chatRoom, ChatMessage message) {
            }

            @Override
            public void onMessageReceivedUnableDecrypt(
                    Core core, ChatRoom chatRoom, ChatMessage message) {
            }

            @Override
            public void onChatRoomRead(Core core, ChatRoom room) {
            }
        };
    }

    @Override
    protected void onDestroy() {
        // By the time the activity is destroyed, onPause has already removed the listener from the
        // Core.
        coreListener = null;
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        Core core = CoreHolder.getCore();
        if (core != null) {
            // Paired with onResume so upload events are handled only while this screen is in the
            // foreground.
            core.removeListener(coreListener);
        }
        super.onPause();
    }

    @Override
    protected void onResume() {
        Core core = CoreHolder.getCore();
        if (core != null) {
            core.addListener(coreListener);
        }
        super.onResume();
    }





    private void showDialog(String message, String title) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // Not cancelable, so the Okay button is the only way out, and it always leads to
        // DialerActivity.
        builder.setCancelable(false);
        builder.setTitle(title);
        builder.setMessage(message);
        builder.setPositiveButton(
                "Okay",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        Intent intent=new Intent(ChangePinActivity.this, DialerActivity.class);
                        startActivity(intent);
                        finish();
                    }
                });

        AlertDialog alert = builder.create();
        alert.show();
        // The positive button exists only after show(), so its text case is changed afterwards.
        Button positiveButton = alert.getButton(DialogInterface.BUTTON_POSITIVE);
        positiveButton.setAllCaps(false);

    }

    public void changePin(final String countryCode, final String mobileNumber, final String pinNumber, final String newpinNumber){


        progressDialog = new ProgressDialog(ChangePinActivity.this);
        progressDialog.setMessage("Please wait...");
        progressDialog.setCancelable(false);
        progressDialog.show();
        // Spaces and line breaks in the stored base URL are percent-encoded as %20 before the URL
        // reaches Volley.
        final String url = changePinUrl.replace(" ", "%20").replace("\n", "%20");
        // A new request queue is created per call, so repeated taps each start their own queue.
        RequestQueue requestQueue= Volley .newRequestQueue(ChangePinActivity.this);
        StringRequest request=new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {

                progressDialog.dismiss();
                try{
                    JSONObject jsonObject= new JSONObject(response);
                    // status is compared as the string "true"; a missing status or message key
                    // throws JSONException and falls into the generic warning below.
                    status =jsonObject.getString("status");
                    message = jsonObject.getString("message");
                    if(status.equals("true")) {
                        showDialog("PIN changed sucessfully!", getString(R.string.app_name)+" Success");
                    } else {
                        showDialog(message, getString(R.string.app_name)+" Warning");
                    }

                }catch (JSONException e){
                    showDialog("Please try after sometime...", getString(R.string.app_name)+" Warning");
                    e.printStackTrace();
                }

            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // On a network or HTTP error the progress dialog closes and the error is only
                // logged; no dialog is shown and the user stays on this screen.
                progressDialog.dismiss();
                android.util.Log.d("Error.Response", String.valueOf(error.getMessage()));

            }
        })
        {

            @Override
            protected Map<String, String> getParams(){
                Map<String, String> params = new HashMap<String, String>();
                // category_id comes from a string resource, so it is fixed per build.
                params.put("category_id",getString(R.string.category_id));
                params.put("country_code", countryCode);
                params.put("mobile_number", mobileNumber);
                params.put("pin_number", pinNumber);
                params.put("new_pin_number", newpinNumber);
                return params;
            }

        };
        requestQueue.add(request);
    }
    /**
     * Opens a chooser for a send intent that carries the logs URL as its text, with the app name
     * plus " Logs" as the subject.
     */
    private void emailLogs(String url) {
        String appName = getString(R.string.app_name);
        Intent emailIntent = new Intent(Intent.ACTION_SEND);
        emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[] {"logs@app.example"});
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, appName + " Logs");
        emailIntent.putExtra(Intent.EXTRA_TEXT, url);
        emailIntent.setType("application/zip");

        try {
            // If no app can handle the send intent, the exception is logged and nothing else
            // happens.
            startActivity(Intent.createChooser(emailIntent, "Send mail..."));
        } catch (android.content.ActivityNotFoundException ex) {

            Log.e(ex);
        }
    }

}
