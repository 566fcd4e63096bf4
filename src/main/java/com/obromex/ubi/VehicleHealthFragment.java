/*
 * Shows a vehicle's health screen: a pull-to-refresh list with an optional header of fuel, battery
 * and engine sensor readings and rows for trouble codes, scheduled maintenance and recalls.
 * onCreateView wires the refresh layout, adapter and recycler view, and onResume starts a refresh
 * whose delegate calls loadHealthData, which sends a contact request and a diagnostics request
 * through the activity's SpiceManager. On success onHealthLoaded keeps the three sensor readings
 * in fields and rebuilds healthItems, which the adapter renders by calling back into hasHeader,
 * onHeaderBound, onItemBound and onCategoryClicked. The sensor fields are shared by the load path,
 * the header binding and onClick, so onClick relies on a load having filled them.
 */
package com.obromex.ubi;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.bingoogolapple.refreshlayout.BGARefreshLayout;
import com.obromex.dd.request.EventsRequest;
import com.obromex.dd.networking.request.ContactRequest;
import com.obromex.dd.networking.responses.VehicleDiagnosticsResponse;
import com.obromex.dd.networking.model.SensorsInformation;
import com.obromex.dd.networking.model.Vehicle;
import com.obromex.dd.networking.model.VehicleHealthListItem;
import com.obromex.ubi.adapters.VehicleHealthAdapter;
import com.obromex.ubi.adapters.holders.EngineTypeHolder;
import com.obromex.ubi.adapters.holders.TitleSubtitleHolder;
import com.obromex.ubi.customviews.BGARefreshLayoutWithHolder;
import com.obromex.ubi.customviews.DividerItemDecoration;
import com.obromex.ubi.utils.AnalyticsTracker;
import com.obromex.ubi.utils.DialogHelper;
import com.obromex.ubi.utils.MapIconUtils;
import com.obromex.ubi.utils.UbiTextUtils;
import com.obromex.ubi.utils.UnitUtils;
import com.octo.android.robospice.SpiceManager;
import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.listener.RequestListener;
import com.selective.drive.R;

import java.text.NumberFormat;
import java.util.ArrayList;

public class VehicleHealthFragment extends Fragment implements View.OnClickListener, VehicleHealthAdapter.VehicleHealthListener {

    /**
     * The same list instance is given to the adapter at construction and again through setItems
     * after each load; it is cleared and refilled in place.
     */
    private ArrayList<VehicleHealthListItem> healthItems;

    private SpiceManager spiceManager;
    private Vehicle vehicle;
    private VehicleHealthAdapter adapter;
    private BGARefreshLayoutWithHolder refreshLayout;
    private RecyclerView recyclerView;
    private ImageView photoView;
    /**
     * Set after the first car image finishes loading and never reset, so that load triggers at
     * most one adapter refresh for the fragment's lifetime.
     */
    private boolean imageLoaded = false;

    /**
     * Latest reading of each sensor type, null until a response carries that type; a later
     * response that omits a type leaves the earlier reading in place, since these are only
     * assigned, never cleared.
     */
    private SensorsInformation fuelInfo;
    private SensorsInformation batteryInfo;
    private SensorsInformation engineInfo;


    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup parent,
                             final Bundle savedInstanceState) {
        final LinearLayout layout = (LinearLayout) inflater.inflate(R.layout.fragment_vehicle_health, parent, false);
        // The hosting activity must be a MainActivity for the title and a DriverActivity for the
        // SpiceManager and vehicle below.
        if (getActivity() != null)
            ((MainActivity) getActivity()).setTitleText(getString(R.string.title_vehicle_health));

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());

        spiceManager = ((DriverActivity) getActivity()).spiceManager;
        vehicle = ((DriverActivity) getActivity()).getVehicle();
        // The header line color comes from default shared preferences under
        // list_header_line_color, falling back to #00aeef; any stored value must be a string
        // Color.parseColor accepts, or it throws IllegalArgumentException.
        layout.findViewById(R.id.bottom_line).setBackgroundColor(Color.parseColor(prefs.getString("list_header_line_color", "#00aeef")));

        ((TextView) layout.findViewById(R.id.tvName)).setText(vehicle.getDisplayName());

        photoView = (ImageView) layout.findViewById(R.id.imagePhoto);

        layout.findViewById(R.id.btnTimePeriod).setVisibility(View.GONE);

        refreshLayout = (BGARefreshLayoutWithHolder) layout.findViewById(R.id.lRefresh);

        // A pull gesture or a programmatic beginRefreshing reaches this delegate, which starts the
        // network load.
        refreshLayout.setDelegate(new BGARefreshLayout.BGARefreshLayoutDelegate() {
            @Override
            public void onBGARefreshLayoutBeginRefreshing(BGARefreshLayout layout) {
                loadHealthData();
            }

            @Override
            public boolean onBGARefreshLayoutBeginLoadingMore(BGARefreshLayout layout) {
                // Returning false declines load-more, so the list has no paging.
                return false;
            }
        });

        healthItems = new ArrayList<>();
        // The fragment is passed twice: as the click listener for the sensor tiles and as the
        // listener that supplies header and row binding.
        adapter = new VehicleHealthAdapter(healthItems, getActivity(), this, this);
        recyclerView = (RecyclerView) layout.findViewById(R.id.rvVehicleHealth);
        recyclerView.addItemDecoration(new DividerItemDecoration(getActivity(), R.color.vh_bg, 1));
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        recyclerView.setAdapter(adapter);

        return layout;
    }

    /**
     * Calls beginRefreshing so the spinner shows even when entered directly. The contact request
     * gets a null listener, so its result is not used here.
     */
    private void loadHealthData() {
        refreshLayout.beginRefreshing();
        ContactRequest contactRequest = new ContactRequest(getActivity(), vehicle.getVehicleId());
        spiceManager.execute(contactRequest, null);

        EventsRequest stats = new EventsRequest(vehicle.getVehicleId());
        spiceManager.execute(stats, new RequestListener<VehicleDiagnosticsResponse>() {
            @Override
            public void onRequestFailure(SpiceException spiceException) {
                // On failure only the spinner stops; the list keeps whatever the previous load
                // produced.
                refreshLayout.endRefreshing();
            }

            @Override
            public void onRequestSuccess(final VehicleDiagnosticsResponse response) {
                onHealthLoaded(response);
                // Ending the refresh after onHealthLoaded keeps the spinner up until the rows are
                // rebuilt.
                refreshLayout.endRefreshing();
            }
        });
    }

    private void onHealthLoaded(VehicleDiagnosticsResponse response) {
        // A null response or null diagnostics leaves the fields and list unchanged.
        if (response != null && response.getDiagnostics() != null) {
            ArrayList<SensorsInformation> sensors = response.getDiagnostics().getSensors();
            if (sensors != null) {
                for (SensorsInformation info : sensors) {
                    // Null entries and types other than the three cases are skipped; if a type
                    // appears twice, the later entry wins.
                    if (info != null)
                        switch (info.getType()) {
                            case FUEL:
                                fuelInfo = info;
                                break;
                            case BATTERY:
                                batteryInfo = info;
                                break;
                            case ENGINE:
                                engineInfo = info;
                                break;
                        }
                }
            }

            // Clearing first keeps repeated refreshes from stacking duplicate rows.
            healthItems.clear();
            addHealthItems(response);

            adapter.setItems(healthItems);
        }

    }

    @Override
    public void onResume() {
        if (getActivity() != null) {
            // Re-reads the vehicle on every resume so the photo and the next load use the
            // activity's current vehicle.
            vehicle = ((DriverActivity) getActivity()).getVehicle();
        }
        MapIconUtils.loadImageInto(photoView, vehicle.getPhoto());

        // Every resume triggers a fresh load.
        refreshLayout.beginRefreshing();

        AnalyticsTracker.trackScreenView(getActivity(), "Vehicle Health Screen");
        super.onResume();
    }

    /**
     * Fuel ISSUE and GOOD both show the same fuel text, while battery and engine have separate
     * texts; UNKNOWN always shows the shared unknown text. The matching sensor field must be
     * non-null, which holds while bindSensor hides the tile of any missing reading.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.llFuel:
                switch (fuelInfo.getStatus()) {
                    case ISSUE:
                    case GOOD:
                        DialogHelper.showCancelDialog(getFragmentManager(), getString(R.string.fuel_status), getActivity());
                        break;
                    case UNKNOWN:
                        DialogHelper.showCancelDialog(getFragmentManager(), getString(R.string.sensors_unknown_status), getActivity());
                        break;
                }
                break;
            case R.id.llBattery:
                switch (batteryInfo.getStatus()) {
                    case ISSUE:
                        DialogHelper.showCancelDialog(getFragmentManager(), getString(R.string.battery_bad_status), getActivity());
                        break;
                    case GOOD:
                        DialogHelper.showCancelDialog(getFragmentManager(), getString(R.string.battery_good_status), getActivity());
                        break;
                    case UNKNOWN:
                        DialogHelper.showCancelDialog(getFragmentManager(), getString(R.string.sensors_unknown_status), getActivity());
                        break;
                }
                break;
            case R.id.llEngine:
                switch (engineInfo.getStatus()) {
                    case ISSUE:
                        DialogHelper.showCancelDialog(getFragmentManager(), getString(R.string.engine_bad_status), getActivity());
                        break;
                    case GOOD:
                        DialogHelper.showCancelDialog(getFragmentManager(), getString(R.string.engine_good_status), getActivity());
                        break;
                    case UNKNOWN:
                        DialogHelper.showCancelDialog(getFragmentManager(), getString(R.string.sensors_unknown_status), getActivity());
                        break;
                }
                break;
        }
    }

    /**
     * Rows are added in a fixed order: trouble codes for obd devices only, then maintenance, then
     * recalls. A count of 0 gives "normal", anything else "critical"; for 3 alerts the DTC row
     * gets the see_all text with 3 and the plural issue word, an empty subtitle and "critical".
     */
    private void addHealthItems(VehicleDiagnosticsResponse response) {
        if ("obd".equals(vehicle.getDeviceType())) {
            healthItems.add(new VehicleHealthListItem("DTC", alertsText(response.getDiagnostics().getActiveHealthAlertsCount()), previousIssueText(response.getDiagnostics().getActiveHealthAlertsCount()), (response.getDiagnostics().getActiveHealthAlertsCount() == 0) ? "normal" : "critical"));
        }

        // The real maintenance row needs a status other than in_progress and a nonzero
        // next-maintenance value; otherwise an enum-category placeholder with the loading message,
        // an empty subtitle and a light gray color takes its place.
        if(!"in_progress".equals(vehicle.getServiceMaintenancesStatus()) && response.getDiagnostics().getNextMaintenance() != 0.0f)
            healthItems.add(new VehicleHealthListItem("maintenance", maintenanceUpNextText(response.getDiagnostics().getNextMaintenance()), maintenanceDueText(response.getDiagnostics().getNextMaintenance()), maintenanceStatus(response.getDiagnostics().getNextMaintenance())));
        else
            healthItems.add(new VehicleHealthListItem(VehicleHealthListItem.HealthCategory.SCHEDULED_MAINTENANCE, getString(R.string.loading_message), "", R.color.vh_light_gray));

        // The recall count drives both texts, the second through issuesText.
        healthItems.add(new VehicleHealthListItem("recalls", recallsText(response.getDiagnostics().getActiveRecallsCount()), issuesText(response.getDiagnostics().getActiveRecallsCount()), (response.getDiagnostics().getActiveRecallsCount() == 0) ? "normal" : "critical"));
    }

    /**
     * The value is taken as kilometres and converted with kmToMiles when metric units are off;
     * both branches use the same decimal format, and the unit word is picked by the same metric
     * check.
     */
    private String maintenanceUpNextText(float nextService) {
        NumberFormat decimalFormat ;
        if (UnitUtils.isMetricUnits()) {
            decimalFormat = UnitUtils.getDecimalFormat();
        } else {
            float nextServiceOdometer;
            decimalFormat = UnitUtils.getDecimalFormat();
            nextServiceOdometer = UnitUtils.kmToMiles(nextService);
            nextService = nextServiceOdometer;
        }

        return String.format(getString(R.string.maintenance_up_next), decimalFormat.format(nextService), UnitUtils.isMetricUnits() ? "km" : "miles");

    }

    /**
     * Remaining distance is next service minus car mileage, both in kilometres; a negative gap
     * means overdue and picks the ago wording. With next service 50000 and mileage 50300 the gap
     * is -300, so past is true and 300 km is shown in metric units.
     */
    private String maintenanceDueText(float nextServiceOdometer) {
        boolean past = false;
        float subtractedOdometer = nextServiceOdometer - vehicle.getCarMileage();
        if (subtractedOdometer < 0)
            past = true;
        // The absolute value is taken before conversion so the text never shows a negative
        // distance.
        subtractedOdometer = UnitUtils.isMetricUnits() ? Math.abs(subtractedOdometer) : UnitUtils.kmToMiles(Math.abs(subtractedOdometer));

        return String.format(past ? (getString(R.string.maintenance_action_ago)) : (getString(R.string.maintenance_action)),  Integer.toString(UbiTextUtils.roundToInt(subtractedOdometer, 0)), UnitUtils.isMetricUnits() ? "km" : "miles");

    }

    /**
     * The threshold is applied to the raw difference before any unit conversion. Next service
     * 50000 with mileage 49900 leaves 100, giving "critical"; with mileage 49800 it leaves 200,
     * giving "normal". Overdue gaps are negative and so always critical.
     */
    private String maintenanceStatus(float nextServiceOdometer) {

        float subtractedOdometer = nextServiceOdometer - vehicle.getCarMileage();
        if (subtractedOdometer < 160)
            return "critical";
        else return "normal";
    }

    private String recallsText(int numRecall) {
        if (numRecall == 0)
            return getString(R.string.no_recalls_description);

        // The count fills the format together with a singular word for exactly 1 and a plural word
        // otherwise.
        return String.format(getString(R.string.recalls_description),numRecall, numRecall == 1 ? getString(R.string.recall) : getString(R.string.recalls));
    }

    /**
     * Serves as the recall row subtitle, reusing the issue wording with the same singular/plural
     * choice.
     */
    private String issuesText(int numRecall) {
        if (numRecall == 0)
            return getString(R.string.see_previous_issue);

        return String.format(getString(R.string.see_all),numRecall, numRecall == 1 ? getString(R.string.issue) : getString(R.string.issues));
    }

    private String alertsText(int numAlerts) {
        if (numAlerts == 0)
            return getString(R.string.no_health_alert_description);

        // Uses the same see_all format as issuesText, so nonzero alert counts read like the recall
        // subtitle.
        return String.format(getString(R.string.see_all), numAlerts, numAlerts == 1 ? getString(R.string.issue) : getString(R.string.issues));
    }

    private String previousIssueText(int numAlerts) {
        if (numAlerts == 0)
            return getString(R.string.see_previous_issue);
        // With active alerts the subtitle is left empty.
        return "";
    }


    @Override
    public boolean hasHeader() {
        // False before the first successful load, so the header stays out until some reading
        // arrives.
        return fuelInfo != null || batteryInfo != null || engineInfo != null;
    }

    @Override
    public void onHeaderBound(EngineTypeHolder holder, int position) {
        // Each tile is shown only when its reading exists.
        bindSensor(fuelInfo, holder.getFuelLayout(), holder.getFuelLabel());
        bindSensor(batteryInfo, holder.getBatteryLayout(),holder.getBatteryLabel());
        bindSensor(engineInfo, holder.getEngineLayout(), holder.getEngineLabel());
    }

    @Override
    public void onItemBound(VehicleHealthListItem item, TitleSubtitleHolder holder) {
        // Only a vehicle information row with a non-empty car image URL loads a remote image;
        // every other row shows the item's own icon resource.
        if(item.getCategory() == VehicleHealthListItem.HealthCategory.VEHICLE_INFORMATION
                && !TextUtils.isEmpty(vehicle.getCarImage())){
            // The vehicle information icon stands in while loading and for empty or failed URLs;
            // results are cached in memory and on disk.
            com.nostra13.universalimageloader.core.DisplayImageOptions options = new com.nostra13.universalimageloader.core.DisplayImageOptions.Builder()
                    .cacheInMemory(true)
                    .cacheOnDisk(true)
                    .showImageForEmptyUri(R.drawable.ic_vh_vehicle_information)
                    .showImageOnFail(R.drawable.ic_vh_vehicle_information)
                    .showImageOnLoading(R.drawable.ic_vh_vehicle_information)
                    .build();

            com.nostra13.universalimageloader.core.ImageLoader.getInstance().displayImage(vehicle.getCarImage(), holder.getIconView(), options, new com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener(){
                @Override
                public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                    // Each notify rebinds this row, which starts another load and another
                    // completion; the flag stops that loop after the first one.
                    if(!imageLoaded){
                        imageLoaded = true;
                        // Posting moves the notify out of the current bind call, because a cached
                        // image can complete synchronously while RecyclerView is laying out, and
                        // RecyclerView rejects change notifications then.
                        recyclerView.post(() -> adapter.notifyDataSetChanged());
                    }
                }
            });
        } else {
            holder.getIconView().setImageResource(item.getIconRes());
        }
    }

    @Override
    public void onCategoryClicked(VehicleHealthListItem.HealthCategory category) {
        Intent intent = null;
        switch (category){
            case FACTORY_RECALLS:
                intent = new Intent(getActivity(), RecallsListActivity.class);
                break;
            case VEHICLE_HEALTH:
                intent = new Intent(getActivity(), VehicleHealthAlertsActivity.class);
                break;
            case SCHEDULED_MAINTENANCE:
                // A vehicle with no maintenance set up opens the setup fragment inside the
                // activity and leaves intent null, so no activity starts; categories not listed
                // also do nothing.
                if("not_created".equals(vehicle.getServiceMaintenancesStatus())){
                    ((DriverActivity) getActivity()).showFragment(new VehicleHealthSetupFragment());
                } else {
                    intent = new Intent(getActivity(), MaintenanceActivity.class);
                }

                break;
            case VEHICLE_INFORMATION:
                intent = new Intent(getActivity(), VehicleInformationActivity.class);
                break;
        }
        if(intent != null){
            // Every started activity receives the vehicle id under the _id extra, followed by a
            // slide-in-from-right transition.
            intent.putExtra("_id", vehicle.getVehicleId());
            startActivity(intent);
            getActivity().overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
        }
    }

    /**
     * A null reading hides the tile, and onClick depends on that to avoid touching a missing
     * sensor field.
     */
    private void bindSensor(SensorsInformation info, final View sensor, TextView textView){
        if (info != null) {
            sensor.setVisibility(View.VISIBLE);
            // split the value at every boundary between digits and non-digits
            textView.setText(UbiTextUtils.buildNumberFontText(getActivity(), (info.getType().equals(SensorsInformation.SensorType.FUEL)) ? info.getValue().split("(?<=\\D)(?=\\d)|(?<=\\d)(?=\\D)") : info.getValue().split("(?<=\\D)(?=\\d)|(?<=\\d)(?=\\D)"), false));
            // For fuel, the rendered text is parsed back as a float and shown as a percentage, so
            // it must read as a plain number: a value of "75" becomes 75, then 0.75, which
            // getPercentFormat formats.
            if (info.getType().equals(SensorsInformation.SensorType.FUEL)) {
                float mFuel = Float.valueOf(textView.getText().toString());
                textView.setText(UnitUtils.getPercentFormat().format((mFuel / 100)));
            }
            // info.getColor is used as a color resource id resolved against the activity.
            textView.setTextColor(android.support.v4.content.ContextCompat.getColor(getActivity(), info.getColor()));
        } else {
            sensor.setVisibility(View.GONE);
        }
    }
}
