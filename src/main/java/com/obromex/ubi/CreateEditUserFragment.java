/*
 * Builds one screen for two jobs: inviting a new user or editing an existing one, chosen by the
 * Mode passed through the newInstance arguments. onViewCreated runs setupViews first, which sets
 * up the country and time zone spinners and the vehicle list. It then configures invite or update
 * mode, and finally attaches the text watchers and request listeners. The create/update buttons
 * validate the form and send UpdateUserRequest or UpdateUserRequest2 through the host activity's
 * SpiceManager. In dispatch mode, a chain of requests fills the vehicles, selectedVehicles and
 * vehicleGroups fields, each step started from the previous listener, and ends in finishLoading,
 * which hands them to the NotificationSettingsAdapter. Photos come from ImagePickerHelper or a
 * picked contact and are kept as a Base64 string in the picker until a request sends them.
 */
package com.obromex.ubi;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.media.ThumbnailUtils;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.obromex.dd.UBIApplication;
import com.obromex.dd.request.FleetListRequest;
import com.obromex.dd.request.LatestLocationRequest;
import com.obromex.dd.request.VehicleListRequest;
import com.obromex.dd.networking.model.ReportFrequency;
import com.obromex.dd.networking.model.User;
import com.obromex.dd.networking.model.Vehicle;
import com.obromex.dd.networking.model.VehicleGroup;
import com.obromex.dd.networking.request.AckRequest;
import com.obromex.dd.networking.request.DriverRequest;
import com.obromex.dd.networking.request.DriverRequest2;
import com.obromex.dd.networking.request.ListRequest;
import com.obromex.dd.networking.request.MessageRequest;
import com.obromex.dd.networking.request.UpdateUserRequest;
import com.obromex.dd.networking.request.UpdateUserRequest2;
import com.obromex.dd.networking.responses.DriverResponse2;
import com.obromex.dd.networking.responses.UsersResponse;
import com.obromex.dd.networking.responses.VehicleGroupsResponse;
import com.obromex.dd.networking.responses.VehiclesResponse;
import com.obromex.ubi.adapters.ItemListener;
import com.obromex.ubi.adapters.NotificationSettingsAdapter;
import com.obromex.ubi.customviews.PhoneEditText;
import com.obromex.ubi.utils.AnalyticsTracker;
import com.obromex.ubi.utils.DateUtils;
import com.obromex.ubi.utils.DialogHelper;
import com.obromex.ubi.utils.ImagePickerHelper;
import com.obromex.ubi.utils.MapIconUtils;
import com.obromex.ubi.utils.MaskedPasswordTransformation;
import com.obromex.ubi.utils.NetworkErrorHandler;
import com.obromex.ubi.utils.PermissionUtils;
import com.obromex.ubi.utils.UbiTextUtils;
import com.obromex.ubi.utils.VehicleUtils;
import com.octo.android.robospice.SpiceManager;
import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.listener.RequestListener;
import com.selective.drive.R;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.FileNotFoundException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.TreeSet;

/**
 * Acts as its own click listener for the photo, add-contact, resend and create/update controls. It
 * receives a chosen contact through ContactSelectCallback and picked images through
 * PickerCallback. onCreate casts the attached activity to MainActivity to borrow its spiceManager,
 * so any other host type throws a ClassCastException there.
 */
public class CreateEditUserFragment extends Fragment implements View.OnClickListener, ContactSelectFragment.ContactSelectCallback, ImagePickerHelper.PickerCallback {

    public static final String TAG = "CreateEditUserFragment";
    private static final String VEHICLE_ID_KEY = CreateEditUserFragment.class.getSimpleName() + ".vehicle_id";
    private static final String USER_KEY = CreateEditUserFragment.class.getSimpleName() + ".user";
    private static final String ROLE_KEY = CreateEditUserFragment.class.getSimpleName() + ".role";
    private static final String STATE_KEY = CreateEditUserFragment.class.getSimpleName() + ".state";
    /**
     * Holds the id of the container view into which openContactPicker adds ContactSelectFragment.
     */
    private static final String CONTACT_RES_ID_KEY = CreateEditUserFragment.class.getSimpleName() + ".contact_res_id";
    /**
     * Read back lazily from getArguments in configureUpdateMode and populateUser. A missing key
     * counts as false, which hides the resend button and skips the status check in populateUser.
     */
    private static final String RESEND_ALLOWED_KEY = CreateEditUserFragment.class.getSimpleName() + ".resend_allowed";
    /**
     * Both this flag and user.hasVehicle() must be true before populateUser shows the view-vehicle
     * button. The seven-argument newInstance always stores false here.
     */
    private static final String VEHICLE_INFO_BUTTON_ALLOWED_KEY = CreateEditUserFragment.class.getSimpleName() + ".vehicle_info_button_alowed";
    /**
     * A single string read by both DateUtils' date parser and its time parser in populateUser.
     * Null or empty leaves the invitation line hidden.
     */
    private static final String INVITATION_DATE_KEY = CreateEditUserFragment.class.getSimpleName() + ".invitation_date";
    /**
     * Created in onCreate and kept with the retained instance. Its encoded image is passed to both
     * the create and update requests, and a non-empty one also makes their success handlers clear
     * the ImageLoader caches.
     */
    private ImagePickerHelper mediaPicker;

    /**
     * CREATE shows the invite form and sends UpdateUserRequest. UPDATE fills the form from user
     * and sends UpdateUserRequest2 with that user's id.
     */
    public enum Mode {
        CREATE, UPDATE
    }

    /**
     * Taken from the host MainActivity in onCreate and used for every request below. This class
     * never starts or stops it.
     */
    private SpiceManager spiceManager;
    @BindView(R.id.profile_image)
    CircleImageView mPhoto;
    @BindView(R.id.iv_add_ic)
    ImageView mAddPhoto;
    @BindView(R.id.tv_update_text)
    TextView mAddPhotoTv;

    /**
     * Both buttons lead to the same onClick branch. Only this one is relabelled to invite and
     * hidden by showProgress.
     */
    @BindView(R.id.btn_update)
    TextView mCreateUpdateBtn;
    @BindView(R.id.btn_update1)
    TextView mCreateUpdateBtn1;
    @BindView(R.id.btn_resend_invite)
    TextView mResendInviteBtn;
    @BindView(R.id.tvInvitationDate)
    TextView mInvitationDateTv;
    @BindView(R.id.et_first_name)
    EditText mFirstName;
    @BindView(R.id.et_last_name)
    EditText mLastName;
    @BindView(R.id.et_email)
    EditText mEmail;
    @BindView(R.id.et_password)
    EditText mNewPassword;
    @BindView(R.id.et_confirm_password)
    EditText mConfirmNewPassword;
    /**
     * Filled with ReportFrequency labels by populateRoleSpinner, and visible only while
     * mDrivingSummary is checked. In CREATE mode it is never filled and stays hidden.
     */
    @BindView(R.id.et_cv_spinner)
    Spinner cvSpinner;
    @BindView(R.id.time_zone_spinner)
    Spinner timeZoneSpinner;
    @BindView(R.id.email_report_checkbox)
    CheckBox mDrivingSummary;
    @BindView(R.id.email_speeding_report_checkbox)
    CheckBox mEmailReport;
    @BindView(R.id.vwViewVehicle)
    View vwViewVehicle;
    @BindView(R.id.notif_container)
    LinearLayout llNotifContainer;
    @BindView(R.id.main_row_detail_caption)
    LinearLayout llMainInfo;
    @BindView(R.id.progress)
    ProgressBar progress;
    @BindView(R.id.btnAdd)
    TextView mAddBtn;
    @BindView(R.id.selectContainer)
    RelativeLayout rlSelectContainer;
    /**
     * Gets an adapter only in dispatch mode; otherwise setupViews hides it.
     */
    @BindView(R.id.rvNotificationSettings)
    RecyclerView rvVehicleGroups;
    /**
     * A null result from getPhoneNumber makes createUser and updateUser show the invalid phone
     * message. The country comes either from the spinner listener or from setPhoneNumber.
     */
    @BindView(R.id.et_phone)
    PhoneEditText mPhone;
    @BindView(R.id.spinnerCountry)
    Spinner countrySpinner;

    private Mode mode;
    private User user;
    /**
     * Sent as given in UpdateUserRequest on create; UpdateUserRequest2 does not take it.
     */
    private String role;
    /**
     * Starts as the user's zone or the UTC string resource. It is replaced whenever the time zone
     * spinner reports a selection and is sent by both requests.
     */
    private String timeZone;
    private int contactResId;
    /**
     * Zero when the argument is missing, because Bundle.getLong defaults to 0.
     */
    private long vehicleId = 0;
    /**
     * isDispatcher only chooses the invite title and whether the notification container shows in
     * invite mode. dispatchMode turns on the vehicle list, its loading chain and the check that at
     * least one vehicle is selected.
     */
    private boolean dispatchMode, isDispatcher;
    /**
     * vehicles holds every vehicle offered, selectedVehicles the ones sent with a request, and
     * vehicleGroups the grouping shown by the adapter. Some listeners clear and refill these lists
     * in place while others replace them with the response list, so keep no outside reference to
     * them.
     */
    private List<Vehicle> vehicles = new ArrayList<>();
    private List<Vehicle> selectedVehicles = new ArrayList<>();
    private List<VehicleGroup> vehicleGroups = new ArrayList<>();
    private NotificationSettingsAdapter vehicleGroupAdapter;
    private VehiclesChangeListener changeListener;
    /**
     * The field names differ from the classes they hold; for example, userDetailListener is a
     * DriverVehiclesSaveListener and driverVehiclesListener is a DriverVehiclesRefreshListener.
     * Follow the class names to trace the loading chain.
     */
    private RequestListener<VehiclesResponse> saveVehiclesListener = new VehiclesLoadListener(), updateVehiclesListener = new VehiclesForDriverListener(), driverVehiclesListener = new DriverVehiclesRefreshListener(), userDetailListener = new DriverVehiclesSaveListener();
    private RequestListener<VehicleGroupsResponse> vehicleGroupsListener = new VehicleGroupsLoadListener(), vehicleGroupsRefreshListener = new VehicleGroupsRefreshListener();
    /**
     * Built in createListeners, which onViewCreated calls last, so both are null before the first
     * view exists. They are only used from button clicks.
     */
    private RequestListener<UsersResponse> updateUserListener, resendInviteListener;
    /**
     * Following setupViews, vehicleCallback handles group rows and vehicleGroupCallback handles
     * single vehicle rows.
     */
    private ItemListener<com.obromex.ubi.adapters.fleetitems.VehicleGroupItem> vehicleCallback = new VehicleSelectionCallback();
    private ItemListener<com.obromex.ubi.adapters.fleetitems.VehicleItem> vehicleGroupCallback = new VehicleGroupSelectionCallback();
    private String invitationDate;
    /**
     * Created once in onCreate. setupViews appends to it, either from the stored preference set or
     * from a DriverRequest response.
     */
    private List<String> timeZones;
    private ArrayAdapter<String> timeZoneAdapter;
    private ArrayAdapter<PhoneEditText.Country> countryAdapter;

    /**
     * The instance is retained, so its fields survive configuration changes, while views are
     * rebuilt in onCreateView. The Bundle keys are derived from the class name so they stay
     * unique. VEHICLE_ID_KEY stores the id passed to newInstance, which is later sent as vehicleId in
     * the create request.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRetainInstance(true);
        if (getArguments() != null) {
            Bundle args = getArguments();
            user = args.getParcelable(USER_KEY);
            // getSerializable returns null when the key is missing, and onViewCreated treats
            // anything other than UPDATE as invite mode.
            mode = (Mode) args.getSerializable(STATE_KEY);
            role = args.getString(ROLE_KEY);
            vehicleId = args.getLong(VEHICLE_ID_KEY);
            contactResId = args.getInt(CONTACT_RES_ID_KEY);
            // Without a user, the time zone starts as the UTC label, which selectTimeZone then
            // looks for in the spinner list.
            if (user != null) {
                timeZone = user.getTimeZone();
            } else {
                timeZone = getResources().getString(R.string.DriverHeader_utc);
            }
            invitationDate = args.getString(INVITATION_DATE_KEY);
        }
        isDispatcher = VehicleUtils.isOwner();
        // Vehicle selection is shown when an owner invites a user or edits a dispatcher from UserActivity
        dispatchMode = VehicleUtils.isOwner() &&
                (user == null || "dispatch".equals(user.getRole())) &&
                getActivity() instanceof UserActivity;
        // With no activity attached, spiceManager stays null.
        if (getActivity() != null) {
            spiceManager = ((MainActivity) getActivity()).spiceManager;
        }
        // The picker gets this fragment both as its host and as the PickerCallback that receives
        // onImageReady and onImageError.
        mediaPicker = new ImagePickerHelper(this, this);
        timeZones = new ArrayList<>();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Lets whoever registered through setChangeListener reload each time this screen resumes;
        // nothing happens if no listener was set.
        if (changeListener != null)
            changeListener.onRefresh();
    }

    public static CreateEditUserFragment newInstance(User user, Mode state,
                                                     String role, long id, int contactResId, boolean resendAllowed,
                                                     boolean vehicleInfoButtonAllowed, String invitationDate) {
        // All eight values go into the argument Bundle so they survive re-creation. Only user,
        // mode, role, id, contactResId and the date are copied into fields in onCreate.
        Bundle args = new Bundle();
        args.putParcelable(USER_KEY, user);
        args.putSerializable(STATE_KEY, state);
        args.putString(ROLE_KEY, role);
        args.putLong(VEHICLE_ID_KEY, id);
        args.putInt(CONTACT_RES_ID_KEY, contactResId);
        args.putBoolean(RESEND_ALLOWED_KEY, resendAllowed);
        args.putBoolean(VEHICLE_INFO_BUTTON_ALLOWED_KEY, vehicleInfoButtonAllowed);
        args.putString(INVITATION_DATE_KEY, invitationDate);
        CreateEditUserFragment fragment = new CreateEditUserFragment();
        fragment.setArguments(args);
        return fragment;
    }

    public static CreateEditUserFragment newInstance(User user, Mode state,
                                                     String role, long id, int contactResId,
                                                     boolean resendAllowed, String invitationDate) {
        // Same as the full factory, but with the view-vehicle button disallowed.
        return newInstance(user, state, role, id, contactResId, resendAllowed, false, invitationDate);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_update_create_user, container, false);
        // Binds every @BindView field to rootView. Those fields are unset until this runs, which
        // is why all view setup waits for onViewCreated.
        ButterKnife.bind(this, rootView);
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // setupViews must run before either configure method, because setPhoneNumber loops over
        // countryAdapter, which setupViews creates.
        setupViews(view);
        if (mode == Mode.UPDATE) {
            configureUpdateMode();
            // In update dispatch mode the user's details are fetched first.
            // DriverVehiclesSaveListener takes their vehicles as the current selection and
            // continues with ListRequest.
            if (dispatchMode) {
                showProgress();
                spiceManager.execute(new DriverRequest2(user.getId()), userDetailListener);
            }
        } else {
            configureInviteMode();
            // In invite dispatch mode the chain starts one step later, at
            // DriverVehiclesRefreshListener. selectedVehicles therefore starts empty, and
            // finishLoading later selects every loaded vehicle.
            if (dispatchMode) {
                showProgress();
                spiceManager.execute(new ListRequest(), driverVehiclesListener);
            }
        }
        // Watchers are added after the fields are filled, so ChangeTrackingTextWatcher records the
        // loaded values as the baseline and filling the form marks nothing as changed.
        bindListeners();
        createListeners();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Only the picker path goes into the Bundle; the encoded image survives only through the
        // retained instance.
        outState.putString("media_path", mediaPicker.getOriginalPath());
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // Restores the saved picker path when the Bundle carries one; without the key, the picker
        // keeps whatever path it already has.
        if (savedInstanceState != null && savedInstanceState.containsKey("media_path")) {
            mediaPicker.setOriginalPath(savedInstanceState.getString("media_path"));
        }
        super.onActivityCreated(savedInstanceState);
    }

    /**
     * Hides everything tied to an existing user: the second button, invitation date, resend
     * button, report checkboxes and frequency spinner. It also relabels the main button as invite.
     */
    private void configureInviteMode() {
        mCreateUpdateBtn1.setVisibility(View.GONE);
        mCreateUpdateBtn.setText(getResources().getString(R.string.invite));
        mInvitationDateTv.setVisibility(View.GONE);
        mResendInviteBtn.setVisibility(View.GONE);
        vwViewVehicle.setVisibility(View.INVISIBLE);
        if (getActivity() instanceof MainActivity) {
            ((MainActivity) getActivity()).setTitleText(isDispatcher ?
                    getResources().getString(R.string.invite_dispatch_title) :
                    getResources().getString(R.string.invite_user_title)
            );
        }
        // An empty number makes setPhoneNumber choose the country from the device locale instead
        // of parsing.
        setPhoneNumber("");
        mDrivingSummary.setVisibility(View.GONE);
        mEmailReport.setVisibility(View.GONE);
        cvSpinner.setVisibility(View.GONE);
        llNotifContainer.setVisibility(isDispatcher ? View.VISIBLE : View.GONE);
    }

    /**
     * populateUser runs first; the visibility changes after it take precedence over any it made to
     * the same views.
     */
    private void configureUpdateMode() {
        populateUser(user);
        vwViewVehicle.setVisibility(View.GONE);
        if (getArguments() != null) {
            // Unless the caller explicitly allowed resending, the button is hidden.
            if (!getArguments().getBoolean(RESEND_ALLOWED_KEY, false)) {
                mResendInviteBtn.setVisibility(View.GONE);
            }
        }
        // Any host other than AssignVehicleDriverActivity is cast to MainActivity so the title can
        // be set.
        if (!(getActivity() instanceof AssignVehicleDriverActivity)) {
            ((MainActivity) getActivity()).setTitleText(getResources().getString(R.string.update_user_title));
        }
        llNotifContainer.setVisibility(View.VISIBLE);
    }

    private void setupViews(View rootView) {
        // Countries come from PhoneEditText.getCountries. setPhoneNumber later searches this
        // adapter by short name, so it must exist before any number is set.
        countryAdapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_1, PhoneEditText.getCountries());
        countryAdapter.setDropDownViewResource(android.R.layout.simple_list_item_1);
        countrySpinner.setAdapter(countryAdapter);
        countryAdapter.notifyDataSetChanged();
        countrySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                countrySpinner.setSelection(i);
                // Hands the chosen country to mPhone, so the country code and number later read
                // from mPhone follow the spinner.
                mPhone.setChosenCountry(countryAdapter.getItem(i));
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });
        // Position 0 is only a starting point; setPhoneNumber moves the selection to the matching
        // country.
        countrySpinner.setSelection(0);
        rvVehicleGroups.setLayoutManager(new LinearLayoutManager(getActivity()));
        // Only dispatch mode builds the adapter, so vehicleGroupAdapter is null otherwise and
        // finishLoading is reached only from dispatch-mode requests.
        if (dispatchMode) {
            vehicleGroupAdapter = new NotificationSettingsAdapter(getActivity());
            vehicleGroupAdapter.setGroupClickListener(vehicleCallback);
            vehicleGroupAdapter.setDriverClickListener(vehicleGroupCallback);
            rvVehicleGroups.setAdapter(vehicleGroupAdapter);
            rootView.findViewById(R.id.vehicle_group_message).setVisibility(View.VISIBLE);
            ((TextView) rootView.findViewById(R.id.notification_settings_label)).setText(R.string.dispatch_notif_setting);
            rootView.findViewById(R.id.notification_settings_label_small).setVisibility(View.GONE);
        } else {
            rootView.findViewById(R.id.vehicle_group_message).setVisibility(View.GONE);
            ((TextView) rootView.findViewById(R.id.notification_settings_label)).setText(R.string.driver_notif_setting);
            rootView.findViewById(R.id.notification_settings_label_small).setVisibility(View.VISIBLE);
            rvVehicleGroups.setVisibility(View.GONE);
        }
        // The TreeSet is only the empty default for a missing preference. When nothing is stored,
        // a DriverRequest fetches the zones and the spinner is built in its success handler. Until
        // then timeZoneAdapter is null and selectTimeZone does nothing; on failure the spinner is
        // never built.
        timeZones.addAll(UBIApplication.getPreferences().getStringSet("time_zones", new TreeSet<>()));
        if (!timeZones.isEmpty()) {
            setupTimeZoneSpinner();
            selectTimeZone();
        } else {
            spiceManager.execute(new DriverRequest(), new RequestListener() {
                @Override
                public void onRequestSuccess(Object result) {
                    handleDriverResponse((DriverResponse2) result);
                }

                @Override
                public void onRequestFailure(SpiceException spiceException) {

                }

                public void handleDriverResponse(DriverResponse2 response) {
                    timeZones.addAll(response.getDriver().getTimeZones());
                    setupTimeZoneSpinner();
                    selectTimeZone();
                }
            });
        }
    }

    /**
     * Wraps the shared timeZones list in a new adapter, and each selection stores the item in
     * timeZone. Callers follow this with selectTimeZone so the spinner moves from position 0 to
     * the stored zone.
     */
    private void setupTimeZoneSpinner() {
        timeZoneAdapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_1, timeZones);
        timeZoneAdapter.setDropDownViewResource(android.R.layout.simple_list_item_1);
        timeZoneSpinner.setAdapter(timeZoneAdapter);
        timeZoneAdapter.notifyDataSetChanged();
        timeZoneSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                timeZoneSpinner.setSelection(i);
                timeZone = timeZoneAdapter.getItem(i);
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });
        timeZoneSpinner.setSelection(0);
    }

    private void populateUser(final User user) {
        // Called only in update mode, where user must be non-null because every line reads from
        // it.
        loadUserPhoto(user);
        mDrivingSummary.setChecked(user.isDrivingSummaryReport());
        mEmailReport.setChecked(user.isPerTripAlertEmail());
        // The spinner is filled before selectCvType looks for the stored period in it.
        populateRoleSpinner(cvSpinner);
        selectCvType(user.getDrivingSummaryPeriod());
        // Hidden explicitly because VehicleSectionVisibilityListener is attached later in
        // bindListeners, so it does not react to the setChecked call above.
        if (!user.isDrivingSummaryReport()) {
            cvSpinner.setVisibility(View.GONE);
        }
        mFirstName.setText(user.getFirstName());
        mLastName.setText(user.getLastName());
        mEmail.setText(user.getEmail());
        setPhoneNumber(user.getPhoneNumber());
        // Has an effect only if the time zone adapter already exists, as it does when the zones
        // came from preferences.
        selectTimeZone();
        if (invitationDate != null && !invitationDate.isEmpty()) {
            try {
                // The date parser supplies the day and the time parser the time of the same
                // string, and they are joined between the two label strings using US-locale
                // formats. If either parse throws, the error is logged and the line is still made
                // visible with whatever text it had.
                SimpleDateFormat dateFormat = new SimpleDateFormat(DateUtils.DATE_PATTERN, Locale.US);
                SimpleDateFormat timeFormat = new SimpleDateFormat(DateUtils.TIME_PATTERN, Locale.US);
                String date = getString(R.string.user_invitation_sent_on) + " "
                        + dateFormat.format(DateUtils.getDateParser().parse(invitationDate)) + " "
                        + getString(R.string.user_invitation_sent_at_time) + " "
                        + timeFormat.format(DateUtils.getTimeParser().parse(invitationDate));
                mInvitationDateTv.setText(date);
            } catch (Exception e) {
                Log.e("MODUS_LOG", e.getMessage());
            }
            mInvitationDateTv.setVisibility(View.VISIBLE);
        }
        // When resending is allowed, a user whose status is awaiting_for_confirmation never gets
        // the view-vehicle button. Otherwise both branches apply the same rule: the button shows
        // only if the user has a vehicle and the caller allowed it.
        if (getArguments().getBoolean(RESEND_ALLOWED_KEY, false)) {
            if ("awaiting_for_confirmation".equals(this.user.getStatus())) {
                vwViewVehicle.setVisibility(View.GONE);
            } else {
                if (user.hasVehicle() && getArguments().getBoolean(VEHICLE_INFO_BUTTON_ALLOWED_KEY, false)) {
                    vwViewVehicle.setVisibility(View.VISIBLE);
                    // Opens the vehicle editor with the user's vehicle id under the "_id" extra,
                    // then pops this fragment off the back stack.
                    vwViewVehicle.setOnClickListener(v -> {
                        Intent clear = new Intent(getActivity(), CreateEditVehicleActivity.class);
                        clear.putExtra("_id", user.getVehicleId());
                        startActivity(clear);
                        getFragmentManager().popBackStack();
                    });
                } else {
                    // INVISIBLE keeps the button's space in the layout, unlike GONE in the
                    // awaiting case.
                    vwViewVehicle.setVisibility(View.INVISIBLE);
                }
            }
        } else {
            if (user.hasVehicle() && getArguments().getBoolean(VEHICLE_INFO_BUTTON_ALLOWED_KEY, false)) {
                vwViewVehicle.setVisibility(View.VISIBLE);
                vwViewVehicle.setOnClickListener(v -> {
                    Intent clear = new Intent(getActivity(), CreateEditVehicleActivity.class);
                    clear.putExtra("_id", user.getVehicleId());
                    startActivity(clear);
                    getFragmentManager().popBackStack();
                });
            } else {
                vwViewVehicle.setVisibility(View.INVISIBLE);
            }
        }
    }

    private void createListeners() {
        // Both listeners are raw RequestListeners that cast the result to UsersResponse, and both
        // hide progress and pass failures to NetworkErrorHandler.
        resendInviteListener = new RequestListener() {
            @Override
            public void onRequestSuccess(Object result) {
                showResentMessage((UsersResponse) result);
            }

            @Override
            public void onRequestFailure(SpiceException spiceException) {
                hideProgress();
                NetworkErrorHandler.handleSpiceException(spiceException, getActivity(), "");
            }

            public void showResentMessage(UsersResponse response) {
                Toast.makeText(getActivity(), R.string.user_resent_invitation, Toast.LENGTH_SHORT).show();
                hideProgress();
            }
        };
        updateUserListener = new RequestListener() {
            @Override
            public void onRequestSuccess(Object result) {
                handleUserUpdate((UsersResponse) result);
            }

            @Override
            public void onRequestFailure(SpiceException spiceException) {
                hideProgress();
                NetworkErrorHandler.handleSpiceException(spiceException, getActivity(), "");
            }

            public void handleUserUpdate(UsersResponse response) {
                // An empty error message in the response model means success; otherwise the
                // message is shown and the form stays open.
                if (TextUtils.isEmpty(response.getModel().getErrorMessage())) {
                    // Clearing both ImageLoader caches after a new photo was sent makes later
                    // loads fetch the avatar again instead of showing the cached one.
                    if (!mediaPicker.getEncodedImage().isEmpty()) {
                        ImageLoader.getInstance().clearMemoryCache();
                        ImageLoader.getInstance().clearDiskCache();
                    }
                    Toast.makeText(getActivity(), R.string.user_updated, Toast.LENGTH_SHORT).show();
                    try {
                        // Leaves the form on success. Any exception while popping is only logged,
                        // and progress is hidden either way.
                        getActivity().getSupportFragmentManager().popBackStack();
                    } catch (Exception e) {
                        Log.e("MODUS_LOG", e.getMessage());
                    }
                    hideProgress();
                } else {
                    hideProgress();
                    Toast.makeText(getActivity(), response.getModel().getErrorMessage(), Toast.LENGTH_LONG).show();
                }
            }

        };
    }

    private void loadUserPhoto(final User user) {
        // Skipped once the picker holds a path, so a server photo never replaces an image already
        // picked here.
        if (mediaPicker.getOriginalPath().isEmpty()) {
            String photoAddress = user.getPhoto();
            DisplayImageOptions options = new DisplayImageOptions.Builder()
                    .showImageOnLoading(R.drawable.person_placeholder)
                    .showImageForEmptyUri(R.drawable.person_placeholder)
                    .showImageOnFail(R.drawable.person_placeholder)
                    .cacheInMemory(true)
                    .cacheOnDisk(true)
                    .build();
            // Both an empty address and the literal string "null" count as no photo, which leaves
            // the add-photo controls showing.
            if (!(TextUtils.isEmpty(photoAddress) || "null".equals(photoAddress))) {
                mPhoto.setVisibility(View.VISIBLE);
                mAddPhoto.setVisibility(View.GONE);
                mAddPhotoTv.setVisibility(View.GONE);
                // The color resource is turned into hex text and parsed back. For an opaque color,
                // toHexString gives eight digits that parseColor reads as the same ARGB value.
                rlSelectContainer.setBackgroundColor(Color.parseColor("#" + Integer.toHexString(ContextCompat.getColor(getActivity(), R.color.eu_blue))));
                // The add-contact button and its icons turn white against the blue background.
                tintDrawables(mAddBtn, Color.WHITE);
                ImageLoader.getInstance().displayImage(photoAddress, mPhoto, options);
            }
        }
    }

    @Override
    public void onContactSelected(ContactSelectFragment.Contact contact) {
        // Every field is overwritten from the picked contact, and fields the contact lacks are
        // cleared, so nothing from an earlier pick or typing stays.
        if (!TextUtils.isEmpty(contact.getFirstName())) {
            mFirstName.setText(contact.getFirstName());
        } else {
            mFirstName.setText("");
        }
        if (!TextUtils.isEmpty(contact.getLastName())) {
            mLastName.setText(contact.getLastName());
        } else {
            mLastName.setText("");
        }
        // A contact with only a display name gets it in the first name field; the last name stays
        // empty.
        if (TextUtils.isEmpty(contact.getFirstName()) && TextUtils.isEmpty(contact.getLastName()) && !TextUtils.isEmpty(contact.getDisplayName())) {
            mFirstName.setText(contact.getDisplayName());
        }
        // Only the first phone and the first email are used.
        if (!contact.getPhones().isEmpty()) {
            setPhoneNumber(contact.getPhones().get(0));
        } else {
            setPhoneNumber("");
        }
        if (!contact.getEmails().isEmpty()) {
            mEmail.setText(contact.getEmails().get(0));
        } else {
            mEmail.setText("");
        }
        if (contact.getPhotoUri() != null) {
            try {
                // The contact photo is decoded, then scaled and center-cropped to 160 by 160 with
                // the source bitmap recycled, and passed to setPhoto, which encodes it for the
                // request. A missing file is logged and the current photo kept.
                Bitmap bmp = MapIconUtils.decodeSampledBitmap(contact.getPhotoUri());
                Bitmap finalBmp = ThumbnailUtils.extractThumbnail(bmp, 160, 160, ThumbnailUtils.OPTIONS_RECYCLE_INPUT);
                setPhoto(finalBmp);
            } catch (FileNotFoundException e) {
                Log.e("MODUS_LOG", e.getMessage());
            }
        }
    }

    @TargetApi(Build.VERSION_CODES.N)
    Locale getLocale() {
        // From API 24 the first entry of the configuration's locale list is used; before that, the
        // single locale field. setPhoneNumber reads its country.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return getResources().getConfiguration().getLocales().get(0);
        } else {
            return getResources().getConfiguration().locale;
        }
    }

    private void setPhoneNumber(String number) {
        PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
        // With no number, the country comes from the locale's country, or from the
        // "default_country_code" preference (default "US") when the locale has none.
        if (TextUtils.isEmpty(number)) {
            PhoneEditText.Country country = null;
            // country keeps the last item tried. When nothing matches, the last adapter entry is
            // handed to mPhone while the spinner selection stays as it was.
            for (int i = 0; i < countryAdapter.getCount(); i++) {
                country = countryAdapter.getItem(i);
                String countryCode = getLocale().getCountry().isEmpty() ? UBIApplication.getPreferences().getString("default_country_code", "US") : getLocale().getCountry();
                if (countryCode.equalsIgnoreCase(country.getShortName())) {
                    countrySpinner.setSelection(i);
                    break;
                }
            }
            mPhone.setCountryAndNumber(country, "");
            return;
        }
        try {
            // Parsing with an empty default region succeeds only for numbers in international
            // form, with a leading plus and calling code. Other numbers throw
            // NumberParseException, which is logged and leaves the field unchanged.
            Phonenumber.PhoneNumber phoneNumber = phoneUtil.parse(number, "");
            String regionName = phoneUtil.getRegionCodeForNumber(phoneNumber);
            // The region code of the parsed number picks the spinner entry, using the same
            // last-item rule as above when none matches.
            PhoneEditText.Country country = null;
            for (int i = 0; i < countryAdapter.getCount(); i++) {
                country = countryAdapter.getItem(i);
                if (country.getShortName().equalsIgnoreCase(regionName)) {
                    countrySpinner.setSelection(i);
                    break;
                }
            }
            // The field gets the national number without the calling code. getNationalNumber is a
            // long, so leading zeros of the national part are not in this string.
            mPhone.setCountryAndNumber(country, String.valueOf(phoneNumber.getNationalNumber()));
        } catch (NumberParseException e) {
            Log.e("MODUS_LOG", e.getMessage());
        }
    }

    private void populateRoleSpinner(Spinner spinner) {
        // Adds one entry per ReportFrequency value in declaration order, each label upper-cased in
        // the default locale. selectCvType and updateUser rely on this exact text.
        ArrayList<String> rolesList = new ArrayList<>();
        for (ReportFrequency reportFrequency : ReportFrequency.values()) {
            rolesList.add(getString(reportFrequency.getLabelResId()).toUpperCase());
        }
        spinner.setAdapter(new ArrayAdapter<>(getActivity(), R.layout.spinner_item, rolesList));
    }

    private void selectCvType(String cvType) {
        // Null or empty picks the first entry. Otherwise the key is mapped to its label resource
        // and compared in upper case with each item. With no break, the last matching item wins,
        // and no match leaves the selection as it was.
        if (cvType == null || cvType.isEmpty()) {
            cvSpinner.setSelection(0);
            return;
        }
        for (int i = 0; i < cvSpinner.getCount(); i++) {
            if (cvSpinner.getItemAtPosition(i).equals(getString(ReportFrequency.labelResIdForKey(cvType)).toUpperCase())) {
                cvSpinner.setSelection(i);
            }
        }
    }

    private void selectTimeZone() {
        // Matches the stored zone against the adapter items without regard to case, and selects
        // the first match. Returns at once when there is no zone or no adapter yet, so calling it
        // before the DriverRequest answers does nothing.
        if (TextUtils.isEmpty(timeZone) || timeZoneAdapter == null) {
            return;
        }
        for (int i = 0; i < timeZoneAdapter.getCount(); i++) {
            String item = timeZoneAdapter.getItem(i);
            if (timeZone.equalsIgnoreCase(item)) {
                timeZoneSpinner.setSelection(i);
                break;
            }
        }
    }

    /**
     * Tags a field "changed" while its text differs from the text it had when the watcher was
     * built, and clears the tag when the text matches again. For example, a watcher built on "abc"
     * tags the field when "abcd" is typed and clears it after deleting back to "abc". createUser
     * and updateUser read the tag on mNewPassword.
     */
    private class ChangeTrackingTextWatcher implements TextWatcher {

        private final EditText field;
        private final String initialValue;

        private ChangeTrackingTextWatcher(EditText field) {
            this.field = field;
            // The baseline is captured once, here, and is not updated when the text changes later.
            this.initialValue = field.getText().toString();
        }

        public void beforeTextChanged(CharSequence s, int start, int count,
                                      int after) {
        }

        public void onTextChanged(CharSequence s, int start, int before,
                                  int count) {
        }

        public void afterTextChanged(Editable s) {
            if (!field.getText().toString().equals(initialValue)) {
                field.setTag("changed");
            } else {
                field.setTag(null);
            }
        }
    }

    private void bindListeners() {
        mFirstName.addTextChangedListener(new ChangeTrackingTextWatcher(mFirstName));
        mLastName.addTextChangedListener(new ChangeTrackingTextWatcher(mLastName));
        mEmail.addTextChangedListener(new ChangeTrackingTextWatcher(mEmail));
        mNewPassword.addTextChangedListener(new ChangeTrackingTextWatcher(mNewPassword));
        mConfirmNewPassword.addTextChangedListener(new ChangeTrackingTextWatcher(mConfirmNewPassword));
        mNewPassword.setTransformationMethod(new MaskedPasswordTransformation());
        mConfirmNewPassword.setTransformationMethod(new MaskedPasswordTransformation());
        mAddPhotoTv.setOnClickListener(this);
        mAddPhoto.setOnClickListener(this);
        mCreateUpdateBtn.setOnClickListener(this);
        mCreateUpdateBtn1.setOnClickListener(this);
        mResendInviteBtn.setOnClickListener(this);
        mAddBtn.setOnClickListener(this);
        mPhoto.setOnClickListener(this);
        // Only the driving summary box gets a change listener; it shows or hides cvSpinner.
        mDrivingSummary.setOnCheckedChangeListener(new VehicleSectionVisibilityListener());
    }

    private void showProgress() {
        // Hides the main button and the llMainInfo block and shows the progress bar. Each request
        // path ends in hideProgress, except the loading-chain steps that go on to another request.
        mCreateUpdateBtn.setVisibility(View.INVISIBLE);
        llMainInfo.setVisibility(View.GONE);
        progress.setVisibility(View.VISIBLE);
    }

    private void hideProgress() {
        mCreateUpdateBtn.setVisibility(View.VISIBLE);
        llMainInfo.setVisibility(View.VISIBLE);
        progress.setVisibility(View.GONE);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnAdd:
                checkContactsPermission();
                break;
            case R.id.iv_add_ic:
            case R.id.tv_update_text:
            case R.id.profile_image:
                AnalyticsTracker.trackEvent(getActivity(), "Edit Avatar click");
                // The dialog lists R.array.type_choose_photo_array: index 0 opens the gallery,
                // index 1 the camera, and any other index the gallery. Without storage permission,
                // or for the camera also camera permission, a request is made instead: code 4142
                // for the gallery and 4141 for the camera, matching onRequestPermissionsResult.
                DialogHelper.showItemDialog(getFragmentManager(), (dialog, view, which, text) -> {
                    switch (which) {
                        case 0:
                            if (PermissionUtils.hasPermissions(getActivity(), "android.permission.READ_EXTERNAL_STORAGE", "android.permission.WRITE_EXTERNAL_STORAGE"))
                                mediaPicker.pickFromGallery();
                            else
                                PermissionUtils.requestPermissions((AppCompatActivity) getActivity(), 4142, new String[]{"android.permission.READ_EXTERNAL_STORAGE", "android.permission.WRITE_EXTERNAL_STORAGE"});
                            break;
                        case 1:
                            if (PermissionUtils.hasPermissions(getActivity(), "android.permission.READ_EXTERNAL_STORAGE", "android.permission.WRITE_EXTERNAL_STORAGE", "android.permission.CAMERA"))
                                mediaPicker.takePhoto();
                            else
                                PermissionUtils.requestPermissions((AppCompatActivity) getActivity(), 4141, new String[]{"android.permission.READ_EXTERNAL_STORAGE", "android.permission.WRITE_EXTERNAL_STORAGE", "android.permission.CAMERA"});
                            break;
                        default:
                            if (PermissionUtils.hasPermissions(getActivity(), "android.permission.READ_EXTERNAL_STORAGE", "android.permission.WRITE_EXTERNAL_STORAGE"))
                                mediaPicker.pickFromGallery();
                            else
                                PermissionUtils.requestPermissions((AppCompatActivity) getActivity(), 4142, new String[]{"android.permission.READ_EXTERNAL_STORAGE", "android.permission.WRITE_EXTERNAL_STORAGE"});
                            break;
                    }
                    return true;
                }, getResources().getString(R.string.choose_photo), R.array.type_choose_photo_array, getActivity());
                break;
            case R.id.btn_resend_invite:
                AnalyticsTracker.trackEvent(getActivity(), "Resend invitation button click");
                resendInvite();
                break;
            case R.id.btn_update:
            case R.id.btn_update1:
                AnalyticsTracker.trackEvent(getActivity(), "Update Driver button click");
                // Both buttons run the same action for the current mode.
                switch (mode) {
                    case UPDATE:
                        updateUser();
                        break;
                    case CREATE:
                        createUser();
                        break;
                }
                break;
        }
    }

    private void openContactPicker() {
        // Adds the contact picker in the contactResId container on the back stack, so Back returns
        // here. commitAllowingStateLoss lets the commit go through even after state has been
        // saved, as can happen when it runs from a permission result.
        getFragmentManager().beginTransaction()
                .add(contactResId, ContactSelectFragment.newInstance())
                .addToBackStack(ContactSelectFragment.TAG)
                .commitAllowingStateLoss();
    }

    private void checkContactsPermission() {
        // The permission request goes through the host, cast to UserActivity or else to
        // AssignVehicleDriverActivity. Code 303 reopens the picker once granted.
        if (PermissionUtils.hasPermissions(getActivity(), "android.permission.READ_CONTACTS", "android.permission.GET_ACCOUNTS"))
            openContactPicker();
        else
            PermissionUtils.requestPermissions((getActivity() instanceof UserActivity ? (UserActivity) getActivity() : (AssignVehicleDriverActivity) getActivity()),
                    303, new String[]{"android.permission.READ_CONTACTS", "android.permission.GET_ACCOUNTS"});
    }

    private void resendInvite() {
        showProgress();
        // resendInviteListener shows a toast on success and hides progress in both outcomes.
        spiceManager.execute(new AckRequest(user.getId()), resendInviteListener);
    }

    private void createUser() {
        // Checks run in this order: an empty vehicle selection in dispatch mode, matching
        // passwords, a non-null phone, then password strength only if the password field was
        // edited. Mismatched passwords end the method without any message.
        if (selectedVehicles.size() == 0 && dispatchMode) {
            Toast.makeText(getActivity(), R.string.empty_vehicle_list_popup, Toast.LENGTH_LONG).show();
        } else if (mNewPassword.getText().toString().equals(mConfirmNewPassword.getText().toString())) {
            if (mPhone.getPhoneNumber() != null) {
                if (mNewPassword.getTag() != null && mNewPassword.getTag().equals("changed") && !UbiTextUtils.isPasswordMixedCaseWithDigit(mNewPassword.getText().toString())) {
                    Toast.makeText(getActivity(), getString(R.string.Settings_bad_password_message), Toast.LENGTH_LONG).show();
                } else {
                    showProgress();
                    // The argument vehicleId, the picker's current Base64 image and, in dispatch
                    // mode only, the selectedVehicles list go with the invite; outside dispatch
                    // mode the list is null.
                    spiceManager.execute(new UpdateUserRequest(mEmail.getText().toString(), role, timeZone, mFirstName.getText().toString(), mLastName.getText().toString(), vehicleId, mPhone.getPhoneNumber(), true, "", true, mediaPicker.getEncodedImage(), mPhone.getCountryCode(), dispatchMode ? selectedVehicles : null, mDrivingSummary.isChecked(), mEmailReport.isChecked())
                            , new RequestListener() {
                                @Override
                                public void onRequestSuccess(Object result) {
                                    handleInviteResponse((UsersResponse) result);
                                }

                                @Override
                                public void onRequestFailure(SpiceException spiceException) {
                                    hideProgress();
                                    NetworkErrorHandler.handleSpiceException(spiceException, getActivity(), "");
                                }

                                public void handleInviteResponse(UsersResponse response) {
                                    // The same success rule as updateUserListener: an empty error
                                    // message means the invitation went through, and the fragment
                                    // is popped.
                                    if (TextUtils.isEmpty(response.getModel().getErrorMessage())) {
                                        if (!mediaPicker.getEncodedImage().equals("")) {
                                            ImageLoader.getInstance().clearMemoryCache();
                                            ImageLoader.getInstance().clearDiskCache();
                                        }
                                        Toast.makeText(getActivity(), R.string.user_sent_invitation, Toast.LENGTH_SHORT).show();
                                        try {
                                            getActivity().getSupportFragmentManager().popBackStack();
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                        hideProgress();
                                    } else {
                                        hideProgress();
                                        Toast.makeText(getActivity(), response.getModel().getErrorMessage(), Toast.LENGTH_LONG).show();
                                    }
                                }

                            });
                }
            } else {
                Toast.makeText(getActivity(), getString(R.string.Settings_invalide_phone), Toast.LENGTH_LONG).show();
            }
        }
    }

    private void updateUser() {
        // Same checks as createUser, but the request targets the user's id and keeps the user's
        // own vehicle id.
        if (selectedVehicles.isEmpty() && dispatchMode) {
            Toast.makeText(getActivity(), R.string.empty_vehicle_list_popup, Toast.LENGTH_LONG).show();
        } else if (mNewPassword.getText().toString().equals(mConfirmNewPassword.getText().toString())) {
            if (mPhone.getPhoneNumber() != null) {
                if (mNewPassword.getTag() != null && mNewPassword.getTag().equals("changed") && !UbiTextUtils.isPasswordMixedCaseWithDigit(mNewPassword.getText().toString())) {
                    Toast.makeText(getActivity(), getString(R.string.Settings_bad_password_message), Toast.LENGTH_LONG).show();
                } else {
                    showProgress();
                    // An empty string is sent unless the password field was edited.
                    String password = "";
                    if (mNewPassword.getTag() != null && mNewPassword.getTag().equals("changed")) {
                        password = mNewPassword.getText().toString();
                    }
                    // The spinner's upper-case label is lower-cased and mapped back to a
                    // ReportFrequency key by keyForLabel. cvSpinner must hold a selected item
                    // here, which populateRoleSpinner supplies in update mode.
                    spiceManager.execute(new UpdateUserRequest2(user.getId(),
                                    mEmail.getText().toString(), timeZone,
                                    password,
                                    mFirstName.getText().toString(),
                                    mLastName.getText().toString(), user.getVehicleId(),
                                    mPhone.getPhoneNumber(), true,
                                    ReportFrequency.keyForLabel(getContext(), cvSpinner.getSelectedItem().toString().toLowerCase()),
                                    true,
                                    mediaPicker.getEncodedImage(), mPhone.getCountryCode(),
                                    dispatchMode ? selectedVehicles : null,
                                    mDrivingSummary.isChecked(),
                                    mEmailReport.isChecked()),
                            updateUserListener);
                }
            } else {
                Toast.makeText(getActivity(), getString(R.string.Settings_invalide_phone), Toast.LENGTH_LONG).show();
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results other than RESULT_OK are ignored. Code 3111 goes to the gallery handler and 4222
        // to the camera handler.
        if (resultCode != Activity.RESULT_OK)
            return;
        if (requestCode == 3111) {
            mediaPicker.handleGalleryResult(data, this);
        } else if (requestCode == 4222) {
            mediaPicker.handleCameraResult(data, this);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // A denied permission ends here without any message; otherwise the request code picks the
        // action that was waiting for it.
        if (!PermissionUtils.allGranted(grantResults))
            return;
        if (requestCode == 4142)
            mediaPicker.pickFromGallery();
        else if (requestCode == 4141)
            mediaPicker.takePhoto();
        else if (requestCode == 303)
            openContactPicker();
    }

    private void setPhoto(Bitmap bitmap) {
        // Stores the Base64 text in the picker, which is what the requests send, then shows the
        // bitmap. cancelDisplayTask keeps a pending ImageLoader load into mPhoto from replacing
        // the new bitmap later.
        if (bitmap != null) {
            mediaPicker.setEncodedImage(UbiTextUtils.bitmapToBase64(bitmap));
            mAddPhoto.setVisibility(View.GONE);
            mPhoto.setVisibility(View.VISIBLE);
            mPhoto.setImageBitmap(bitmap);
            ImageLoader.getInstance().cancelDisplayTask(mPhoto);
        } else {
            // A null bitmap leaves the picker's encoded image unchanged.
            Toast.makeText(getActivity(), getString(R.string.SettingEdit_photo_picker_error_message), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Registered by a host through setChangeListener and fired from onResume.
     */
    public interface VehiclesChangeListener {
        void onRefresh();
    }

    private class VehicleSectionVisibilityListener implements CompoundButton.OnCheckedChangeListener {

        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            if (isChecked) {
                cvSpinner.setVisibility(View.VISIBLE);
            } else {
                cvSpinner.setVisibility(View.GONE);
            }
        }
    }

    public void setChangeListener(VehiclesChangeListener l) {
        changeListener = l;
    }

    private void tintDrawables(TextView textView, int tintColor) {
        // mutate gives each drawable its own state, so the color filter does not reach other users
        // of the same resource. The four drawables are set back in left, top, right, bottom order,
        // and the text is set white whatever tintColor is.
        Drawable[] arr = textView.getCompoundDrawables();
        for (Drawable drawable : arr) {
            if (drawable != null) {
                drawable = drawable.mutate();
                drawable.setColorFilter(tintColor, PorterDuff.Mode.SRC_ATOP);
            }
        }
        textView.setCompoundDrawables(arr[0], arr[1], arr[2], arr[3]);
        textView.setTextColor(Color.WHITE);
    }

    private void loadDriverVehicles() {
        // Called only from failure handlers of the first chain. In UPDATE, the VehicleListRequest
        // response for the user's id becomes selectedVehicles, FleetListRequest then fills
        // vehicles, and LatestLocationRequest fills vehicleGroups. In CREATE, ListRequest fills
        // vehicles and the same group step follows. Both paths end in finishLoading.
        showProgress();
        switch (mode) {
            case UPDATE:
                spiceManager.execute(new VehicleListRequest(user.getId()), updateVehiclesListener);
                break;
            case CREATE:
                spiceManager.execute(new ListRequest(), saveVehiclesListener);
                break;
        }
    }

    @Override
    public void onImageReady(Bitmap bitmap, String path) {
        // Runs on the UI thread whatever thread the helper calls from; with no activity attached
        // the image is dropped. The path is not used.
        if (getActivity() != null) {
            getActivity().runOnUiThread(() -> {
                if (bitmap != null) {
                    setPhoto(bitmap);
                } else {
                    Toast.makeText(getContext(), getString(R.string.SettingEdit_photo_picker_error_message), Toast.LENGTH_LONG).show();
                }
            });
        }
    }

    @Override
    public void onImageError(String message) {
        // An empty or null message falls back to the generic photo-picker error text.
        if (message != null && !message.isEmpty()) {
            Toast.makeText(getActivity(), message, Toast.LENGTH_LONG).show();
        } else {
            Toast.makeText(getActivity(), getString(R.string.SettingEdit_photo_picker_error_message), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Clears and refills vehicles in place, then requests groups. A failure ends the chain with an
     * error message and hidden progress.
     */
    private class VehiclesLoadListener implements RequestListener<VehiclesResponse> {

        @Override
        public void onRequestSuccess(VehiclesResponse result) {
            onVehiclesLoaded(result);
        }

        @Override
        public void onRequestFailure(SpiceException spiceException) {
            NetworkErrorHandler.handleSpiceException(spiceException, getActivity(), "");
            hideProgress();
        }

        public void onVehiclesLoaded(VehiclesResponse response) {
            vehicles.clear();
            vehicles.addAll(response.getVehicles());
            spiceManager.execute(new LatestLocationRequest(), vehicleGroupsListener);
        }
    }

    /**
     * Replaces selectedVehicles with the response list, then fetches all vehicles through
     * FleetListRequest.
     */
    private class VehiclesForDriverListener implements RequestListener<VehiclesResponse> {

        @Override
        public void onRequestSuccess(VehiclesResponse result) {
            onDriverVehiclesLoaded(result);
        }

        @Override
        public void onRequestFailure(SpiceException spiceException) {
            NetworkErrorHandler.handleSpiceException(spiceException, getActivity(), "");
            hideProgress();
        }

        public void onDriverVehiclesLoaded(VehiclesResponse response) {
            selectedVehicles = response.getVehicles();
            spiceManager.execute(new FleetListRequest(), saveVehiclesListener);
        }
    }

    /**
     * Last step of the fallback chain: refills vehicleGroups in place and calls finishLoading.
     */
    private class VehicleGroupsLoadListener implements RequestListener<VehicleGroupsResponse> {

        @Override
        public void onRequestSuccess(VehicleGroupsResponse result) {
            onVehicleGroupsLoaded(result);
        }

        @Override
        public void onRequestFailure(SpiceException spiceException) {
            NetworkErrorHandler.handleSpiceException(spiceException, getActivity(), "");
            hideProgress();
        }

        public void onVehicleGroupsLoaded(VehicleGroupsResponse response) {
            vehicleGroups.clear();
            vehicleGroups.addAll(response.getVehicleGroups());
            finishLoading();
        }
    }

    /**
     * Last step of the first chain. On failure it reports the error and starts the fallback chain
     * through loadDriverVehicles, which loads vehicles and groups again.
     */
    private class VehicleGroupsRefreshListener implements RequestListener<VehicleGroupsResponse> {

        @Override
        public void onRequestSuccess(VehicleGroupsResponse result) {
            onVehicleGroupsRefreshed(result);
        }

        @Override
        public void onRequestFailure(SpiceException spiceException) {
            NetworkErrorHandler.handleSpiceException(spiceException, getActivity(), "");
            loadDriverVehicles();
        }

        public void onVehicleGroupsRefreshed(VehicleGroupsResponse response) {
            vehicleGroups = response.getVehicleGroups();
            finishLoading();
        }
    }

    private void finishLoading() {
        if (mode.equals(Mode.CREATE)) {
            // In CREATE every loaded vehicle starts selected, as a copy, so adding to or removing
            // from one list leaves the other untouched.
            selectedVehicles = new ArrayList<>(vehicles);
        } else {
            // In UPDATE the user's own vehicle is removed from both lists before display;
            // user.getVehicleId() must not be null here because it is unboxed.
            removeVehiclesWithId(vehicles, user.getVehicleId());
            removeVehiclesWithId(selectedVehicles, user.getVehicleId());
        }
        // Needs vehicleGroupAdapter, which exists only in dispatch mode, the only mode whose
        // requests lead here.
        vehicleGroupAdapter.setData(vehicles, vehicleGroups, selectedVehicles);
        hideProgress();
    }

    /**
     * Replaces vehicles with the ListRequest response and asks for groups with MessageRequest. A
     * failure falls back to loadDriverVehicles without reporting an error.
     */
    private class DriverVehiclesRefreshListener implements RequestListener<VehiclesResponse> {

        @Override
        public void onRequestSuccess(VehiclesResponse result) {
            onDriverVehiclesRefreshed(result);
        }

        @Override
        public void onRequestFailure(SpiceException spiceException) {
            loadDriverVehicles();
        }

        public void onDriverVehiclesRefreshed(VehiclesResponse response) {
            vehicles = response.getVehicles();
            spiceManager.execute(new MessageRequest(), vehicleGroupsRefreshListener);
        }
    }

    /**
     * First step in update mode: the DriverRequest2 response's vehicles become the selection. On
     * failure the selection is reset to an empty list and the fallback chain runs, which fetches
     * the selection again in UPDATE.
     */
    private class DriverVehiclesSaveListener implements RequestListener<VehiclesResponse> {

        @Override
        public void onRequestSuccess(VehiclesResponse result) {
            onDriverVehiclesSaved(result);
        }

        @Override
        public void onRequestFailure(SpiceException spiceException) {
            selectedVehicles = new ArrayList<>();
            loadDriverVehicles();
        }

        public void onDriverVehiclesSaved(VehiclesResponse response) {
            selectedVehicles = response.getVehicles();
            spiceManager.execute(new ListRequest(), driverVehiclesListener);
        }
    }

    private void removeVehiclesWithId(List<Vehicle> vehicles, Long vehicleId) {
        // Removes every vehicle whose id equals vehicleId, going through the iterator so removal
        // during the walk is allowed. For ids [5, 7, 5] and vehicleId 5 the list becomes [7]. The
        // list must support removal.
        Iterator<Vehicle> iter = vehicles.iterator();
        while (iter.hasNext()) {
            if (iter.next().getVehicleId() == vehicleId.longValue()) {
                iter.remove();
            }
        }
    }

    /**
     * Tapping a group asks the adapter to expand or collapse it. Toggling selects or deselects all of its
     * vehicles and then redraws the list.
     */
    private class VehicleSelectionCallback implements ItemListener<com.obromex.ubi.adapters.fleetitems.VehicleGroupItem> {

        @Override
        public void onItemClick(com.obromex.ubi.adapters.fleetitems.VehicleGroupItem item) {
            vehicleGroupAdapter.toggleGroup(item);
        }

        @Override
        public void onItemToggle(com.obromex.ubi.adapters.fleetitems.VehicleGroupItem item, boolean checked) {
            if (checked) {
                item.selectAll();
            } else {
                item.deselectAll();
            }
            vehicleGroupAdapter.refresh();
        }
    }

    /**
     * Handles single vehicle rows: a tap does nothing, while toggling selects or deselects that
     * vehicle and redraws the list.
     */
    private class VehicleGroupSelectionCallback implements ItemListener<com.obromex.ubi.adapters.fleetitems.VehicleItem> {

        @Override
        public void onItemClick(com.obromex.ubi.adapters.fleetitems.VehicleItem item) {

        }

        @Override
        public void onItemToggle(com.obromex.ubi.adapters.fleetitems.VehicleItem item, boolean checked) {
            if (checked) {
                item.select();
            } else {
                item.deselect();
            }
            vehicleGroupAdapter.refresh();
        }
    }
}
