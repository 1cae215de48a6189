/*
 * Builds the drawer's side menu and routes taps on its entries to other screens. onCreateView
 * fills the list with entries chosen by boolean resources, then adds the Change PIN and Logout
 * entries unconditionally, and the click handler picks a screen from the tapped entry's label. The
 * drawer and its panel are handed in through bindDrawer; until that call, opening and closing do
 * nothing and the open check reports closed.
 */
package org.norrira.menu;

import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RelativeLayout;

import androidx.drawerlayout.widget.DrawerLayout;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.List;

import org.norrira.LinphoneService;
import org.norrira.R;
import org.norrira.activities.DialerActivity;
import org.norrira.assistant.TestActivity;
import org.norrira.navigation.AppPreferences;
import org.norrira.navigation.ChangePinActivity;
import org.norrira.navigation.Screen1;

public class SideMenuFragment extends Fragment {
    private DrawerLayout drawer;
    private RelativeLayout sideMenu;
    private ListView list;


    /**
     * Closes at once, without the slide animation; has no effect before bindDrawer.
     */
    public void closeMenu(){
        setMenuOpen(false, false);
    }

    public boolean isMenuOpen() {
        // False until bindDrawer has supplied a drawer.
        return drawer != null && drawer.isDrawerOpen(Gravity.LEFT);

    }
    public interface SideMenuCallback {
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.side_menu, container, false);
        // Items appear in the order they are added here. Clicks are dispatched by label text, so
        // the strings behind these resources must equal the literals compared in the click handler
        // ("Home", "Recharge", "Refresh", "Change PIN").
        final List<SideMenuItem> data = new ArrayList<SideMenuItem>();
        // Each optional entry is skipped when its boolean resource is true, except Refresh, which
        // is skipped when in-app purchase is enabled.
        if (!getResources().getBoolean(R.bool.hide_assistant_from_side_menu)) {
            data.add(new SideMenuItem(getResources().getString(R.string.menu_home),
                    R.drawable.menu_assistant));
        }




        if (!getResources().getBoolean(R.bool.hide_settings_from_side_menu)) {
            data.add(new SideMenuItem(getResources().getString(R.string.menu_recharge),
                    R.drawable.menu_settings));
        }
        if (!getResources().getBoolean(R.bool.enable_in_app_purchase)) {
            data.add(new SideMenuItem(getResources().getString(R.string.menu_refresh),
                    R.drawable.menu_update));
        }


        data.add(new SideMenuItem(getResources().getString(R.string.menu_change_pin),
                R.drawable.menu_settings));

        data.add(new SideMenuItem(getResources().getString(R.string.menu_logout),
                R.drawable.menu_exit));
        list = (ListView) view.findViewById(R.id.item_list);
        SideMenuAdapter adapter = new SideMenuAdapter(getActivity(), R.layout.side_menu_item_cell, data);
        list.setAdapter(adapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(final AdapterView<?> parent, View view, final int position, final long id) {
                // The adapter's item is a SideMenuItem whose toString returns its label, so this
                // string is the localized menu text, not a fixed key.
                String label = SideMenuFragment.this.list.getAdapter().getItem(position).toString();
                // A label matching no branch starts nothing from this handler.
                if (!label.equals("Logout")) {
                    if (label.equals("Home")) {
                        startActivity(new Intent(getActivity(), DialerActivity.class));
                    } else if (label.equals("Recharge")) {
                        Intent intent = new Intent(SideMenuFragment.this.getActivity(), TestActivity.class);

                        startActivity(intent);

                    } else if (label.equals("Refresh"))
                    {   Intent intent = new Intent(SideMenuFragment.this.getActivity(), TestActivity.class);
                        // Refresh opens the same screen as Recharge and differs only by this
                        // string extra.
                        intent.putExtra("hide", "true");

                        startActivity(intent);
                    }

                    else if (label.equals("Change PIN")) {

                        startActivity(new Intent(getActivity(), ChangePinActivity.class));

                    }
                } else {
                    // Signs out as the recharge screen's sign-up does: no stored number, so the
                    // next launch goes to Screen1 too.
                    new AppPreferences(getActivity()).setCountryAndMobile("", "");
                    // Stops the background LinphoneService before leaving for the start screen.
                    getActivity().stopService(new Intent(getActivity(), LinphoneService.class));
                    // If Screen1 is already in the task, CLEAR_TOP closes the activities above it;
                    // finish() then closes the host activity so back does not return to the
                    // signed-out menu.
                    startActivity(new Intent(getActivity(), Screen1.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
                    getActivity().finish();
                }
            }
        });


        return view;
    }
    /**
     * Must be called before setMenuOpen or isMenuOpen can act; both fields are needed because the
     * drawer opens and closes the panel view itself.
     */
    public void bindDrawer(DrawerLayout drawer, RelativeLayout sideMenu) {
        this.drawer = drawer;
        this.sideMenu = sideMenu;
    }
    public void setMenuOpen(boolean open, boolean animated) {
        // Silently ignored until both the drawer and the panel are bound.
        if (drawer != null && sideMenu != null) {
            if (open) {
                drawer.openDrawer(sideMenu, animated);
            } else {
                drawer.closeDrawer(sideMenu, animated);
            }
        }
    }
    public void onMenuClosed() {
    }
    public void setCallback(SideMenuCallback fragment) {
    }


}
