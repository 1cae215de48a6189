// Stand-in for the country code picker: a Spinner of every region libphonenumber supports, giving the selected region's calling code.
package com.rilixtech;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import com.google.i18n.phonenumbers.PhoneNumberUtil;

import java.text.Collator;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * Unlike the library's picker, which is a `RelativeLayout` opening its own country dialog, this
 * stub is a `Spinner`. Tests therefore select a country by adapter position and read `Country`
 * items straight from the adapter.
 */
public class CountryCodePicker extends Spinner {
    public interface OnCountryChangeListener {
        void onCountrySelected(Country selectedCountry);
    }

    private OnCountryChangeListener onCountryChangeListener;
    private int reportedPosition = INVALID_POSITION;

    public CountryCodePicker(Context context) {
        this(context, null);
    }

    public CountryCodePicker(Context context, AttributeSet attrs) {
        super(context, attrs, android.R.attr.spinnerStyle, MODE_DROPDOWN);

        PhoneNumberUtil util = PhoneNumberUtil.getInstance();
        Set<String> regions = util.getSupportedRegions();
        List<Country> countries = new ArrayList<>();
        for (String region : regions) {
            countries.add(new Country(region,
                    Integer.toString(util.getCountryCodeForRegion(region)),
                    new Locale("", region).getDisplayCountry(Locale.ENGLISH)));
        }
        Collator collator = Collator.getInstance(Locale.ENGLISH);
        countries.sort((a, b) -> collator.compare(a.name, b.name));

        ArrayAdapter<Country> adapter =
                new ArrayAdapter<>(context, android.R.layout.simple_spinner_item, countries);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        setAdapter(adapter);

        String initial = Locale.getDefault().getCountry();
        if (!regions.contains(initial)) {
            initial = "US";
        }
        for (int i = 0; i < countries.size(); i++) {
            if (countries.get(i).getNameCode().equals(initial)) {
                // Selected before the listener below is set, so the initial choice is not reported.
                setSelection(i, false);
                reportedPosition = i;
                break;
            }
        }

        setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // One report per change, even where a selection is delivered more than once.
                if (position == reportedPosition) {
                    return;
                }
                reportedPosition = position;
                OnCountryChangeListener listener = onCountryChangeListener;
                if (listener != null) {
                    listener.onCountrySelected((Country) parent.getItemAtPosition(position));
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
    }

    /** The selected region's calling code as digits without '+', e.g. "91" for India. */
    public String getSelectedCountryCode() {
        Country country = (Country) getSelectedItem();
        return country == null ? "" : country.getPhoneCode();
    }

    public void setOnCountryChangeListener(OnCountryChangeListener listener) {
        onCountryChangeListener = listener;
    }
}
