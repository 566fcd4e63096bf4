/*
 * Drives a screen that creates or edits one vehicle. It fills a form from a Vehicle, lets the user
 * either enter a VIN or pick make, model and year, and sends the result to the server through the
 * host activity's SpiceManager. The vehicle comes from saved state or the fragment arguments, and
 * bindVehicle sets the shared vehicle and mode fields that applyMode, the click handler and
 * several dialog callbacks read. In VIN or EMPTY mode the update button runs checkVin, whose
 * lookup result picks a dialog or goes straight to updateOdometer; in any other mode it runs
 * saveVehicle, which converts units and sends a full save. Server responses rebind the form, and a
 * child fragment for inviting or editing the vehicle's driver is swapped in depending on whether
 * the vehicle has a driver id.
 */
package com.obromex.ubi;

import android.graphics.Color;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.obromex.dd.UBIApplication;
import com.obromex.dd.request.AppConfigRequest;
import com.obromex.dd.networking.LoadingState;
import com.obromex.dd.networking.model.CategoryCollection;
import com.obromex.dd.networking.model.FuelType;
import com.obromex.dd.networking.model.User;
import com.obromex.dd.networking.model.Vehicle;
import com.obromex.dd.networking.request.LookupRequest;
import com.obromex.dd.networking.request.RecordRequest;
import com.obromex.dd.networking.request.ReportRequest;
import com.obromex.dd.networking.request.SubmitOdometerRequest;
import com.obromex.dd.networking.request.VehicleSaveRequest;
import com.obromex.dd.networking.responses.SuccessResponse;
import com.obromex.dd.networking.responses.VehicleResponse;
import com.obromex.dd.networking.responses.VinValidationResponse;
import com.obromex.ubi.customviews.InfoButtonDisplay;
import com.obromex.ubi.customviews.MMYSpinners;
import com.obromex.ubi.utils.AnalyticsTracker;
import com.obromex.ubi.utils.AppUtils;
import com.obromex.ubi.utils.DialogHelper;
import com.obromex.ubi.utils.NetworkErrorHandler;
import com.obromex.ubi.utils.UbiTextUtils;
import com.obromex.ubi.utils.UnitUtils;
import com.obromex.ubi.utils.VehicleUtils;
import com.obromex.ubi.utils.ViewAnimations;
import com.octo.android.robospice.SpiceManager;
import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.listener.RequestListener;
import com.selective.drive.R;

import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class CreateEditVehicleFragment extends Fragment implements View.OnClickListener, DriverCreateFragment.DriverSelectListener {

    public static final String TAG = CreateEditVehicleFragment.class.getSimpleName();

    /**
     * Key for the Vehicle parcel, used both in the arguments bundle and in the saved-state bundle
     * so onViewCreated can read either with the same key.
     */
    public static final String VEHICLE_ARG = TAG + ".vehicle";
    /**
     * Shared formatters split a licence expiry date into a two-digit month and a four-digit year,
     * so a date in March gives "03" for the month.
     */
    private static final SimpleDateFormat MONTH_FORMAT = new SimpleDateFormat("MM", Locale.US);
    private static final SimpleDateFormat YEAR_FORMAT = new SimpleDateFormat("yyyy", Locale.US);

    /**
     * Picker entries "1" to "12", filled by the static block below, where index i holds month i +
     * 1.
     */
    private static final String[] MONTHS = new String[12];

    static {
        for (int i = 0; i < MONTHS.length; i++) {
            MONTHS[i] = "" + (i + 1);
        }
    }

    /**
     * Picker entries "2000" to "2100": 101 strings where index i holds year 2000 + i.
     */
    private static final String[] YEARS = new String[101];

    static {
        for (int i = 0; i < YEARS.length; i++) {
            YEARS[i] = "" + (i + 2000);
        }
    }

    /**
     * Current vehicle model, replaced on every bindVehicle call and read by applyMode, the request
     * listeners and the dialog callbacks, so none of those may run before the first bind.
     */
    private Vehicle vehicle;
    @BindView(R.id.et_vin)
    EditText mVin;
    @BindView(R.id.et_name)
    EditText mVehicleName;
    @BindView(R.id.mmy)
    MMYSpinners mmySpinners;
    @BindView(R.id.tv_vin)
    TextView tvVin;
    @BindView(R.id.et_odometer)
    EditText mOdometer;
    @BindView(R.id.et_battery)
    EditText mBattery;
    @BindView(R.id.et_engine)
    EditText mEngine;
    @BindView(R.id.et_fuel_type)
    EditText mFuelType;
    @BindView(R.id.et_fuel_tank_size)
    EditText mFuelTankSize;
    @BindView(R.id.et_fuel_economy)
    EditText mFuelEconomy;
    @BindView(R.id.et_licence)
    EditText mLicence;
    @BindView(R.id.et_exp_month)
    EditText mExpMonth;
    @BindView(R.id.et_exp_year)
    EditText mExpYear;
    @BindView(R.id.btn_update1)
    TextView mUpdateBtn1;
    @BindView(R.id.create_vehicle)
    View mCreateEditUserView;
    @BindView(R.id.invite_driver)
    View mInviteUserView;
    @BindView(R.id.ll_wish_to_customize)
    LinearLayout llWishToCustomize;
    @BindView(R.id.tv_wish_to_customize)
    TextView tvWishToCustomize;
    @BindView(R.id.iv_vin_logo)
    LinearLayout mVinLogo;
    @BindView(R.id.ll_vinCode)
    LinearLayout llVin;
    @BindView(R.id.ll_vinSelect)
    LinearLayout llVinSelect;
    @BindView(R.id.ll_MMYSelect)
    LinearLayout llMMYSelect;
    @BindView(R.id.btn_vin_info)
    InfoButtonDisplay btnVinInfo;
    @BindView(R.id.btn_odometer_info)
    InfoButtonDisplay btnOdometerInfo;
    @BindView(R.id.tv_vin_info)
    TextView tvVinInfo;
    @BindView(R.id.tv_fuel_description)
    TextView tvFuelDescription;
    @BindView(R.id.vw_progress)
    View vwProgress;
    @BindView(R.id.vw_main_content)
    View vwMainContent;
    @BindView(R.id.tv_fuel_economy)
    TextView tvFuelEconomy;
    /**
     * Borrowed from the host MainActivity in onCreate; every network request in this class runs
     * through it.
     */
    private SpiceManager spiceManager;

    /**
     * One of "VIN", "EMPTY", "MMY" or "MODE"; chosen by bindVehicle, stored by applyMode and read
     * by onClick to choose between checkVin and saveVehicle.
     */
    private String mode = "VIN";
    /**
     * Set by the mismatch dialog's retry action; the next update click in VIN or EMPTY mode skips
     * the lookup, submits the odometer and clears the flag.
     */
    private boolean vinNotChecked = false;
    /**
     * Unit word shown in the odometer header, set once in onCreate.
     */
    private String distanceUnit;

    /**
     * A null vehicle is replaced with an empty Vehicle, so the arguments bundle always holds a
     * Vehicle object.
     */
    public static CreateEditVehicleFragment newInstance(Vehicle vehicle) {
        CreateEditVehicleFragment fragment = new CreateEditVehicleFragment();

        Bundle args = new Bundle();
        args.putParcelable(VEHICLE_ARG, vehicle != null ? vehicle : new Vehicle());
        fragment.setArguments(args);
        return fragment;
    }

    public CreateEditVehicleFragment() {

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps this instance, with its mode, flag and spiceManager fields, across configuration
        // changes instead of rebuilding it.
        setRetainInstance(true);

        // Non-metric settings take the localized miles string, metric uses the literal "km";
        // setupHeader reads this later, so it must be set here first.
        if(!UnitUtils.isMetricUnits()){

            distanceUnit = getResources().getString(R.string.miles);

        } else{

            distanceUnit = "km";

        }

        // Fetched only once per instance; the cast requires the host activity to be a
        // MainActivity, otherwise it throws ClassCastException.
        if(spiceManager == null && getActivity() != null){
            spiceManager = ((MainActivity)getActivity()).spiceManager;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_create_update_vehicle,container,false);
        // Fills the @BindView fields from the inflated layout; every view field is null until this
        // runs.
        ButterKnife.bind(this, view);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

        // Listeners are built before bindVehicle, since binding may show the VIN candidate dialog
        // whose actions use detailsRequestListener and vehicleRequestListener.
        setupHeader();
        createListeners();

        Vehicle vehicle = null;
        // Saved state wins over the arguments, so a vehicle rebound from a server response
        // survives recreation; the arguments are only the fallback.
        if (savedInstanceState != null) {
            vehicle = savedInstanceState.getParcelable(VEHICLE_ARG);
        }
        if (vehicle == null) {
            vehicle = getArguments().getParcelable(VEHICLE_ARG);
        }

        bindVehicle(vehicle);

        // Runs after bindVehicle because the spinners are populated against the bound vehicle.
        loadMakesModels();

    }

    private void setupHeader() {

        // distanceUnit fills the format argument of the odometer title string, so the label shows
        // the miles word or km.
        btnOdometerInfo.setTitleText(String.format(getString(R.string.cur_odometer), distanceUnit));
        btnOdometerInfo.setUseCustomTitle(true);
        btnOdometerInfo.setCustomTitle(getString(R.string.current_odometer_label));
        // Background colour comes from the title_bar_bg_color preference, defaulting to black;
        // Color.parseColor throws IllegalArgumentException if the stored text is not a colour.
        mVinLogo.setBackgroundColor(Color.parseColor(UBIApplication.getPreferences().getString("title_bar_bg_color", "#000000")));

    }

    /**
     * Makes the given vehicle current and rebuilds the screen from it: driver section, entry mode,
     * VIN candidate prompt, title and every form field. Called on view creation and again after
     * each successful odometer or save response.
     */
    public void bindVehicle(Vehicle vehicle) {
        this.vehicle = vehicle;

        // Without a driver id the invite section is shown with a driver-picking child fragment;
        // otherwise the edit section shows the driver found in the local database.
        if (vehicle == null || !vehicle.hasDriverId()) {
            mInviteUserView.setVisibility(View.VISIBLE);
            mCreateEditUserView.setVisibility(View.GONE);

            showInviteFragment();
        } else {
            mCreateEditUserView.setVisibility(View.VISIBLE);
            mInviteUserView.setVisibility(View.GONE);

            // May return null; showEditUserFragment then builds the user from the vehicle itself.
            User user = UBIApplication.getDatabase().getUserByVehicleId(vehicle.getVehicleId());

            showEditUserFragment(user);
        }

        //We should have empty MMY and VIN
        if (vehicle != null && vehicle.getVinStatus().equals("vin_invalid") && isAnyEmpty(vehicle.getCarMake(), vehicle.getCarModel(), vehicle.getCarYear())){
            // The mode rules run in order and a later match overrides an earlier one; if none
            // match, mode keeps its previous value, "VIN" on first bind. Example: status
            // vin_invalid, empty VIN and no make gives MMY here, then EMPTY from the next rule.
            mode = "MMY";
        }

        //We should have empty VIN field
        if (vehicle != null && vehicle.getCarVin().isEmpty() && isAnyEmpty(vehicle.getCarMake(), vehicle.getCarModel(), vehicle.getCarYear())){
            mode = "EMPTY";
        }

        //We should have MMY fields set
        if (vehicle != null && vehicle.getVinStatus().equals("not_checked") && !isAnyEmpty(vehicle.getCarMake(), vehicle.getCarModel(), vehicle.getCarYear())){
            mode = "MMY";
        }

        //Edmunds is disabled
        if (!UBIApplication.getPreferences().getBoolean("edmunds_enabled", false)){
            // When the boolean preference read here is false or missing, MODE replaces whatever
            // the rules above chose, hiding the VIN section entirely.
            mode = "MODE";
        }

        // Both stores the mode and lays out the VIN and make/model/year sections for it.
        applyMode(mode);

        String vinCandidate = vehicle != null ? vehicle.getVinCandidate() : "";
        // A pending VIN candidate triggers a prompt to keep the current VIN or switch to the
        // candidate.
        if (!TextUtils.isEmpty(vinCandidate)) {
            showVinCandidateDialog();
        }

        if (getActivity() instanceof MainActivity) {
            ((MainActivity) getActivity()).setTitleText(vehicle != null ? getResources().getString(R.string.edit_vehicle) : getResources().getString(R.string.create_vehicle));
        }

        if (vehicle != null) {

            // Text fields fall back to empty when the UbiTextUtils check rejects the stored value.
            mVehicleName.setText((UbiTextUtils.isBlankOrNullString(vehicle.getName())) ? "" : vehicle.getName());
            mVin.setText((UbiTextUtils.isBlankOrNullString(vehicle.getCarVin())) ? "" : vehicle.getCarVin());
            tvVin.setText((UbiTextUtils.isBlankOrNullString(vehicle.getCarVin())) ? "" : vehicle.getCarVin());
            // A zero mileage leaves the field empty, which updateOdometer and saveVehicle both
            // refuse, so a reading must be typed.
            mOdometer.setText((vehicle.getCarMileageDisplay() == 0f) ? "" : UnitUtils.getDecimalFormat().format(vehicle.getCarMileageDisplay()));
            mBattery.setText(UnitUtils.getDecimalFormat().format(vehicle.getBatteryThreshold()));
            mEngine.setText(UnitUtils.formatTemperature(vehicle.getEngineTempThreshold()));
            // The stored key is mapped back to its label; an unknown or missing key clears the
            // field.
            FuelType fuelType = FuelType.fromKey(vehicle.getCarFuelType());
            if (fuelType != null) {
                mFuelType.setText(fuelType.getLabelResId());
            } else {
                mFuelType.setText("");
            }
            // Zero tank size and zero economy leave these fields with whatever text they already
            // had.
            if (vehicle.getCarFuelTankSizeDisplay() != 0f) {
                mFuelTankSize.setText(UnitUtils.getDecimalFormat().format(vehicle.getCarFuelTankSizeDisplay()));
            }

            String fuelConsumption;
            // The unit label is the mpg string for non-metric settings; metric settings read the
            // fuel_consumption preference, defaulting to the km/l string, and the unit is shown in
            // parentheses after the label.
            if(!UnitUtils.isMetricUnits()){
                fuelConsumption =  getString(R.string.fuel_cons_mpg);
            }
            else{
                fuelConsumption = PreferenceManager.getDefaultSharedPreferences(UBIApplication.getAppContext()).getString("fuel_consumption", getString(R.string.fuel_cons_kml));
            }

            tvFuelEconomy.setText(getString(R.string.fuel_econ) + " "+ "(" + fuelConsumption + ")");

            if (vehicle.getCarFuelEconomyDisplay() != 0f) {
                mFuelEconomy.setText(UnitUtils.getDecimalFormat().format(vehicle.getCarFuelEconomyDisplay()));
            }
            mLicence.setText(!UbiTextUtils.isNullOrEmptyOrNullString(vehicle.getLicencePlate()) ? vehicle.getLicencePlate() : "");
            Date licencePlateExpDate = vehicle.getLicencePlateExpDate();
            // The expiry date is split by MONTH_FORMAT and YEAR_FORMAT; no date clears both
            // fields.
            if (licencePlateExpDate != null) {
                mExpMonth.setText(MONTH_FORMAT.format(licencePlateExpDate));
                mExpYear.setText(YEAR_FORMAT.format(licencePlateExpDate));
            } else {
                mExpMonth.setText("");
                mExpYear.setText("");
            }
        } else {
            // With no vehicle every field is cleared, including the fuel economy label.
            mVehicleName.setText("");
            mVin.setText("");
            tvVin.setText("");
            mOdometer.setText("");
            mBattery.setText("");
            mEngine.setText("");
            mFuelType.setText("");
            mFuelTankSize.setText("");
            tvFuelEconomy.setText("");
            mLicence.setText("");
            mExpMonth.setText("");
            mExpYear.setText("");
        }
    }

    /**
     * Stores the mode first, because the toggle listener installed below reads this.mode when
     * clicked rather than the argument, then sets visibility and dimming for that mode and the VIN
     * status indicators.
     */
    private void applyMode(String mode) {
        this.mode = mode;

        // Re-installed on each call, replacing the previous listener; VIN or EMPTY toggles to MMY,
        // any other mode toggles to VIN.
        llWishToCustomize.setOnClickListener(v -> {

            if(this.mode.equals("VIN") || this.mode.equals("EMPTY")){

                applyMode("MMY");

            } else {
                applyMode("VIN");

            }

        });

        switch (mode) {

            // Hides the VIN row, the toggle and the fuel description, and leaves the
            // make/model/year section as it was.
            case "MODE":

                llVin.setVisibility(View.GONE);
                llWishToCustomize.setVisibility(View.GONE);
                tvFuelDescription.setVisibility(View.GONE);

                break;

            // VIN entry: editable VIN shown, make/model/year dimmed and spinners disabled.
            case "VIN":

                tvWishToCustomize.setText(R.string.wish_to_customize_mmy);

                setEnabledRecursive(llMMYSelect, false);
                setEnabledRecursive(llVinSelect, true);

                tvVin.setVisibility(View.GONE);
                mVin.setVisibility(View.VISIBLE);
                mmySpinners.setEnabled(false);

                break;

            // Make/model/year entry: the VIN appears only as read-only text, and this is the only
            // case that makes the spinners visible again after EMPTY hid them.
            case "MMY":

                tvWishToCustomize.setText(R.string.wish_to_customize_vin);

                setEnabledRecursive(llMMYSelect, true);
                setEnabledRecursive(llVinSelect, false);

                tvVin.setVisibility(View.VISIBLE);
                mVin.setVisibility(View.GONE);
                mmySpinners.setEnabled(true);
                mmySpinners.setVisibility(View.VISIBLE);

                break;

            // Same as VIN but the spinners are also hidden; bindVehicle picks this when the
            // vehicle has an empty VIN and incomplete make/model/year.
            case "EMPTY":


                tvWishToCustomize.setText(R.string.wish_to_customize_mmy);

                setEnabledRecursive(llMMYSelect, false);
                setEnabledRecursive(llVinSelect, true);

                tvVin.setVisibility(View.GONE);
                mVin.setVisibility(View.VISIBLE);
                mmySpinners.setEnabled(false);
                mmySpinners.setVisibility(View.GONE);

                break;

        }

        // vin_invalid shows the info button, vin_valid shows the logo and info text, and any other
        // status only hides the button, leaving the logo and text as they were.
        if (vehicle.getVinStatus().equals("vin_invalid")) {

            btnVinInfo.setVisibility(View.VISIBLE);
            mVinLogo.setVisibility(View.GONE);
            tvVinInfo.setVisibility(View.GONE);

        } else if (vehicle.getVinStatus().equals("vin_valid")) {

            mVinLogo.setVisibility(View.VISIBLE);
            btnVinInfo.setVisibility(View.GONE);
            tvVinInfo.setVisibility(View.VISIBLE);

        } else {
            btnVinInfo.setVisibility(View.GONE);
        }

    }

        /**
         * Attaches click handling for the update button and the three picker fields, and builds
         * the two shared request listeners used later by updateOdometer and the VIN candidate
         * dialog, so it must run before either of those.
         */
        private void createListeners() {
        mUpdateBtn1.setOnClickListener(this);
        mFuelType.setOnClickListener(this);
        mExpMonth.setOnClickListener(this);
        mExpYear.setOnClickListener(this);

        // Handles SubmitOdometerRequest results from updateOdometer and from the dialog paths that
        // call it.
        vehicleRequestListener = new RequestListener<VehicleResponse>() {
            @Override
            public void onRequestSuccess(VehicleResponse vehicleResponse) {
                onVehicleResponse(vehicleResponse);
            }

            @Override
            public void onRequestFailure(SpiceException spiceException) {
                hideProgress();
                NetworkErrorHandler.handleSpiceException(spiceException, getActivity(), "");
            }

            // On success the returned vehicle is rebound; if it now has make, model and year the
            // progress is hidden and a success dialog names them. Makes and models are then
            // reloaded, which hides progress when done, and VIN mode is forced, overriding
            // whatever mode bindVehicle chose.
            public void onVehicleResponse(VehicleResponse response){

                // An empty error message is the success signal; TextUtils.isEmpty treats null as
                // empty too.
                if (TextUtils.isEmpty(response.getModel().getErrorMessage())) {

                    bindVehicle(response.getVehicle());

                    if(!isAnyEmpty(vehicle.getCarMake(), vehicle.getCarModel(), vehicle.getCarYear())){

                        hideProgress();

                        showVinSuccessDialog(vehicle.getCarMake(), vehicle.getCarModel(), vehicle.getCarYear());

                    }

                    loadMakesModels();
                    applyMode("VIN");
                } else {

                    hideProgress();
                    //Show Error Message
                    Toast.makeText(getActivity(), response.getModel().getErrorMessage(), Toast.LENGTH_LONG).show();
                }

            }
        };

        // Handles the RecordRequest sent when the user keeps the current VIN in the candidate
        // dialog.
        detailsRequestListener = new RequestListener<SuccessResponse>() {
            @Override
            public void onRequestSuccess(SuccessResponse response) {
                onDetailsResponse(response);
            }

            @Override
            public void onRequestFailure(SpiceException spiceException) {
                hideProgress();
                NetworkErrorHandler.handleSpiceException(spiceException, getActivity(), "");
            }

            // Success clears the candidate locally so a later bind of this same object does not
            // prompt again, and switches to make/model/year entry.
            public void onDetailsResponse(SuccessResponse response){

                hideProgress();
                if (TextUtils.isEmpty(response.getModel().getErrorMessage())) {

                    vehicle.setVinCandidate("");
                    applyMode("MMY");
                } else {
                    //Show Error Message
                    Toast.makeText(getActivity(), response.getModel().getErrorMessage(), Toast.LENGTH_LONG).show();
                }

            }
        };
    }

    /**
     * Tells the user which make, model and year the lookup produced; the three values fill the
     * vin_success format.
     */
    private void showVinSuccessDialog(String carMake, String carModel, String carYear) {

         DialogHelper.showTitledDialog(getFragmentManager(),
                (dialog, which) -> {

                    dialog.dismiss();

                },
                getString(R.string.success),
                getString(R.string.user_vin_continue),
                getActivity(),
                String.format(getString(R.string.vin_success), carMake, carModel, carYear));
    }

    /**
     * Shown when the lookup rejects the VIN and the vehicle was not already vin_valid.
     */
    private void showVinMismatchDialog() {

        DialogHelper.showStackedDialog(getFragmentManager(),
                (dialog, which) -> {

                    // Retry path: marks the status not_checked and arms vinNotChecked, so the next
                    // update click submits the odometer without another lookup.
                    vehicle.setVinStatus("not_checked");
                    vinNotChecked = true;
                    applyMode("VIN");
                    dialog.dismiss();

                },
                (dialog, which) -> {

                    // Manual path: keeps the typed VIN on the vehicle, marks it vin_mmy and
                    // switches to make/model/year, so the next update click runs saveVehicle.
                    vehicle.setCarVin(mVin.getText().toString());
                    vehicle.setVinStatus("vin_mmy");
                    applyMode("MMY");

                },
                getString(R.string.user_try_again),
                getString(R.string.user_set_manually),
                getActivity(),
                getString(R.string.user_vin_valid));
    }

    /**
     * Shown when the lookup rejects a VIN on a vehicle whose status is vin_valid; cancel only
     * hides progress and closes, continue takes the same manual make/model/year path as the
     * mismatch dialog.
     */
    private void showVinAlertDialog() {

        DialogHelper.showFullDialog(getFragmentManager(),
                (dialog, which) -> {

                        hideProgress();
                        dialog.dismiss();

                },
                (dialog, which) -> {

                    vehicle.setCarVin(mVin.getText().toString());
                    vehicle.setVinStatus("vin_mmy");
                    applyMode("MMY");

                },
                getString(R.string.user_vin_alert),
                getString(R.string.cancel),
                getString(R.string.user_vin_continue),
                getActivity(),
                getString(R.string.user_vin_alert_text));
    }

    /**
     * Shown when a valid VIN is entered for a vehicle already vin_valid; progress from checkVin is
     * still visible, so cancel hides it and continue submits the odometer.
     */
    private void showVinValidToValidDialog() {

        DialogHelper.showFullDialog(getFragmentManager(),
                (dialog, which) -> {

                    hideProgress();
                    dialog.dismiss();

                },
                (dialog, which) -> updateOdometer(),
                getString(R.string.user_vin_alert),
                getString(R.string.cancel),
                getString(R.string.user_vin_continue),
                getActivity(),
                getString(R.string.user_vin_valid_to_valid));
    }

    /**
     * Form and spinner are swapped so only one of the two is visible after either call.
     */
    private void showProgress() {
        vwMainContent.setVisibility(View.GONE);
        vwProgress.setVisibility(View.VISIBLE);
    }

    private void hideProgress() {
        vwMainContent.setVisibility(View.VISIBLE);
        vwProgress.setVisibility(View.GONE);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Records a screen view each time the fragment resumes.
        AnalyticsTracker.trackScreenView(getActivity(), "Edit Vehicle Screen");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // The current vehicle, including status changes made by dialogs, is what onViewCreated
        // reads back before it falls back to the arguments.
        outState.putParcelable(VEHICLE_ARG, vehicle);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onClick(View v) {

        // Dispatches the update button and the three picker fields registered in createListeners.
        switch (v.getId()) {

            case R.id.btn_update1:

                AnalyticsTracker.trackEvent(getActivity(), "Update Vehicle button click");

                // VIN-type modes look up the VIN first unless the retry flag is set; the flag is
                // cleared after one use even when updateOdometer refuses the input. Other modes
                // save the full vehicle.
                if(mode.equals("VIN") || mode.equals("EMPTY")){

                    if (vinNotChecked){

                        updateOdometer();
                        vinNotChecked = false;

                    } else {

                        checkVin();

                    }

                } else{

                    saveVehicle();

                }
                break;

            case R.id.et_fuel_type:

                showFuelTypePicker();
                break;

            case R.id.et_exp_month:

                showMonthPicker();
                break;

            case R.id.et_exp_year:

                showYearPicker();
                break;

        }

    }

    /**
     * Offers the server's VIN candidate. Keeping the current VIN sends a RecordRequest handled by
     * detailsRequestListener; updating puts the candidate in the VIN field and submits the
     * odometer with it.
     */
    private void showVinCandidateDialog() {

        DialogHelper.showFullDialog(getFragmentManager(),
                (dialog, which) -> {

                    dialog.dismiss();

                    showProgress();
                    // execute returns without waiting for the response, so the next line hides the
                    // progress at once; detailsRequestListener hides it again when the response
                    // arrives.
                    spiceManager.execute(new RecordRequest(vehicle.getVehicleId()), detailsRequestListener);
                    hideProgress();
                },
                (dialog, which) -> {

                    mVin.setText(vehicle.getVinCandidate());
                    updateOdometer();

                },
                getString(R.string.user_vin_candidate),
                getString(R.string.user_no_keep_current),
                getString(R.string.user_update_now),
                getActivity(),
                String.format(getString(R.string.user_candidate_text), vehicle.getVinCandidate()));
    }

    /**
     * Built in createListeners and null until then.
     */
    private RequestListener<VehicleResponse> vehicleRequestListener;
    private RequestListener<SuccessResponse> detailsRequestListener;

    /**
     * Sends the typed VIN to a lookup request and picks the next step from the validity result and
     * the vehicle's current status; an empty field only shows a toast.
     */
    private void checkVin(){

        String vin = mVin.getText().toString();

        if (!vin.isEmpty()){
            showProgress();
            spiceManager.execute(new LookupRequest(vin),
                    new RequestListener<VinValidationResponse>() {
                        @Override
                        public void onRequestSuccess(VinValidationResponse vinValidationResponse) {
                            onValidationResponse(vinValidationResponse);
                        }

                        @Override
                        public void onRequestFailure(SpiceException spiceException) {

                            hideProgress();
                            NetworkErrorHandler.handleSpiceException(spiceException, getActivity(), "");
                        }

                        public void onValidationResponse(VinValidationResponse vinValidationResponse){

                            // Decision table: a valid VIN on a vin_valid vehicle asks for
                            // confirmation and any other valid case submits the odometer at once;
                            // an invalid VIN on a vin_valid vehicle shows the alert and any other
                            // invalid case the mismatch dialog. A server error message is shown as
                            // a toast.
                            if (TextUtils.isEmpty(vinValidationResponse.getModel().getErrorMessage())) {

                                // If VIN valid and vehicle status valid -> Show alert window
                                if (vinValidationResponse.isVinValid()) {

                                    if (vehicle.getVinStatus().equals("vin_valid")){

                                        showVinValidToValidDialog();

                                    } else {

                                        // Progress stays visible here; updateOdometer keeps it for
                                        // the request or hides it if the input is refused.
                                        updateOdometer();

                                    }

                                    // If VIN invalid
                                } else {

                                    // Hidden before either dialog so the form shows behind it.
                                    hideProgress();

                                    if (vehicle.getVinStatus().equals("vin_valid")){

                                        showVinAlertDialog();

                                    } else {

                                        showVinMismatchDialog();
                                    }
                                }
                            } else {

                                hideProgress();
                                //Show Error Message
                                Toast.makeText(getActivity(), vinValidationResponse.getModel().getErrorMessage(), Toast.LENGTH_LONG).show();
                            }
                        }
                    });

        } else {
            Toast.makeText(getActivity(), getString(R.string.enter_vin), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Submits the typed VIN and odometer reading. A reading is refused when empty, unparseable, or
     * unchanged while the VIN differs from the stored one; for example with 12000 stored, a new
     * VIN and "12,000" typed in a US locale parses to 12000 and is refused. With the stored VIN
     * any nonzero value is sent.
     */
    private void updateOdometer(){

        float odometer = 0f;
        String vin = mVin.getText().toString();

        try {
        if (TextUtils.isEmpty(mOdometer.getText().toString())) {

            hideProgress();
            Toast.makeText(getActivity(), getString(R.string.enter_odometer_value), Toast.LENGTH_LONG).show();

        } else if (!vin.equals(vehicle.getCarVin()) && vehicle.getCarMileageDisplay() == parseNumber(mOdometer.getText().toString())){

            hideProgress();
            Toast.makeText(getActivity(), getString(R.string.enter_new_odometer_value), Toast.LENGTH_LONG).show();

        } else {

            odometer = parseNumber(mOdometer.getText().toString());

        }
        } catch (NumberFormatException e) {
            hideProgress();
            Toast.makeText(getActivity(), getString(R.string.check_entered_values), Toast.LENGTH_LONG).show();
        }

        // 0 doubles as the refused marker, so a typed reading of exactly 0 is never sent either,
        // and no message is shown for it.
        if (odometer != 0){

            showProgress();
            // The response goes to vehicleRequestListener, which rebinds the vehicle on success.
            spiceManager.execute(new SubmitOdometerRequest(vehicle.getVehicleId(), vin, odometer), vehicleRequestListener);
        }
    }

    /**
     * The first pass strips whitespace and reads the number with the default locale's NumberFormat,
     * which the fields are filled with, so "12,345.6" gives 12345.6 in a US locale and "45,5" gives
     * 45.5 in a German one; reading stops at the first character that does not fit the number. If
     * no number starts the text, every non-digit is removed, so "ab12" gives 12. Input with no
     * digits throws NumberFormatException from the second parse.
     */
    private float parseNumber(String input){
        float odometer = 0f;
        try {
            odometer = NumberFormat.getInstance(Locale.getDefault()).parse(input.replaceAll("\\s+","")).floatValue();
        } catch (ParseException e) {
            odometer = Float.parseFloat(input.replaceAll("\\D+",""));
        }

        return odometer;
    }
    /**
     * Builds a full save from the form: reads make, model and year from the spinners, converts
     * each optional field to the stored units and sends it only when the odometer is positive and
     * make, model and year are all set. Parse failures are caught at the end and shown as one
     * toast.
     */
    private void saveVehicle() {
        try {

            String name = mVehicleName.getText().toString();

            String make = mmySpinners.getMake();
            String model = mmySpinners.getModel();
            String strYear = mmySpinners.getYear();
            // An empty year becomes 0; non-numeric text throws NumberFormatException, caught
            // below.
            int year = !TextUtils.isEmpty(strYear) ? Integer.parseInt(strYear) : 0;

            float odometer = 0f;
            // This toast does not stop the method; parsing the empty text below throws
            // ParseException, so the catch adds a second toast.
            if (TextUtils.isEmpty(mOdometer.getText().toString())) {
                Toast.makeText(getActivity(), getString(R.string.enter_odometer_value), Toast.LENGTH_LONG).show();
            }
            // NumberFormat uses the default locale here, as parseNumber does. A changed
            // make, model or year with an unchanged odometer is refused and leaves odometer at 0.
            // That 0 then fails the check before createVehicle.
            if ((!make.equals(vehicle.getCarMake()) || !model.equals(vehicle.getCarModel()) || !strYear.equals(vehicle.getCarYear())) && (vehicle.getCarMileageDisplay() == NumberFormat.getInstance(Locale.getDefault()).parse(mOdometer.getText().toString()).floatValue())){

                Toast.makeText(getActivity(), getString(R.string.enter_new_odometer_value), Toast.LENGTH_LONG).show();

            } else {

                odometer = NumberFormat.getInstance(Locale.getDefault()).parse(mOdometer.getText().toString()).floatValue();

            }

            float battery = 0f;

            // Battery text goes through parseNumber with no unit conversion; an empty field sends
            // 0.
            if (!TextUtils.isEmpty(mBattery.getText().toString())) {
                battery = parseNumber(mBattery.getText().toString());
            }

            int engineTemp = 0;

            // Engine temperature text is converted by UnitUtils.parseTemperature; an empty field
            // sends 0.
            if(!TextUtils.isEmpty(mEngine.getText().toString())) {
                engineTemp = UnitUtils.parseTemperature(mEngine.getText().toString());
            }

            // The label shown in the field is mapped back to the server key; no match leaves the
            // key null.
            FuelType fuelType = FuelType.fromLabel(getActivity(), mFuelType.getText().toString());
            String fuelTypeServerKey = null;
            if (fuelType != null) {
                fuelTypeServerKey = fuelType.getKey();
            }
            float fuelTankSize = 0f;
            if (!TextUtils.isEmpty(mFuelTankSize.getText().toString())) {

                // Metric tank size is sent as typed; otherwise the number is passed through
                // gallonsToLiters.
                if(UnitUtils.isMetricUnits()){

                    fuelTankSize = parseNumber(mFuelTankSize.getText().toString());

                } else {

                    fuelTankSize = UnitUtils.gallonsToLiters(parseNumber(mFuelTankSize.getText().toString()));
                }

            }

            float fuelEconomy = 0f;
            if (!TextUtils.isEmpty(mFuelEconomy.getText().toString())) {

                // Non-metric economy goes through mpgToKmpl; metric values are sent as typed when
                // the km/l preference is set, otherwise the number is passed through
                // toLitersPer100Km.
                if(!UnitUtils.isMetricUnits()){

                    fuelEconomy = UnitUtils.mpgToKmpl(parseNumber(mFuelEconomy.getText().toString()));

                } else{

                    if(UnitUtils.isFuelConsumptionKml()){

                        fuelEconomy = parseNumber(mFuelEconomy.getText().toString());

                    } else {

                        fuelEconomy = UnitUtils.toLitersPer100Km(parseNumber(mFuelEconomy.getText().toString()));
                    }

                }
            }
            String licenceNumber = mLicence.getText().toString();
            int expMonth = 0;
            int expYear = 0;
            // Expiry is sent only when both fields are filled, else both stay 0; a bound month
            // such as "03" parses to 3.
            if (!TextUtils.isEmpty(mExpYear.getText().toString()) && !TextUtils.isEmpty(mExpMonth.getText().toString())) {
                expMonth = Integer.parseInt(mExpMonth.getText().toString());
                expYear = Integer.parseInt(mExpYear.getText().toString());
            }

            // Final gate: a refused or missing reading leaves odometer at 0 and fails here, as
            // does any empty make, model or year.
            if (odometer > 0 && !isAnyEmpty(make, model, strYear)) {

                createVehicle(
                        vehicle.getVehicleId(),
                        name,
                        make,
                        model,
                        year,
                        battery,
                        engineTemp,
                        fuelTypeServerKey,
                        fuelTankSize,
                        fuelEconomy,
                        licenceNumber,
                        expMonth,
                        expYear,
                        odometer);

            } else {
                Toast.makeText(getActivity(), getString(R.string.check_odometer_mmy), Toast.LENGTH_LONG).show();
            }

        } catch (NumberFormatException|ParseException e) {
            // log the exception
            e.printStackTrace();
            // One message covers a bad year, a bad number in any field or an unparseable odometer.
            Toast.makeText(getActivity(), getString(R.string.check_entered_values), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Shows progress and sends every form value in one save request; the response goes to
     * handleVehicleResponse and failures to the shared network error handler.
     */
    private void createVehicle(long vehicleId, String name, String make, String model, int year,
  float battery, int engineTemp, String fuelType, float fuelTankSize, float fuelEconomy,
                               String licencePlate, int licencePlateExpMonth, int licencePlateExpYear,
                               float odometer) {
        showProgress();
        spiceManager.execute(
                new VehicleSaveRequest(
                        vehicleId,
                        name,
                        make,
                        model,
                        year,
                        battery,
                        engineTemp,
                        fuelType,
                        fuelTankSize,
                        fuelEconomy,
                        licencePlate,
                        licencePlateExpMonth,
                        licencePlateExpYear,
                        odometer
                ),
                new RequestListener<VehicleResponse>() {
                    @Override
                    public void onRequestFailure(SpiceException e) {
                        hideProgress();
                        NetworkErrorHandler.handleSpiceException(e, getActivity(), "");
                    }

                    @Override
                    public void onRequestSuccess(VehicleResponse result) {
                        handleVehicleResponse(result);
                    }
                }

        );
    }

    /**
     * Rebinds on success or shows the server error, then in both cases shows the updated message
     * and pops the back stack. Exceptions, for example from getActivity() returning null, are
     * caught and printed so hideProgress still runs.
     */
    private void handleVehicleResponse(final VehicleResponse response) {
        if (TextUtils.isEmpty(response.getModel().getErrorMessage())) {
            bindVehicle(response.getVehicle());

        } else {
            Toast.makeText(getActivity(), response.getModel().getErrorMessage(), Toast.LENGTH_SHORT).show();
        }

        try {
            Toast.makeText(getActivity(), getString(R.string.user_updated), Toast.LENGTH_SHORT).show();

            getActivity().getSupportFragmentManager().popBackStack();
        } catch (Exception e){
            e.printStackTrace();
        }

        hideProgress();
    }

    /**
     * Callback from the invite child fragment: assigns the chosen user as driver, saves the
     * vehicle locally, then collapses the invite section and, when the animation ends, shows the
     * edit child fragment.
     */
    @Override
    public void onUserSelected(final User user) {
        vehicle.setDriverId(user.getId());
        UBIApplication.getDatabase().saveVehicle(vehicle);
        // getView() is used without a check here, so this callback requires the view to exist.
        final View inviteDriverView = getView().findViewById(R.id.invite_driver);
        ViewAnimations.collapse(inviteDriverView, new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                showEditUserFragment(user).setChangeListener(new CreateEditUserFragment.VehiclesChangeListener() {
                    @Override
                    public void onRefresh() {
                        // Guards against the view being gone by the time the child signals a
                        // refresh.
                        if (getView() != null){
                            final View editDriverView = getView().findViewById(R.id.edit_driver);
                            ViewAnimations.expand(editDriverView);
                        }
                    }
                });
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
    }

    /**
     * Callback for picking an existing driver: after confirmation, syncs that driver's settings
     * and finishes the host activity when the sync reports success.
     */
    @Override
    public void onDriverSelected(long driverId) {

        DialogHelper.showCancelableMessageDialog(getFragmentManager(),
                (dialog, which) -> {
            AppUtils.syncDriverSettings(getActivity(), spiceManager, driverId, new LoadingState() {
                @Override
                public void setLoading(boolean failed) {
                    // The flag passed in decides the spinner: true shows progress, false hides it.
                    if (failed) {
                        showProgress();
                    } else {
                        hideProgress();
                    }
                }

                @Override
                public void setSuccessful(boolean success) {
                    // Finishes only when the sync succeeded and the fragment is still attached to
                    // an activity.
                    if (success && getActivity() != null) {
                        getActivity().finish();
                    }
                }
            });
        }, getString(R.string.my_vehicle_dialog_title), getString(R.string.confirm), getActivity(), getString(R.string.my_vehicle_dialog_text));
    }

    /**
     * Replaces the edit-driver container with an update-mode user fragment for this vehicle and
     * returns it so the caller can attach a change listener. A null user is built from the
     * vehicle; the invitation date is passed through when present, else null.
     */
    private CreateEditUserFragment showEditUserFragment(User user) {
        if (user == null) {
            user = vehicle.toUserModel();
        }
        CreateEditUserFragment fragment;
        if (vehicle.getInvitationDate() != null) {
             fragment = CreateEditUserFragment.newInstance(
                    user,
                    CreateEditUserFragment.Mode.UPDATE,
                    user.getRole(),
                    vehicle.getVehicleId(),
                    R.id.content_frame,
                    true,
                    vehicle.getInvitationDate());
        } else {
             fragment = CreateEditUserFragment.newInstance(
                    user,
                    CreateEditUserFragment.Mode.UPDATE,
                    user.getRole(),
                    vehicle.getVehicleId(),
                    R.id.content_frame,
                    true,
                     null);
        }
        // Uses the activity's fragment manager with the shared callback tag; commit is
        // asynchronous, so the returned fragment may not be attached yet.
        getActivity().getSupportFragmentManager().beginTransaction().replace(R.id.edit_driver_content, fragment, ContactSelectFragment.CALLBACK_TAG).commit();
        return fragment;
    }

    /**
     * Puts the driver-picking fragment into the invite container with this fragment as its select
     * listener, so onUserSelected and onDriverSelected receive the choice.
     */
    private void showInviteFragment() {
        // The boolean argument is true only when VehicleUtils reports no device type and the
        // vehicle has no driver assigned.
        DriverCreateFragment fragment = DriverCreateFragment.newInstance(
                vehicle,
                !VehicleUtils.hasDeviceType() && !vehicle.hasDriverAssigned(),
                R.id.content_frame);
        fragment.setSelectListener(CreateEditVehicleFragment.this);
        getActivity().getSupportFragmentManager().beginTransaction().replace(R.id.invite_driver_content, fragment, ContactSelectFragment.CALLBACK_TAG).commit();
    }

    /**
     * Shows the fuel labels with the current one preselected; the tapped index is mapped through
     * FuelType.values(), so getLabels must list labels in that same order.
     */
    private void showFuelTypePicker() {
        DialogHelper.showListDialog(getFragmentManager(),
                getString(R.string.choose_fuel_type),
                getActivity(),
                FuelType.getLabels(getActivity()),
                (dialog, view, i, charSequence) -> {
                    mFuelType.setText(FuelType.values()[i].getLabelResId());
                    return false;
                },
                (dialog, which) -> dialog.cancel(),
                FuelType.indexOfLabel(getActivity(), mFuelType.getText().toString()));
    }

    /**
     * Preselects the entry equal to the current text, or -1 when nothing matches; the picked entry
     * is written back as text.
     */
    private void showMonthPicker() {
        int currentSelectedItem = -1;
        for (int i = 0; i < MONTHS.length; i++) {
            if (MONTHS[i].equals(mExpMonth.getText().toString())) {
                currentSelectedItem = i;
                break;
            }
        }
        DialogHelper.showListDialog(getFragmentManager(),
                getString(R.string.choose_month),
                getActivity(),
                MONTHS,
                (dialog, view, i, charSequence) -> {
                    mExpMonth.setText(MONTHS[i]);
                    return false;
                },
                (dialog, which) -> dialog.cancel(),
                currentSelectedItem);
    }

    /**
     * Same pattern as the month picker, over the 2000 to 2100 list.
     */
    private void showYearPicker() {
        int currentSelectedItem = -1;
        for (int i = 0; i < YEARS.length; i++) {
            if (YEARS[i].equals(mExpYear.getText().toString())) {
                currentSelectedItem = i;
                break;
            }
        }
        DialogHelper.showListDialog(getFragmentManager(),
                getString(R.string.choose_year),
                getActivity(),
                YEARS,
                (dialog, view, i, charSequence) -> {
                    mExpYear.setText(YEARS[i]);
                    return false;
                },
                (dialog, which) -> dialog.cancel(),
                currentSelectedItem);
    }

    /**
     * Fetches the config categories and fills the make/model/year spinners for the current
     * vehicle. A null or empty collection instead fires a report request with no listener;
     * progress is hidden on every outcome.
     */
    private void loadMakesModels() {

        showProgress();
        spiceManager.execute(new AppConfigRequest(), new RequestListener<CategoryCollection>() {
            @Override
            public void onRequestFailure(SpiceException e) {
                hideProgress();
                NetworkErrorHandler.handleSpiceException(e, getActivity(), "");
            }

            @Override
            public void onRequestSuccess(CategoryCollection categories) {
                if (categories == null || categories.getCategories().size() < 1) {
                    spiceManager.execute(new ReportRequest(), null);
                    hideProgress();
                } else {
                    mmySpinners.populate(vehicle, categories);

                    hideProgress();
                }
            }
        });
    }

    /**
     * True when any of the three is null or empty; whitespace-only text counts as filled.
     */
    private boolean isAnyEmpty(String make, String model, String strYear) {
        return (TextUtils.isEmpty(make) || TextUtils.isEmpty(model) || TextUtils.isEmpty(strYear));
    }

    /**
     * Only changes alpha, 1 when enabled and 0.6 when not, on the view and every descendant; it
     * does not call setEnabled.
     */
    private void setEnabledRecursive(View view, boolean enabled) {
        view.setAlpha(enabled ? 1f : 0.6f);
        if (view instanceof ViewGroup) {
            ViewGroup viewGroup = (ViewGroup)view;
            for (int i = 0; i < viewGroup.getChildCount(); i++) {
                setEnabledRecursive(viewGroup.getChildAt(i), enabled);
            }
        }
    }

}
