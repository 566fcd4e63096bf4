/*
 * Builds a list of device identifiers, typed by hand or scanned from a QR code, then submits them
 * in one request for the saved account. A scan result from DecoderActivity only fills the text
 * field. The add button then moves the text into the devices list after validation and a
 * case-insensitive duplicate check. The host activity supplies the SpiceManager that sends the
 * order, and the host's type also decides the styling and what happens after success. A successful
 * response navigates away and finishes the host; field errors keep the form open and flag the
 * matching entries.
 */
package com.obromex.ubi;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.obromex.dd.UBIApplication;
import com.obromex.dd.networking.model.ApiErrorResponse;
import com.obromex.dd.networking.model.DeviceOrder;
import com.obromex.dd.networking.request.DeviceOrderRequest;
import com.obromex.dd.networking.responses.ErrorAwareTextResponse;
import com.obromex.ubi.adapters.holders.DeviceOrderAdapter;
import com.obromex.ubi.utils.AppUtils;
import com.obromex.ubi.utils.DialogHelper;
import com.obromex.ubi.utils.NetworkErrorHandler;
import com.obromex.ubi.utils.PermissionUtils;
import com.obromex.ubi.utils.UbiTextUtils;
import com.obromex.ubi.utils.VehicleUtils;
import com.octo.android.robospice.SpiceManager;
import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.listener.RequestListener;
import com.selective.drive.R;

import java.util.ArrayList;

public class AddDeviceFragment extends BaseFormFragment implements View.OnClickListener, DeviceOrderAdapter.DeviceOrderClickListener {

    /**
     * Request code for the DecoderActivity result checked in onActivityResult; the camera
     * permission request uses the separate code 4141.
     */
    private final int requestCode = 101;

    @BindView(R.id.addDevice_top_title)
    TextView tvRegisterDeviceTop;
    @BindView(R.id.btn_scan_qr_code)
    TextView scanQRcodeButton;
    @BindView(R.id.add_imei_manually_hint)
    ImageView ivImeiHint;
    @BindView(R.id.et_qr_imei)
    EditText etIMEIManualInput;
    @BindView(R.id.btn_add)
    TextView addButton;
    @BindView(R.id.btn_save)
    TextView saveButon;
    @BindView(R.id.add_device_header_layout)
    RelativeLayout rlHeaderLayout;
    @BindView(R.id.rl_devices_list_layout)
    RelativeLayout rlDevicesListLayout;
    @BindView(R.id.progressBar)
    ProgressBar progress;
    @BindView(R.id.main_content)
    RelativeLayout mainContent;

    /**
     * Bundle key under which onSaveInstanceState stores the devices list and restoreState reads it
     * back.
     */
    public static final String DEVICES_KEY = AddDeviceFragment.class.getSimpleName() + ".devices";

    /**
     * Entries waiting to be submitted; addDevice keeps their identifiers unique, ignoring case.
     */
    private ArrayList<DeviceOrder> devices = new ArrayList<>();
    /**
     * Taken from the host activity in applyButtonColors; it stays null under any host other than
     * the two checked there.
     */
    private SpiceManager spiceManager;
    private DeviceOrderAdapter deviceAdapter;
    private SharedPreferences preferences;

    public static Fragment newInstance() {
        return new AddDeviceFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps this fragment instance across configuration changes, so the devices list and the
        // other fields survive a rotation.
        setRetainInstance(true);
        Bundle args = getArguments();
        // restoreState runs only when arguments were supplied.
        if (args != null) {
            restoreState(args);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putParcelableArrayList(DEVICES_KEY, devices);
    }

    private void restoreState(Bundle bundle) {
        // Replaces the whole devices list with the one stored under DEVICES_KEY.
        devices = bundle.getParcelableArrayList(DEVICES_KEY);
        deviceAdapter.notifyDataSetChanged();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_add_device, container, false);
        // Assigns every @BindView field from the inflated view; none of those fields can be used
        // before this call.
        ButterKnife.bind(this, view);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        if (getActivity() != null) {
            getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
            getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        }

        // Both buttons start disabled: add waits for the text watcher, and save waits for a
        // non-empty list in updateDeviceListVisibility.
        setButtonEnabled(saveButon, false);
        setButtonEnabled(addButton, false);
        RecyclerView rvDeviceList = (RecyclerView) view.findViewById(R.id.rv_devices_list);
        rlDevicesListLayout.setVisibility(View.GONE);
        setClickListeners();
        setupImeiWatcher();
        rvDeviceList.setLayoutManager(new LinearLayoutManager(getActivity()));
        deviceAdapter = new DeviceOrderAdapter(getActivity(), devices, this);
        rvDeviceList.setAdapter(deviceAdapter);
        preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        // Must run after the views are bound; it also picks the SpiceManager that submitDevices
        // needs later.
        applyButtonColors(view);
    }

    private void setupImeiWatcher() {
        etIMEIManualInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // The add button is only enabled once more than 9 characters are entered
                setButtonEnabled(addButton, editable.length() > 9);
            }
        });
    }

    /**
     * Styles the form for its host. Under CreateAccountActivity the header is hidden and button
     * colors come from app preferences, with defaults when a key is missing. Each button sits in
     * its own try, so a color Color.parseColor cannot read leaves only that button with its layout
     * styling. Under AddDeviceActivity the background image and logo are hidden and the texts turn
     * black. Both branches take the host's SpiceManager.
     */
    private void applyButtonColors(View view) {
        if (getActivity() instanceof CreateAccountActivity) {
            rlHeaderLayout.setVisibility(View.GONE);
            spiceManager = ((CreateAccountActivity)getActivity()).spiceManager;
            try {
                addButton.setTextColor(Color.parseColor(UBIApplication.getPreferences().getString("buttons_text_color", "#edf1f9")));
                addButton.setBackground(AppUtils.createButtonBackground(UBIApplication.getPreferences().getString("buttons_color","#f15b2a")));
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                saveButon.setTextColor(Color.parseColor(UBIApplication.getPreferences().getString("buttons_text_color", "#edf1f9")));
                saveButon.setBackground(AppUtils.createButtonBackground(UBIApplication.getPreferences().getString("buttons_color","#f15b2a")));
            } catch (Exception e) {
                e.printStackTrace();
            }
            scanQRcodeButton.setBackground(AppUtils.createButtonBackground(UBIApplication.getPreferences().getString("buttons_color","#f15b2a")));
            try {
                scanQRcodeButton.setTextColor(Color.parseColor(UBIApplication.getPreferences().getString("buttons_text_color","#edf1f9")));
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (getActivity() instanceof AddDeviceActivity) {
            spiceManager = ((AddDeviceActivity)getActivity()).spiceManager;
            view.findViewById(R.id.imageBg).setVisibility(View.GONE);
            view.findViewById(R.id.imageLogo).setVisibility(View.GONE);
            ((TextView) view.findViewById(R.id.addDevice_top_title)).setTextColor(ContextCompat.getColor(getActivity(), R.color.black));
            ((TextView) view.findViewById(R.id.add_imei_manually_title)).setTextColor(ContextCompat.getColor(getActivity(), R.color.black));
            ((ImageView) view.findViewById(R.id.add_imei_manually_hint)).setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.ic_help_black_18dp));
            ((TextView) view.findViewById(R.id.devices_list_title)).setTextColor(ContextCompat.getColor(getActivity(), R.color.black));
        }
    }

    /**
     * Called after every add or remove. An empty list disables save, hides the list and shows the
     * first-scan title; otherwise save is enabled and the list is shown with the scan-another
     * title.
     */
    private void updateDeviceListVisibility() {
        if (devices.isEmpty()) {
            setButtonEnabled(saveButon, false);
            tvRegisterDeviceTop.setText(getString(R.string.addDevice_scan_qr_code));
            rlDevicesListLayout.setVisibility(View.GONE);
        } else {
            tvRegisterDeviceTop.setText(getString(R.string.addDevice_scan_another_qr_code));
            setButtonEnabled(saveButon, true);
            rlDevicesListLayout.setVisibility(View.VISIBLE);
        }
    }

    private void setClickListeners() {
        scanQRcodeButton.setOnClickListener(this);
        ivImeiHint.setOnClickListener(this);
        addButton.setOnClickListener(this);
        saveButon.setOnClickListener(this);
    }


    @Override
    void onEmptyAction() {

    }

    /**
     * INVISIBLE rather than GONE keeps the form's layout space while the spinner shows.
     */
    private void showLoading() {
        mainContent.setVisibility(View.INVISIBLE);
        progress.setVisibility(View.VISIBLE);
    }

    private void hideLoading() {
        mainContent.setVisibility(View.VISIBLE);
        progress.setVisibility(View.GONE);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btn_scan_qr_code:
                // Without camera permission the scanner is not started. The request uses code
                // 4141, and the host activity forwards the answer to onRequestPermissionsResult
                // here.
                if (PermissionUtils.hasPermissions(getActivity(), Manifest.permission.CAMERA)) {
                    Intent qr = new Intent(getActivity(), DecoderActivity.class);
                    startActivityForResult(qr, requestCode);
                } else {
                    PermissionUtils.requestPermissions((AppCompatActivity) getActivity(),
                            4141, new String[]{Manifest.permission.CAMERA});
                }
                break;
            case R.id.add_imei_manually_hint:
                // Inflated without a parent and handed to the dialog as its body.
                View content = getActivity().getLayoutInflater().inflate(R.layout.imei_manual_input_instructions, null, false);
                DialogHelper.showViewMessageDialog(getFragmentManager(), getContext(), getString(R.string.addDevice_imei_locator_hint), content);
                break;
            case R.id.btn_add:
                // The watcher's length rule only enables the button; this check decides whether
                // the text is accepted. Clearing the field afterwards drops its length to 0, so
                // the watcher disables the add button again.
                if (UbiTextUtils.isValidCardNumber(etIMEIManualInput.getText().toString())) {
                    addDevice(etIMEIManualInput.getText().toString());
                    etIMEIManualInput.setText("");
                } else {
                    Toast.makeText(getActivity(), getString(R.string.addDevice_invalid_imei_toast), Toast.LENGTH_SHORT).show();
                }
                break;
            case R.id.btn_save:
                // The form is hidden until the response arrives; the field-error and request
                // failure paths call hideLoading again.
                showLoading();
                submitDevices();
                break;
        }
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // The scanned value only fills the text field. The user still taps add, and a value longer
        // than 9 characters enables that button through the watcher.
        if (requestCode == this.requestCode && resultCode == Activity.RESULT_OK) {
            etIMEIManualInput.setText(intent.getStringExtra("_imei"));
        }
    }

    private void submitDevices() {
        // Sends every collected entry with the stored account id, which is 0 when none is saved.
        // The listener's callbacks decide between navigating away and restoring the form.
        spiceManager.execute(new DeviceOrderRequest(devices, preferences.getLong("account_id", 0)), new RequestListener() {
            @Override
            public void onRequestSuccess(Object result) {
                // The result is expected to be an ErrorAwareTextResponse; any other type fails
                // this cast.
                handleResponse((ErrorAwareTextResponse) result);
            }

            @Override
            public void onRequestFailure(SpiceException spiceException) {
                // Shows the form again before reporting the failure.
                hideLoading();
                NetworkErrorHandler.handleSpiceException(spiceException, getActivity(), "");
            }

            public void handleResponse(ErrorAwareTextResponse response) {
                // An empty field-error list means success; any errors are treated as duplicate
                // identifiers.
                if (response.getModel2().getFieldErrors().size() == 0) {

                    // Only during account creation: clears the welcome-screen and terms flags and
                    // returns RESULT_OK to whatever started the host.
                    if (getActivity() instanceof CreateAccountActivity) {
                        preferences.edit().putBoolean("welcome_screen", false).apply();
                        preferences.edit().putBoolean("tosEnabled", false).apply();
                        getActivity().setResult(Activity.RESULT_OK);
                    }

                    Intent intent;

                    // The next screen is driver setup when no vehicle is tracking yet, otherwise
                    // home.
                    if (!VehicleUtils.hasTrackingVehicle()) {
                        intent = new Intent(getActivity(), SetupDriversActivity.class);
                    } else {
                        intent = new Intent(getActivity(), HomeActivity.class);
                    }

                    // CLEAR_TOP with NEW_TASK drops activities above the target, and finish()
                    // below closes the host so back does not return to this form.
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                    getActivity().overridePendingTransition(R.anim.flip_in, R.anim.flip_out);
                    getActivity().finish();
                } else {
                    hideLoading();
                    Toast.makeText(
                            getActivity(),
                            R.string.add_device_failure_duplicate_meids,
                            Toast.LENGTH_SHORT
                    ).show();
                    // Flags the entries whose identifiers the server rejected, so the list can
                    // show them.
                    markDuplicateDevices(response.getModel2().getFieldErrors());
                }
            }
        });
    }

    /**
     * For each field error, compares its value with every entry ignoring case and sets confirmed
     * on matches. Because addDevice refuses case-insensitive duplicates, one error matches at most
     * one entry. Entries not named in any error keep their current flag.
     */
    private void markDuplicateDevices(ArrayList<ApiErrorResponse.FieldError> list) {
        for (ApiErrorResponse.FieldError fieldError : list) {
            for (DeviceOrder deviceOrder : devices) {
                if (deviceOrder.getMeid().equalsIgnoreCase(fieldError.getValue())) {
                    deviceOrder.setConfirmed(true);
                }
            }
        }
        deviceAdapter.notifyDataSetChanged();
    }

    private void addDevice(String imei) {
        // Linear, case-insensitive scan: with "abc1234567" already listed, "ABC1234567" is refused
        // with a toast and the list stays unchanged.
        for (DeviceOrder device : devices) {
            if (device.getMeid().equalsIgnoreCase(imei)) {
                Toast.makeText(getActivity(), getString(R.string.addDevice_not_unique_imei_toast), Toast.LENGTH_SHORT).show();
                return;
            }
        }
        // Every manual or scanned entry is recorded with the fixed type "obd".
        devices.add(new DeviceOrder(imei, "obd"));
        deviceAdapter.notifyDataSetChanged();
        // Refreshes the title, the save button and the list visibility for the new size.
        updateDeviceListVisibility();
    }


    @Override
    public void onDeviceSelected(int position) {
        devices.remove(position);
        deviceAdapter.notifyDataSetChanged();
        updateDeviceListVisibility();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Granted results launch the scanner only for code 4141, while a denial for any request
        // code shows the snackbar.
        if (PermissionUtils.allGranted(grantResults)) {
            if (requestCode == 4141) {
                Intent qr = new Intent(getActivity(), DecoderActivity.class);
                // Qualified to reach the field holding 101, since the parameter of the same name
                // holds 4141 here.
                startActivityForResult(qr, AddDeviceFragment.this.requestCode);
            }
        } else {
            Snackbar snackbar = Snackbar
                    .make(mainContent, R.string.camera_permission, Snackbar.LENGTH_LONG);
            // The OK action asks for camera permission again with the same code, so a grant comes
            // back through this method.
            snackbar.setAction(getString(R.string.OK), v -> {
                        PermissionUtils.requestPermissions((AppCompatActivity) getActivity(),
                                4141, new String[]{Manifest.permission.CAMERA});
                    });
            // The snackbar's own view is given a black background and its message white text.
            snackbar.getView().setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.black));
            ((TextView)snackbar.getView().findViewById(R.id.snackbar_text))
                    .setTextColor(ContextCompat.getColor(getActivity(), R.color.white));
            snackbar.show();
        }
    }
}
