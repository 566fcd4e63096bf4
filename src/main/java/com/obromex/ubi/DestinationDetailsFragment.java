/*
 * Shows one destination for a vehicle, lets the user pick its arrival trigger type from a spinner,
 * edit its schedule and radius in a dialog, and create, save or delete it through RoboSpice
 * requests. The destination, an id and a list of destinations arrive in the argument bundle and
 * are read in onCreate. onCreateView binds the views, asks for the vehicle and fills the form only
 * when it arrives, and starts the map. The map is hosted in a child fragment whose callback,
 * onMapReady, draws the destination and centres the camera. After a successful request the
 * destinations list is edited in place so it matches the server's result.
 */
package com.obromex.ubi;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;
import com.obromex.dd.request.VehicleRequest;
import com.obromex.dd.networking.model.ArrivalType;
import com.obromex.dd.networking.model.DestinationItem;
import com.obromex.dd.networking.model.Vehicle;
import com.obromex.dd.networking.request.DeleteLimitRequest;
import com.obromex.dd.networking.request.LimitRequest;
import com.obromex.dd.networking.request.SaveLimitRequest;
import com.obromex.dd.networking.responses.LimitResponse;
import com.obromex.ubi.customviews.CallbackMapFragment;
import com.obromex.ubi.customviews.WeekScheduleView;
import com.obromex.ubi.utils.AnalyticsTracker;
import com.obromex.ubi.utils.DialogHelper;
import com.obromex.ubi.utils.MapIconUtils;
import com.obromex.ubi.utils.MapOverlays;
import com.obromex.ubi.utils.NetworkErrorHandler;
import com.octo.android.robospice.SpiceManager;
import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.listener.RequestListener;
import com.selective.drive.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Implements OnMapReadyCallback so that the child map fragment can hand back its GoogleMap.
 */
public class DestinationDetailsFragment extends Fragment implements OnMapReadyCallback {

    /**
     * Argument key for the parcelled destination, built from the class's simple name so it will
     * not clash with other fragments' keys.
     */
    private static final String SPEC_KEY = DestinationDetailsFragment.class.getSimpleName() + ".SPEC";
    public static final String TAG = "DestinationDetailsFragment";

    /**
     * Fields marked with BindView are assigned by DestinationDetailsFragment_ViewBinding when
     * ButterKnife.bind runs in onCreateView, so they are null before that point.
     */
    @BindView(R.id.type_spinner)
    Spinner spinner;

    @BindView(R.id.btnSave)
    Button btnSaveCreate;

    @BindView(R.id.btnDelete)
    Button btnDelete;

    @BindView(R.id.progressLogging)
    ProgressBar progress;

    @BindView(R.id.llProgress)
    View llProgress;

    /**
     * Taken from the host activity in onCreateView and used for every network request this
     * fragment makes.
     */
    private SpiceManager spiceManager;
    private DestinationItem destination;
    /**
     * Sent as the id in VehicleRequest and in every create, save and delete request.
     */
    private long destinationId;
    private Vehicle vehicle;
    /**
     * Holds "both", "entry" or "exit", set only by the spinner's selection callback; it stays null
     * until that callback has fired.
     */
    private String destinationType;
    /**
     * List of destinations from the arguments; create, save and delete add or remove entries in
     * it.
     */
    private List<DestinationItem> destinations;
    private boolean initialized = false;

    /**
     * Null until onMapReady; addMapFragment adds a map fragment only while this is still null.
     */
    private GoogleMap map;

    /**
     * The list is cast to ArrayList so that it can be stored as a Serializable; any other List
     * implementation throws ClassCastException, while null passes through.
     */
    public static DestinationDetailsFragment newInstance(DestinationItem destination, long destinationId, List<DestinationItem> speedDestination) {
        DestinationDetailsFragment fragment = new DestinationDetailsFragment();
        Bundle args = new Bundle();
        args.putParcelable(SPEC_KEY, destination);
        args.putLong("_id", destinationId);
        args.putSerializable(DestinationFragment.LIMIT_KEY, (ArrayList<DestinationItem>)speedDestination);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The fields come from the arguments rather than from savedInstanceState, so the same
        // values come back after the fragment is recreated.
        Bundle savedInstance = getArguments();
        if (savedInstance != null) {
            destination = savedInstance.getParcelable(SPEC_KEY);
            destinationId = savedInstance.getLong("_id");
            destinations = (ArrayList<DestinationItem>) savedInstance.getSerializable(DestinationFragment.LIMIT_KEY);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        final View v = inflater.inflate(R.layout.fragment_destination_map, container, false);
        ButterKnife.bind(this, v);
        if (getActivity() != null) {
            ((MainActivity) getActivity()).setTitleText(getString(R.string.destination_detail));
        }
        // The host must be a DestinationActivity, or this cast throws; the title call just above
        // also needs a MainActivity.
        spiceManager = ((DestinationActivity) getActivity()).spiceManager;
        // populateView runs only after the vehicle loads, so the spinner and buttons have no
        // listeners until the request succeeds.
        spiceManager.execute(new VehicleRequest(destinationId), new RequestListener<Vehicle>() {
                    @Override
                    public void onRequestFailure(SpiceException spiceException) {
                        NetworkErrorHandler.handleSpiceException(spiceException, getActivity(), "");
                    }

                    @Override
                    public void onRequestSuccess(final Vehicle vehicle) {
                        handleVehicle(vehicle);
                    }
                    private void handleVehicle(final Vehicle vehicle) {
                        DestinationDetailsFragment.this.vehicle = vehicle;
                        populateView(v);
                    }
                }
        );
        // The map starts loading alongside the vehicle request instead of waiting for it.
        updateMap();
        return v;
    }

    /**
     * Fills the form from the loaded vehicle and the destination, then wires up the listeners.
     */
    private void populateView(View v) {
        ((TextView) v.findViewById(R.id.tvName)).setText(vehicle.getDisplayName());
        TextView tvAddress = (TextView) v.findViewById(R.id.tvAddress);
        ImageView ivPhoto = (ImageView) v.findViewById(R.id.imagePhoto);
        v.findViewById(R.id.btnTimePeriod).setVisibility(View.GONE);
        MapIconUtils.loadImageInto(ivPhoto, vehicle.getPhoto());

        tvAddress.setText(destination.getAddress());
        setupSpinner();
        spinner.setClickable(true);

        // An empty trigger type means the destination has not been created yet, so only Create is
        // shown; a stored type shows Save and Delete.
        if (TextUtils.isEmpty(destination.getTriggerTypeName())) {
            btnSaveCreate.setText(getString(R.string.create));
            btnSaveCreate.setVisibility(View.VISIBLE);
        }
        else {
            btnSaveCreate.setText(getString(R.string.save));
            btnSaveCreate.setVisibility(View.VISIBLE);
            btnDelete.setVisibility(View.VISIBLE);
        }
        // The stored type is selected before setupListeners attaches the listener.
        setSpinnerSelection(destination.getTriggerTypeName());
        setupListeners();
        final RelativeLayout viewerContent = (RelativeLayout) v.findViewById(R.id.viewer_content);
        viewerContent.setVisibility(View.GONE);
    }

    /**
     * Builds one label per ArrivalType value, in the enum's order, upper-cased;
     * setSpinnerSelection and updateDestinationType rely on this same upper-case text.
     */
    private void setupSpinner() {
        List<String> arrivalTypes = new ArrayList<>();
        ArrivalType[] arrivalTypesObjects = ArrivalType.values();
        for (ArrivalType type: arrivalTypesObjects) {
            arrivalTypes.add(getString(type.getLabelResId()).toUpperCase());
        }
        ArrayAdapter<String> adapter = new ArrayAdapter<>(getContext(), R.layout.spinner_item, arrivalTypes);
        spinner.setAdapter(adapter);
    }

    /**
     * For null or "" the first item is selected. Otherwise the key's label is upper-cased and
     * compared with each item; the loop does not stop early, so the last match wins.
     */
    private void setSpinnerSelection(String type) {
        if (type == null || type.isEmpty()) {
            spinner.setSelection(0);
            return;
        }
        for (int i = 0; i < spinner.getCount(); i++) {
            if (spinner.getItemAtPosition(i).equals(getString(ArrivalType.labelResIdForKey(type)).toUpperCase()))
                spinner.setSelection(i);
        }
    }

    private void showProgress() {
        // Spins the progress view with the rotate animation, one turn every 1000 ms.
        Animation animation = AnimationUtils.loadAnimation(getActivity(), R.anim.rotate);
        animation.setDuration(1000);
        progress.startAnimation(animation);
        progress.setVisibility(View.VISIBLE);
    }

    private void hideProgress() {
        // Acts only when the view is visible, so calling it again changes nothing.
        if (progress.getVisibility() == View.VISIBLE) {
            progress.setVisibility(View.GONE);
            progress.clearAnimation();
        }
    }

    /**
     * The comparison ignores case because the items were upper-cased. The ARRIVING_LEAVING label
     * gives "both" and the ARRIVING label gives "entry"; any other item falls through to "exit".
     */
    private void updateDestinationType(int position) {
        if (((String) spinner.getItemAtPosition(position)).equalsIgnoreCase(getString(ArrivalType.ARRIVING_LEAVING.getLabelResId()))) {
            destinationType = "both";
        }
        else if (((String) spinner.getItemAtPosition(position)).equalsIgnoreCase(getString(ArrivalType.ARRIVING.getLabelResId()))) {
            destinationType = "entry";
        }
        else destinationType = "exit";
    }

    private void setupListeners() {
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                AnalyticsTracker.trackEvent(getActivity(), "Change destination type");
                updateDestinationType(position);
            }
            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
        // The button's text, set in populateView, decides between the create branch and the save
        // branch.
        btnSaveCreate.setOnClickListener(v -> {
                    if (btnSaveCreate.getText().equals(getString(R.string.create))) {
                        // Takes whatever the spinner last reported, which is null if no selection
                        // callback has fired yet.
                        destination.setTriggerType(destinationType);
                        if (destinations == null)
                            destinations = new ArrayList<>();

                        // A new schedule view with only the name filled in, since there are no
                        // stored times or radius yet.
                        WeekScheduleView view = new WeekScheduleView(getContext());
                        view.showRadiusPicker();
                        view.setName(destination.getAddress());

                        DialogHelper.showDismissDialog(getFragmentManager(),
                                (dialog, which) -> {
                                    // The dialog stays open when applyFromView returns false, so
                                    // the user can correct the input.
                                    if (destination.applyFromView(view)) {
                                        dialog.dismiss();
                                        AnalyticsTracker.trackEvent(getActivity(), "Add destination");
                                        // The button text is passed as the action, and
                                        // saveDestination uses it to pick LimitRequest.
                                        saveDestination(btnSaveCreate.getText().toString(), destination);
                                    }
                                },
                                getResources().getString(R.string._save),
                                getContext(), view);
                    }
                    else {

                        destination.setTriggerType(destinationType);
                        // List entries are matched by address rather than by identity, so every
                        // entry with the same address gets the new type.
                        for (int i = 0; i < destinations.size(); i++ ) {
                            if (destinations.get(i).getAddress().equals(destination.getAddress()))
                                destinations.get(i).setTriggerType(destinationType);
                        }

                        WeekScheduleView view = new WeekScheduleView(getContext());
                        view.showRadiusPicker();
                        view.setName(destination.getAddress());
                        // The stored radius is truncated to an int for the picker; for example,
                        // 150.7 becomes 150.
                        view.setRadius(Double.valueOf(destination.getRadius()).intValue());
                        view.setStartTime(destination.getTimeFrom());
                        view.setEndTime(destination.getTimeTo());
                        view.setSelectedDaysByString(destination.getWeekdays());

                        DialogHelper.showDismissDialog(getFragmentManager(),
                                (dialog, which) -> {
                                    if (destination.applyFromView(view)) {
                                        dialog.dismiss();
                                        AnalyticsTracker.trackEvent(getActivity(), "Change destination");
                                        saveDestination(btnSaveCreate.getText().toString(), destination);
                                    }
                                },
                                getResources().getString(R.string._save),
                                getContext(), view);
                    }
                }
        );
        // The entry is removed from the list and the screen is left before the delete request
        // finishes; the request's listener handles the result afterwards.
        btnDelete.setOnClickListener(v -> {
            AnalyticsTracker.trackEvent(getActivity(), "Remove destination");
            btnDelete.setEnabled(false);
            removeFromList();
            deleteDestination(destination);
            getActivity().onBackPressed();
        });
    }

    /**
     * On failure the error is reported and the back stack is popped. On success with true the
     * object is also removed by equality; with false a toast is shown, but only if the fragment is
     * still added.
     */
    private void deleteDestination(final DestinationItem destination) {
        spiceManager.execute(new DeleteLimitRequest(destinationId, destination),
                new RequestListener<Boolean>() {
                    @Override
                    public void onRequestFailure(SpiceException spiceException) {
                        hideProgress();
                        btnSaveCreate.setEnabled(true);
                        NetworkErrorHandler.handleSpiceException(spiceException, getActivity(), "");
                        FragmentManager fm = getFragmentManager();
                        if (fm != null)
                            fm.popBackStack();

                    }
                    @Override
                    public void onRequestSuccess(final Boolean aBoolean) {
                        handleDeletion(aBoolean);
                    }
                    public void handleDeletion(Boolean result){
                        if (result)
                            destinations.remove(destination);
                        else if (isAdded())
                            Toast.makeText(getContext(),
                                getResources().getString(R.string.dest_item) + destination.getAddress() + getResources().getString(R.string.could_not_be_deleted),
                                Toast.LENGTH_SHORT).show();
                    }
                });
    }

    /**
     * Marks the destination active and sends it. Action text equal to Create sends LimitRequest
     * and text equal to Save sends SaveLimitRequest; any other text sends nothing, but the
     * progress view is still shown.
     */
    private void saveDestination(String action, DestinationItem destination) {
        showProgress();
        destination.setActive(true);

        if (action.equals(getString(R.string.create)))
            spiceManager.execute(new LimitRequest(destinationId, destination), createResultListener());
        else if (action.equals(getString(R.string.save)))
            spiceManager.execute(new SaveLimitRequest(destinationId, destination), createResultListener());
    }

    /**
     * Builds the shared listener for the create and save requests.
     */
    private RequestListener<LimitResponse> createResultListener() {
        return new RequestListener<LimitResponse>() {
            @Override
            public void onRequestFailure(SpiceException spiceException) {
                // On failure the button is re-enabled so the user can try again.
                hideProgress();
                btnSaveCreate.setEnabled(true);
                NetworkErrorHandler.handleSpiceException(spiceException, getActivity(), "");
            }
            @Override
            public void onRequestSuccess(final LimitResponse limitResponse) {
                handleLimitResponse(limitResponse);
            }
            public void handleLimitResponse(final LimitResponse limitResponse) {
                hideProgress();
                // An empty error message in the response model counts as success.
                if (TextUtils.isEmpty(limitResponse.getModel().getErrorMessage())){
                    // On success the server's copy is appended; for Save the old entry is
                    // removed first.
                    if (isAdded() && btnSaveCreate.getText().equals(getString(R.string.save)))
                        removeFromList();
                    // The server's copy is cast to DestinationItem before it is added to the list.
                    destinations.add((DestinationItem) limitResponse.getLimit());
                    // getFragmentManager returns null once the fragment is detached, so the pop is
                    // skipped then.
                    FragmentManager fm = getFragmentManager();
                    if (fm != null)
                        fm.popBackStack();
                }
                else {
                    btnSaveCreate.setEnabled(true);
                    // A server-side error keeps the user on this screen and shows the message.
                    Toast.makeText(getActivity(), limitResponse.getModel().getErrorMessage(), Toast.LENGTH_SHORT).show();
                }
            }
        };
    }

    /**
     * Removes the entries whose address equals the shown destination's address.
     */
    private void removeFromList() {
        for (int i = 0; i < destinations.size(); i++ ) {
            if (destinations.get(i).getAddress().equals(destination.getAddress()))
                destinations.remove(i);
        }
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        this.map = googleMap;
        // Draws the destination only when a map was actually supplied.
        if (map != null) {
            configureMap();
        }
    }

    /**
     * With a map already present it clears and redraws it; otherwise addMapFragment requests one.
     * A NullPointerException from either step is printed and ignored.
     */
    private void updateMap() {
        try {
            if (map != null) {
                map.clear();
                configureMap();
            }

            addMapFragment();
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
    }

    /**
     * replace swaps out any fragment already in mapContainer, and commitAllowingStateLoss lets the
     * commit go through even after state has been saved. getMapAsync later calls onMapReady on
     * this fragment.
     */
    private void addMapFragment() {
        if (map == null) {
            CallbackMapFragment mapFragment = new CallbackMapFragment();
            getChildFragmentManager()
                    .beginTransaction()
                    .replace(R.id.mapContainer, mapFragment)
                    .commitAllowingStateLoss();
            mapFragment.getMapAsync(this);
        }
    }

    private void configureMap() {
        // If either coordinate is exactly 0 the marker and camera move are skipped and the loading
        // view stays visible; for example, (0, 12.5) is not drawn.
        if (destination.getLatLng().latitude != 0 && destination.getLatLng().longitude != 0) {
            MapOverlays.drawDestination(map, destination);
            moveCameraTo(destination.getLatLng().latitude, destination.getLatLng().longitude);
            llProgress.setVisibility(View.GONE);
        }
        map.getUiSettings().setZoomControlsEnabled(false);
        map.getUiSettings().setMapToolbarEnabled(false);
    }

    private void moveCameraTo(double lat, double lng) {
        // Centres the camera on the point at zoom level 14.
        CameraUpdate curPosition = CameraUpdateFactory.newLatLngZoom(new LatLng(lat, lng), 14);
        map.moveCamera(curPosition);
    }

    @Override
    public void onResume() {
        // Redraws the map, or requests one, each time the fragment resumes, as long as it is
        // attached.
        if (isAdded()) {
            updateMap();
        }
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }
}
