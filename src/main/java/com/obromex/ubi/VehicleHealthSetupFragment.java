/*
 * Lets the vehicle's owner correct its VIN or its make, model and year, and enter a current
 * odometer reading. Setup takes the request manager and the vehicle from the host DriverActivity,
 * binds views, picks an input mode from the vehicle's VIN status and a preference, and loads
 * category data that fills the make/model/year spinners. The update button follows inputMode: in
 * VIN or EMPTY mode the typed VIN is validated with a LookupRequest and then sent with the
 * odometer through the shared vinListener. In MMY or MODE mode a single VehicleSaveRequest is
 * sent. Dialogs change inputMode and awaitingVinRetry, and these decide what the next tap does.
 */
package com.obromex.ubi;

import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.obromex.dd.UBIApplication;
import com.obromex.dd.networking.model.CategoryCollection;
import com.obromex.dd.request.AppConfigRequest;
import com.obromex.dd.networking.request.LookupRequest;
import com.obromex.dd.networking.request.ContactRequest;
import com.obromex.dd.networking.request.ReportRequest;
import com.obromex.dd.networking.request.SubmitOdometerRequest;
import com.obromex.dd.networking.request.VehicleSaveRequest;
import com.obromex.dd.networking.responses.VinValidationResponse;
import com.obromex.dd.networking.responses.VehicleResponse;
import com.obromex.dd.networking.model.Vehicle;
import com.obromex.ubi.customviews.InfoButtonDisplay;
import com.obromex.ubi.customviews.MMYSpinners;
import com.obromex.ubi.utils.AnalyticsTracker;
import com.obromex.ubi.utils.DialogHelper;
import com.obromex.ubi.utils.MapIconUtils;
import com.obromex.ubi.utils.NetworkErrorHandler;
import com.obromex.ubi.utils.UnitUtils;
import com.octo.android.robospice.SpiceManager;
import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.listener.RequestListener;
import com.selective.drive.R;

public class VehicleHealthSetupFragment extends Fragment implements View.OnClickListener {
    private SpiceManager spiceManager;
    SharedPreferences preferences;
    Vehicle vehicle;
    private View headerView,closeButton;
    private TextView headerTitle,headerBody,updateButton;
    private EditText odometerEdit,nameEdit,vinEdit;
    private View mainContent,progressView;
    private RequestListener<VehicleResponse> vinListener;
    private MMYSpinners mmySpinners;
    private String distanceUnit;
    private LinearLayout vinField,vinSelector,mmySelector,customizeButton;
    private ImageView vehiclePhoto;
    private TextView vinText,customizeText;
    // "VIN", "EMPTY", "MMY" or "MODE" (VIN/MMY selection hidden)
    private String inputMode = "VIN";
    /**
     * Set true only by the try-again choice in the invalid-VIN dialog, and read and cleared by the
     * next update tap in VIN or EMPTY mode.
     */
    private boolean awaitingVinRetry = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_vehicle_health_setup, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // The title is set through a MainActivity cast, while the lines below cast the same host
        // to DriverActivity, so the host must be of both types.
        if (getActivity() != null) {
            ((MainActivity) getActivity()).setTitleText(getString(R.string.title_vehicle_health_set_up));
        }
        // Chosen before bindViews, which formats it into the odometer label: metric gives "km",
        // and otherwise the localized miles string is used.
        if (!UnitUtils.isMetricUnits()) {
            distanceUnit = getResources().getString(R.string.miles);
        }else{
            distanceUnit = "km";
        }
        preferences = UBIApplication.getPreferences();
        spiceManager = ((DriverActivity) getActivity()).spiceManager;
        vehicle = ((DriverActivity) getActivity()).getVehicle();
        bindViews(view);
        setupListeners();
        // Once the owner has closed the header, the stored flag keeps it hidden on every later
        // visit; otherwise the body text depends on a boolean preference that defaults to false.
        if(preferences.getBoolean("SETUP_VEHICLE_BY_OWNER_CLOSED", false))
            headerView.setVisibility(View.GONE);
        else{
            headerTitle.setText(getString(R.string.vehicle_header_owner_setup_title));
            if(!UBIApplication.getPreferences().getBoolean("edmunds_enabled", false)){
                headerBody.setText(getString(R.string.vehicle_health_setup_text_edmunds_off));
            }else{
                headerBody.setText(getString(R.string.vehicle_health_setup_text));
            }
        }
        // Shows the progress view until the category request finishes; that request also pre-fills
        // the odometer field.
        loadVehicleSpecs();
    }
    /**
     * Sends a ContactRequest for the current vehicle with no listener, so nothing in this fragment
     * reacts to its result; onResume schedules this call.
     */
    private void loadVehicle() {
        ContactRequest vehicleRequest = new ContactRequest(getActivity(), vehicle.getVehicleId());
        spiceManager.execute(vehicleRequest, null);
    }

    private void bindViews(View view) {
        ((View)view.findViewById(R.id.bottom_line)).setBackgroundColor(Color.parseColor(preferences.getString("list_header_line_color", "#00aeef")));
        headerView = view.findViewById(R.id.header);
        closeButton = headerView.findViewById(R.id.btnClose);
        headerTitle = (TextView) headerView.findViewById(R.id.header_title);
        headerBody = (TextView) headerView.findViewById(R.id.header_body);

        updateButton = (TextView) view.findViewById(R.id.btn_update1);
        odometerEdit = (EditText) view.findViewById(R.id.et_odometer);
        nameEdit = (EditText) view.findViewById(R.id.et_name);
        vinEdit = (EditText) view.findViewById(R.id.et_vin);
        mainContent = view.findViewById(R.id.vw_main_content);
        progressView = view.findViewById(R.id.vw_progress);
        mmySpinners = (MMYSpinners) view.findViewById(R.id.mmy_spinners);

        InfoButtonDisplay currOdometer = (InfoButtonDisplay) view.findViewById(R.id.ib_cur_odometer);
        currOdometer.setTitleText(String.format(getString(R.string.cur_odometer), distanceUnit));
        currOdometer.setCustomTitle(getString(R.string.current_odometer_label));
        TextView name = (TextView) view.findViewById(R.id.tvName);
        name.setText(vehicle != null ? vehicle.getDisplayName() : "");

        vehiclePhoto = (ImageView) view.findViewById(R.id.imagePhoto);

        nameEdit.setText(vehicle != null ? vehicle.getName() : "");

        view.findViewById(R.id.btnTimePeriod).setVisibility(View.GONE);

        vinField = (LinearLayout)view.findViewById(R.id.ll_field_vin);
        vinSelector = (LinearLayout)view.findViewById(R.id.ll_vin_select);
        mmySelector = (LinearLayout)view.findViewById(R.id.ll_mmy_select);
        vinText = (TextView)view.findViewById(R.id.tv_vin);
        customizeText = (TextView)view.findViewById(R.id.tv_wish_to_customize);
        customizeButton = (LinearLayout)view.findViewById(R.id.ll_wish_to_customize);
        // The checks run in order, and a later match overwrites an earlier one. For example, a
        // vehicle with status "vin_invalid", an empty VIN and no year ends in EMPTY, not MMY. One
        // with status "not_checked" and make, model and year all set goes to MMY. When the boolean
        // preference is off, every vehicle ends in MODE, and a vehicle matching no check keeps
        // VIN.
        if(vehicle.getVinStatus().equals("vin_invalid") && hasMissingVehicleInfo(vehicle.getCarMake(),vehicle.getCarModel(),vehicle.getCarYear()))
            inputMode = "MMY";
        if(vehicle.getCarVin().isEmpty() && hasMissingVehicleInfo(vehicle.getCarMake(),vehicle.getCarModel(),vehicle.getCarYear()))
            inputMode = "EMPTY";
        if(vehicle.getVinStatus().equals("not_checked") && !hasMissingVehicleInfo(vehicle.getCarMake(),vehicle.getCarModel(),vehicle.getCarYear()))
            inputMode = "MMY";
        if(!UBIApplication.getPreferences().getBoolean("edmunds_enabled", false))
            inputMode = "MODE";
        // Both the editable field and the read-only label get the stored VIN, so either mode shows
        // the same value.
        if(!TextUtils.isEmpty(vehicle.getCarVin())) {
            vinEdit.setText(vehicle.getCarVin());
            vinText.setText(vehicle.getCarVin());
        }
        setInputMode(inputMode);

}

    /**
     * The toggle handler is registered again on each call and reads inputMode only when tapped, so
     * from VIN or EMPTY a tap switches to MMY, and from any other mode it switches to VIN.
     */
    private void setInputMode(String mode) {
        inputMode = mode;
        customizeButton.setOnClickListener(v->{
            if(inputMode.equals("VIN") || inputMode.equals("EMPTY")) {
                setInputMode("MMY");
            } else {
                setInputMode("VIN");
            }
        });
        switch (inputMode) {
            case "VIN":
            case "EMPTY":
                customizeText.setText(R.string.wish_to_customize_mmy);
                // setSectionEnabled only dims or restores opacity, so the spinners are disabled
                // separately below.
                setSectionEnabled(mmySelector, false);
                setSectionEnabled(vinSelector, true);
                vinText.setVisibility(View.GONE);
                vinEdit.setVisibility(View.VISIBLE);
                mmySpinners.setEnabled(false);
                // Only EMPTY hides the spinners. VIN leaves their visibility as it was, so after
                // MMY they stay shown but disabled.
                if(inputMode.equals("EMPTY")){
                    mmySpinners.setVisibility(View.GONE);
                }
                break;
            case "MMY":
                customizeText.setText(R.string.wish_to_customize_vin);
                setSectionEnabled(mmySelector, true);
                setSectionEnabled(vinSelector, false);
                vinText.setVisibility(View.VISIBLE);
                vinEdit.setVisibility(View.GONE);
                mmySpinners.setEnabled(true);
                mmySpinners.setVisibility(View.VISIBLE);
                break;
            // MODE hides the VIN field and the toggle but leaves the other views as they were. An
            // update tap in this mode saves through submitVehicleDetails.
            case "MODE":
                vinField.setVisibility(View.GONE);
                customizeButton.setVisibility(View.GONE);
                break;
            default:
                break;
        }
    }

    private void setupListeners() {
        closeButton.setOnClickListener(this);
        updateButton.setOnClickListener(this);
        // Shared by every odometer submission; it receives the VehicleResponse from
        // SubmitOdometerRequest.
        vinListener = new RequestListener<VehicleResponse>() {
            @Override
            public void onRequestSuccess(VehicleResponse vehicleResponse) {
                handleVehicle(vehicleResponse);
            }

            @Override
            public void onRequestFailure(SpiceException spiceException) {
                hideLoading();
                NetworkErrorHandler.handleSpiceException(spiceException,getActivity(),"");
            }

            public void handleVehicle(VehicleResponse vehicleResponse) {
                // Runs before the activity check, so the progress view is hidden even when the
                // fragment has lost its activity.
                hideLoading();
                if (getActivity() == null) return;
                // An empty error message counts as success: the returned make, model and year fill
                // the success dialog, and the returned vehicle is handed to the host activity.
                if (TextUtils.isEmpty(vehicleResponse.getModel().getErrorMessage())) {
                    showVinSuccessDialog(vehicleResponse.getVehicle().getCarMake(), vehicleResponse.getVehicle().getCarModel(), vehicleResponse.getVehicle().getCarYear());
                    ((DriverActivity) getActivity()).setCrashDataVehicle(vehicleResponse.getVehicle());
                } else
                    Toast.makeText(getActivity(), vehicleResponse.getModel().getErrorMessage(),Toast.LENGTH_LONG).show();
            }
        };

    }

    private void showVinSuccessDialog(String makeText, String modelText, String yearText) {
        // Tabs are reloaded and the dialog is dismissed only while the fragment is still added to
        // its activity.
        DialogHelper.showTitledDialog(getFragmentManager(), (dialog, which) ->{
            if(isAdded()){
                ((DriverActivity) getActivity()).reloadTabs();
                dialog.dismiss();
            }
        }, getString(R.string.success), getString(R.string.user_vin_continue),getActivity(),String.format(getString(R.string.vin_success), makeText,
        modelText,yearText));
    }

    @Override
    public void onResume() {
        // Each resume reloads the photo and then, after a 10 ms delay on a handler of the main
        // thread, refreshes the vehicle through loadVehicle.
        MapIconUtils.loadImageInto(vehiclePhoto, vehicle.getPhoto());
        Handler handler = new Handler();
        handler.postDelayed(() -> {
            loadVehicle();
        }, 10);
        AnalyticsTracker.trackScreenView(getActivity(), "Vehicle Health Screen");
        super.onResume();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btnClose:
                // The flag is written with apply, so the header also stays hidden when the screen
                // is built again.
                preferences.edit().putBoolean("SETUP_VEHICLE_BY_OWNER_CLOSED",true).apply();
                headerView.setVisibility(View.GONE);
                break;
            case R.id.btn_update1:
                AnalyticsTracker.trackEvent(getActivity(),"Update Vehicle button click");
                if (inputMode.equals("VIN") || inputMode.equals("EMPTY")) {
                    // After the owner chooses try again, this tap submits the odometer without a
                    // new lookup, and the flag is cleared whatever that submission does.
                    if(awaitingVinRetry) {
                        submitOdometer();
                        awaitingVinRetry = false;
                    } else {
                        submitVin();
                    }
                } else {
                    // MMY and MODE both send name, make, model, year and odometer in one save
                    // request.
                    submitVehicleDetails();
                }
                break;
        }
    }

    private void submitVin() {
        String vin = vinEdit.getText().toString();
        // Loading stays shown through the lookup and, when the VIN is valid, through the odometer
        // request that follows.
        showLoading();
        spiceManager.execute(new LookupRequest(vin), new RequestListener<VinValidationResponse>() {
            @Override
            public void onRequestSuccess(VinValidationResponse vinValidationResponse) {
                handleVinValidation(vinValidationResponse);
            }

            @Override
            public void onRequestFailure(SpiceException spiceException) {
                hideLoading();
                NetworkErrorHandler.handleSpiceException(spiceException,getActivity(),"");
            }

            public void handleVinValidation(VinValidationResponse vinValidationResponse) {
                if (TextUtils.isEmpty(vinValidationResponse.getModel().getErrorMessage())) {
                    if (vinValidationResponse.isVinValid()) {
                        submitOdometer();
                    } else {
                        hideLoading();
                        // The stored status picks the dialog. A vehicle already marked vin_valid
                        // gets the alert, which offers cancel or continue. Any other status gets
                        // the dialog that offers try again or set manually.
                        if (vehicle.getVinStatus().equals("vin_valid"))
                            showVinAlertDialog();
                        else
                            showVinValidDialog();
                    }
                } else {
                    hideLoading();
                    Toast.makeText(getActivity(), vinValidationResponse.getModel().getErrorMessage(),Toast.LENGTH_LONG).show();
                }
            }
        });
    }

    private void showVinValidDialog() {
        // Try again marks the vehicle not_checked, arms awaitingVinRetry and returns to VIN mode.
        DialogHelper.showFullDialog(getFragmentManager(), (dialog, which) ->{
            vehicle.setVinStatus("not_checked");
            awaitingVinRetry = true;
            setInputMode("VIN");
            dialog.dismiss();
        }, (dialog, which) ->{
            // Set manually keeps the typed VIN on the in-memory vehicle with status vin_mmy and
            // switches to MMY, where the next tap saves through submitVehicleDetails.
            vehicle.setCarVin(vinEdit.getText().toString());
            vehicle.setVinStatus("vin_mmy");
            setInputMode("MMY");
        },getString(R.string.user_vin_valid), getString(R.string.user_try_again),
                getString(R.string.user_set_manually),getActivity(), getString(R.string.user_vin_valid_text));
    }

    private void showVinAlertDialog() {
        // Cancel only hides the progress view and closes the dialog; continue acts like set
        // manually in the other dialog.
        DialogHelper.showFullDialog(getFragmentManager(), (dialog, which) ->{
            hideLoading();
            dialog.dismiss();
        }, (dialog, which) ->{
            vehicle.setCarVin(vinEdit.getText().toString());
            vehicle.setVinStatus("vin_mmy");
            setInputMode("MMY");
        },getString(R.string.user_vin_alert), getString(R.string.cancel),
                getString(R.string.user_vin_continue),getActivity(), getString(R.string.user_vin_alert_text));
    }

    /**
     * Reached from a successful lookup or straight from the retry tap. It sends the odometer with
     * the typed VIN, and the response goes to vinListener.
     */
    private void submitOdometer() {
        String vin = vinEdit.getText().toString();
        float odometer = 0.0f;
        if(TextUtils.isEmpty(odometerEdit.getText().toString())){
            hideLoading();
            Toast.makeText(getActivity(), getString(R.string.enter_odometer_value), Toast.LENGTH_LONG).show();
            return;
        } else if(vin.equals(vehicle.getCarVin()) || (vehicle.getCarMileageDisplay() != Float.parseFloat(odometerEdit.getText().toString()))) {
            odometer = Float.parseFloat(odometerEdit.getText().toString());
        } else {
            hideLoading();
            Toast.makeText(getActivity(), getString(R.string.enter_new_odometer_value), Toast.LENGTH_LONG).show();
            return;
        }
        // A reading of 0 leaves without a request and hides the progress view.
        if(odometer == 0) {
            hideLoading();
            return;
        }
        // Shown here again because the retry path arrives without passing through the showLoading
        // in submitVin.
        showLoading();
        spiceManager.execute(new SubmitOdometerRequest(vehicle.getVehicleId(),vin,odometer),vinListener);
    }
    /**
     * Called once from onViewCreated, and the spinners have no choices until its result arrives.
     */
    private void loadVehicleSpecs() {
        showLoading();
        AppConfigRequest ubiRequest = new AppConfigRequest();
        spiceManager.execute(ubiRequest,new RequestListener<CategoryCollection>() {
            @Override
            public void onRequestSuccess(CategoryCollection categories) {
                handleCategories(categories);
            }

            @Override
            public void onRequestFailure(SpiceException spiceException) {
                hideLoading();
                NetworkErrorHandler.handleSpiceException(spiceException,getActivity(),"");
            }

            public void handleCategories(CategoryCollection categories) {
                // With no categories the spinners are not filled, but the progress view is still
                // hidden here.
                if (categories == null || categories.getCategories().size() < 1) {
                    // The ReportRequest is sent with no listener, so nothing here waits on it.
                    spiceManager.execute(new ReportRequest(), null);
                    hideLoading();
                } else {
                    // The spinners get the vehicle along with the categories. The odometer is
                    // pre-filled only for a positive stored mileage, so 0 leaves the field empty.
                    mmySpinners.setData(vehicle, categories);
                    float currMileage = vehicle.getCarMileageDisplay();
                    if(currMileage > 0) {
                        odometerEdit.setText(String.valueOf(currMileage));
                    }
                    hideLoading();
                }
            }
        });
    }

    /**
     * The whole main content is replaced by the progress view while a request runs.
     */
    private void showLoading() {
        mainContent.setVisibility(View.GONE);
        progressView.setVisibility(View.VISIBLE);
    }

    private void hideLoading() {
        mainContent.setVisibility(View.VISIBLE);
        progressView.setVisibility(View.GONE);
    }

    private void submitVehicleDetails() {
        try {
            String name = nameEdit.getText().toString();
            String make = mmySpinners.getMake();
            String model = mmySpinners.getModel();
            String year = mmySpinners.getYear();
            // An empty year is sent as 0. A non-numeric one throws NumberFormatException, which
            // the catch below turns into a toast with no request sent.
            int checkYear = !TextUtils.isEmpty(year) ? Integer.parseInt(year) : 0;
            float odometer = 0.0f;
            // An empty odometer shows this toast, and parseFloat then throws on the empty text, so
            // the catch also shows its toast and nothing is sent.
            if(TextUtils.isEmpty(odometerEdit.getText().toString()))
                Toast.makeText(getActivity(), getString(R.string.enter_odometer_value), Toast.LENGTH_LONG).show();
            // Same rule as in submitOdometer, keyed on make, model and year: the reading is taken
            // when all three are unchanged or when it differs from the stored mileage. Otherwise
            // the toast is shown and 0 is sent as the odometer.
            if((make.equals(vehicle.getCarMake()) && model.equals(vehicle.getCarModel()) && year.equals(vehicle.getCarYear())) || (vehicle.getCarMileageDisplay() != Float.parseFloat(odometerEdit.getText().toString())))
                odometer = Float.parseFloat(odometerEdit.getText().toString());
            else
                Toast.makeText(getActivity(), getString(R.string.enter_new_odometer_value), Toast.LENGTH_LONG).show();

            showLoading();
            VehicleSaveRequest vehicleSaveRequest = new VehicleSaveRequest(vehicle.getVehicleId(), name, make, model, checkYear, odometer);
            spiceManager.execute(vehicleSaveRequest,new RequestListener<VehicleResponse>() {
                @Override
                public void onRequestSuccess(VehicleResponse vehicleResponse) {
                    handleVehicleSave(vehicleResponse);
                }

                @Override
                public void onRequestFailure(SpiceException spiceException) {
                    hideLoading();
                    NetworkErrorHandler.handleSpiceException(spiceException,getActivity(),"");
                }

                // On success the returned vehicle goes to the host activity and its tabs are
                // reloaded. The progress view is hidden in both outcomes.
                public void handleVehicleSave(VehicleResponse vehicleResponse) {
                    if (!TextUtils.isEmpty(vehicleResponse.getModel().getErrorMessage()))
                        Toast.makeText(getActivity(), vehicleResponse.getModel().getErrorMessage(), Toast.LENGTH_SHORT).show();
                    else if(getActivity() != null) {
                        ((DriverActivity) getActivity()).setCrashDataVehicle(vehicleResponse.getVehicle());
                        ((DriverActivity) getActivity()).reloadTabs();
                    }
                    hideLoading();
                }
            });
        } catch (NumberFormatException  e) {
            e.printStackTrace();
            Toast.makeText(getActivity(), getString(R.string.check_entered_values), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * TextUtils.isEmpty treats null as empty, so a null make, model or year also counts as
     * missing.
     */
    private boolean hasMissingVehicleInfo(String makeText, String modelText, String yearText) {
        return TextUtils.isEmpty(makeText) || TextUtils.isEmpty(modelText) || TextUtils.isEmpty(yearText);
    }

    private void setSectionEnabled(View view, boolean enabled) {
        // Only opacity changes, and it is applied to every descendant, while enabled state and
        // clickability stay as they are. Because a child's alpha multiplies with its parent's, a
        // nested view in a dimmed section is drawn at 0.6 × 0.6 = 0.36 or lower.
        view.setAlpha(enabled ? 1.0f : 0.6f);
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                setSectionEnabled(group.getChildAt(i), enabled);
            }
        }
    }

}
