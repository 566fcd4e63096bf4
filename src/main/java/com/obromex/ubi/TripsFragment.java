/*
 * Shows one vehicle's trips as a scrolling list in which each day's header row, with total
 * distance and driving time, is followed by that day's trips. A refresh first requests the
 * session, which fills the tag map, then asks for trips from the current time, merges them into
 * the raw `trips` list, re-fetches that many trips with `syncTrips`, and regroups them on a
 * background task into the flat `items` list the adapter reads. Reaching the last row repeats the
 * chain with the oldest held trip's start time to append an older page until `hasMore` is cleared.
 * Rows also let the user change a trip's tag, mark it as not mine or mine, edit its note and open
 * its details.
 */
package com.obromex.ubi;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.bingoogolapple.refreshlayout.BGARefreshLayout;

import com.afollestad.materialdialogs.MaterialDialog;
import com.daimajia.swipe.SwipeLayout;
import com.daimajia.swipe.adapters.RecyclerSwipeAdapter;
import com.obromex.dd.UBIApplication;
import com.obromex.dd.request.SaveTripRequest;
import com.obromex.dd.request.TripsByDateRequest;
import com.obromex.dd.networking.model.Trip;
import com.obromex.dd.networking.model.TripCategory;
import com.obromex.dd.networking.model.Vehicle;
import com.obromex.dd.networking.request.EntityByIdRequest;
import com.obromex.dd.networking.request.GetSessionRequest;
import com.obromex.dd.networking.request.ScheduleRequest;
import com.obromex.dd.networking.request.SetTripCategoryRequest;
import com.obromex.dd.networking.request.SetTripDeclinedRequest;
import com.obromex.dd.networking.responses.TripCategoriesResponse;
import com.obromex.dd.networking.responses.TripsResponse;
import com.obromex.dd.networking.responses.VehicleResponse;
import com.obromex.ubi.customviews.BGARefreshLayoutWithHolder;
import com.obromex.ubi.database.UbiDatabase;
import com.obromex.ubi.dialogs.TagsDialog;
import com.obromex.ubi.dialogs.TripNoteDialog;
import com.obromex.ubi.utils.AnalyticsTracker;
import com.obromex.ubi.utils.DateUtils;
import com.obromex.ubi.utils.DialogHelper;
import com.obromex.ubi.utils.MapIconUtils;
import com.obromex.ubi.utils.NetworkErrorHandler;
import com.obromex.ubi.utils.RelativeTimeUtils;
import com.obromex.ubi.utils.UbiTextUtils;
import com.obromex.ubi.utils.UnitUtils;
import com.obromex.ubi.utils.VehicleUtils;
import com.octo.android.robospice.SpiceManager;
import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.listener.RequestListener;
import com.selective.drive.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.TreeSet;

public class TripsFragment extends Fragment {
    private long vehicleId;

    private TextView vehicleName;
    private TextView timezoneView;
    private ImageView photo;

    private TripsAdapter adapter;
    private ArrayList<Trip> trips;
    private BGARefreshLayoutWithHolder refreshLayout;
    private UbiDatabase appData;

    private String deviceType;
    private boolean showNotMine;
    private IntentFilter filter;
    private BroadcastReceiver tripsReceiver;
    private TextView backMessage;
    private View emptyView;

    /**
     * Formats the query time sent with each schedule request; onCreateView sets it to GMT. The
     * adapter has its own field of the same name for displayed times, which shadows this one
     * inside it.
     */
    private final SimpleDateFormat timeFormat = DateUtils.getRequestDateFormat();
    /**
     * Sorts day summaries newest first, because the comparison runs from day2 to day1: a day of
     * the 2nd against a day of the 1st gives a negative result, so the 2nd comes first. A null
     * second argument always sorts the first one ahead.
     */
    private final Comparator<DaySummary> dayOrder = (day1, day2) -> {
        if (day2 != null) return day2.date.compareTo(day1.date);
        else return -1;
    };

    /**
     * Flat mix of DaySummary headers and Trip rows, in display order; only setItems replaces it,
     * on the main thread after grouping.
     */
    private List<Object> items = new ArrayList<>();
    /**
     * Remembers whether the last loadTrips call asked for the newest trips or an older page, so
     * the response handler knows whether to prepend or append.
     */
    private boolean fetchNewest;

    /**
     * Cleared when an older page comes back with fewer than 10 trips; set again by resetPaging and
     * by a newest fetch that shares no trip with the held list.
     */
    private boolean hasMore = true;

    private SpiceManager spiceManager;

    private SharedPreferences prefs;
    /**
     * The single grouping task; a running one is cancelled before a new one starts, so an older
     * grouping cannot overwrite a newer one.
     */
    private AsyncTask<List<Trip>, Void, List<Object>> loadTask;

    /**
     * Last tag picked in the tag dialog; assignTag reads it when the server confirms the change.
     */
    private TripCategory selectedTag = null;
    private final Calendar calendar = Calendar.getInstance();
    /**
     * Category id to category, filled by loadTags; tagColor and tagName fall back to defaults for
     * ids missing here.
     */
    private final Map<Integer, TripCategory> tagsById = new TreeMap<>();
    private boolean metricUnits;
    private String distanceUnit;
    private String volumeUnit;
    private Vehicle vehicle;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if (args != null) showNotMine = args.getBoolean("showNotMineTrips");
        // Read after the arguments, so a saved value wins over the one the fragment was created
        // with.
        if (savedInstanceState != null) showNotMine = savedInstanceState.getBoolean("showNotMineTrips");

        prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        final LinearLayout rootView = (LinearLayout) inflater.inflate(R.layout.fragment_trips,
                container, false);
        // The query time is formatted in GMT, whatever the device's zone.
        timeFormat.setTimeZone(TimeZone.getTimeZone("GMT+00:00"));

        if (getActivity() != null) {
            ((MainActivity) getActivity()).setTitleText(!showNotMine ? getResources().getString(R.string._trips) : getResources().getString(R.string.MENU_NOT_MY_TRIPS));
        }
        // Both casts need the host to be MainActivity; the vehicle and the request manager are
        // shared with it.
        vehicle = ((MainActivity) getActivity()).getVehicle();
        spiceManager = ((MainActivity) getActivity()).spiceManager;

        trips = new ArrayList<>();

        // Units are fixed for the life of this view; the labels chosen here are used by every row
        // and header.
        metricUnits = UnitUtils.isMetricUnits();
        if (!metricUnits) {
            distanceUnit = getString(R.string.miles);
            volumeUnit = getString(R.string.units_volume_imperial);
        } else {
            distanceUnit = getString(R.string.km);
            volumeUnit = getString(R.string.units_volume_metric);
        }

        prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        deviceType = vehicle.getDeviceType();

        // The stored vehicle id, 0 when absent; bindTrip compares it with the shown vehicle to
        // decide whether swipe actions are offered.
        vehicleId = prefs.getLong("vehicle_id", 0);
        appData = UBIApplication.getDatabase();
        rootView.findViewById(R.id.bottom_line).setBackgroundColor(Color.parseColor(prefs.getString("list_header_line_color", "#00aeef")));

        vehicleName = (TextView) rootView.findViewById(R.id.tvName);
        rootView.findViewById(R.id.btnTimePeriod).setVisibility(View.GONE);
        rootView.findViewById(R.id.timeZoneContainer).setVisibility(View.VISIBLE);

        emptyView = rootView.findViewById(R.id.no_trip);
        timezoneView = (TextView) rootView.findViewById(R.id.tvTimezone);
        photo = (ImageView) rootView.findViewById(R.id.imagePhoto);

        refreshLayout = (BGARefreshLayoutWithHolder) rootView.findViewById(R.id.lRefresh);
        RecyclerView tripsList = (RecyclerView) rootView.findViewById(R.id.rvTrips);
        tripsList.setLayoutManager(new LinearLayoutManager(getActivity()));
        backMessage = (TextView) rootView.findViewById(R.id.tvTripListBackMessage);
        // A pull to refresh clears paging and the stored trips, reloads the newest trips and, in
        // parallel, reloads the vehicle so the name and time zone label stay current.
        refreshLayout.setDelegate(new BGARefreshLayout.BGARefreshLayoutDelegate() {
            @Override
            public void onBGARefreshLayoutBeginRefreshing(BGARefreshLayout refreshLayout) {
                AnalyticsTracker.trackEvent(getActivity(), "Trips pull to refresh");
                resetPaging();
                uploadAndLoadNewest();
                spiceManager.execute(new EntityByIdRequest(vehicle.getVehicleId()), new RequestListener() {
                    @Override
                    public void onRequestSuccess(Object o) {
                        handleVehicle((VehicleResponse) o);
                    }

                    @Override
                    public void onRequestFailure(SpiceException e) {
                        NetworkErrorHandler.handleSpiceException(e, getActivity(), "");
                    }

                    public void handleVehicle(VehicleResponse response) {
                        // The vehicle is replaced only when the response carries no error message,
                        // and the crash data is updated along with it.
                        if (TextUtils.isEmpty(response.getModel().getErrorMessage())) {
                            vehicle = response.getVehicle();
                            ((MainActivity) getActivity()).setCrashDataVehicle(vehicle);
                            updateVehicleInfo();
                        }
                    }
                });
            }

            @Override
            public boolean onBGARefreshLayoutBeginLoadingMore(BGARefreshLayout refreshLayout) {
                // No request starts here; older pages are requested from bindTrip when the last
                // row is bound, and this flag only answers the layout.
                return hasMore;
            }
        });

        adapter = new TripsAdapter();
        tripsList.setAdapter(adapter);

        // A broadcast with this action reloads the newest trips; the receiver is registered in
        // onResume and removed in onPause, so it only acts while the screen is in front.
        filter = new IntentFilter("com.obromex.updateTrips");
        tripsReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                uploadAndLoadNewest();
            }
        };

        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Clears paging and deletes this vehicle's stored trips before the first load.
        resetPaging();
    }

    @Override
    public void onResume() {
        updateVehicleInfo();
        MapIconUtils.loadImageInto(photo, vehicle.getPhoto());

        // Every return to the screen starts a new refresh, so the list is reloaded rather than
        // kept from before.
        refreshLayout.beginRefreshing();
        AnalyticsTracker.trackScreenView(getActivity(), "Trips Screen");
        if (getActivity() != null) getActivity().registerReceiver(tripsReceiver, filter);

        super.onResume();
    }

    private void updateVehicleInfo() {
        vehicleName.setText(vehicle.getDisplayName());

        timezoneView.setText(vehicle.getTimeZoneAbbr());
    }

    @Override
    public void onPause() {
        if (getActivity() != null) getActivity().unregisterReceiver(tripsReceiver);
        super.onPause();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putBoolean("showNotMineTrips", showNotMine);
        super.onSaveInstanceState(outState);
    }

    /**
     * Replaces the held trips with a fresh request for the same count, starting from now, with the
     * not-mine filter and the deletion preference, then regroups. With no trips held it only
     * regroups and clears the indicators.
     */
    private void syncTrips() {
        if (trips.size() > 0) {
            final int size = trips.size();

            spiceManager.execute(
                    new TripsByDateRequest(Calendar.getInstance().getTime(), size, vehicle.getVehicleId(), showNotMine, prefs.getBoolean("trip_deletion_pref", false)), new RequestListener() {
                        @Override
                        public void onRequestSuccess(Object o) {
                            handleTrips((TripsResponse) o);
                        }

                        @Override
                        public void onRequestFailure(SpiceException e) {
                            // On failure the list is kept; if it is empty, the upload error
                            // message is shown.
                            updateEmptyState(true);
                        }

                        public void handleTrips(TripsResponse response) {
                            trips.clear();
                            trips.addAll(response.getTrips());
                            groupTripsByDay(trips);

                            refreshLayout.endRefreshing();
                            updateEmptyState(false);
                        }
                    });
        } else {
            groupTripsByDay(trips);
            refreshLayout.endRefreshing();
            updateEmptyState(false);
        }
    }

    private void groupTripsByDay(final List<Trip> list) {
        // Days are cut in the vehicle's time zone, falling back to GMT, so a trip late in the
        // evening there stays on that local day.
        TimeZone tz = TimeZone.getTimeZone((vehicle.getTimeZoneOffset() != null) ? vehicle.getTimeZoneOffset() : "GMT+00:00");

        if (loadTask != null && (loadTask.getStatus() == AsyncTask.Status.RUNNING))
            loadTask.cancel(true);

        loadTask = new AsyncTask<List<Trip>, Void, List<Object>>() {
            @Override
            protected List<Object> doInBackground(List<Trip>... lists) {
                return groupInBackground(lists);
            }

            @Override
            public void onPostExecute(List<Object> list) {
                applyGroups(list);
            }

            // Builds a flat list of day headers, each followed by that day's trips (newest first)
            protected synchronized List<Object> groupInBackground(List<Trip>... lists) {
                // Keys join day of year and year, so the same day number in two different years
                // stays separate. Each TreeSet orders a day's trips by Trip's natural order, and
                // trips that compare equal collapse into one.
                Map<String, TreeSet<Trip>> groups = new HashMap<>();
                Map<DaySummary, TreeSet<Trip>> daySummaryMap = new HashMap<>();

                // Iterates a copy taken on the background thread rather than the list passed in.
                for (Trip trip : new ArrayList<>(lists[0])) {
                    Calendar calendar = Calendar.getInstance(tz);
                    calendar.setTime(trip.getStartDate());
                    String group = calendar.get(Calendar.DAY_OF_YEAR) + " " + calendar.get(Calendar.YEAR);
                    if (!groups.containsKey(group)) {
                        groups.put(group, new TreeSet<>());
                    }
                    groups.get(group).add(trip);
                }

                // After the inner loop, date holds the start of the last trip in set order,
                // duration the summed minutes and distance the summed mileage; for trips of 30 and
                // 45 minutes, duration is 75.
                for (String group : groups.keySet()) {
                    DaySummary summary = new DaySummary();
                    for (Trip trip : groups.get(group)) {
                        summary.date = trip.getStartDate();
                        summary.duration += DateUtils.minutesBetween(trip.getStartDate(), trip.getEndDate());
                        summary.distance += trip.getMileage();
                    }
                    // DaySummary has no equals or hashCode, so each summary is its own key; the
                    // day's trips are stored reversed from their natural order.
                    daySummaryMap.put(summary, (TreeSet<Trip>) groups.get(group).descendingSet());
                }

                List<DaySummary> summaries = new ArrayList<>(daySummaryMap.keySet());
                Collections.sort(summaries, dayOrder);

                List<Object> daygroupsList = new ArrayList<>();
                // Each header is followed by its own trips, which gives the flat list whose
                // runtime types decide the row views.
                for (int i = 0; i < summaries.size(); i++) {
                    daygroupsList.add(summaries.get(i));
                    daygroupsList.addAll(daySummaryMap.get(summaries.get(i)));
                }

                return daygroupsList;
            }

            // Runs on the main thread after grouping; it swaps the list, updates the empty message
            // and rebinds every row.
            public void applyGroups(List<Object> list) {
                setItems(list);
                updateEmptyState(false);
                refreshAdapter();
                if (refreshLayout.isRefreshing()) refreshLayout.endRefreshing();
            }
        };

        loadTask.execute(list);
    }

    private void refreshAdapter() {
        // Rebuilding the formats picks up any change in language or vehicle time zone before rows
        // are rebound.
        adapter.configureFormats();
        adapter.notifyDataSetChanged();
        updateEmptyState(false);
    }

    private synchronized void setItems(List<Object> list) {
        items = list;
    }

    /**
     * Newest mode queries from the current time; older mode queries from the start of the last
     * held trip and does nothing when no trip is held.
     */
    private void loadTrips(boolean fetchNewest) {
        this.fetchNewest = fetchNewest;
        if (fetchNewest) {
            calendar.setTimeInMillis(System.currentTimeMillis());
        } else {
            if (trips.size() == 0) return;
            else calendar.setTime(trips.get(trips.size() - 1).getStartDate());
        }

        spiceManager.execute(new ScheduleRequest(vehicle.getVehicleId(), timeFormat.format(calendar.getTime()), showNotMine), new RequestListener() {
            @Override
            public void onRequestSuccess(Object o) {
                handleSchedule((TripsResponse) o);
            }

            @Override
            public void onRequestFailure(SpiceException e) {
                refreshLayout.endRefreshing();
                refreshLayout.endLoadingMore();
                NetworkErrorHandler.handleSpiceException(e, getActivity(), "");
            }

            public void handleSchedule(TripsResponse response) {
                if (TextUtils.isEmpty(response.getModel().getErrorMessage())) {
                    // Drop already loaded trips that come again at the head of the response
                    boolean allNew = true;
                    Trip lastTrip = trips.size() > 0 ? trips.get(0) : null;
                    for (int i = 0; i < response.getTrips().size(); i++) {
                        if (lastTrip != null && response.getTrips().get(i).getTripId() == lastTrip.getTripId()) {
                            allNew = false;
                            trips.remove(lastTrip);
                            if (trips.size() > 0) lastTrip = trips.get(0);
                        }
                    }

                    // A newest response with no overlap replaces the whole list and reopens
                    // paging; otherwise the response goes in front of what is left, so X, A, B
                    // plus C gives X, A, B, C.
                    if (TripsFragment.this.fetchNewest) {
                        if (allNew) {
                            trips.clear();
                            hasMore = true;
                        }
                        trips.addAll(0, response.getTrips());
                    } else {
                        // A page shorter than 10 trips is taken to be the last one.
                        if (response.getTrips().size() < 10) hasMore = false;
                        trips.addAll(response.getTrips());
                    }

                    // Every merged response is followed by a full re-fetch of the same number of
                    // trips.
                    syncTrips();
                } else {
                    refreshLayout.endRefreshing();
                    refreshLayout.endLoadingMore();
                }
            }
        });
    }

    /**
     * Always stops both indicators first. The message is chosen in order: upload error, then the
     * not-mine text, then the default text; it shows only while no trip is held.
     */
    private void updateEmptyState(boolean uploadError) {
        refreshLayout.endRefreshing();
        refreshLayout.endLoadingMore();
        if (trips.size() == 0) {
            if (uploadError) {
                backMessage.setText(R.string.trips_unable_upload);
            } else if (showNotMine) {
                backMessage.setText(R.string.trips_keep_driving_not_mine);
            } else {
                backMessage.setText(R.string.trips_keep_driving);
            }
            backMessage.setVisibility(View.VISIBLE);
            emptyView.setVisibility(View.VISIBLE);
        } else {
            backMessage.setVisibility(View.GONE);
            emptyView.setVisibility(View.GONE);
        }
    }

    private void resetPaging() {
        hasMore = true;
        // Also deletes this vehicle's trips from the local database, so each refresh starts
        // without stored rows.
        appData.deleteTripsForVehicle(vehicle.getVehicleId());
    }

    /**
     * The session response carries the trip categories, so tags are loaded before trips and rows
     * can show tag names and colors.
     */
    private void uploadAndLoadNewest() {
        refreshLayout.beginRefreshing();

        // The uploading text appears only while nothing is displayed, so an existing list is not
        // covered by it.
        if (items.size() == 0) {
            backMessage.setVisibility(View.VISIBLE);
            backMessage.setText(R.string.trips_uploading);
        }

        spiceManager.execute(new GetSessionRequest(), new RequestListener() {
            @Override
            public void onRequestSuccess(Object o) {
                handleSession((TripCategoriesResponse) o);
            }

            @Override
            public void onRequestFailure(SpiceException e) {
                NetworkErrorHandler.handleSpiceException(e, getActivity(), "");
                updateEmptyState(true);
                refreshLayout.endRefreshing();
            }

            public void handleSession(TripCategoriesResponse response) {
                if (TextUtils.isEmpty(response.getModel().getErrorMessage())) {
                    loadTags(response.getItems());
                    loadTrips(true);
                } else {
                    Toast.makeText(getContext(), response.getModel().getErrorMessage(), Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    /**
     * Same session step as the newest load, but it drives the loading-more indicator and appends
     * an older page.
     */
    private void uploadAndLoadOlder() {
        refreshLayout.beginLoadingMore();
        spiceManager.execute(new GetSessionRequest(), new RequestListener() {
            @Override
            public void onRequestSuccess(Object o) {
                handleSession((TripCategoriesResponse) o);
            }

            @Override
            public void onRequestFailure(SpiceException e) {
                NetworkErrorHandler.handleSpiceException(e, getActivity(), "");
                refreshLayout.endRefreshing();
                refreshLayout.endLoadingMore();
            }

            public void handleSession(TripCategoriesResponse response) {
                if (TextUtils.isEmpty(response.getModel().getErrorMessage())) {
                    loadTags(response.getItems());
                    loadTrips(false);
                } else {
                    refreshLayout.endLoadingMore();
                    Toast.makeText(getContext(), response.getModel().getErrorMessage(), Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    /**
     * Totals for one day header: distance is the summed mileage, duration the summed minutes, and
     * date is a trip start within that day, used for sorting and the header label.
     */
    private static class DaySummary {
        private float distance;
        private long duration;
        private Date date;
    }

    /**
     * Adapter with two view types, headers for DaySummary items and rows for Trip items, reading
     * the fragment's items list directly; rows are swipe layouts.
     */
    class TripsAdapter extends RecyclerSwipeAdapter<RecyclerView.ViewHolder> {
        final int typeTrip = 0;
        final int typeHeader = 1;
        final LayoutInflater inflater;
        final Typeface lightFont = Typeface.createFromAsset(getActivity().getAssets(),
                getString(R.string.font_file_light));
        final Typeface mediumFont = Typeface.createFromAsset(getActivity().getAssets(),
                getString(R.string.font_file_medium));

        private SimpleDateFormat dayFormat;
        private SimpleDateFormat timeFormat;

        private TripsAdapter() {
            inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            configureFormats();
        }

        /**
         * The locale comes from the preferred language setting; on platforms without
         * Locale.forLanguageTag the call throws NoSuchMethodError and US formats are used. Both
         * formats then take the vehicle's zone, falling back to GMT.
         */
        private void configureFormats() {
            try {
                dayFormat = new SimpleDateFormat(DateUtils.DAY_FORMAT_PATTERN, Locale.forLanguageTag(prefs.getString("preferred_language", "")));
                timeFormat = new SimpleDateFormat(DateUtils.TIME_FORMAT_PATTERN, Locale.forLanguageTag(prefs.getString("preferred_language", "")));
            } catch (NoSuchMethodError e) {
                dayFormat = new SimpleDateFormat(DateUtils.DAY_FORMAT_PATTERN, Locale.US);
                timeFormat = new SimpleDateFormat(DateUtils.TIME_FORMAT_PATTERN, Locale.US);
            }

            TimeZone tz = TimeZone.getTimeZone((vehicle.getTimeZoneOffset() != null) ? vehicle.getTimeZoneOffset() : "GMT+00:00");
            dayFormat.setTimeZone(tz);
            timeFormat.setTimeZone(tz);
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            if (viewType == typeHeader) {
                View rowView = inflater.inflate(R.layout.trips_list_header, parent, false);
                return new HeaderViewHolder(rowView);
            } else {
                View rowView = inflater.inflate(R.layout.trips_list_item, parent, false);
                return new TripViewHolder(rowView);
            }
        }

        @Override
        public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
            if (getItemViewType(position) == typeHeader) {
                bindHeader(position, (HeaderViewHolder) holder);
            } else {
                bindTrip(position, (TripViewHolder) holder);
            }
        }

        @Override
        public int getItemCount() {
            // A null list counts as empty.
            return items != null ? items.size() : 0;
        }

        @Override
        public int getItemViewType(int position) {
            // The item's class alone picks the view type, so items must hold only DaySummary and
            // Trip objects.
            return (items.get(position) instanceof DaySummary) ? typeHeader : typeTrip;
        }

        private void bindHeader(int position, HeaderViewHolder holder) {
            DaySummary summary = (DaySummary) items.get(position);
            TimeZone tz = TimeZone.getTimeZone((vehicle.getTimeZoneOffset() != null) ? vehicle.getTimeZoneOffset() : "GMT+00:00");

            // The date label gets the today and yesterday strings, the vehicle's zone and the day
            // format.
            holder.dateView.setText(RelativeTimeUtils.getRelativeDay(summary.date, tz, dayFormat, getString(R.string.today),
                    getString(R.string.yesterday), "", getActivity()));
            // The number is drawn in the medium font at full size and the unit in the light font
            // at 0.6 of that size.
            holder.distanceView.setText(UbiTextUtils.buildStyledTextWithSizes(new String[]{
                    UnitUtils.getDecimalFormat().format(summary.distance), distanceUnit}, new Typeface[]{mediumFont, lightFont}, new float[]{1f, .6f}, true));
            // Minutes are split into hours and remainder: 75 minutes shows "1" with the hour label
            // and "15" with the minute label.
            holder.durationView.setText(UbiTextUtils.buildStyledTextWithSizes(new String[]{
                    "" + summary.duration / 60, getString(R.string.hour_short), "" + summary.duration % 60, getString(R.string.minute_short)},
                    new Typeface[]{mediumFont, lightFont, mediumFont, lightFont}, new float[]{1f, .6f, 1f, .6f}, true));
        }

        private void bindTrip(int position, final TripViewHolder holder) {
            if (position < items.size()) {
                // Reaching the last row loads the next page of older trips
                if (hasMore && position == getItemCount() - 1 && !refreshLayout.isRefreshing()) {
                    uploadAndLoadOlder();
                }

                final Trip trip = (Trip) items.get(position);
                setDateText(holder.startTimeView, trip.getStartDate());
                setDateText(holder.endTimeView, trip.getEndDate());
                // Swipe actions for marking a trip as not mine are added only when the shown
                // vehicle is the stored one and its device type is "smartphone".
                if ((vehicle.getVehicleId() == vehicleId) && deviceType.equals("smartphone")) {
                    holder.swipeLayout.addDrag(SwipeLayout.DragEdge.Right, holder.swipeLayout.findViewById(R.id.bottom_wrapper1));
                    holder.swipeLayout.addDrag(SwipeLayout.DragEdge.Left, holder.swipeLayout.findViewById(R.id.bottom_wrapper0));
                    holder.notMineButton.setOnClickListener(v -> {
                        if (showNotMine) AnalyticsTracker.trackEvent(getActivity(), "Mine click");
                        else AnalyticsTracker.trackEvent(getActivity(), "Mark Not Mine click");
                        toggleNotMine(trip);
                    });

                    // A declined trip offers the mine button, any other trip the not-mine button,
                    // each with its own color.
                    if (trip.isDeclined()) {
                        holder.notMineButton.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.Trips_not_declined));
                        holder.notMineButton.setText(getString(R.string.TripTag_dialog_mine_button));
                    } else {
                        holder.notMineButton.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.Trips_declined));
                        holder.notMineButton.setText(getString(R.string.not_mine_button));
                    }
                }

                // Notes are shown only to dispatch or owner users with the notes setting on;
                // orange marks a trip that has a note id above 0.
                if (VehicleUtils.isDispatchOrOwner() && prefs.getBoolean("trip_notes_enabled", false)) {
                    holder.noteContainer.setVisibility(View.VISIBLE);
                    if (trip.getTripNoteId() > 0) {
                        holder.noteContainer.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.orange));
                    } else {
                        holder.noteContainer.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.gray));
                    }
                    holder.noteContainer.setOnClickListener(view -> {
                        TripNoteDialog dialog = new TripNoteDialog(vehicle.getVehicleId(), trip.getTripId(),
                                trip.getTripNoteId(), new TripNoteDialog.OnNoteChangedListener() {
                            @Override
                            public void onNoteChanged() {
                                // A changed note restarts the refresh so the row's note color is
                                // updated.
                                refreshLayout.beginRefreshing();
                            }
                        });
                        dialog.show(getFragmentManager(), "Note");
                    });
                } else {
                    holder.noteContainer.setVisibility(View.GONE);
                }

                holder.distanceView.setText(UnitUtils.getDecimalFormat().format(trip.getMileage()));
                holder.metricView.setText(distanceUnit);

                // Fuel arrives in liters and is converted to gallons for imperial units.
                float fuel = !metricUnits ? UnitUtils.litersToGallons(trip.getFuelUsed()) : trip.getFuelUsed();
                String fuelString = UnitUtils.getDecimalFormat().format(fuel);

                // Show whole numbers without a zero fraction
                String[] split = fuelString.split("\\.");
                boolean setAsInteger = split.length > 1;
                if (setAsInteger) setAsInteger = split[1].replace("0", "").equals("");

                holder.fuelView.setTextSize(14f);
                // Zero or negative fuel shows "--" instead of a number.
                if (fuel > 0f) {
                    holder.fuelView.setText(setAsInteger ? split[0] : fuelString);
                } else {
                    holder.fuelView.setText("--");
                }
                // The unit takes an "s" unless the formatted value equals the formatted number 1,
                // so "1.00" stays singular if the format writes 1 that way.
                holder.fuelMetricView.setText(volumeUnit + (fuelString.equals(UnitUtils.getDecimalFormat().format(1)) ? "" : "s"));

                // Trips with harsh events get a red box with the count and an alert icon; others
                // get a green box with a check and no text.
                if (trip.getHarshEventsCount() > 0) {
                    holder.eventsContainer.setBackgroundResource(R.drawable.alert_box_bg_red);
                    holder.eventsView.setText(Integer.toString(trip.getHarshEventsCount()));
                    holder.eventsView
                            .setCompoundDrawablePadding(MapIconUtils.dpToPx(getActivity(), 3f));
                    holder.eventsView.setCompoundDrawablesWithIntrinsicBounds(
                            R.drawable.ic_alerts_trip_list, 0, 0, 0);
                } else {
                    holder.eventsContainer.setBackgroundResource(R.drawable.alert_box_bg_green);
                    holder.eventsView.setText("");
                    holder.eventsView.setCompoundDrawablePadding(0);
                    holder.eventsView.setCompoundDrawablesWithIntrinsicBounds(
                            R.drawable.ic_check_white, 0, 0, 0);
                }

                holder.tagView.setBackgroundColor(tagColor(trip.getTripCategoryId()));
                holder.tagButton.setBackgroundColor(tagColor(trip.getTripCategoryId()));
                holder.tagButton.setText(tagName(trip.getTripCategoryId()));
                holder.tagButton.setOnClickListener(v -> {
                    AnalyticsTracker.trackEvent(getActivity(), "Tag button click");

                    // Tags can be changed only for the stored vehicle or by users whose role is
                    // owner or dispatch; anyone else gets a message instead of the dialog.
                    if (vehicle.getVehicleId() != prefs.getLong("vehicle_id", 0)
                            && !prefs.getString("role", "").equals("owner") && !prefs.getString("role", "")
                            .equals("dispatch")) {
                        Toast.makeText(getActivity(), R.string.TripTag_trip_tag_other_user_message,
                                Toast.LENGTH_SHORT).show();
                    } else {
                        TagsDialog.TagSelectionListener listener = new TagsDialog.TagSelectionListener() {
                            @Override
                            public void onTagSaved(TripCategory category) {
                                if (category != null) {
                                    selectedTag = category;
                                    assignTag(category, trip);
                                    holder.tagButton.setBackgroundColor(category.getColor());
                                    holder.tagButton.setText(category.getName());
                                    TripsAdapter.this.notifyDataSetChanged();
                                }
                            }

                            @Override
                            public void onTagChanged(TripCategory category) {
                                // A change made inside the dialog reloads the held trips.
                                syncTrips();
                            }
                        };

                        FragmentManager manager = getFragmentManager();
                        TagsDialog dialog = new TagsDialog(trip, listener);
                        dialog.show(manager, "TripTagsDialog");
                    }
                });

                // The detail screen gets the vehicle and trip ids, plus a speed monitor extra when
                // the host is a DriverActivity.
                holder.rowParent.setOnClickListener(v -> {
                    AnalyticsTracker.trackEvent(getActivity(), "Trips list item click");
                    Intent intent = new Intent(getActivity(), TripDetailActivity.class);
                    intent.putExtra("_id", vehicle.getVehicleId());
                    intent.putExtra("tripId", trip.getTripId());
                    if (getActivity() instanceof DriverActivity)
                        intent.putExtra("speed_monitor", ((DriverActivity) getActivity()).setupToolbar());
                    startActivity(intent);
                });
            }
        }

        /**
         * When the time format gives two space-separated parts, the first is drawn in the medium
         * font and the second in the light font at 0.6 size, in 15.5 text; a single part is shown
         * plain at 13.5.
         */
        private void setDateText(TextView textView, Date date) {
            String[] dateSplit = timeFormat.format(date).split(" ");
            if (dateSplit.length > 1) {
                textView.setText(UbiTextUtils.buildStyledTextWithSizes(
                        new String[]{dateSplit[0], dateSplit[1]}, new Typeface[]{mediumFont, lightFont},
                        new float[]{1f, .6f}, true));
                textView.setTextSize(15.5f);
            } else {
                textView.setText(dateSplit[0]);
                textView.setTextSize(13.5f);
            }
        }

        @Override
        public int getSwipeLayoutResourceId(int position) {
            // Every trip row uses the same swipe layout id.
            return R.id.lSwipe;
        }
    }

    /**
     * Holds the date, distance and duration views of a day header row.
     */
    private static class HeaderViewHolder extends RecyclerView.ViewHolder {
        final TextView dateView;
        final TextView distanceView;
        final TextView durationView;

        private HeaderViewHolder(View itemView) {
            super(itemView);
            dateView = (TextView) itemView.findViewById(R.id.tvTripsDate);
            durationView = (TextView) itemView.findViewById(R.id.tvTripsTotalDuration);
            distanceView = (TextView) itemView.findViewById(R.id.tvTripsTotalDistance);
        }
    }

    /**
     * Holds every view of a trip row, including the swipe layout and its not-mine button.
     */
    private static class TripViewHolder extends RecyclerView.ViewHolder {
        final TextView startTimeView;
        final TextView endTimeView;
        final TextView distanceView;
        final TextView metricView;
        final TextView eventsView;
        final ViewGroup eventsContainer;
        final Button tagButton;
        final View tagView;
        final View rowParent;

        final SwipeLayout swipeLayout;
        final Button notMineButton;
        final TextView fuelView;
        final TextView fuelMetricView;
        final LinearLayout noteContainer;

        private TripViewHolder(View itemView) {
            super(itemView);
            startTimeView = (TextView) itemView.findViewById(R.id.tvTripStartTime);
            endTimeView = (TextView) itemView.findViewById(R.id.tvTripEndTime);
            distanceView = (TextView) itemView.findViewById(R.id.tvTripDistance);
            metricView = (TextView) itemView.findViewById(R.id.tvMetric);
            eventsView = (TextView) itemView.findViewById(R.id.tvEvents);
            eventsContainer = (ViewGroup) itemView.findViewById(R.id.lEvents);
            tagView = itemView.findViewById(R.id.tagView);
            rowParent = itemView.findViewById(R.id.rlParent);
            tagButton = (Button) itemView.findViewById(R.id.btnTag);

            swipeLayout = (SwipeLayout) itemView.findViewById(R.id.lSwipe);
            notMineButton = (Button) itemView.findViewById(R.id.btnNotMine);
            fuelView = (TextView) itemView.findViewById(R.id.tvFuel);
            fuelMetricView = (TextView) itemView.findViewById(R.id.tvFuelMetric);
            noteContainer = (LinearLayout) itemView.findViewById(R.id.note_container);
        }
    }

    /**
     * Asks for confirmation, then flips the trip's declined flag. The trip leaves the shown list
     * at once; a failed request puts it back at its old index and reloads.
     */
    private void toggleNotMine(final Trip trip) {
        MaterialDialog.SingleButtonCallback neutralCallback = (dialog, which) -> {
            final int index = trips.indexOf(trip);
            // If the trip is no longer held, for example after a reload, the list is only
            // regrouped and no request is sent.
            if (index < 0) {
                groupTripsByDay(trips);
            } else {
                trips.remove(trip);
                groupTripsByDay(trips);
                // The request carries the opposite of the trip's current declined flag.
                spiceManager.execute(new SetTripDeclinedRequest(!trip.isDeclined(), trip.getTripId(), vehicle.getVehicleId()), new RequestListener() {
                    @Override
                    public void onRequestSuccess(Object o) {
                        handleDeclined((String) o);
                    }

                    @Override
                    public void onRequestFailure(SpiceException e) {
                        NetworkErrorHandler.handleSpiceException(e, getActivity(), "");
                        trips.add(index, trip);
                        groupTripsByDay(trips);
                        uploadAndLoadNewest();
                    }

                    public void handleDeclined(String message) {
                        adapter.notifyDataSetChanged();
                        // After success the newest trips and the vehicle are reloaded, so the list
                        // and vehicle data reflect the change.
                        uploadAndLoadNewest();
                        spiceManager.execute(new EntityByIdRequest(vehicle.getVehicleId()), new RequestListener() {
                            @Override
                            public void onRequestSuccess(Object o) {
                                handleVehicle((VehicleResponse) o);
                            }

                            @Override
                            public void onRequestFailure(SpiceException e) {

                            }

                            public void handleVehicle(VehicleResponse response) {
                                vehicle = response.getVehicle();
                            }
                        });
                    }
                });
            }
        };

        MaterialDialog.SingleButtonCallback positiveCallback = (dialog, which) -> {
            AnalyticsTracker.trackEvent(getActivity(), "Cancel button click");
            dialog.cancel();
        };

        // A trip that is not declined gets the not-mine dialog; a declined one gets the mine
        // dialog with a cancel action.
        if (trip != null && !trip.isDeclined()) {
            DialogHelper.showCancelableMessageDialog(getFragmentManager(), neutralCallback,
                    getResources().getString(R.string.TripTag_dialog_not_mine_title),
                    getResources().getString(R.string.TripTag_dialog_not_mine_button),
                    getActivity(),
                    getResources().getString(R.string.TripTag_dialog_not_mine));
        } else {
            DialogHelper.showDialogWithCallbacks(getFragmentManager(), neutralCallback,
                    positiveCallback,
                    getResources().getString(R.string.TripTag_dialog_mine_title),
                    getResources().getString(R.string.TripTag_dialog_mine_button),
                    getActivity(),
                    getResources().getString(R.string.TripTag_dialog_mine));
        }
    }

    /**
     * Unknown or unloaded tag ids use the no-tag color.
     */
    private int tagColor(int tagId) {
        TripCategory c = tagsById.get(tagId);
        return c != null ? c.getColor() : ContextCompat.getColor(getActivity(), R.color.Trips_no_tag);
    }

    /**
     * Unknown tag ids show the literal text "Untagged".
     */
    private String tagName(int tagId) {
        TripCategory tripCategory = tagsById.get(tagId);
        return tripCategory != null ? tripCategory.getName() : "Untagged";
    }

    /**
     * A non-empty server list replaces the whole map. When both the server list and the stored
     * tags are empty, the map keeps what it held.
     */
    private void loadTags(List<TripCategory> tags) {
        if (tags != null && tags.size() > 0) {
            tagsById.clear();
            for (TripCategory category : tags) {
                tagsById.put(category.getId(), category);
            }
        } else {
            // Fall back to the stored tags when the server sends none
            List<TripCategory> storedTags = appData.getTripTags();
            if (storedTags != null && storedTags.size() > 0) {
                // The recursion goes only one level deep, because the stored list is non-empty and
                // takes the first branch.
                loadTags(storedTags);
            }
        }
    }

    private void assignTag(final TripCategory tag, Trip trip) {
        // The server is asked to set the category; the trip is changed locally only after a
        // "success" message.
        spiceManager.execute(new SetTripCategoryRequest(vehicle.getVehicleId(), trip.getTripId(), tag.getId()), new RequestListener() {
            @Override
            public void onRequestSuccess(Object o) {
                handleCategorySet((TripCategoriesResponse) o);
            }

            @Override
            public void onRequestFailure(SpiceException e) {
                NetworkErrorHandler.handleSpiceException(e, getActivity(), "");
            }

            public void handleCategorySet(TripCategoriesResponse response) {
                if (response.getMessage().equals("success")) {
                    // The id comes from selectedTag, which onTagSaved sets to this same tag just
                    // before calling here.
                    trip.setTripCategoryId(selectedTag.getId());
                    // The updated trip is also saved locally with no listener, then the held trips
                    // are re-fetched.
                    spiceManager.execute(new SaveTripRequest(trip, vehicle.getVehicleId()), null);
                    syncTrips();
                }
            }
        });
    }
}
