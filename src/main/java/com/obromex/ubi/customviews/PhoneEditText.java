/*
 * Wraps an EditText and a country-code TextView, inflated from a layout, into one phone entry
 * widget. Once a Country is set through setChosenCountry or setCountryAndNumber,
 * PhoneInputListener rewrites every edit to the bare national digits for that country.
 * getPhoneNumber then joins those digits with the country's calling code to give an E.164 string.
 * The static getCountries builds the Country list a caller can offer for selection, each holding a
 * region code, a display name and a calling code. While no country is set, typed text is left as
 * entered.
 */
package com.obromex.ubi.customviews;

import android.content.Context;
import android.content.res.TypedArray;
import android.telephony.PhoneNumberFormattingTextWatcher;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;
import com.obromex.ubi.utils.UbiTextUtils;
import com.selective.drive.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

public class PhoneEditText extends LinearLayout {

    private EditText phoneInput;
    private TextView countryCodeView;
    private String hintText;
    /**
     * Used by setHint and initViews; every constructor assigns it before calling either.
     */
    private final Context context;
    /**
     * Null until a country is set; while null, PhoneInputListener leaves edits alone and
     * getPhoneNumber returns "".
     */
    private Country selectedCountry;

    public PhoneEditText(Context context) {
        super(context);
        this.context = context;
        initViews();
    }

    public PhoneEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        // Must run before initViews, which copies hintText onto the inner EditText; the
        // one-argument constructor skips it, so its hint stays null.
        setHint(attrs);
        initViews();
    }

    public PhoneEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
        setHint(attrs);
        initViews();
    }

    private void setHint(AttributeSet attrs) {
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.HintText);
        // Takes the first attribute of the HintText styleable, or null when the layout does not
        // set it.
        hintText = a .getString(0);
        a.recycle();
    }

    private void initViews() {
        View v = inflate(context, R.layout.phone_entry, this);
        phoneInput = (EditText) v.findViewById(R.id.phone_number);
        countryCodeView = (TextView) v.findViewById(R.id.country);
        phoneInput.setHint(hintText);
        phoneInput.addTextChangedListener(new PhoneInputListener(phoneInput));
    }

    public String getPhoneNumber() {
        // Returns "" when no country is set or the field is empty, null when the digits are not a
        // valid number for the calling code, and otherwise the E.164 form, "+" then calling code
        // then national digits.
        if (selectedCountry != null && !StringUtils.isEmpty(phoneInput.getText().toString())) {
            // The field text goes straight into Long.parseLong, which relies on PhoneInputListener
            // having reduced it to digits.
            Phonenumber.PhoneNumber num
                    = new Phonenumber.PhoneNumber().setCountryCode(selectedCountry.getCodeInt()).setNationalNumber(Long.parseLong(phoneInput.getText().toString()));
            if (PhoneNumberUtil.getInstance().isValidNumber(num)) {
                return PhoneNumberUtil.getInstance().format(num, PhoneNumberUtil.PhoneNumberFormat.E164);
            } else {
                return null;
            }
        } else {
            return "";
        }
    }

    public String getCountryCode() {
        String code = countryCodeView.getText().toString();
        // Reads the code back from the label, not from selectedCountry, and keeps only the digits,
        // so "+44" gives "44".
        return code.replaceAll("[^0-9]", "");
    }

    public void setCountryAndNumber(Country country, String number) {
        // Sets the field directly instead of going through setChosenCountry, so the code label is
        // not updated and the number is not cleared before the new text is set; that setText still
        // passes through PhoneInputListener with the new country.
        selectedCountry = country;
        phoneInput.setText(number);
    }

    public void setPhoneNumber(String number) {
        phoneInput.setText(number);
    }

    public void setChosenCountry(Country country) {
        // A null country clears the selection, and the null check below
        // allows for it.
        if (country == null ? selectedCountry != null : !country.equals(selectedCountry)) {
            phoneInput.setText("");
        }
        this.selectedCountry = country;
        // When the country is null, the label keeps its previous text, so getCountryCode still
        // returns the old code.
        if (country != null) {
            countryCodeView.setText("+" + country.getCode().toString());
        }
    }

    public static List<Country> getCountries() {
        PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
        Set<String> regions = phoneUtil.getSupportedRegions();
        List<Country> countries = new ArrayList<>();
        for (String countryCode : regions) {
            // One Country per region that libphonenumber supports: the name comes from
            // getDisplayCountry, and the code is the numeric calling code as a string, for example
            // "33" for region "FR".
            Locale locale = new Locale(Locale.getDefault().getDisplayLanguage(), countryCode);
            countries.add(new Country(
                    countryCode,
                    locale.getDisplayCountry(),
                    phoneUtil.getCountryCodeForRegion(countryCode) + ""
            ));
        }
        // String.compareTo orders the display names by UTF-16 code units, not by locale-aware
        // collation.
        Collections.sort(countries, (lhs, rhs) -> lhs.getName().compareTo(rhs.getName()));
        return countries;
    }

    public void addTextWatcher(TextWatcher watcher) {
        // The null check covers calls made before initViews has assigned the inner EditText.
        if ( phoneInput != null ) { phoneInput.addTextChangedListener(watcher); }
    }

    @Override
    public void setOnFocusChangeListener(OnFocusChangeListener listener){
        // Overridden so that focus listeners attach to the inner EditText rather than to this
        // container.
        if (phoneInput != null) phoneInput.setOnFocusChangeListener(listener);
    }

    /**
     * Overrides all three watcher callbacks without calling super, so none of the superclass
     * formatting runs; only onTextChanged below shapes the text.
     */
    class PhoneInputListener extends PhoneNumberFormattingTextWatcher {

        /**
         * Last text this listener wrote. setText re-enters onTextChanged with exactly this value,
         * and the equality check then stops the loop.
         */
        String currentText = "";
        final EditText editText;

        PhoneInputListener (EditText editText) {
            this.editText = editText;
        }

        @Override
        public void afterTextChanged(Editable s) {}

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            if (currentText == null || !currentText.equals(s.toString())) {
                if (selectedCountry != null) {
                    int selectionStart = editText.getSelectionStart();
                    currentText = s.toString().replaceAll("\\D", "");
                    PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
                    if (!TextUtils.isEmpty(currentText)) {
                        PhoneNumberUtil.PhoneNumberFormat format = PhoneNumberUtil.PhoneNumberFormat.E164;
                        // Example with calling code 1: "(555) 123" is stripped to "555123",
                        // formatted as "+1555123", and then cut back to "555123".
                        currentText = phoneUtil.format(new Phonenumber.PhoneNumber().setCountryCode(selectedCountry.getCodeInt()).setNationalNumber(Long.parseLong(currentText)), format);
                        // Removes the "+code" prefix so the field holds only national digits,
                        // which is what getPhoneNumber parses.
                        currentText = currentText.replace("+" + selectedCountry.getCode(), "");
                    } else {
                        currentText = "";
                    }
                    editText.setText(currentText);
                    // Moves the cursor by the change in length: a cursor at 5 in "555-1" (length
                    // 5) lands at 4 in "5551". A negative result leaves the selection where
                    // setText put it.
                    int newPosition = selectionStart + (currentText.length() - s.toString().length());
                    if (newPosition >= 0) editText.setSelection(newPosition);
                }
            }
        }
    }

    public static class Country {

        private String shortName;
        private String name;
        private String code;


        public Country(String shortName, String name, String code) {
            this.shortName = shortName;
            this.name = name;
            this.code = code;
        }

        public Country() {}

        public String getShortName() {
            return shortName;
        }

        public void setShortName(String shortName) {
            this.shortName = shortName;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public String getCode() {
            return code;
        }

        /**
         * Country values from getCountries always hold digits here, since their code comes from an
         * int.
         */
        public int getCodeInt() { return Integer.parseInt(code); }

        public void setCode(String code) {
            this.code = code;
        }

        @Override
        public String toString() {
            return name;
        }

        @Override
        public boolean equals(Object o) {
            // Equal only when short name, name and code all match, each compared with
            // UbiTextUtils.equalsNullSafe; setChosenCountry uses this to decide whether to clear
            // the number.
            boolean result = true;
            if (!(o instanceof Country)) {
                return false;
            } else {
                Country comparable = (Country) o;
                result &= UbiTextUtils.equalsNullSafe(shortName, comparable.shortName);
                result &= UbiTextUtils.equalsNullSafe(name, comparable.name);
                result &= UbiTextUtils.equalsNullSafe(code, comparable.code);
            }
            return result;
        }

    }

}
