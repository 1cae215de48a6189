/*
 * Launches the app's launcher activity and loops, each tick creating LinphoneService when the app
 * asks for it and building each app activity the app starts. Once nothing has happened for
 * SETTLED_MS, it dumps the last screen's visible texts and renders that screen to a PNG.
 */
package org.norrira;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app from its manifest's launcher with the web stand-in answering, plays the system
 * (creates LinphoneService when it is started, builds each activity the app starts) until the app
 * settles, then prints that screen's class name and visible texts and saves a picture of it to
 * target/app-start.png. Not part of the test run: `mvn -B -q test -Dtest=AppStart`.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart extends AppTestCase {
    /**
     * Measured in wall-clock time; since await fails after 20 s, the app must stop starting things
     * about 15 s in.
     */
    private static final long SETTLED_MS = 5000;

    @Test
    public void start() throws IOException {
        // Granted before launch so the app's permission checks pass in this run.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_CONTACTS, Manifest.permission.READ_CONTACTS,
                Manifest.permission.RECORD_AUDIO, Manifest.permission.READ_PHONE_STATE, Manifest.permission.BLUETOOTH_ADMIN);
        // One-element arrays let the await lambda replace the current screen and the time of the
        // last change.
        Activity[] screen = {open(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()))};
        long[] lastChange = {System.currentTimeMillis()};
        await("the app to settle", () -> {
            Intent service = shadowOf(app).getNextStartedService();
            // The not-ready check keeps a repeated start request after creation from building a
            // second service.
            if (service != null && LinphoneService.class.getName().equals(service.getComponent().getClassName())
                    && !LinphoneService.isReady()) {
                startLinphoneService();
                lastChange[0] = System.currentTimeMillis();
            }
            Intent started = shadowOf(app).getNextStartedActivity();
            // Intents aimed at other packages are consumed without changing the screen.
            if (started != null && started.getComponent() != null
                    && app.getPackageName().equals(started.getComponent().getPackageName())) {
                screen[0] = open(started);
                lastChange[0] = System.currentTimeMillis();
            }
            // Example: a last change at 3 s ends the wait just past 8 s.
            return System.currentTimeMillis() - lastChange[0] > SETTLED_MS;
        });

        View decor = screen[0].getWindow().getDecorView();
        List<String> texts = new ArrayList<>();
        collectTexts(decor, texts);
        System.out.println("Screen: " + screen[0].getClass().getName());
        for (String text : texts) {
            System.out.println("  " + text);
        }

        // The picture takes the decor view's laid-out size, and PNG ignores the quality value.
        Bitmap picture = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(picture));
        // The target directory must already exist, or FileOutputStream throws.
        File file = new File("target/app-start.png");
        try (OutputStream out = new FileOutputStream(file)) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Picture: " + file.getAbsolutePath());
    }

    private static Activity open(Intent intent) {
        try {
            Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            // setup takes the activity through create, start and resume so its views are laid out.
            return Robolectric.buildActivity(type, intent).setup().get();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void collectTexts(View view, List<String> texts) {
        // A hidden view is skipped along with all its children; visible texts are collected
        // depth-first in layout order.
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectTexts(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }
}
