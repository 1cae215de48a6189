/*
 * Shows a phone keypad above a list of past calls and, on return to the screen, sends the user
 * back to a call that is still running. Each key inserts its character at the cursor of the number
 * field. The call and erase buttons are given that same field. The history list is read from
 * CallHistoryDbHelper in onCreateView and read again on each onResume. Scrolling the list hides
 * the keypad; tapping a row brings the keypad back with the row's number filled in. onPause sets
 * the "PreviousActivity" extra to 0, which lets the next onResume open the screen of the first
 * live call.
 */
package org.norrira.activities;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Point;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import de.hdodenhof.circleimageview.CircleImageView;

import androidx.fragment.app.Fragment;

import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;

import org.linphone.core.Call;
import org.norrira.CoreHolder;
import org.norrira.R;
import org.norrira.call.CallActivity;
import org.norrira.call.CallOutgoingActivity;
import org.norrira.settings.LinphoneSettings;
import org.norrira.views.AddressText;
import org.norrira.views.CallButton;
import org.norrira.views.EraseButton;

/**
 * Every cast of getActivity() below is to DialerActivity, so the fragment only works inside that
 * activity, which must expose historyButton and keypadButton.
 */
public class DialerFragment extends Fragment {

    /**
     * The one text the keypad, call button and erase button all work on; setupKeypad gives the
     * same instance to all of them.
     */
    AddressText numberField;


    LinearLayout keypadLayout;


    /**
     * Filled once in onCreateView from the default display; screenHeight is its y value.
     */
    Point screenSize;


    /**
     * Used to give the history list a quarter of the screen height while the keypad shows: a 1920
     * px tall screen gives a 480 px list.
     */
    int screenHeight;


    ListView historyView;


    View rootView;


    Button button1;


    Button button2;


    Button button3;


    Button button4;


    Button button5;


    Button button6;


    Button button7;


    Button button8;


    Button button9;


    Button starButton;


    Button hashButton;


    Button button0;


    CallButton callButton;


    EraseButton eraseButton;


    /**
     * Taken from the field text in setupKeypad and from the "number" argument in onCreateView; the
     * literal text "null" and a missing argument both become "".
     */
    private String number;


    /**
     * Static, so every DialerFragment instance shares one value; loadTransferFlag overwrites it
     * from the host intent.
     */
    private static boolean transferMode;
    /**
     * Reset to "unknown" after every edit of the number field.
     */
    private String displayName;


    /**
     * Created in onCreateView; onResume queries it, so it relies on the view having been created
     * first.
     */
    private CallHistoryDbHelper callHistory;


    /**
     * When true, the next onResume skips the call-screen redirect; onResume clears it at the end, so the skip
     * lasts only one pass.
     */
    private boolean redirectHandled = false;


    public DialerFragment() {
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }



    @Override
    public void onPause() {
        super.onPause();
        // Setting the extra to 0 allows the next onResume to redirect to a live call; a value of 1 stops
        // that redirect.
        getActivity().getIntent().putExtra("PreviousActivity", 0);


    }


    @Override
    public void onResume() {
        super.onResume();
        // Re-queried on each resume so that calls added or deleted elsewhere show up; the adapter
        // from onCreateView is replaced.
        List<Credentials> entries = callHistory.getCallHistory();
        HistoryAdapter adapter = new HistoryAdapter(getActivity().getApplicationContext(), R.layout.itemlistrow, entries);
        historyView.setAdapter(adapter);
        loadTransferFlag(transferMode);

        // Bring back the screen of a call that is still in progress
        if (getActivity().getIntent().getIntExtra("PreviousActivity", 0) != 1
                && !redirectHandled
                && CoreHolder.getCore().getCalls().length > 0) {
            // Only the first call in the core's list decides which screen opens.
            Call call = CoreHolder.getCore().getCalls()[0];
            Call.State callState = call.getState();
            // Both outgoing branches open CallOutgoingActivity, a running media stream opens
            // CallActivity, and any other state goes through redirectToOutgoing.
            if (callState == Call.State.OutgoingProgress) {
                Intent intent = new Intent(getActivity(), CallOutgoingActivity.class);
                startActivity(intent);
            } else if (callState == Call.State.OutgoingInit || callState == Call.State.OutgoingRinging) {
                startActivity(new Intent(getActivity(), CallOutgoingActivity.class));
            } else if (callState == Call.State.StreamsRunning) {
                startActivity(new Intent(getActivity(), CallActivity.class));
            } else {
                redirectToOutgoing(call);
            }
        }
        // Reset on every pass, so redirectHandled never carries over to the next onResume.
        redirectHandled = false;
    }


    /**
     * Inserts at the selection start, so typing goes where the cursor is: with "1234" and the
     * cursor after "12", pressing 5 gives "12534". A selection start of -1 means the field has no
     * cursor, and the text is then appended at the end.
     */
    public void insertDigit(String number) {
        int position = numberField.getSelectionStart();
        if (position == -1) {
            position = numberField.length();
        }
        if (position >= 0) {
            Editable editable = numberField.getEditableText();
            editable.insert(position, number);
        }
    }


    /**
     * Needs every button field to be assigned already; onCreateView finds them just before calling
     * this, and calling it earlier would throw NullPointerException.
     */
    public void setupKeypad() {
        number = numberField.getText().toString();
        if (number.equals("null")) {
            number = "";
        }


        button1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                insertDigit("1");
            }
        });
        button2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                insertDigit("2");
            }
        });
        button3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                insertDigit("3");
            }
        });
        button4.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                insertDigit("4");
            }
        });
        button5.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                insertDigit("5");
            }
        });

        button6.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                insertDigit("6");
            }
        });

        button7.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                insertDigit("7");
            }
        });

        button8.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                insertDigit("8");
            }
        });

        button9.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                insertDigit("9");
            }
        });


        button0.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                insertDigit("0");
            }
        });


        starButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                insertDigit("*");
            }
        });


        hashButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                insertDigit("#");
            }
        });


        // The call and erase buttons read and change numberField directly, so they act on whatever
        // the keypad has typed.
        callButton.setAddressWidget(numberField);
        eraseButton.setAddressWidget(numberField);
        numberField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Any change to the number drops the earlier display name, so a name does not stay
                // attached to a number that was edited.
                displayName = "unknown";
            }
        });

    }


    /**
     * The argument is not read; the flag is the host intent's "Transfer" extra, false when that
     * extra is absent.
     */
    public void loadTransferFlag(boolean fl) {
        transferMode = getActivity().getIntent().getBooleanExtra("Transfer", false);
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Views are looked up in a fixed order: the field, the layouts and the list first, and the
        // keypad buttons just before setupKeypad.
        rootView = inflater.inflate(R.layout.dialer, container, false);
        numberField = (AddressText) rootView.findViewById(R.id.dial_number);
        keypadLayout = (LinearLayout) rootView.findViewById(R.id.dial_pad_layout);
        Display display = getActivity().getWindowManager().getDefaultDisplay();
        screenSize = new Point();
        display.getSize(screenSize);
        screenHeight = screenSize.y;
        int screenWidth = screenSize.x;


        historyView = (ListView) rootView.findViewById(R.id.historyView);
        historyView.setDivider(null);
        keypadLayout.setVisibility(View.VISIBLE);
        // The keypad starts visible, so the list starts at a quarter of the screen height.
        historyView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, screenHeight / 4));

        callHistory = new CallHistoryDbHelper(getActivity().getApplicationContext());
        List<Credentials> entries = callHistory.getCallHistory();

        HistoryAdapter adapter = new HistoryAdapter(getActivity().getApplicationContext(), R.layout.itemlistrow, entries);
        historyView.setAdapter(adapter);


        // Only logs whether LinphoneSettings has an instance; any exception is caught, so view
        // creation goes on either way.
        try {
            if (LinphoneSettings.getInstance() != null) {

                Log.e("errreerrerrr656", "");

            } else {
                Log.e("errreerrerrr000", "");
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            Log.e("errreerrerrr", "" + ex.toString());
        }


        // Any change of scroll state, including the start of a touch scroll, hides the keypad and
        // lets the list wrap its content. The activity's history button is then hidden and its
        // keypad button shown, the reverse of what the arguments block and a row tap do.
        historyView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                keypadLayout.setVisibility(View.GONE);
                historyView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                ((DialerActivity) getActivity()).historyButton.hide();
                ((DialerActivity) getActivity()).keypadButton.show();
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            }
        });

        // Turning off the soft keyboard on focus means only the on-screen keypad enters text,
        // while the field can still show a cursor.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            numberField.setShowSoftInputOnFocus(false);
        } else {
            // Older platforms only reach this method through reflection
            try {
                final Method setShowSoftInputOnFocus = EditText.class.getMethod("setShowSoftInputOnFocus", new Class[]{boolean.class});
                setShowSoftInputOnFocus.setAccessible(true);
                setShowSoftInputOnFocus.invoke(numberField, false);
            } catch (Exception e) {

            }
        }


        // Also hides the keyboard at window level, covering the case where the field-level setting
        // above could not be applied.
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);


        loadTransferFlag(transferMode);


        button1 = (Button) rootView.findViewById(R.id.btn_1);
        button2 = (Button) rootView.findViewById(R.id.btn_2);
        button3 = (Button) rootView.findViewById(R.id.btn_3);
        button4 = (Button) rootView.findViewById(R.id.btn_four);
        button5 = (Button) rootView.findViewById(R.id.btn_five);
        button6 = (Button) rootView.findViewById(R.id.btn_six);
        button7 = (Button) rootView.findViewById(R.id.btn_7);
        button8 = (Button) rootView.findViewById(R.id.btn_8);
        button9 = (Button) rootView.findViewById(R.id.btn_9);
        button0 = (Button) rootView.findViewById(R.id.btn_zero);


        starButton = (Button) rootView.findViewById(R.id.btn_asteric);


        hashButton = (Button) rootView.findViewById(R.id.btn_hash);


        callButton = (CallButton) rootView.findViewById(R.id.btn_call);
        eraseButton = (EraseButton) rootView.findViewById(R.id.btn_del);


        // Must stay after all button lookups.
        setupKeypad();

        // When arguments are present, the field is prefilled, the keypad is shown, the list goes
        // back to a quarter of the screen, and the activity's buttons are swapped to match.
        Bundle bundle = getArguments();
        if (bundle != null) {
            numberField.setText(bundle.getString("number"));

            number = bundle.getString("number");
            if (number == null) {
                number = "";
            }
            bundle.getString("name");
            keypadLayout.setVisibility(View.VISIBLE);
            ((DialerActivity) getActivity()).keypadButton.hide();
            ((DialerActivity) getActivity()).historyButton.show();
            historyView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, screenHeight / 4));

        }


        return rootView;
    }


    /**
     * The call argument is not read; CallOutgoingActivity is started with request code 1.
     */
    public void redirectToOutgoing(Call call) {
        Intent intent = new Intent(getActivity(), CallOutgoingActivity.class);
        startActivityForResult(intent, 1);
    }


    /**
     * Builds one row per Credentials entry. The row view fields are reassigned on each getView
     * call, so the click listeners rely on the final locals phone and position, not on these
     * fields.
     */
    class HistoryAdapter extends ArrayAdapter<Credentials> {
        TextView nameView;
        TextView phoneView;
        TextView dateView;
        TextView timeView;
        LinearLayout rowLayout;
        ImageView deleteIcon;
        CircleImageView avatarView;
        private List<Credentials> entries;
        private Context context;
        private int layoutRes;

        public HistoryAdapter(Context context, int layoutResourceId, List<Credentials> list) {
            super(context, layoutResourceId, list);
            layoutRes = layoutResourceId;
            this.context = context;
            entries = list;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            // Reuses a recycled row when the list offers one and inflates a new one only
            // otherwise.
            if (convertView == null) {
                LayoutInflater inflater = LayoutInflater.from(context);

                convertView = inflater.inflate(layoutRes, null);


            }

            nameView = (TextView) convertView.findViewById(R.id.name_rec);
            phoneView = (TextView) convertView.findViewById(R.id.phone_rec);
            rowLayout = (LinearLayout) convertView.findViewById(R.id.contact_select_layout);
            deleteIcon = (ImageView) convertView.findViewById(R.id.del);
            dateView = (TextView) convertView.findViewById(R.id.date);
            timeView = (TextView) convertView.findViewById(R.id.time);
            avatarView = (CircleImageView) convertView.findViewById(R.id.image);

            // Even and odd positions get different backgrounds, so neighbouring rows stand apart.
            if (position % 2 == 0)
                rowLayout.setBackgroundColor(Color.parseColor("#fefefe"));
            else
                rowLayout.setBackgroundColor(Color.parseColor("#2edae4e2"));

            nameView.setText(entries.get(position).getName());
            phoneView.setText(entries.get(position).getNumber());
            // getDateAndTime must hold epoch milliseconds as decimal text. The 12-hour pattern has
            // a comma between its date and time parts, so item 0 is the date with a trailing space
            // and item 1 is the time with its AM/PM marker after the spaces are removed.
            String date = formatDate(Long.valueOf(entries.get(position).getDateAndTime()), "dd-MM-yyyy , hh:mm:ssa");
            dateView.setText(date.split(",")[0]);
            timeView.setText(date.split(",")[1].replace(" ", ""));
            try {
                // Only text longer than four characters is treated as an image URI. A null URL
                // throws here, is caught, and gets the placeholder image like a short one.
                if (entries.get(position).getUrl().length() > 4) {
                    avatarView.setImageURI(Uri.parse(entries.get(position).getUrl()));

                } else {
                    avatarView.setImageResource(R.drawable.instead_user);
                }
            } catch (Exception ex) {
                ex.printStackTrace();
                avatarView.setImageResource(R.drawable.instead_user);
            }
            // Captured as a final local so each row's click uses its own number, even though the
            // views are shared fields.
            final String phone = entries.get(position).getNumber();
            // A tap fills in the row's number and shows the keypad again. Zero heights with
            // weights 4 and 1.5 split the space shared by weight, so the keypad gets about 73% and
            // the list about 27%.
            rowLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    keypadLayout.setVisibility(View.VISIBLE);
                    ((DialerActivity) getActivity()).keypadButton.hide();
                    ((DialerActivity) getActivity()).historyButton.show();

                    numberField.setText(phone);

                    LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0);
                    layoutParams.weight = 4;
                    keypadLayout.setLayoutParams(layoutParams);
                    LinearLayout.LayoutParams historyParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0);
                    historyParams.weight = 1.5f;
                    historyView.setLayoutParams(historyParams);
                }
            });

            deleteIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
                    // The dialog cannot be dismissed by the back key or a touch outside, so only
                    // Yes or No closes it.
                    alertDialogBuilder.setCancelable(false);
                    alertDialogBuilder
                            .setMessage("Do you want to remove this item?")

                            .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {

                                    dialogInterface.dismiss();
                                    // The row is deleted in the database first, then removed from
                                    // the adapter's list by the position captured when the row was
                                    // bound, and notifyDataSetChanged redraws the list.
                                    new CallHistoryDbHelper(context).deleteCall(entries.get(position));

                                    entries.remove(position);

                                    notifyDataSetChanged();


                                }


                            })
                            .setNegativeButton("No", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    dialogInterface.dismiss();
                                }
                            });


                    AlertDialog alertDialog = alertDialogBuilder.create();
                    alertDialog.show();


                    // The dialog buttons exist only after show(), so their caps setting is changed
                    // after that call.
                    Button btnPositive = alertDialog.getButton(Dialog.BUTTON_POSITIVE);
                    btnPositive.setAllCaps(false);
                    Button btnNegative = alertDialog.getButton(Dialog.BUTTON_NEGATIVE);
                    btnNegative.setAllCaps(false);

                }
            });

            return convertView;
        }
    }


    /**
     * A new SimpleDateFormat is built on each call and uses the default locale and time zone; the
     * Calendar takes the millis given.
     */
    public static String formatDate(long millis, String format) {
        SimpleDateFormat formatter = new SimpleDateFormat(format);
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(millis);
        return formatter.format(calendar.getTime());
    }


}
