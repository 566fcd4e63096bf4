/*
 * Drives one row of a form for inviting a driver to a vehicle. The row shows the vehicle's number
 * and device title, and edits first name, last name, email and a phone number that is split into a
 * country spinner and a national number. bindDriver or bindDriverWrapper fills the row, and
 * setListeners wires the send, my-vehicle and contacts buttons to an InviteListener.
 * onContactSelected and fillFields overwrite the fields from outside, and every phone value passes
 * through applyPhone, which keeps the spinner and the phone field on the same country. setLoading
 * and onCheckChanged toggle the buttons, and setLoading reads the visibility flag stored by the
 * last bind.
 */
package com.obromex.ubi.adapters.holders;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.media.ThumbnailUtils;
import android.os.Build;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.v7.widget.RecyclerView;
import android.text.Spannable;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;
import com.obromex.dd.UBIApplication;
import com.obromex.dd.networking.model.User;
import com.obromex.dd.networking.model.Vehicle;
import com.obromex.ubi.ContactSelectFragment;
import com.obromex.ubi.customviews.PhoneEditText;
import com.obromex.ubi.customviews.TypefacedTextView;
import com.obromex.ubi.utils.AnalyticsTracker;
import com.obromex.ubi.utils.MapIconUtils;
import com.obromex.ubi.utils.UbiTextUtils;
import com.selective.drive.R;

import java.io.FileNotFoundException;
import java.util.Locale;

public class CreateDriverHolder extends RecyclerView.ViewHolder implements ContactSelectFragment.ContactSelectCallback, CheckListener {

    /**
     * Application-wide context, used for resources, fonts, toasts, preferences and analytics
     * instead of the row view's own context.
     */
    private final Context context = UBIApplication.getAppContext();
    /**
     * Both typefaces are loaded from assets anew for each holder instance; they style the two
     * parts of the vehicle title.
     */
    private final Typeface boldTypeface = Typeface.createFromAsset(context.getAssets(), context.getString(R.string.font_file_bold));
    private final Typeface thinTypeface = Typeface.createFromAsset(context.getAssets(), context.getString(R.string.font_file_thin));
    private final TextView vehicleNumberText;
    private final TextView titleText;
    private final Spinner countrySpinner;
    private final EditText firstNameField;
    private final EditText lastNameField;
    private final EditText emailField;
    private final PhoneEditText phoneField;
    private final ProgressBar progressBar;
    private final TypefacedTextView addButton;
    /**
     * Built once in the constructor from PhoneEditText.getCountries(); its item order gives the
     * spinner indexes that applyPhone searches.
     */
    private ArrayAdapter<PhoneEditText.Country> countryAdapter;
    private TypefacedTextView sendButton;
    private View myVehicleButton;
    /**
     * Set by bindDriverWrapper; the click handlers and getUserWrapper read its vehicle id, so they
     * rely on a bind having happened first.
     */
    private Vehicle vehicle;

    /**
     * Stays null until setListeners runs, and while it is null showContactPicker does nothing.
     */
    private android.support.v4.app.FragmentManager fragmentManager;
    private int position;
    /**
     * Remembers the showVehicleButton flag of the last bind so that setLoading can restore the
     * my-vehicle button after loading ends.
     */
    private boolean vehicleButtonVisible;

    public CreateDriverHolder(View itemView) {
        super(itemView);
        vehicleNumberText = (TextView) itemView.findViewById(R.id.tvVehicleNumber);
        titleText = (TextView) itemView.findViewById(R.id.tvTitle);
        countrySpinner = (Spinner) itemView.findViewById(R.id.country_spinner);
        countryAdapter = new ArrayAdapter<>(context, R.layout.item_spinner_default, PhoneEditText.getCountries());
        countryAdapter.setDropDownViewResource(R.layout.item_spinner_default);
        countrySpinner.setAdapter(countryAdapter);
        countryAdapter.notifyDataSetChanged();
        firstNameField = (EditText) itemView.findViewById(R.id.etFirstName);
        lastNameField = (EditText) itemView.findViewById(R.id.etLastName);
        emailField = (EditText) itemView.findViewById(R.id.etEmail);
        phoneField = (PhoneEditText) itemView.findViewById(R.id.etPhone);
        // Each spinner choice pushes the matching Country into the phone field, so the field's
        // country code follows the spinner.
        countrySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(final AdapterView<?> parent, final View view, final int position, long id) {
                countrySpinner.setSelection(position, false);
                phoneField.setChosenCountry(countryAdapter.getItem(position));
            }

            @Override
            public void onNothingSelected(final AdapterView<?> parent) {
            }
        });
        // Starting on index 0 gives the phone field a country before any bind; applyPhone later
        // moves the selection.
        countrySpinner.setSelection(0);
        sendButton = (TypefacedTextView) itemView.findViewById(R.id.btnSend);
        myVehicleButton = itemView.findViewById(R.id.btnMyVehicle);
        addButton = (TypefacedTextView) itemView.findViewById(R.id.btnAdd);
        progressBar = (ProgressBar) itemView.findViewById(R.id.vw_progress);
        // vehicleButtonVisible is still false here, so the row starts with the progress bar gone,
        // send visible and the my-vehicle button invisible.
        setLoading(false);
    }


    /**
     * Parcelable snapshot of the form fields and a vehicle id, filled by bindDriver or
     * getUserWrapper and read back by bindDriverWrapper.
     */
    public static class UserWrapper implements Parcelable{
        private long vehicleId;
        private String firstName;
        private String lastName;
        private String email;
        private String phone;
        private String label;

        private UserWrapper(){}

        public long getVehicleId() {
            return vehicleId;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        /**
         * Fields are written in a fixed order that the Parcel constructor reads in the same order;
         * changing one side without the other shifts every later value.
         */
        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeLong(vehicleId);
            dest.writeString(firstName);
            dest.writeString(lastName);
            dest.writeString(email);
            dest.writeString(phone);
            dest.writeString(label);
        }

        public static final Parcelable.Creator<UserWrapper> CREATOR
                = new Parcelable.Creator<UserWrapper>() {
            public UserWrapper createFromParcel(Parcel in) {
                return new UserWrapper(in);
            }

            public UserWrapper[] newArray(int size) {
                return new UserWrapper[size];
            }
        };

        private UserWrapper(Parcel in) {
            vehicleId = in.readLong();
            firstName = in.readString();
            lastName = in.readString();
            email = in.readString();
            phone = in.readString();
            label = in.readString();
        }
    }

    /**
     * Installs the click handlers and returns this holder as the CheckListener the caller can
     * notify. The send handler checks in order: first name, then last name, then it requires at
     * least a valid email or a valid phone and shows the email error when neither is valid. Only
     * when all checks pass does it hand the fields, the phone field's country code and the bound
     * vehicle id to the listener.
     */
    public CheckListener setListeners(android.support.v4.app.FragmentManager fragmentManager,
                                   final InviteListener inviteListener) {
        this.fragmentManager = fragmentManager;
        sendButton.setOnClickListener(view -> {
            AnalyticsTracker.trackEvent(context, "Send Invite button click");
            if (TextUtils.isEmpty(firstNameField.getText().toString())) {
                Toast.makeText(context, context.getString(R.string.addDevice_error_first_name), Toast.LENGTH_SHORT).show();
            } else if (TextUtils.isEmpty(lastNameField.getText().toString())) {
                Toast.makeText(context, context.getString(R.string.addDevice_error_last_name), Toast.LENGTH_SHORT).show();
            } else if (!UbiTextUtils.isNonEmptyEmail(emailField.getText().toString()) && !UbiTextUtils.isPhoneNumber(phoneField.getPhoneNumber())) {
                Toast.makeText(context, context.getString(R.string.addDevice_error_email), Toast.LENGTH_SHORT).show();
            } else if (!UbiTextUtils.isPhoneNumber(phoneField.getPhoneNumber()) && !UbiTextUtils.isNonEmptyEmail(emailField.getText().toString())) {
                Toast.makeText(context, context.getString(R.string.addDevice_error_phone), Toast.LENGTH_SHORT).show();
            } else {
                inviteListener.onSendInvite(
                        firstNameField.getText().toString(),
                        lastNameField.getText().toString(),
                        emailField.getText().toString(),
                        phoneField.getPhoneNumber(),
                        phoneField.getCountryCode(),
                        vehicle.getVehicleId());
                // After a hand-off the button label switches to the resend text; nothing in this
                // class resets it.
                sendButton.setText(context.getText(R.string.resend_invite));
            }
        });

        myVehicleButton.setOnClickListener(view -> {
            AnalyticsTracker.trackEvent(context, "My Vehicle button click");
            inviteListener.onMyVehicleClicked(vehicle.getVehicleId());
        });

        addButton.setOnClickListener(view -> {
            AnalyticsTracker.trackEvent(context, "Contacts button click");
            // Passes the fixed value 112, not the holder position.
            inviteListener.onRequestContacts(112);
        });
        return this;
    }

    /**
     * Copies the user's email, names and phone into a fresh wrapper. With a null user all four
     * stay null, which the fields show as empty and applyPhone treats as no phone. The wrapper's
     * vehicle id is left at 0 here.
     */
    public void bindDriver(long number, Vehicle vehicle, User user, boolean showVehicleButton, int position) {
        UserWrapper userWrapper = new UserWrapper();
        if(user != null){
            userWrapper.email = user.getEmail();
            userWrapper.firstName = user.getFirstName();
            userWrapper.lastName = user.getLastName();
            userWrapper.phone = user.getPhoneNumber();
        }
        bindDriverWrapper(number, vehicle, userWrapper, showVehicleButton, position);
    }

    /**
     * Stores the visibility flag first, then sets the title and fields, and ends with
     * setLoading(false), which applies the flag again: with showVehicleButton false the button is
     * first set GONE and then INVISIBLE.
     */
    public void bindDriverWrapper(long number, Vehicle vehicle, UserWrapper userWrapper, boolean showVehicleButton, int position){
        vehicleButtonVisible = showVehicleButton;
        myVehicleButton.setVisibility(showVehicleButton ? View.VISIBLE : View.GONE);

        vehicleNumberText.setText(String.valueOf(number));
        this.vehicle = vehicle;
        String info = "";
        // OBD, BLE and iBeacon devices get an "ID: " part with the MEID; smartphones and any other
        // type keep an empty string.
        switch (vehicle.getDeviceType()) {
            case "obd":
                info = "ID: " + vehicle.getMeid();
                break;
            case "smartphone":
                info = "";
                break;
            case "ble":
                info = "ID: " + vehicle.getMeid();
                break;
            case "ibeacon":
                info = "ID: " + vehicle.getMeid();
                break;
        }
        // Builds one styled text with the device type name in bold and the ID part in thin type,
        // both at scale 1.
        Spannable vehicleTitle = UbiTextUtils.buildStyledTextWithSizes(new String[] {vehicle.getDeviceTypeName(context), info},
                new Typeface[] {boldTypeface, thinTypeface},
                new float[] {1f, 1f},
                true);
        titleText.setText(vehicleTitle);

        // A null wrapper clears every field and lets applyPhone pick the default country.
        if (userWrapper != null) {
            firstNameField.setText(userWrapper.firstName);
            lastNameField.setText(userWrapper.lastName);
            emailField.setText(userWrapper.email);
            applyPhone(userWrapper.phone);
        } else {
            firstNameField.setText("");
            lastNameField.setText("");
            emailField.setText("");
            applyPhone("");
        }
        // Stored for showContactPicker, which passes it to the fragment transaction as the
        // container view id.
        this.position = position;
        setLoading(false);
    }

    /**
     * Adds a ContactSelectFragment and puts it on the back stack; commitAllowingStateLoss lets the
     * commit run even after the activity state was saved.
     */
    public void showContactPicker() {
        if (fragmentManager != null) {
            fragmentManager
                    .beginTransaction()
                    .add(position, ContactSelectFragment.newInstance())
                    .addToBackStack(ContactSelectFragment.TAG)
                    .commitAllowingStateLoss();
        }
    }

    public void showPermissionDenied() {
        Toast.makeText(context, context.getString(R.string.contacts_permission_denied), Toast.LENGTH_SHORT).show();
    }

    /**
     * Sets all four fields directly; the phone goes through applyPhone so that the spinner follows
     * it.
     */
    public void fillFields(String firstName, String lastName, String email, String phone) {
        firstNameField.setText(firstName);
        lastNameField.setText(lastName);
        emailField.setText(email);
        applyPhone(phone);
    }

    /**
     * Reads the primary locale: on API 24 and later the first entry of the locale list, before
     * that the single deprecated locale field.
     */
    @TargetApi(Build.VERSION_CODES.N)
    private Locale getCurrentLocale(){
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.N){
            return context.getResources().getConfiguration().getLocales().get(0);
        } else{
            //noinspection deprecation
            return context.getResources().getConfiguration().locale;
        }
    }

    /**
     * Puts a phone string into the spinner and the phone field. An empty or null phone selects the
     * default country and clears the number. Otherwise the number is parsed, its region looked up,
     * the spinner moved to that region and the national digits written; for example "+14155550123"
     * gives region US and national number 4155550123.
     */
    private void applyPhone(final String phone) {
        final PhoneNumberUtil phoneNumberUtil = PhoneNumberUtil.getInstance();
        if (TextUtils.isEmpty(phone)) {
            PhoneEditText.Country country = null;
            for (int i = 0; i < countryAdapter.getCount(); i++) {
                country = countryAdapter.getItem(i);
                // The locale's country code wins, and only when it is empty does the stored
                // "default_country_code" preference apply, with "US" as its fallback. The value is
                // recomputed on every loop step.
                String defaultCountryCode = getCurrentLocale().getCountry().isEmpty() ?
                        UBIApplication.getPreferences().getString("default_country_code", "US") : getCurrentLocale().getCountry();
                if (defaultCountryCode.equalsIgnoreCase(country.getShortName())) {
                    countrySpinner.setSelection(i);
                    break;
                }
            }
            // When no entry matches, country holds the last adapter item at the end of the loop
            // and that item is passed here; with an empty adapter it is null.
            phoneField.setCountryAndNumber(country, "");
        } else {
            try {
                // With an empty default region, libphonenumber accepts only numbers written in
                // international form with a leading plus; a national-form string throws, and the
                // catch branch writes the raw text unchanged.
                final Phonenumber.PhoneNumber phoneNumber = phoneNumberUtil.parse(phone, "");
                final String isoCode = phoneNumberUtil.getRegionCodeForNumber(phoneNumber);
                PhoneEditText.Country country = null;
                for (int i = 0; i < countryAdapter.getCount(); i++) {
                    country = countryAdapter.getItem(i);
                    if (country.getShortName().equalsIgnoreCase(isoCode)) {
                        countrySpinner.setSelection(i);
                        break;
                    }
                }
                // The national number is a long, so String.valueOf produces no leading zeros.
                phoneField.setCountryAndNumber(country, String.valueOf(phoneNumber.getNationalNumber()));
            } catch (final NumberParseException e) {
                //seems not be a phone number
                phoneField.setPhoneNumber(phone);
            }
        }
    }

    /**
     * Replaces every field from the picked contact: missing names become empty, and when both
     * names are empty the display name goes into the first-name field. Only the first phone and
     * the first email are used; a contact with no phone resets the country to the default.
     */
    @Override
    public void onContactSelected(ContactSelectFragment.Contact contact) {
        if (!TextUtils.isEmpty(contact.getFirstName())) {
            firstNameField.setText(contact.getFirstName());
        } else {
            firstNameField.setText("");
        }
        if (!TextUtils.isEmpty(contact.getLastName())) {
            lastNameField.setText(contact.getLastName());
        } else {
            lastNameField.setText("");
        }
        if (TextUtils.isEmpty(contact.getFirstName()) &&
                TextUtils.isEmpty(contact.getLastName()) &&
                !TextUtils.isEmpty(contact.getDisplayName())) {
            firstNameField.setText(contact.getDisplayName());
        }
        if (!contact.getPhones().isEmpty()) {
            applyPhone(contact.getPhones().get(0));
        } else {
            applyPhone("");
        }
        if (!contact.getEmails().isEmpty()) {
            emailField.setText(contact.getEmails().get(0));
        } else {
            emailField.setText("");
        }
        // A photo is decoded and scaled to 160 by 160 with the input bitmap recycled; a missing
        // file is only printed as a stack trace.
        if (contact.getPhotoUri() != null) {
            try {
                Bitmap image = MapIconUtils.decodeSampledBitmap(contact.getPhotoUri());
                ThumbnailUtils.extractThumbnail(image, 160,
                        160, ThumbnailUtils.OPTIONS_RECYCLE_INPUT);
            } catch (final FileNotFoundException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Builds a snapshot of the current field values plus the bound vehicle id, with the label left
     * null. Passing it to bindDriverWrapper puts the same values back into the fields.
     */
    public UserWrapper getUserWrapper() {
        UserWrapper userWrapper = new UserWrapper();
        userWrapper.vehicleId = vehicle.getVehicleId();
        userWrapper.email = emailField.getText().toString();
        userWrapper.firstName = firstNameField.getText().toString();
        userWrapper.lastName = lastNameField.getText().toString();
        userWrapper.phone = phoneField.getPhoneNumber();
        return userWrapper;
    }

    /**
     * While loading, the progress bar shows, send is hidden but keeps its space, and the
     * my-vehicle button is invisible and disabled. When loading ends, that button returns only if
     * the last bind asked for it.
     */
    public void setLoading(boolean enabled) {
        progressBar.setVisibility(enabled ? View.VISIBLE : View.GONE);
        sendButton.setVisibility(enabled ? View.INVISIBLE : View.VISIBLE);
        sendButton.setEnabled(!enabled);
        sendButton.setClickable(!enabled);
        myVehicleButton.setVisibility(!enabled && vehicleButtonVisible ? View.VISIBLE : View.INVISIBLE);
        myVehicleButton.setClickable(!enabled && vehicleButtonVisible);
        myVehicleButton.setEnabled(!enabled && vehicleButtonVisible);
    }


    /**
     * Changes only the enabled and clickable state of both buttons, leaving visibility and the
     * loading flag untouched.
     */
    @Override
    public void onCheckChanged(boolean isEnabled) {
        sendButton.setEnabled(isEnabled);
        sendButton.setClickable(isEnabled);
        myVehicleButton.setEnabled(isEnabled);
        myVehicleButton.setClickable(isEnabled);
    }

    /**
     * Callbacks the hosting screen implements; onSendInvite receives the checked fields together
     * with the vehicle id.
     */
    public interface InviteListener {
        void onSendInvite(String firstName, String lastName, String email,
                          String phone,
                          String countryCode,
                          long vehicleId);
        void onMyVehicleClicked(long vehicleId);
        void onRequestContacts(int position);
    }
}
