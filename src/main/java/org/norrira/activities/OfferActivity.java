/*
 * Shows an offer image, loaded with Picasso from the "img" extra, with a close button, as a detour
 * in startup opened by LinphoneLauncherActivity. What close and back do depends on whether this
 * activity is the task root. If it is not, it simply finishes. If it is, close restarts the
 * launcher, and back stops LinphoneService and ends the process after one second. Without a
 * connection it shows the same non-cancelable exit dialog as the launcher.
 */
package org.norrira.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.ImageView;

import com.squareup.picasso.Picasso;

import org.norrira.LinphoneService;
import org.norrira.R;
import org.norrira.navigation.ConnectivityChecker;

public class OfferActivity extends Activity {

    ConnectivityChecker networkChecker;

    ImageView offerView;
    ImageView closeView;
    String imageUrl = "";

    private Handler handler = new Handler();

    /**
     * super.onBackPressed already finishes the activity. In the root case the service is then
     * stopped, and one second later the user is sent home and the process ends.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        if (!isTaskRoot()) {
            finish();
        } else {
            stopService(new Intent(Intent.ACTION_MAIN).setClass(OfferActivity.this, LinphoneService.class));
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
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_offer);
        offerView = findViewById(R.id.offer);
        closeView = findViewById(R.id.close_offer);

        networkChecker = new ConnectivityChecker(this);


        // Without a connection no image is loaded, and the dialog's Okay stops the service and
        // exits the process after one second.
        if (!networkChecker.isConnected()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(OfferActivity.this);
            builder.setCancelable(false);
            builder.setMessage("Please connect to Internet and try again");
            builder.setTitle("No Internet!");
            builder.setPositiveButton("Okay", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface paramDialogInterface, int paramInt) {
                    paramDialogInterface.dismiss();
                    stopService(new Intent(Intent.ACTION_MAIN).setClass(OfferActivity.this, LinphoneService.class));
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
            imageUrl = getIntent().getExtras().getString("img", "");


            closeView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!isTaskRoot()) {
                        finish();
                    } else {
                        // The launcher started here has no "img" extra. Its routeAfterCheck finds
                        // no extras, keeps offerImage empty and goes on with connectAndLaunch, so
                        // it does not return to this screen.
                        Intent intent = new Intent(OfferActivity.this, LinphoneLauncherActivity.class);
                        startActivity(intent);
                        finishAffinity();
                        // The zero animation pair makes the switch back to the launcher show no
                        // transition.
                        overridePendingTransition(0, 0);
                    }
                }
            });

            closeView.setVisibility(View.VISIBLE);

            // Picasso loads and sets the image asynchronously, so the close button can be used
            // before the image appears.
            Picasso.get().load(imageUrl).into(offerView);
        }
    }


}
