/*
 * Lets the user view, draw, edit and delete polygon boundaries for one vehicle on a Google map,
 * with the vehicle shown as a photo marker. onCreate reads the id and requests the map; onMapReady
 * fetches the vehicle and installs the listeners, and once the map has loaded the action button
 * changes from the loading text to Add. The button text works as the state of the flow: Add starts
 * a drawing, map taps add vertices while it reads Finish, Finish closes the ring and shows the
 * type spinner, Save sends the boundary, and Edit opens a schedule dialog with submit and delete.
 * Boundaries are loaded by two successive requests on each resume, kept in one shared list that
 * also feeds the list view, drawn as polygons indexed by id, and redrawn after each successful
 * save or delete. Self-crossing checks treat longitude and latitude as plane coordinates.
 */
package com.obromex.ubi;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polygon;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.obromex.dd.request.LimitsRequest;
import com.obromex.dd.request.VehicleRequest;
import com.obromex.dd.networking.request.DeleteLimitRequest;
import com.obromex.dd.networking.request.LimitRequest;
import com.obromex.dd.networking.request.LocationRequest2;
import com.obromex.dd.networking.request.SaveLimitRequest;
import com.obromex.dd.networking.responses.LimitResponse;
import com.obromex.dd.networking.model.ArrivalType;
import com.obromex.dd.networking.model.BoundaryItem;
import com.obromex.dd.networking.model.Coords;
import com.obromex.dd.networking.model.LimitsArray;
import com.obromex.dd.networking.model.TypedGeofences;
import com.obromex.dd.networking.model.Vehicle;
import com.obromex.ubi.customviews.WeekScheduleView;
import com.obromex.ubi.utils.AppUtils;
import com.obromex.ubi.utils.AnalyticsTracker;
import com.obromex.ubi.utils.DialogHelper;
import com.obromex.ubi.utils.MapIconUtils;
import com.obromex.ubi.utils.MapOverlays;
import com.obromex.ubi.utils.NetworkErrorHandler;
import com.obromex.ubi.utils.PolygonGeometry;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.listener.RequestListener;
import com.selective.drive.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * preferences, spiceManager and getVehicle are not declared here, so they come from the superclass
 * chain.
 */
public class GeofenceActivity extends MainActivity implements OnMapReadyCallback {
    /**
     * These tags mirror the action button's mode; the handlers in this class branch on the button
     * text.
     */
    private final String addTag = "add";
    private final String editTag = "edit";
    private final String finishTag = "finish";
    private final String saveTag = "save";
    /**
     * Taken from saved state, else from the "_id" intent extra, else left at 0; it is sent with
     * the vehicle and boundary requests.
     */
    private long boundaryId = 0;
    //Views
    private MapView mapView;
    private GoogleMap map;
    private ListView boundaryList;
    private LinearLayout listContainer;
    private Button actionButton;
    private TextView instructions;
    private BoundaryListAdapter boundaryAdapter;
    private Spinner typeSpinner;
    private View progressView;
    private List<BoundaryItem> boundaries;
    /**
     * Polygons on the map keyed by boundary id, so a single boundary can be removed and redrawn
     * with another stroke; rebuilt by redrawBoundaries after map.clear().
     */
    private HashMap<String, Polygon> polygonsByKey;
    /**
     * Polygon of the boundary being created once its ring is closed; the spinner recolours its
     * fill while no boundary is selected.
     */
    private Polygon activePolygon;
    /**
     * Open path through the vertices placed so far; replaced on every tap and removed when the
     * ring is closed.
     */
    private Polyline polyline;
    /**
     * Created by the first icon and then only updated; reset to null when map.clear() removes it
     * from the map.
     */
    private Marker vehicleMarker;
    //Allows starting and continuing a drawing
    private boolean idle = true;
    /**
     * Last loaded limits, stored even when empty; its boundary count numbers the default name of a
     * new boundary.
     */
    private LimitsArray limits;
    /**
     * Boundary picked from the list or the map; an item with no points means the spinner acts on
     * the drawing, and null follows a tap outside every boundary.
     */
    private BoundaryItem selectedBoundary;
    /**
     * Boundary being drawn; whether it has points decides if the spinner, Save and list taps act
     * on it or on selectedBoundary.
     */
    private BoundaryItem pendingBoundary;
    /**
     * Vertex markers of the drawing in progress; drawPolyline recreates them all and onSaveClicked
     * removes them.
     */
    private final ArrayList<Marker> markers = new ArrayList<>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.activity_geofence);
        super.onCreate(savedInstanceState);
        setTitleText(getString(R.string.title_boundaries_activity));

        // Saved state is checked first so a recreated activity keeps the id it was showing.
        if (savedInstanceState != null) {
            boundaryId = savedInstanceState.getLong("_id");
        } else if (getIntent() != null) {
            boundaryId = getIntent().getLongExtra("_id", 0);
        }

        mapView = (MapView) findViewById(R.id.mapview);
        // MapView needs its lifecycle forwarded, here and in the pause, resume, destroy and
        // low-memory overrides, and getMapAsync later delivers the map to onMapReady.
        mapView.onCreate(savedInstanceState);
        mapView.getMapAsync(this);
        pendingBoundary = new BoundaryItem();
        selectedBoundary = new BoundaryItem();
        polygonsByKey = new HashMap<>();
        // Views must be looked up before refreshBanners writes to instructions, actionButton and
        // boundaryList.
        buildMenuItems();
        refreshBanners();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Keeps the id read in onCreate so the recreated screen requests the same vehicle and
        // boundaries.
        outState.putLong("_id", boundaryId);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onPause() {
        super.onPause();
        mapView.onPause();
    }

    @Override
    public void onResume() {
        // Boundaries are reloaded on every resume, not only on creation.
        updateStopTripBanner();
        mapView.onResume();
        AnalyticsTracker.trackScreenView(this, "Boundaries Screen");
        super.onResume();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        mapView.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        System.gc();
        mapView.onLowMemory();
    }

    /*Adapter for boundaries list*/
    private class BoundaryListAdapter extends BaseAdapter {
        private final LayoutInflater inflater;

        BoundaryListAdapter(Context context) {
            inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getCount() {
            // Reads the activity's shared boundaries list, so a notifyDataSetChanged after any
            // change to that list is enough to refresh the rows.
            return (boundaries != null ? boundaries.size() : 0);
        }

        @Override
        public Object getItem(int position) {
            return boundaries.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The row position is used as the id, so ids shift when entries are added or removed.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView;
            if (view == null) {
                // Recycled rows are reused and only their label text is rebound.
                view = inflater.inflate(R.layout.boundary_list_item, parent, false);
            }
            BoundaryItem boundaryItem = boundaries.get(position);
            TextView tvName = (TextView) view.findViewById(R.id.tvName);
            // The row reads the boundary name, a comma and a space, then the label of its trigger
            // type.
            tvName.setText(boundaries.get(position).getName() + ", " + getString(boundaryItem.getTriggerType().getLabelResId()));
            return view;
        }
    }

    /**
     * Looks up the views and fills the type spinner, which stays hidden until a boundary is
     * selected or a drawing is closed.
     */
    private void buildMenuItems() {
        listContainer = (LinearLayout) findViewById(R.id.llContent);
        instructions = (TextView) findViewById(R.id.tvInstructions);
        actionButton = (Button) findViewById(R.id.btnSave);
        typeSpinner = (Spinner) findViewById(R.id.type_spinner);
        typeSpinner.setVisibility(View.GONE);

        setupToolbar();

        boundaryList = (ListView) findViewById(R.id.list);
        progressView = findViewById(R.id.llProgress);

        findViewById(R.id.llInstruction).setVisibility(View.VISIBLE);
        actionButton.setVisibility(View.VISIBLE);
    }

    /**
     * Installs the spinner, map-tap, button and list listeners; it runs from onMapReady because
     * the tap listener needs the map.
     */
    private void sendBackgroundBroadcast() {
        typeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // No points on selectedBoundary means the choice is for the drawing, so only
                // activePolygon's fill changes; otherwise the selected boundary is retyped and its
                // polygon redrawn.
                if (selectedBoundary.getGeofences().size() == 0) {
                    setTypeForBoundary((int) id, pendingBoundary);
                    activePolygon.setFillColor(
                            ContextCompat.getColor(GeofenceActivity.this, MapOverlays.getStatusColor(pendingBoundary.getTriggerType()))
                    );
                } else {
                    setTypeForBoundary((int) id, selectedBoundary);
                    refreshPolygon(selectedBoundary);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        map.setOnMapClickListener(position -> {
            // While the button reads Add or Edit, a tap selects the first boundary containing it,
            // and a tap outside every boundary clears the current selection.
            if (getString(R.string.add).equalsIgnoreCase(((Button) actionButton).getText().toString()) ||
                    getString(R.string.edit_button).equalsIgnoreCase(((Button) actionButton).getText().toString())) {
                if (!selectPolygon(position) && selectedBoundary != null) {
                    doNothing();
                }
            }
            // While drawing and idle, a tap adds a vertex unless the new edge from the last vertex
            // crosses an earlier edge; with fewer than 3 points no earlier edge can be crossed, so
            // the test is skipped.
            if (getString(R.string.GeoFence_finish_button).equalsIgnoreCase(((Button) actionButton).getText().toString()) &&
                    idle) {
                hideSpinner();
                if (pendingBoundary.getGeofences().size() >= 3 &&
                        segmentCrossesRing(pendingBoundary.getGeofences(), position)) {
                    Toast.makeText(GeofenceActivity.this, getResources().getString(R.string.boundary_lines_warning), Toast.LENGTH_LONG).show();
                    return;
                }
                pendingBoundary.getGeofences().addLatLng(position);
                // The second part of the instructions is added from 3 points on, when the button
                // to close the shape appears.
                instructions.setText(getString(R.string.GeoFence_instructions_pt_a) +
                        (pendingBoundary.getGeofences().size() >= 3 ? getString(R.string.GeoFence_instructions_pt_b) : ""));
                // The old polyline is removed before the full path is redrawn, so only one path is
                // ever on the map.
                if (polyline != null) {
                    polyline.remove();
                }
                polyline = drawPolyline(pendingBoundary.getGeofences());
                // Setting the Finish label again re-evaluates visibility: hidden below 3 points,
                // shown from 3.
                setActionLabel(getString(R.string.GeoFence_finish_button));
            }
        });

        // The exact button text picks the action: Add starts drawing, Edit opens the schedule
        // dialog of the selected boundary, Finish closes the ring and Save sends the boundary. The
        // analytics event is logged for every press.
        actionButton.setOnClickListener(v -> {
            AnalyticsTracker.trackEvent(GeofenceActivity.this, "Add Boundary");
            Button b = (Button) v;
            if (b.getText().toString().equals(getString(R.string.add))) {
                onFinishClicked();
            } else if (b.getText().toString().equals(getString(R.string.edit_button))) {
                unbindDataService();
            } else if (b.getText().toString().equals(getString(R.string.GeoFence_finish_button))) {
                onSaveClicked();
            } else if (b.getText().toString().equals(getString(R.string._save))) {
                saveNamedBoundary();
            }
        });

        boundaryList.setOnItemClickListener((parent, view, position, id) -> {
            // List selection is refused while a drawing has points; otherwise the camera fits the
            // chosen boundary with 100 px padding.
            if (pendingBoundary.getGeofences().size() == 0) {
                selectBoundary(boundaries.get(position));
                map.animateCamera(CameraUpdateFactory.newLatLngBounds(boundsOfGeofences(selectedBoundary.getGeofences()), 100));
            } else {
                Toast.makeText(GeofenceActivity.this, getResources().getString(R.string.boundary_save_current), Toast.LENGTH_SHORT).show();
            }
        });
    }

    private void setupToolbar() {
        // Spinner labels are the upper-cased ArrivalType labels in declaration order, so position
        // i is the i-th type, which selectTypeByName relies on when matching labels.
        ArrayList<String> limitTypes = new ArrayList<>();
        for (ArrivalType arrivalType : ArrivalType.values()) {
            limitTypes.add(getString(arrivalType.getLabelResId()).toUpperCase());
        }
        ArrayAdapter<String> adapter = new ArrayAdapter<>(this, R.layout.spinner_item, limitTypes);
        typeSpinner.setAdapter(adapter);
    }

    /*Prepares the action button and the boundaries list*/
    private void refreshBanners() {
        // The button shows the loading text until the map-loaded callback switches it to Add; no
        // click or tap branch matches that text, so presses before then change nothing.
        if (boundaries == null) {
            boundaries = new ArrayList<>();
        }

        instructions.setText("");
        ((Button) actionButton).setText(getString(R.string.loading_message));
        // Colours come from preferences with defaults; a text colour that Color.parseColor rejects
        // is printed and the button keeps its current text colour.
        actionButton.setBackground(AppUtils.createButtonBackground(preferences.getString("buttons_color", "#f15b2a")));
        try {
            ((Button) actionButton).setTextColor(Color.parseColor(preferences.getString("buttons_text_color", "#edf1f9")));
        } catch (Exception e) {
            e.printStackTrace();
        }
        boundaryAdapter = new BoundaryListAdapter(this);
        boundaryList.setAdapter(boundaryAdapter);
    }

    /*Applies the spinner's type to the boundary and updates the action button*/
    private void setTypeForBoundary(int index, BoundaryItem boundary) {
        // For a boundary with an id the button becomes Save when the chosen label differs from the
        // stored type and Edit when it matches, case-insensitively since spinner labels are
        // upper-cased. The comparison runs before the new type is set, so it sees the old one.
        if (!TextUtils.isEmpty(boundary.getId())) {
            String selectedValue = (String) typeSpinner.getItemAtPosition(index);
            if (!selectedValue.equalsIgnoreCase(getString(boundary.getTriggerType().getLabelResId()))) {
                actionButton.setVisibility(View.VISIBLE);
                actionButton.setText(getString(R.string._save));
                actionButton.setTag(saveTag);
            } else {
                actionButton.setVisibility(View.VISIBLE);
                actionButton.setText(getString(R.string.edit_button));
                actionButton.setTag(editTag);
            }
        }
        String type = (String) typeSpinner.getItemAtPosition(index);
        // The type is set whether or not the boundary has an id, so a drawing takes its type from
        // the spinner too.
        boundary.setTriggerType(ArrivalType.fromLabel(type));
    }

    private void showProgress() {
        progressView.setVisibility(View.VISIBLE);
    }

    private void hideProgress() {
        progressView.setVisibility(View.GONE);
    }

    // Loads the stored limits first, then requests them from the network
    private void updateStopTripBanner() {
        showProgress();
        // Listener for the second request; only its failure path hides the progress view on error.
        RequestListener<LimitResponse> locationRequestListener = new RequestListener<LimitResponse>() {
            @Override
            public void onRequestFailure(SpiceException spiceException) {
                NetworkErrorHandler.handleSpiceException(spiceException, GeofenceActivity.this, "");
                hideProgress();
            }

            @Override
            public void onRequestSuccess(LimitResponse locationResponse) {
                handleResponse(locationResponse);
            }

            public void handleResponse(LimitResponse response) {
                showLimits(response.getLimits());
                hideProgress();
            }
        };
        // On success the first request's limits are shown, with progress hidden only when limits
        // came back; on success or failure the second request follows, and a non-empty result from
        // it replaces the list again.
        spiceManager.execute(
                new LimitsRequest(boundaryId, LocationRequest2.SyncType.BOUNDARIES),
                new RequestListener<LimitResponse>() {
                    @Override
                    public void onRequestFailure(SpiceException spiceException) {
                        spiceManager.execute(new LocationRequest2(boundaryId, LocationRequest2.SyncType.BOUNDARIES), locationRequestListener);
                    }

                    @Override
                    public void onRequestSuccess(LimitResponse locationResponse) {
                        handleResponse(locationResponse);
                    }

                    public void handleResponse(LimitResponse response) {
                        showLimits(response.getLimits());
                        if (response.getLimits() != null) hideProgress();
                        spiceManager.execute(new LocationRequest2(boundaryId, LocationRequest2.SyncType.BOUNDARIES), locationRequestListener);
                    }
                });
    }

    /**
     * limits is stored even when null or empty, but the list and map are only replaced when at
     * least one boundary came back, so an empty result leaves the current boundaries shown.
     */
    private void showLimits(LimitsArray limits) {
        this.limits = limits;
        if (limits != null && limits.getBoundaries().size() > 0) {
            boundaries.clear();
            boundaries.addAll(limits.getBoundaries());
            redrawBoundaries(boundaries);
        }
    }

    /**
     * Turns off the map's location and toolbar buttons, and puts the Add state, vehicle marker and
     * camera move into the map-loaded callback.
     */
    private void finishIfNotLoggedIn() {
        map.getUiSettings().setMyLocationButtonEnabled(false);
        map.getUiSettings().setMapToolbarEnabled(false);

        map.setOnMapLoadedCallback(() -> {
            Log.i("MAP", "uploaded");
            ((Button) actionButton).setText(getString(R.string.add));
            actionButton.setTag(addTag);
            // The marker is loaded only when both vehicle coordinates are non-zero, checked in
            // loadMarkerIcon.
            loadMarkerIcon(getVehicle().getEffectiveDeviceStatus(), getVehicle().getPhoto(), new LatLng(getVehicle().getLatitude(), getVehicle().getLongitude()));
            instructions.setText(getResources().getString(R.string.boundary_press_add));
            moveCameraToBoundaries();
        });
        // Makes Maps classes such as BitmapDescriptorFactory and CameraUpdateFactory usable for
        // the callbacks above.
        MapsInitializer.initialize(this);
    }

    private void selectBoundary(BoundaryItem boundary) {
        // refreshPolygon runs before selectedBoundary is reassigned, so it can restore the old
        // selection's normal stroke before outlining the new one in blue.
        refreshPolygon(boundary);
        selectedBoundary = boundary;
        showSpinner();
        ((Button) actionButton).setText(getString(R.string.edit_button));
        actionButton.setTag(editTag);
        // Moving the spinner can fire its listener, which calls setTypeForBoundary; for a matching
        // type that keeps the Edit label.
        selectTypeByName(selectedBoundary.getTriggerType().getKey());
        instructions.setText(getResources().getString(R.string.GeoFence_boundary_change));
    }

    /**
     * Returns to the Add state: the previous selection is redrawn with its normal stroke and
     * selectedBoundary becomes null.
     */
    private void doNothing() {
        refreshPolygon(null);
        selectedBoundary = null;
        ((Button) actionButton).setText(getString(R.string.add));
        actionButton.setTag(addTag);
        hideSpinner();
        instructions.setText(getResources().getString(R.string.boundary_press_add));
    }

    private void selectTypeByName(String name) {
        // A null or empty key selects the first type; otherwise each label is compared with the
        // upper-cased label of the key, and if none matches the selection is left as it was.
        if (name == null || name.isEmpty()) {
            typeSpinner.setSelection(0);
        } else {
            for (int i = 0; i < typeSpinner.getCount(); i++) {
                if (typeSpinner.getItemAtPosition(i).equals(getString(ArrivalType.labelResIdForKey(name)).toUpperCase())) {
                    typeSpinner.setSelection(i);
                }
            }
        }
    }

    private void showSpinner() {
        typeSpinner.setVisibility(View.VISIBLE);
    }

    private void hideSpinner() {
        typeSpinner.setVisibility(View.GONE);
    }

    /*Start drawing of new geofence boundary*/
    private void bindDataService() {
        // Only acts when idle: empty selection, a pending boundary with an empty point list, and
        // the Finish label, which stays hidden until 3 points exist.
        if (idle) {
            selectedBoundary = new BoundaryItem();
            pendingBoundary = new BoundaryItem();
            pendingBoundary.setGeofences(new TypedGeofences());
            setActionLabel(getString(R.string.GeoFence_finish_button));
        }
    }

    private void onFinishClicked() {
        bindDataService();
        // The instructions change even when not idle, while the button then keeps its Add label.
        instructions.setText(getResources().getString(R.string.Geofence_boundary_tap_anywhere));
    }

    /*Shows the schedule dialog for editing or deleting the selected boundary*/
    private void unbindDataService() {
        hideSpinner();
        final WeekScheduleView weekScheduleView = new WeekScheduleView(GeofenceActivity.this);

        weekScheduleView.setName(selectedBoundary.getName());
        weekScheduleView.setStartTime(selectedBoundary.getTimeFrom());
        weekScheduleView.setEndTime(selectedBoundary.getTimeTo());
        weekScheduleView.setSelectedDaysByString(selectedBoundary.getWeekdays());

        // Submit closes the dialog only when updateFrom returns true, then sends the edit through
        // createBoundary, which replaces the list entry by id; Delete closes at once and sends the
        // delete request.
        DialogHelper.showDialogWithListeners(getSupportFragmentManager(), (dialog, which) -> {
            if (selectedBoundary.updateFrom(weekScheduleView)) {
                dialog.dismiss();
                createBoundary(selectedBoundary);
            }
        }, getResources().getString(R.string.submit_), (dialog, which) -> {
            dialog.dismiss();
            AnalyticsTracker.trackEvent(GeofenceActivity.this, "Remove Boundary");
            deleteBoundary(selectedBoundary);
        }, getResources().getString(R.string.delete_), this, weekScheduleView);
    }

    /*Closes the drawn shape when Finish is tapped*/
    private void onSaveClicked() {
        // The closing edge runs from the last vertex back to the first; the first point is dropped
        // from the copy so the edge that shares it is not tested. With points A to E the copy is B
        // to E, and edges BC and CD are checked against the edge from E to A.
        TypedGeofences tempPts = new TypedGeofences();
        tempPts.addAll(pendingBoundary.getGeofences());
        if (tempPts.size() > 0) tempPts.remove(0);
        // Finish is only visible from 3 points, so the first point read here exists.
        if (!segmentCrossesRing(tempPts, new LatLng(pendingBoundary.getGeofences().get(0).getLatitude(), pendingBoundary.getGeofences().get(0).getLongitude()))) {
            // When the ring closes without crossing, vertex markers and the path are removed and
            // the closed polygon is drawn with a gray stroke until the type is chosen and saved.
            for (Marker marker : markers) marker.remove();
            markers.clear();
            polyline.remove();
            activePolygon = MapOverlays.drawGeofenceWithStrokeColor(GeofenceActivity.this, map, pendingBoundary, R.color.gray);
            selectTypeByName(pendingBoundary.getTriggerType().getKey());
            showSpinner();
            ((Button) actionButton).setText(getString(R.string._save));
            actionButton.setTag(saveTag);
            instructions.setText(getResources().getString(R.string.Geofence_boundary_set_type));
        } else {
            Toast.makeText(GeofenceActivity.this, getString(R.string.boundary_lines_warning), Toast.LENGTH_LONG).show();
        }
    }

    private void saveNamedBoundary() {
        // With no pending points Save commits a type change of selectedBoundary, skipping the
        // dialog when name, times and weekdays are all filled; with pending points it asks for the
        // new boundary's name and schedule first.
        if (pendingBoundary.getGeofences().size() == 0) {
            if (!selectedBoundary.getWeekdays().isEmpty() && !selectedBoundary.getTimeFrom().isEmpty()
                    && !selectedBoundary.getTimeTo().isEmpty() && !selectedBoundary.getName().isEmpty()) {
                createBoundary(selectedBoundary);
                hideSpinner();
            } else {
                final WeekScheduleView weekScheduleView = new WeekScheduleView(GeofenceActivity.this);
                // Default name is the title plus one more than the loaded boundary count; with 2
                // loaded boundaries it is the title followed by 3.
                weekScheduleView.setName(getString(R.string.Geofence_boundry_title) + String.valueOf((limits != null ? limits.getBoundaries().size() : 0) + 1));
                // Empty stored values are passed to the view as null.
                weekScheduleView.setSelectedDaysByString(selectedBoundary.getWeekdays().isEmpty() ? null : selectedBoundary.getWeekdays());
                weekScheduleView.setStartTime(selectedBoundary.getTimeFrom().isEmpty() ? null : selectedBoundary.getTimeFrom());
                weekScheduleView.setEndTime(selectedBoundary.getTimeTo().isEmpty() ? null : selectedBoundary.getTimeTo());

                DialogHelper.showDismissDialog(getSupportFragmentManager(), (dialog, which) -> {
                    if (selectedBoundary.updateFrom(weekScheduleView)) {
                        dialog.dismiss();
                        createBoundary(selectedBoundary);
                        hideSpinner();
                    }
                }, getString(R.string._save), GeofenceActivity.this, weekScheduleView);
            }
        } else {
            // A pending boundary without a name goes through saveNamedBoundary2; a named one shows
            // the saving text before the dialog opens.
            if (TextUtils.isEmpty(pendingBoundary.getName())) {
                saveNamedBoundary2();
            } else {
                ((Button) actionButton).setText(getString(R.string.Geofence_saving_progress_message));
                final WeekScheduleView weekScheduleView = new WeekScheduleView(GeofenceActivity.this);
                weekScheduleView.setName(getString(R.string.Geofence_boundry_title) + String.valueOf((limits != null ? limits.getBoundaries().size() : 0) + 1));

                DialogHelper.showDismissDialog(getSupportFragmentManager(), (dialog, which) -> {
                    if (pendingBoundary.updateFrom(weekScheduleView)) {
                        dialog.dismiss();
                        updateBoundary(pendingBoundary);
                        hideSpinner();
                    }
                }, getString(R.string._save), GeofenceActivity.this, weekScheduleView);
            }
        }
    }

    private void setActionLabel(String text) {
        ((Button) actionButton).setText(text);
        // Only the Finish label gets extra handling: its tag, and visibility tied to at least 3
        // pending points; INVISIBLE keeps the button's space in the layout, unlike GONE.
        if (text.equalsIgnoreCase(getString(R.string.GeoFence_finish_button))) {
            actionButton.setTag(finishTag);
            if (pendingBoundary == null || pendingBoundary.getGeofences().size() < 3) {
                actionButton.setVisibility(View.INVISIBLE);
            } else {
                actionButton.setVisibility(View.VISIBLE);
            }
        }
    }

    private void saveNamedBoundary2() {
        // Same dialog as in saveNamedBoundary, but the saving text replaces the label only after
        // updateFrom accepts the entry.
        final WeekScheduleView weekScheduleView = new WeekScheduleView(GeofenceActivity.this);
        weekScheduleView.setName(getString(R.string.Geofence_boundry_title) + String.valueOf((limits != null ? limits.getBoundaries().size() : 0) + 1));

        DialogHelper.showDismissDialog(getSupportFragmentManager(), (dialog, which) -> {
            if (pendingBoundary.updateFrom(weekScheduleView)) {
                dialog.dismiss();
                ((Button) actionButton).setText(getString(R.string.Geofence_saving_progress_message));
                updateBoundary(pendingBoundary);
                hideSpinner();
            }
        }, getString(R.string._save), GeofenceActivity.this, weekScheduleView);
    }

    private Polyline drawPolyline(TypedGeofences points) {
        // Rebuilds every vertex marker and a white path 7 px wide from scratch; the last point
        // gets the start icon and the others the point icon. Returns null when the map is not
        // ready.
        if (map != null) {
            for (Marker marker : markers) marker.remove();
            markers.clear();
            final PolylineOptions options = new PolylineOptions();
            for (int i = 0; i < points.size(); i++) {
                options.add(new LatLng(points.get(i).getLatitude(), points.get(i).getLongitude()));
                markers.add(map.addMarker(
                        new MarkerOptions()
                                .position(new LatLng(points.get(i).getLatitude(), points.get(i).getLongitude()))
                                .anchor(0.5f, 0.5f)
                                .icon(BitmapDescriptorFactory.fromResource(
                                        i != points.size() - 1 ?
                                                R.drawable.marker_geofence_point : R.drawable.marker_geofence_start
                                ))
                ));
            }
            return map.addPolyline(options.color(Color.WHITE).width(7.0F));
        }

        return null;
    }

    private void moveCameraToBoundaries() {
        if (map != null) {
            // A vehicle position with both coordinates non-zero wins and is centred at zoom 14;
            // otherwise the camera fits all boundaries with 150 px padding, and with neither it
            // stays put.
            if (getVehicle().getLatitude() != 0 && getVehicle().getLongitude() != 0) {
                final CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngZoom(new LatLng(getVehicle().getLatitude(), getVehicle().getLongitude()), 14);
                map.moveCamera(cameraUpdate);
            } else if (boundaries != null && boundaries.size() > 0) {
                final CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngBounds(boundsOfAllBoundaries(), 150);
                map.moveCamera(cameraUpdate);
            }
            // More than 3 boundaries keep the list's scrollbar visible, since the list is capped
            // at 3 rows in redrawBoundaries.
            if (boundaries.size() > 3) {
                boundaryList.setScrollbarFadingEnabled(false);
            } else {
                boundaryList.setScrollbarFadingEnabled(true);
            }
            progressView.setVisibility(View.GONE);
        }
        // idle is set even when the map is null.
        idle = true;
    }

    private LatLngBounds boundsOfAllBoundaries() {
        // Includes every vertex of every boundary plus the vehicle when both its coordinates are
        // non-zero; LatLngBounds.Builder.build fails with no points, so it is only called when the
        // list is non-empty.
        final LatLngBounds.Builder builder = LatLngBounds.builder();
        for (BoundaryItem boundaryItem : boundaries) {
            for (Coords c : boundaryItem.getGeofences()) {
                builder.include(new LatLng(c.getLatitude(), c.getLongitude()));
            }
        }
        if (getVehicle().getLatitude() != 0 && getVehicle().getLongitude() != 0) {
            builder.include(new LatLng(getVehicle().getLatitude(), getVehicle().getLongitude()));
        }

        return builder.build();
    }

    private LatLngBounds boundsOfGeofences(TypedGeofences points) {
        // The boundary must have at least one point for build to succeed.
        final LatLngBounds.Builder builder = LatLngBounds.builder();
        for (Coords point : points) {
            builder.include(new LatLng(point.getLatitude(), point.getLongitude()));
        }

        return builder.build();
    }

    private void redrawBoundaries(List<BoundaryItem> boundaries) {
        Log.d("map", "redraw");
        if (map != null) {
            // map.clear() removes every overlay, including the vehicle marker and any drawing, so
            // the polygon map and vehicleMarker are reset to match before each boundary is
            // redrawn.
            map.clear();
            polygonsByKey.clear();
            vehicleMarker = null;
            for (BoundaryItem b : boundaries) {
                polygonsByKey.put(b.getId(), MapOverlays.drawGeofence(this, map, b));
            }
            final Vehicle vehicle = getVehicle();
            // Here either non-zero coordinate requests the marker, but loadMarkerIcon itself needs
            // both to be non-zero.
            if (vehicle.getLongitude() != 0 || vehicle.getLatitude() != 0) {
                loadMarkerIcon(vehicle.getEffectiveDeviceStatus(), vehicle.getPhoto(), new LatLng(vehicle.getLatitude(), vehicle.getLongitude()));
            }
        }
        // List height in dp is 42 per boundary plus 60 below 3 boundaries, else a fixed 186, the
        // 3-row value; 2 boundaries give 144 dp and none give 60 dp.
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, MapIconUtils.dpToPx(this, (boundaries.size() < 3 ? (boundaries.size() * 42 + 60) : 186)));
        lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        listContainer.setLayoutParams(lp);
        boundaryAdapter.notifyDataSetChanged();
        boundaryList.invalidate();
    }

    private void refreshPolygon(BoundaryItem boundary) {
        // Restores the current selection's normal stroke, then outlines boundary in blue; both
        // look up polygonsByKey by id, so each must have been drawn by redrawBoundaries.
        if (selectedBoundary != null && selectedBoundary.getGeofences().size() > 0) {
            polygonsByKey.get(selectedBoundary.getId()).remove();
            polygonsByKey.put(selectedBoundary.getId(), MapOverlays.drawGeofence(this, map, selectedBoundary));
        }
        if (boundary != null) {
            polygonsByKey.get(boundary.getId()).remove();
            polygonsByKey.put(boundary.getId(), MapOverlays.drawGeofenceWithStrokeColor(this, map, boundary, R.color.blue));
        }
    }

    private void createBoundary(final BoundaryItem boundary) {
        // Sends changes to an existing boundary; on success the returned boundary replaces the
        // entry with the same id and the map is redrawn, while an error message or failure puts
        // the button back on Save for another try.
        spiceManager.execute(new SaveLimitRequest(getVehicle().getVehicleId(), boundary),
                new RequestListener<LimitResponse>() {
                    @Override
                    public void onRequestFailure(SpiceException spiceException) {
                        actionButton.setText(getString(R.string._save));
                        actionButton.setTag(saveTag);
                        idle = true;
                        NetworkErrorHandler.handleSpiceException(spiceException, GeofenceActivity.this, "");
                    }

                    @Override
                    public void onRequestSuccess(LimitResponse limitResponse) {
                        handleResponse(limitResponse);
                    }

                    void handleResponse(LimitResponse response) {
                        // An empty error message in the response model is treated as success.
                        if (TextUtils.isEmpty(response.getModel().getErrorMessage())) {
                            actionButton.setText(getString(R.string.add));
                            actionButton.setTag(addTag);
                            instructions.setText(getResources().getString(R.string.boundary_press_add));
                            idle = true;
                            BoundaryItem boundary = (BoundaryItem) response.getLimit();
                            // There is no break, so every entry with a matching id is replaced; if
                            // none matches the list stays as it was.
                            for (int i = 0; i < boundaries.size(); i++) {
                                if (boundaries.get(i).getId().equals(boundary.getId())) {
                                    boundaries.set(i, boundary);
                                }
                            }
                            redrawBoundaries(boundaries);
                        } else {
                            actionButton.setText(getString(R.string._save));
                            actionButton.setTag(saveTag);
                            idle = true;
                            Toast.makeText(GeofenceActivity.this, response.getModel().getErrorMessage(), Toast.LENGTH_SHORT).show();
                        }
                    }
                });
    }

    private void updateBoundary(final BoundaryItem boundary) {
        // Sends the newly drawn boundary; a network failure keeps the drawing and the Save label.
        spiceManager.execute(new LimitRequest(getVehicle().getVehicleId(), boundary),
                new RequestListener<LimitResponse>() {
                    @Override
                    public void onRequestFailure(SpiceException spiceException) {
                        actionButton.setText(getString(R.string._save));
                        actionButton.setTag(saveTag);
                        idle = true;
                        NetworkErrorHandler.handleSpiceException(spiceException, GeofenceActivity.this, "");
                    }

                    @Override
                    public void onRequestSuccess(LimitResponse limitResponse) {
                        handleResponse(limitResponse);
                    }

                    void handleResponse(LimitResponse response) {
                        // The drawing state is reset before the result is checked, so even an
                        // error message returns to Add and discards pendingBoundary; only on
                        // success is the returned boundary appended and drawn.
                        activePolygon = null;
                        pendingBoundary = new BoundaryItem();
                        actionButton.setText(getString(R.string.add));
                        actionButton.setTag(addTag);
                        instructions.setText(getResources().getString(R.string.boundary_press_add));
                        idle = true;
                        if (TextUtils.isEmpty(response.getModel().getErrorMessage())) {
                            boundaries.add((BoundaryItem) response.getLimit());
                            redrawBoundaries(boundaries);
                        } else {
                            Toast.makeText(GeofenceActivity.this, response.getModel().getErrorMessage(), Toast.LENGTH_SHORT).show();
                        }
                    }
                });
    }

    private void deleteBoundary(final BoundaryItem boundary) {
        spiceManager.execute(new DeleteLimitRequest(getVehicle().getVehicleId(), boundary),
                new RequestListener<Boolean>() {
                    @Override
                    public void onRequestFailure(SpiceException spiceException) {
                        NetworkErrorHandler.handleSpiceException(spiceException, GeofenceActivity.this, "");
                    }

                    @Override
                    public void onRequestSuccess(Boolean result) {
                        handleDeletion(result);
                    }

                    void handleDeletion(boolean succeeded) {
                        // On success the boundary leaves the list and polygonsByKey and the
                        // selection is cleared; map.clear in redrawBoundaries removes its polygon
                        // from the map. A false result keeps everything and shows a toast.
                        if (succeeded) {
                            boundaries.remove(boundary);
                            polygonsByKey.remove(boundary.getId());
                            boundaryAdapter.notifyDataSetChanged();

                            selectedBoundary = new BoundaryItem();
                            hideSpinner();
                            ((Button) actionButton).setText(getString(R.string.add));
                            actionButton.setTag(addTag);
                            instructions.setText(getResources().getString(R.string.boundary_press_add));
                            idle = true;
                            redrawBoundaries(boundaries);
                        } else {
                            Toast.makeText(getApplicationContext(),
                                    getResources().getString(R.string.message_impossible_to_delete),
                                    Toast.LENGTH_SHORT).show();
                        }
                    }
                });
    }

    /*Selects the boundary that contains the point; returns false if there is none*/
    private boolean selectPolygon(LatLng position) {
        // Boundaries are tested in list order, so where boundaries overlap the earlier one is
        // selected.
        for (BoundaryItem o : boundaries) {
            if (PolygonGeometry.isPointInPolygon(position, o.getGeofences())) {
                selectBoundary(o);
                Log.d("poly", String.valueOf(boundaries.indexOf(o)));
                return true;
            }
        }
        return false;
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        // map is set before the vehicle request so its callback and the listeners installed below
        // can use it.
        map = MapOverlays.clearMap(this, googleMap);
        spiceManager.execute(new VehicleRequest(boundaryId), new RequestListener<Vehicle>() {
            @Override
            public void onRequestFailure(SpiceException spiceException) {
                hideProgress();
                NetworkErrorHandler.handleSpiceException(spiceException, GeofenceActivity.this, "");
            }

            @Override
            public void onRequestSuccess(Vehicle vehicle) {
                handleVehicle(vehicle);
            }

            public void handleVehicle(Vehicle vehicle) {
                setCrashDataVehicle(vehicle);
                if (map != null) {
                    finishIfNotLoggedIn();
                }
                // idle stays false until moveCameraToBoundaries in the map-loaded callback sets it
                // back.
                idle = false;
            }
        });
        // Listeners are installed before the vehicle arrives; until the map has loaded the button
        // shows the loading text, which no branch matches.
        sendBackgroundBroadcast();
    }

    private boolean segmentCrossesRing(TypedGeofences points, LatLng pointPressed) {
        // Tests the candidate edge from the last point to pointPressed against each earlier edge
        // except the one ending at the last point, which touches it there and would always count
        // as intersecting. With points A, B, C, D, i runs 0 to 1, testing AB and BC; CD is
        // skipped.
        for (int i = 0; i < points.size() - 2; i++) {
            if (segmentsIntersect(points.get(i), points.get(i + 1),
                    points.get(points.size() - 1), new Coords(pointPressed.latitude, pointPressed.longitude))) {
                return true;
            }
        }
        return false;
    }

    // Returns true if line segment 'p1q1' and 'p2q2' intersect.
    private boolean segmentsIntersect(Coords p1, Coords q1, Coords p2, Coords q2) {
        // Find the four orientations needed for general and
        // special cases
        double o1 = orientation(p1, q1, p2);
        // Segments cross properly when each one's endpoints lie on different sides of the other,
        // which is when o1 differs from o2 and o3 from o4.
        double o2 = orientation(p1, q1, q2);
        double o3 = orientation(p2, q2, p1);
        double o4 = orientation(p2, q2, q1);

        // General case
        if (o1 != o2 && o3 != o4) {
            return true;
        }

        // Special Cases
        // p1, q1 and p2 are colinear and p2 lies on segment p1q1
        if (o1 == 0 && onSegment(p1, p2, q1)) return true;

        // p1, q1 and p2 are colinear and q2 lies on segment p1q1
        if (o2 == 0 && onSegment(p1, q2, q1)) return true;

        // p2, q2 and p1 are colinear and p1 lies on segment p2q2
        if (o3 == 0 && onSegment(p2, p1, q2)) return true;

        // p2, q2 and q1 are colinear and q1 lies on segment p2q2
        if (o4 == 0 && onSegment(p2, q1, q2)) return true;

        return false; // Doesn't fall in any of the above cases
    }

    // Used for segments intersection checking
    private int orientation(Coords p, Coords q, Coords r) {
        // Cross product of pq and qr with longitude as x and latitude as y: 0 is collinear and 1
        // and 2 are the two turning directions. Going east from (0,0) to (1,0) then north to (1,1)
        // gives 1·1 − 0·0 = 1, so 1.
        double val = (q.getLongitude() - p.getLongitude()) * (r.getLatitude() - q.getLatitude()) -
                (q.getLatitude() - p.getLatitude()) * (r.getLongitude() - q.getLongitude());
        if (val == 0) return 0;  // colinear
        return (val > 0) ? 1 : 2; // clock or counterclock wise
    }

    // Used for segments intersection checking
    private boolean onSegment(Coords p, Coords q, Coords r) {
        // Only a bounding-box test: it is right only when q is collinear with p and r, which the
        // callers first check by an orientation of 0.
        return q.getLatitude() <= Math.max(p.getLatitude(), r.getLatitude()) && q.getLatitude() >= Math.min(p.getLatitude(), r.getLatitude()) &&
                q.getLongitude() <= Math.max(p.getLongitude(), r.getLongitude()) && q.getLongitude() >= Math.min(p.getLongitude(), r.getLongitude());
    }

    private void loadMarkerIcon(final String statusKey, String imgUrl, final LatLng position) {
        // Nothing is shown when either coordinate is 0. A failed photo load falls back to a
        // status-only icon, a loaded photo is badged off the UI thread in MarkerIconTask, and a
        // cancelled load shows no marker.
        if (position.latitude != 0 && position.longitude != 0) {
            ImageLoader.getInstance().loadImage(imgUrl, new ImageLoadingListener() {
                @Override
                public void onLoadingStarted(String imageUri, View view) {

                }

                @Override
                public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                    showVehicleMarker(BitmapDescriptorFactory.fromBitmap(MapIconUtils.createMarkerBitmap(null, statusKey)), position);
                }

                @Override
                public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                    new MarkerIconTask(statusKey, position).execute(loadedImage);
                }

                @Override
                public void onLoadingCancelled(String imageUri, View view) {
                }
            });
        }
    }

    private void showVehicleMarker(BitmapDescriptor icon, LatLng position) {
        // Keeps a single vehicle marker: the first icon creates it at position, later icons only
        // change the icon and leave its position.
        if (map != null) {
            if (vehicleMarker == null) {
                vehicleMarker = map.addMarker(new MarkerOptions().position(position).icon(icon));
            } else {
                vehicleMarker.setIcon(icon);
            }
        }
    }

    /**
     * Builds the badged marker bitmap from the loaded photo on a background thread and hands it to
     * showVehicleMarker on the UI thread.
     */
    private class MarkerIconTask extends AsyncTask<Bitmap, Object, Bitmap> {
        final String markerType;
        final LatLng position;

        MarkerIconTask(String markerType, LatLng position) {
            this.markerType = markerType;
            this.position = position;
        }

        @Override
        protected Bitmap doInBackground(Bitmap... params) {
            return applyMarkerBadge(params);
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            onBitmapReady(bitmap);
        }

        protected Bitmap applyMarkerBadge(Bitmap... bitmaps) {
            return MapIconUtils.createMarkerBitmap(bitmaps[0], markerType);
        }

        protected void onBitmapReady(Bitmap bitmap) {
            // A null result is rebuilt from a null photo, giving the same status-only icon used
            // when loading fails.
            if (bitmap == null) {
                bitmap = MapIconUtils.createMarkerBitmap(bitmap, markerType);
            }
            showVehicleMarker(BitmapDescriptorFactory.fromBitmap(bitmap), position);
            super.onPostExecute(bitmap);
        }
    }
}
