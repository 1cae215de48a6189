/*
 * Opens the dialer with a stored login, opens the side menu from its button, and checks the five
 * menu items. For each item it checks the screen that item starts. For Logout it also checks that
 * `LinphoneService` is stopped, the stored country code is emptied and the dialer finishes. Each
 * item click is followed by `awaitStarted`, which yields the intent that click started, so clicks
 * and checks must alternate in this order.
 */
package org.norrira.menu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.widget.ListView;

import org.junit.Test;
import org.norrira.AppTestCase;
import org.norrira.LinphoneService;
import org.norrira.R;
import org.norrira.activities.DialerActivity;
import org.norrira.assistant.TestActivity;
import org.norrira.navigation.AppPreferences;
import org.norrira.navigation.ChangePinActivity;
import org.norrira.navigation.Screen1;
import org.robolectric.Robolectric;

public class SideMenuFragmentTest extends AppTestCase {

    @Test
    public void menuButtonOpensTheMenuWhoseItemsOpenTheirScreensAndLogoutSignsOut() {
        startLinphoneService();
        new AppPreferences(app).saveLogin("7001", "secret", "5", "91", "9876543210", "false");
        DialerActivity dialer = Robolectric.buildActivity(DialerActivity.class).setup().get();
        // The fragment is looked up in `side_menu_container` so the test can ask it whether the
        // menu is open.
        SideMenuFragment menu = (SideMenuFragment) dialer.getSupportFragmentManager().findFragmentById(R.id.side_menu_container);
        dialer.findViewById(R.id.side_menu_button).performClick();
        // The drawer's slide moves on in computeScroll, that is, as the window is drawn.
        Canvas canvas = new Canvas(Bitmap.createBitmap(320, 480, Bitmap.Config.ARGB_8888));
        // Each poll draws the window once, so the wait ends only after enough frames for the slide
        // to finish.
        await("the side menu", () -> {
            dialer.getWindow().getDecorView().draw(canvas);
            return menu.isMenuOpen();
        });

        ListView items = dialer.findViewById(R.id.item_list);
        String[] labels = {"Home", "Recharge", "Refresh", "Change PIN", "Logout"};
        assertEquals(labels.length, items.getAdapter().getCount());
        for (int i = 0; i < labels.length; i++) {
            // Labels are read through the adapter items' `toString`, so both order and text must
            // match.
            assertEquals(labels[i], items.getAdapter().getItem(i).toString());
        }

        // A null view is enough; position and id both equal the item's index.
        items.performItemClick(null, 0, 0);
        assertEquals(DialerActivity.class.getName(), awaitStarted().getComponent().getClassName());
        items.performItemClick(null, 1, 1);
        Intent recharge = awaitStarted();
        assertEquals(TestActivity.class.getName(), recharge.getComponent().getClassName());
        // Recharge and Refresh open the same `TestActivity`, and only the hide extra tells them
        // apart: absent for Recharge, "true" for Refresh.
        assertNull(recharge.getStringExtra("hide"));
        items.performItemClick(null, 2, 2);
        Intent refresh = awaitStarted();
        assertEquals(TestActivity.class.getName(), refresh.getComponent().getClassName());
        assertEquals("true", refresh.getStringExtra("hide"));
        items.performItemClick(null, 3, 3);
        assertEquals(ChangePinActivity.class.getName(), awaitStarted().getComponent().getClassName());

        items.performItemClick(null, 4, 4);
        assertEquals(Screen1.class.getName(), awaitStarted().getComponent().getClassName());
        // Logout stops the `LinphoneService` that the test started at the top.
        assertEquals(LinphoneService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        // The launcher routes to Screen1 when no country code is stored.
        assertEquals("", new AppPreferences(app).getLoginData().get("CountryCode"));
        // Logout ends the dialer as well as starting `Screen1`.
        assertTrue(dialer.isFinishing());
    }
}
