/*
 * Collects a one-time code for a number passed in by the caller and hands it back as the activity
 * result. A three-minute countdown starts on open; when it ends, or after an error dialog, the
 * resend and sign-up links appear. Verify returns the typed code under "otp_value" with RESULT_OK,
 * sign-up returns RESULT_CANCELED, and back is blocked. Resend builds a server base from the
 * stored switch IP and port, runs OtpRequestTask, and on status 1000 restarts the countdown and
 * hides the links again.
 */
package org.norrira.navigation;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.google.android.material.textfield.TextInputLayout;

import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;
import org.norrira.R;

public class OTPVerification extends AppCompatActivity {
    ProgressDialog progressDialog;
    public EditText otpInput;
    /**
     * resendButton, verifyButton and signupButton are TextViews used as tappable links.
     */
    TextView resendButton, timerText, verifyButton, signupButton, destinationText,toolbarTitle,creditText;
    String mobileNumber, countryCode;
    Toolbar toolbar;
    TextInputLayout errorLayout;
    ConnectivityChecker connectivity;
    private OtpCountDownTimer timer;
    private boolean timerRunning = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Thread.setDefaultUncaughtExceptionHandler(new CrashHandler(this));


        setContentView(R.layout.activity_otp);

        progressDialog = new ProgressDialog(this);
        timerText = findViewById(R.id.timer);
        resendButton = findViewById(R.id.resendotp);
        verifyButton = findViewById(R.id.verify);
        signupButton = findViewById(R.id.newsignup);
        errorLayout = findViewById(R.id.err);
        destinationText = findViewById(R.id.dest_number);
        otpInput = findViewById(R.id.edt_otp1);
        toolbarTitle = findViewById(R.id.toolbarname);
        creditText = findViewById(R.id.creditbalance);
        toolbar =   findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        toolbar.setVisibility(View.VISIBLE);
        toolbarTitle.setText("OTP Verification");
        creditText.setVisibility(View.GONE);
        getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        getSupportActionBar().setDisplayShowTitleEnabled(false);

        // The caller must supply the country code under "ccode" and the number under "mobnum";
        // both feed the display and the resend request.
        countryCode = getIntent().getStringExtra("ccode");
        mobileNumber = getIntent().getStringExtra("mobnum");


        // Shown as country code and number separated by a space, e.g. "91 9876543210".
        destinationText.setText(countryCode+" "+mobileNumber);
        connectivity = new ConnectivityChecker(OTPVerification.this);


        // Both links start hidden; they appear when the countdown finishes, when a resend starts,
        // or after a dialog's Okay.
        resendButton.setVisibility(View.GONE);
        signupButton.setVisibility(View.GONE);
        // Underlines each link's own layout text across its full length.
        SpannableString resendText = new SpannableString(resendButton.getText().toString());
        resendText.setSpan(new UnderlineSpan(), 0, resendText.length(), 0);
        resendButton.setText(resendText);
        SpannableString signupText = new SpannableString(signupButton.getText().toString());
        signupText.setSpan(new UnderlineSpan(), 0, signupText.length(), 0);
        signupButton.setText(signupText);

        // 180000 ms is three minutes, ticking once per second; onTick replaces this initial text
        // with an hh:mm:ss value.
        timer = new OtpCountDownTimer(180000L, 1000L);
        timerText.setText(String.valueOf(180000));
        if (!timerRunning) {
            timer.start();
            timerRunning = true;
        } else
            {
            timer.cancel();
            timerRunning = false;
        }


        verifyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // An input of only spaces counts as empty, but the code returned is the untrimmed
                // text.
                if (otpInput.getText().toString().trim().length() == 0)
                    {
                    errorLayout.setError("Enter the OTP value");
                } else {
                    try {
                        // Hiding the keyboard is best effort; with no focused view getCurrentFocus
                        // returns null and the resulting exception is caught and printed.
                        InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
                        inputMethodManager.hideSoftInputFromWindow(OTPVerification.this.getCurrentFocus().getWindowToken(), 0);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    Intent intent = new Intent();
                    intent.putExtra("otp_value", otpInput.getText().toString());
                    // The code goes back to the caller as the result; this screen does not check
                    // it.
                    setResult(RESULT_OK, intent);
                    finish();
                }
            }
        });

        signupButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent();
                // Signals the caller with RESULT_CANCELED and no extras.
                setResult(RESULT_CANCELED, intent);
                finish();
            }
        });


        resendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                timerRunning = false;
                if (connectivity.isConnected())
                {
                    String base = "";
                    AppPreferences prefs = new AppPreferences(OTPVerification.this);
                    String switchip = prefs.getSwitchIpData().get("switchip");
                    boolean hasScheme = switchip.toLowerCase().contains("http");
                    if (hasScheme)
                    {
                        {
                            int switchPort = prefs.getSwitchPortData().get("switchport");
                            if (switchPort == 0) {
                                base = prefs.getSwitchIpData().get("switchip") + "/";
                            } else {
                                base = prefs.getSwitchIpData().get("switchip") + ":"
                                        + prefs.getSwitchPortData().get("switchport") + "/";
                            }
                        }
                    }
                    else
                    {
                        int switchPort = prefs.getSwitchPortData().get("switchport");
                        if (switchPort == 0) {
                            base = "https://" + prefs.getSwitchIpData().get("switchip") + "/";
                        } else {
                            base = "https://" + prefs.getSwitchIpData().get("switchip") + ":"
                                    + prefs.getSwitchPortData().get("switchport") + "/";
                        }
                    }
                    // The links are shown while the request runs and hidden again only if the
                    // server reports success.
                    resendButton.setVisibility(View.VISIBLE);
                    signupButton.setVisibility(View.VISIBLE);
                    showProgress("Requesting OTP...");

                    AsyncTask<Object, String, JSONObject> task = new OtpRequestTask(new JsonResultListener()
                    {
                        @Override
                        public void onJsonReceived(JSONObject result)
                        {
                            // A null result brings up the generic warning dialog; any JSON object
                            // goes to handleOtpResponse.
                            progressDialog.dismiss();
                            if(result !=null) {
                                handleOtpResponse(result);
                            } else {
                                showDialog("Please try after sometime...", getString(R.string.app_name) + " Warning");
                            }

                        }
                    });



                // The number sent is the country code (digits, no '+') followed by the number:
                // "91" and "9876543210" give "919876543210". New servers also receive the stored
                // domain as an extra argument.
                if(prefs.isNewServer())
                {

                    // The second argument is 5 for new servers and 0 otherwise; the first is the
                    // base followed by the OTP path.
                    task.execute(base + "ott/ott.jsp?", 5, "sendOTP",
                            countryCode +mobileNumber,prefs.getDomain());
                }
                else
                {
                    task.execute(base + "ott/ott.jsp?", 0, "sendOTP",
                            countryCode +mobileNumber);
                }

            }

            else
            {
                // Without connectivity no request is made, and the dialog's Okay shows both links.
                showDialog("No Internet Connection!", "Oops!");

            }


            }
        });






    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The countdown would otherwise go on ticking on the finished screen's views.
        timer.cancel();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            // onBackPressed is empty, so the home button does nothing either.
            onBackPressed();
        }

        return super.onOptionsItemSelected(item);
    }
    @Override
    public void onBackPressed() {
        // Back navigation is disabled on this screen
    }

    /**
     * Not cancelable; Okay shows both links so the user can resend or sign up again.
     */
    private void showDialog(String message, String title) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setCancelable(false);
        builder.setTitle(title);
        builder.setMessage(message);
        builder.setPositiveButton(
                "Okay",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        signupButton.setVisibility(View.VISIBLE);
                        resendButton.setVisibility(View.VISIBLE);
                    }
                });


        AlertDialog alert = builder.create();
        alert.show();
        Button positiveButton = alert.getButton(DialogInterface.BUTTON_POSITIVE);
        positiveButton.setAllCaps(false);

    }
    public void showProgress(String message) {
        progressDialog.setMessage(message);
        progressDialog.setCancelable(false);
        progressDialog.show();
    }
    private void handleOtpResponse(JSONObject response) {
        // The defaults stay when a key is missing, so a response without statusCode is treated as
        // status 0 and gets the generic error dialog.
        int statusCode = 0;
        String msg = "";

        try {
            statusCode = response.getInt("statusCode");
            msg = response.getString("message");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // 1000 is success: cancel then start resets the countdown to the full three minutes and
        // hides both links.
        if (statusCode == 1000) {
            timer.cancel();
            timer.start();
            resendButton.setVisibility(View.GONE);
            signupButton.setVisibility(View.GONE);

        } else {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setCancelable(false);
            try {

                builder.setTitle("Oops!");
                if (statusCode == -3901607||statusCode == -3901608 ) {

                    // The shown error code is the last three digits made positive: Java's % keeps
                    // the sign, so -2005 % 1000 is -5, and times -1 it shows 5.
                    msg = "Invalid OTP\nError code : " + (statusCode % 1000) * -1;
                    builder.setMessage(msg);

                }
                else {
                    builder.setMessage("Please try after some time!\nError code : " + (statusCode % 1000) * -1);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            builder.setPositiveButton(
                    "Okay",
                    new DialogInterface.OnClickListener() {
                        // Shows both links again so the user can retry or use the sign-up link.
                        public void onClick(DialogInterface dialog, int id) {
                            resendButton.setVisibility(View.VISIBLE);
                            signupButton.setVisibility(View.VISIBLE);

                        }
                    });

            AlertDialog alert = builder.create();
            alert.show();
            Button positiveButton = alert.getButton(DialogInterface.BUTTON_POSITIVE);
            positiveButton.setAllCaps(false);

        }
    }
    /**
     * An inner class, so its callbacks can update this activity's timer text and links directly.
     */
    public class OtpCountDownTimer extends CountDownTimer {

        public OtpCountDownTimer(long startTime, long interval) {
            super(startTime, interval);
        }

        @Override
        public void onFinish() {
            // On expiry both links are revealed for a new code or sign-up.
            timerText.setText("0 seconds left");
            signupButton.setVisibility(View.VISIBLE);
            resendButton.setVisibility(View.VISIBLE);
        }

        @Override
        public void onTick(long millisUntilFinished) {
            // Formats the remaining time as hours, minutes and seconds, each minus the larger
            // units: 179000 ms gives 0 h, 2 min and 179 - 120 = 59 s, shown as 00:02:59.
            timerText.setText(String.format("%02d:%02d:%02d",
                    TimeUnit.MILLISECONDS.toHours(millisUntilFinished),
                    TimeUnit.MILLISECONDS.toMinutes(millisUntilFinished) -
                            TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(millisUntilFinished)),
                    TimeUnit.MILLISECONDS.toSeconds(millisUntilFinished) -
                            TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(millisUntilFinished))));
        }
    }



}
