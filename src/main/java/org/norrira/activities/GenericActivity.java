/*
 * Gives activities a base that needs the phone service to be running. onCreate sends the unchanged
 * intent on to LinphoneLauncherActivity and finishes when the service is not ready, and sets
 * redirecting to true so subclasses can skip their own setup. onResume, once the service is ready,
 * passes the display rotation to the core.
 */
package org.norrira.activities;

import android.os.Bundle;
import android.view.Display;
import android.view.Surface;

import org.linphone.core.Core;
import org.linphone.core.tools.Log;
import org.norrira.CoreHolder;
import org.norrira.LinphoneService;

public abstract class GenericActivity extends AppActivity {
    protected boolean redirecting;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        redirecting = false;
        super.onCreate(savedInstanceState);

        if (!LinphoneService.isReady()) {
            // setClass keeps the intent's extras and only changes its target.
            startActivity(getIntent().setClass(this, LinphoneLauncherActivity.class));
            redirecting = true;
            finish();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        if (LinphoneService.isReady()) {
            Display display = getWindowManager().getDefaultDisplay();
            int rawRotation = display.getRotation();
            // The clockwise rotation of the drawn graphics; any value other than 0, 180 and 270
            // degrees counts as 90
            int rotation = 90;
            switch (rawRotation) {
                case Surface.ROTATION_0:
                    rotation = 0;
                    break;
                case Surface.ROTATION_180:
                    rotation = 180;
                    break;
                case Surface.ROTATION_270:
                    rotation = 270;
                    break;
            }
            Log.i("[Generic Activity] Device orientation is " + rotation + " (raw value is " + rawRotation + ")");
            // Turns the rotation into the value passed to setDeviceRotation: 90 becomes 270, 270
            // becomes 90, and 0 stays 0 because of the modulo.
            rotation = (360 - rotation) % 360;
            Core core = CoreHolder.getCore();
            if (core != null) {
                core.setDeviceRotation(rotation);
            }
        }
    }
}
