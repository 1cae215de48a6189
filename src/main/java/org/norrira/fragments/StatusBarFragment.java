/*
 * Drives the top status bar: it shows SIP registration state from the core, shows the remaining
 * call minutes for a chosen destination country, and opens the side menu or a country picker.
 * onCreateView wires the views and listeners and fills countries. onResume attaches coreListener,
 * replays the current registration state, starts RegistrationChecker and calls fetchMinutes;
 * onPause detaches the listener again. The selected country is stored in AppPreferences as an
 * index into countries. The spinner, the popup and the dialog adapter write that index and
 * fetchMinutes reads it, so every writer must follow that list's order.
 */
package org.norrira.fragments;

import android.app.AlertDialog;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.widget.ListPopupWindow;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.AuthFailureError;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.linphone.core.AuthInfo;
import org.linphone.core.Call;
import org.linphone.core.ChatMessage;
import org.linphone.core.ChatRoom;
import org.linphone.core.Core;
import org.linphone.core.CoreListenerStub;
import org.linphone.core.ProxyConfig;
import org.linphone.core.RegistrationState;
import org.norrira.Application;
import org.norrira.CoreHolder;
import org.norrira.R;
import org.norrira.assistant.TestActivity;
import org.norrira.menu.SideMenuFragment;
import org.norrira.navigation.AppPreferences;
import org.norrira.navigation.ConnectivityChecker;
import org.norrira.navigation.IconTextAdapter;

public class StatusBarFragment extends Fragment {
    private TextView statusText;
    private TextView voicemailCount;
    private ImageView statusLed;
    private ImageView dropdownArrow;
    private CoreListenerStub coreListener;
    private TextView toolbarName;
    private TextView creditBalance;
    private TextView promoCode;
    private ImageView creditCountryFlag;

    /**
     * Only ever dismissed, in fetchMinutes, before a new balance request.
     */
    AlertDialog alertDialog;
    /**
     * Source of the login data (SipRegister, SipBalance, SubscriberId, Password), the promo data
     * and the selected country index.
     */
    AppPreferences preferences;
    ConnectivityChecker connectionChecker;
    Spinner countrySpinner;

    ListPopupWindow countryPopup;

    /**
     * Three fixed rows in the order India, Pakistan, Bangladesh, which differs from the order of
     * countries. For that reason the popup click handler translates each row to its index in
     * countries. The constructor calls getActivity, so it must be created while the fragment is
     * attached.
     */
    public class CountryPopupAdapter extends BaseAdapter {

        private LayoutInflater inflater = null;

        public CountryPopupAdapter() {
            inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        public class PopupItemHolder {
            public TextView nameText;
            public ImageView flagImage;
        }

        @Override
        public int getCount() {
            return 3;
        }

        @Override
        public Object getItem(int position) {
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            PopupItemHolder itemHolder;
            // Row views are recycled: a fresh row gets a holder stored as its tag, and a reused
            // row takes its holder back from that tag, so findViewById runs once per row.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.tabitem, null);
                itemHolder = new PopupItemHolder();

                itemHolder.nameText = (TextView) convertView.findViewById(R.id.name);
                itemHolder.flagImage = (ImageView) convertView.findViewById(R.id.flag);

                convertView.setTag(itemHolder);
            } else
                itemHolder = (PopupItemHolder) convertView.getTag();

            // getCount is 3, so only positions 0 to 2 reach this chain.
            if (position == 0) {
                itemHolder.nameText.setText("India");
                itemHolder.flagImage.setImageResource(R.drawable.ind_flag);
            } else if (position == 1) {
                itemHolder.nameText.setText("Pakistan");
                itemHolder.flagImage.setImageResource(R.drawable.pak_flag);
            } else if (position == 2) {
                itemHolder.nameText.setText("Bangladesh");
                itemHolder.flagImage.setImageResource(R.drawable.ban_flag);
            }

            return convertView;
        }
    }

    /**
     * Holds the dialog from the latest showCountryDialog call. CountryAdapter's row click
     * dismisses the dialog through this field, so it must refer to the dialog on screen.
     */
    AlertDialog countryDialog;

    /**
     * dialCode is sent unchanged as the destination in fetchMinutes, and flag is a drawable id
     * shown in creditCountryFlag.
     */
    class Country {
        String name;
        String dialCode;
        int flag;

        public String getDialCode() {
            return dialCode;
        }

        public void setName(String name) {
            this.name = name;
        }

        public String getName() {
            return name;
        }

        public void setDialCode(String dialCode) {
            this.dialCode = dialCode;
        }

        public int getFlag() {
            return flag;
        }

        public void setFlag(int flag) {
            this.flag = flag;
        }
    }

    /**
     * Rebuilt on each onCreateView and filled by loadCountries; its positions are the stored
     * selected-country index.
     */
    List<Country> countries;

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.status_bar, container, false);

        statusText = (TextView) view.findViewById(R.id.status_text);
        statusLed = (ImageView) view.findViewById(R.id.status_led);
        promoCode = (TextView) view.findViewById(R.id.promocode);
        ImageView sideMenuButton = (ImageView) view.findViewById(R.id.side_menu_button);
        ImageView voicemail = (ImageView) view.findViewById(R.id.voicemail);
        voicemailCount = (TextView) view.findViewById(R.id.voicemail_count);
        creditBalance = view.findViewById(R.id.creditbalance);
        toolbarName = view.findViewById(R.id.toolbarname);
        creditCountryFlag = view.findViewById(R.id.creditcountryflag);
        dropdownArrow = view.findViewById(R.id.dropdown);
        countrySpinner = view.findViewById(R.id.country);

        preferences = new AppPreferences(getActivity());
        HashMap<String, String> promo = preferences.getPromoCodeData();
        // A promo map without the "promocode" key gives null, which the TextView shows as empty
        // text.
        promoCode.setText(promo.get("promocode"));

        toolbarName.setText(getString(R.string.app_name));

        // Tapping the balance opens TestActivity and finishes the host activity, so the user does
        // not come back to it with Back.
        creditBalance.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), TestActivity.class);
                startActivity(intent);
                getActivity().finish();
            }
        });

        ProgressDialog progressDialog = new ProgressDialog(getActivity());

        connectionChecker = new ConnectivityChecker(getActivity());

        sideMenuButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((SideMenuFragment) ((FragmentActivity) getActivity()).getSupportFragmentManager()
                        .findFragmentById(R.id.side_menu_container)).setMenuOpen(true, true);
            }
        });

        // Covers only the case of a core with no proxy configs; the state replay in onResume sets
        // the text for every other case.
        updateRegistrationStatus();

        coreListener = new CoreListenerStub() {
            @Override
            public void onCallStateChanged(Core core, Call call, Call.State state, String message) {
            }

            @Override
            public void onMessageReceived(Core core, ChatRoom room, ChatMessage message) {
            }

            @Override
            public void onMessageReceivedUnableDecrypt(Core core, ChatRoom room, ChatMessage message) {
            }

            @Override
            public void onChatRoomRead(Core core, ChatRoom room) {
            }

            @Override
            public void onRegistrationStateChanged(Core core, ProxyConfig config, RegistrationState state, String message) {
                // States other than Ok, Progress and Failed leave the status text as it was.
                if (state == RegistrationState.Ok) {
                    statusText.setText("Registered");
                    // With phone-number validation enabled, an auth entry found for this config's
                    // realm, username and domain, and on the default domain, makes CoreHolder
                    // refresh the account state. A missing entry is skipped.
                    if (getResources().getBoolean(R.bool.use_phone_number_validation)) {
                        AuthInfo authInfo = core.findAuthInfo(config.getRealm(), config.getIdentityAddress().getUsername(), config.getDomain());
                        if (authInfo != null) {
                            if (authInfo.getDomain().equals(getString(R.string.default_domain))) {
                                CoreHolder.getInstance().updateAccountState();
                            }
                        }
                    }
                } else if (state == RegistrationState.Progress) {
                    statusText.setText("Registering");
                } else if (state == RegistrationState.Failed) {
                    statusText.setText("Registerion Failed");
                }

            }

            @Override
            public void onLogCollectionUploadStateChanged(Core core, Core.LogCollectionUploadState state, String info) {
            }

        };


        String sipRegister = preferences.getLoginData().get("SipRegister");
        String sipBalance = preferences.getLoginData().get("SipBalance");

        // The login data must hold SipRegister, because equals is called on it. Only the exact
        // string "true" shows the balance views; for example, a SipBalance of "45" reads "45
        // mins".
        if (sipRegister.equals("true")) { // if sip is register
            creditBalance.setVisibility(View.VISIBLE);  // then show the balance
            creditCountryFlag.setVisibility(View.VISIBLE);
            dropdownArrow.setVisibility(View.VISIBLE);
            creditBalance.setText(sipBalance + " mins");
        } else {           // otherwise hide the balance
            creditBalance.setVisibility(View.GONE);
            creditCountryFlag.setVisibility(View.GONE);

            dropdownArrow.setVisibility(View.GONE);
            creditBalance.setText("0 mins");
        }

        // The popup hangs from the whole status bar view, runs full width with rows as tall as
        // their content, and is modal.
        countryPopup = new ListPopupWindow(getActivity());
        countryPopup.setAdapter(new CountryPopupAdapter());
        countryPopup.setAnchorView(view);
        countryPopup.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        countryPopup.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        countryPopup.setModal(true);

        countryPopup.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The popup row's country is saved as its position in countries (India 0,
                // Bangladesh 1, Pakistan 2), which fetchMinutes reads, then the balance is
                // fetched again.
                if (position == 0) {
                    preferences.setSelectedCountryPosition(0);
                    fetchMinutes(true);

                } else if (position == 1) {
                    preferences.setSelectedCountryPosition(2);
                    fetchMinutes(true);
                } else if (position == 2) {
                    preferences.setSelectedCountryPosition(1);
                    fetchMinutes(true);
                }

                // Closes the popup after any row click, including positions the chain does not
                // handle.
                countryPopup.dismiss();

            }
        });

        // Both the flag and the arrow open the dialog listing all of countries, not the three-row
        // popup.
        creditCountryFlag.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                showCountryDialog();
            }
        });

        dropdownArrow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showCountryDialog();
            }
        });

        // code and flags are parallel arrays and must keep the same length and order, since the
        // spinner position indexes flags directly; both follow countries, since the position is
        // saved as the selected country position that fetchMinutes reads.
        final String[] code = {"IND", "BAN", "PAK"};
        final int[] flags = new int[]{
                R.drawable.ind_flag,
                R.drawable.ban_flag,
                R.drawable.pak_flag
        };

        countrySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The spinner has three entries, so position is 0 to 2. For example, position 1
                // ("BAN") shows the Bangladesh flag and stores index 1, which is Bangladesh in
                // countries with dial code "8801".
                creditCountryFlag.setImageResource(flags[position]);
                preferences.setSelectedCountryPosition(position);
                fetchMinutes(true);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
        IconTextAdapter countryAdapter = new IconTextAdapter(getActivity(), flags, code,
                R.layout.spinner_custom_layout, "StatusBarFragment");

        countrySpinner.setAdapter(countryAdapter);

        // The list must be filled before fetchMinutes indexes it. onResume runs after
        // onCreateView, so its fetchMinutes call finds the list ready.
        countries = new ArrayList<>();
        loadCountries();

        return view;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Any failure while detaching is swallowed, so pausing always completes.
        try {
            Core core = CoreHolder.getCore();
            if (core != null) {
                core.removeListener(coreListener);
            }
        } catch (Exception e) {
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        Core core = CoreHolder.getCore();
        if (core != null) {
            // The listener is attached only while resumed, which pairs with its removal in
            // onPause.
            core.addListener(coreListener);
            ProxyConfig proxyConfig = core.getDefaultProxyConfig();
            if (proxyConfig != null) {
                // Replays the current state through the listener, so the status text is right at
                // once without waiting for the next state change.
                coreListener.onRegistrationStateChanged(core, proxyConfig, proxyConfig.getState(), null);
            }
        }

        // Starts the polling chain that sets "Registered" once the default proxy config reaches
        // Ok.
        new RegistrationChecker().execute();

        String sipBalance = preferences.getLoginData().get("SipBalance");
        String sipRegister = preferences.getLoginData().get("SipRegister");

        String countryCode = preferences.getLoginData().get("CountryCode");
        String mobileNumber = preferences.getLoginData().get("MobNumber");

        // Repeats the onCreateView check on every resume, so the label picks up a balance stored
        // since then, for example by setSipBalance in fetchMinutes. Like there, it needs
        // SipRegister present in the login data.
        if (sipRegister.equals("true")) { // if sip is register
            creditBalance.setVisibility(View.VISIBLE);  // then show the balance
            creditCountryFlag.setVisibility(View.VISIBLE);
            dropdownArrow.setVisibility(View.VISIBLE);
            creditBalance.setText(sipBalance + " mins");
        } else {           // otherwise hide the balance
            creditBalance.setVisibility(View.GONE);
            creditCountryFlag.setVisibility(View.GONE);
            dropdownArrow.setVisibility(View.GONE);
            creditBalance.setText("2131821646 mins");
            creditBalance.setVisibility(View.GONE);
        }

        if (null != creditBalance) {
            if (preferences.getLoginData().get("SipRegister").equals("true")) { // if sip is register
                creditBalance.setVisibility(View.VISIBLE);  // then show the balance
                creditCountryFlag.setVisibility(View.VISIBLE);
                dropdownArrow.setVisibility(View.VISIBLE);
                creditBalance.setText(sipBalance + " mins");
            }
        }

        // Refreshes the balance from the server on every resume.
        fetchMinutes(false);

    }

    /**
     * Runs only when a core exists. In that case it shows the voicemail count, and with no proxy
     * configs at all it shows the disconnected LED and "Registering".
     */
    private void updateRegistrationStatus() {
        Core core = CoreHolder.getCore();
        if (core != null) {
            voicemailCount.setVisibility(View.VISIBLE);
            if (core.getProxyConfigList().length == 0) {
                statusLed.setImageResource(R.drawable.led_disconnected);
                statusText.setText("Registering");
            }
        }
    }

    // Keeps re-running itself until the default proxy config is registered
    class RegistrationChecker extends AsyncTask<Void, Void, Void> {

        /**
         * No background work is done, so each execute only schedules onPostExecute on the main
         * thread. The loop is therefore a chain of tasks, one state check per trip through the
         * executor.
         */
        @Override
        protected Void doInBackground(Void... voids) {
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            // A null core or proxy config throws inside this try, and the catch ends the chain
            // silently; checking resumes only at the next onResume.
            try {
                Core core = CoreHolder.getCore();
                ProxyConfig proxyConfig = core.getDefaultProxyConfig();
                if (proxyConfig.getState() == RegistrationState.Ok) {
                    statusText.setText("Registered");
                } else {
                    new RegistrationChecker().execute();
                }
            } catch (Exception e) {

            }

        }
    }

    /**
     * Builds a JSON body from the stored credentials and the dial code of the selected country,
     * then posts it through the app-wide request queue. The reply updates creditBalance,
     * creditCountryFlag and the stored balance on the main thread. Nothing is sent when the
     * connectivity checker is missing or reports no connection, and the label keeps its old text.
     */
    public void fetchMinutes(final boolean showProgress) {
        if (alertDialog != null && alertDialog.isShowing()) {
            alertDialog.dismiss();
        }
        if (connectionChecker != null && connectionChecker.isConnected()) {
            Volley.newRequestQueue(getActivity());

            Map<String, String> params = new HashMap<>();
            params.put("username", preferences.getLoginData().get("SubscriberId"));
            params.put("clientkey", "YOUR_CLIENT_KEY");
            params.put("password", preferences.getLoginData().get("Password"));
            params.put("useragent", "skytalk");
            // The stored index must lie between 0 and 15, the 16 entries of countries. For
            // example, index 2 sends "9234".
            params.put("destination", countries.get(preferences.getSelectedCountryPosition()).getDialCode());

            String minutesUrl = "https://api.minutes.example/api/v1/getminutes";
            JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(minutesUrl, new JSONObject(params), new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    try {
                        // The status comes from a field in the JSON body, not from the HTTP
                        // response code.
                        int status = response.getInt("status");
                        if (status == 200) {
                            String min = response.getString("minutes");
                            String reason = response.getString("reason");
                            // A fractional count such as "12.5" is rounded to whole minutes.
                            int minutes = (int) Math.round(Double.parseDouble(min));

                            // Only when SIP is registered is the rounded balance stored, the
                            // call-made flag cleared and the label and flag of the selected
                            // country shown.
                            String sipRegister = preferences.getLoginData().get("SipRegister");
                            if (sipRegister.equals("true")) {
                                preferences.setSipBalance(minutes + "");
                                preferences.setCallMade(false);
                                if (null != creditBalance) {
                                    creditBalance.setVisibility(View.VISIBLE);  // then show the balance
                                    creditCountryFlag.setVisibility(View.VISIBLE);
                                    dropdownArrow.setVisibility(View.VISIBLE);
                                    creditBalance.setText(minutes + " mins");
                                    creditCountryFlag.setImageResource(countries.get(preferences.getSelectedCountryPosition()).getFlag());
                                }
                            }

                            // The label then always shows the server's string as received,
                            // overwriting the rounded text. For "12.5" the stored balance is 13
                            // but the label reads "12.5 mins".
                            creditBalance.setText(min + " mins");

                        } else {
                            // For any status other than 200, the flag and arrow are shown with the
                            // selected country's flag, and the balance label is left blank.
                            creditCountryFlag.setVisibility(View.VISIBLE);

                            dropdownArrow.setVisibility(View.VISIBLE);
                            creditBalance.setText("");
                            creditCountryFlag.setImageResource(countries.get(preferences.getSelectedCountryPosition()).getFlag());
                            creditBalance.setText("");

                        }

                    } catch (JSONException | NumberFormatException e) {
                        // A missing field or a non-numeric minutes value is printed, and the views
                        // stay as they were before the reply.
                        e.printStackTrace();
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    // Network and HTTP errors are only logged, and the label keeps its previous
                    // text.
                    VolleyLog.e("Error: ", error.getMessage());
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

            Application.getInstance().addToRequestQueue(jsonObjectRequest);
        }
    }

    /**
     * Builds a new dialog on every call and stores it in countryDialog. Because it is not
     * cancelable, Back and outside taps do not close it; within this class, only a row tap in
     * CountryAdapter dismisses it.
     */
    public void showCountryDialog() {


        View viewDialog = LayoutInflater.from(getActivity()).inflate(R.layout.country_select, null);

        countryDialog = new AlertDialog.Builder(getActivity()).create();
        countryDialog.setView(viewDialog);
        countryDialog.setCancelable(false);

        RecyclerView recycler = viewDialog.findViewById(R.id.country_list);
        // The adapter gets the same countries list, so a tapped row's position is the index that
        // fetchMinutes reads.
        CountryAdapter adapter = new CountryAdapter(countries);
        recycler.setHasFixedSize(true);
        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(getActivity());
        recycler.setLayoutManager(layoutManager);
        recycler.setAdapter(adapter);

        countryDialog.show();

    }

    /**
     * Appends 16 entries in a fixed order, and that order defines what each stored index means.
     * The first three (India, Bangladesh, Pakistan) match the spinner's codes and flags at
     * positions 0 to 2. Each call appends to the list as it stands, so it is called only right
     * after countries is recreated.
     */
    public void loadCountries() {
        Country country;
        country = new Country();
        country.setFlag(R.drawable.ind_flag);
        country.setName("India");
        country.setDialCode("91");
        countries.add(country);

        country = new Country();
        country.setFlag(R.drawable.ban_flag);
        country.setName("Bangladesh");
        country.setDialCode("8801");
        countries.add(country);

        country = new Country();
        country.setFlag(R.drawable.pak_flag);
        country.setName("Pakistan");
        country.setDialCode("9234");
        countries.add(country);

        country = new Country();
        country.setFlag(R.drawable.afghanistan);
        country.setName("Afghanistan");
        country.setDialCode("9374");
        countries.add(country);

        country = new Country();
        country.setFlag(R.drawable.canada);
        country.setName("Canada");
        country.setDialCode("1204");
        countries.add(country);

        country = new Country();
        country.setFlag(R.drawable.china);
        country.setName("China");
        country.setDialCode("86");
        countries.add(country);

        country = new Country();
        country.setFlag(R.drawable.egypt);
        country.setName("Egypt");
        country.setDialCode("2011");
        countries.add(country);

        country = new Country();
        country.setFlag(R.drawable.germany);
        country.setName("Germany");
        country.setDialCode("49");
        countries.add(country);

        country = new Country();
        country.setFlag(R.drawable.indonesia);
        country.setName("Indonesia");
        country.setDialCode("62878");
        countries.add(country);

        country = new Country();
        country.setFlag(R.drawable.iran);
        country.setName("Iran");
        country.setDialCode("98");
        countries.add(country);

        country = new Country();
        country.setFlag(R.drawable.malaysia);
        country.setName("Malaysia");
        country.setDialCode("607");
        countries.add(country);

        country = new Country();
        country.setFlag(R.drawable.nepal);
        country.setName("Nepal");
        country.setDialCode("977974");
        countries.add(country);

        country = new Country();
        country.setFlag(R.drawable.nigeria);
        country.setName("Nigeria");
        country.setDialCode("234902");
        countries.add(country);

        country = new Country();
        country.setFlag(R.drawable.philippines);
        country.setName("Philippines");
        country.setDialCode("63926");
        countries.add(country);

        country = new Country();
        country.setFlag(R.drawable.uk);
        country.setName("UK");
        country.setDialCode("44");
        countries.add(country);

        country = new Country();
        country.setFlag(R.drawable.usa);
        country.setName("USA");
        country.setDialCode("1");
        countries.add(country);


    }

    /**
     * Keeps the list it is given, so its rows and the fragment's countries share the same
     * positions.
     */
    public class CountryAdapter extends RecyclerView.Adapter<CountryAdapter.CountryViewHolder> {

        private List<Country> countries;

        public CountryAdapter(List<Country> countries) {
            this.countries = countries;
        }

        class CountryViewHolder extends RecyclerView.ViewHolder {

            public ImageView flagView;
            public TextView nameView;
            public RelativeLayout itemLayout;


            public CountryViewHolder(View itemView) {
                super(itemView);
                flagView = (ImageView) itemView.findViewById(R.id.image);
                nameView = (TextView) itemView.findViewById(R.id.name);
                itemLayout = (RelativeLayout) itemView.findViewById(R.id.item);
            }

        }

        @Override
        public void onBindViewHolder(CountryViewHolder holder, final int position) {
            holder.nameView.setText(countries.get(position).getName());
            holder.flagView.setImageResource(countries.get(position).getFlag());


            holder.itemLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    preferences.setSelectedCountryPosition(position);
                    countryDialog.dismiss();
                    fetchMinutes(true);
                }
            });
        }

        @Override
        public CountryViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            View itemView = inflater.inflate(R.layout.country_select_item, parent, false);
            // Return a new holder instance

            return new CountryViewHolder(itemView);
        }

        @Override
        public int getItemCount() {
            // Rows follow the list's size, which is 16 after loadCountries.
            return countries.size();
        }
    }

    public interface CountryListener {

    }

    public void setCountryListener(CountryListener listener) {

    }

}
