/*
 * Shows a vehicle's alerts as a list that pages in by time cursor and merges each reply into the
 * rows already shown. items holds each AlertsSpec followed by its EventsSpec rows, and
 * headerPositions marks indices in items from which a further page is fetched. loadAlerts,
 * reloadFromStart and reloadKeepingPosition each send an AlertsQueryRequest answered by
 * alertsRequestListener. That listener merges the reply, updates the empty state and clears the
 * loading flag, which lets only one load run at a time. Loads start from pull-to-refresh,
 * scrolling near the end or a header, the mark-all dialog, and onResume.
 */
package com.obromex.ubi;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;

import cn.bingoogolapple.refreshlayout.BGARefreshLayout;

import com.obromex.dd.networking.request.AlertsSaveRequest;
import com.obromex.dd.networking.request.DetailRequest;
import com.obromex.dd.networking.responses.ResponseWithText;
import com.obromex.dd.networking.responses.AlertsResponse;
import com.obromex.dd.request.AlertsQueryRequest;
import com.obromex.dd.request.SaveVehicleRequest;
import com.obromex.dd.request.VehicleRequest;
import com.obromex.dd.networking.model.AlertsSpec;
import com.obromex.dd.networking.model.EventsSpec;
import com.obromex.dd.networking.model.NewAlertsQueryResult;
import com.obromex.dd.networking.model.Vehicle;
import com.obromex.ubi.adapters.AlertsAdapter;
import com.obromex.ubi.customviews.BGARefreshLayoutWithHolder;
import com.obromex.ubi.utils.DateUtils;
import com.obromex.ubi.utils.MapIconUtils;
import com.obromex.ubi.utils.NetworkErrorHandler;
import com.obromex.ubi.utils.AnalyticsTracker;
import com.obromex.ubi.utils.DialogHelper;
import com.octo.android.robospice.SpiceManager;
import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.listener.RequestListener;
import com.selective.drive.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

public class AlertsFragment extends Fragment implements AlertsAdapter.OnAlertSelectedListener {

    /**
     * Counts alerts added to items by the merge since the last full reload. reloadFromStart passes
     * it as the AlertsSaveRequest count and reloadKeepingPosition as the query limit, and each
     * then resets it to zero.
     */
    private int newItemCount;
    /**
     * Both listeners are built in initListeners and shared by every load, so each load's reply
     * goes through the same merge.
     */
    private RequestListener<AlertsResponse> eventsRequestListener;
    private RequestListener<NewAlertsQueryResult> alertsRequestListener;
    /**
     * Index to scroll to in the next updateEmptyState, where -1 means none; loadAlerts resets it,
     * so only reloadKeepingPosition sets a real position.
     */
    private int pendingScrollPosition;

    @Override
    public void onAlertSelected(AlertsSpec spec) {
        // Opens trip detail for the tapped alert; a null spec sends trip id 0. Setting
        // refreshOnResume makes onResume rebuild the list when the user comes back.
        Intent i = new Intent(getActivity(), TripDetailActivity.class);
        i.putExtra("_id", vehicleId);
        i.putExtra("tripId", spec != null ? spec.getTripId() : 0L);
        refreshOnResume = true;
        startActivity(i);
    }

    /**
     * These argument keys must match those read in onCreate and written in onSaveInstanceState.
     */
    public static AlertsFragment newInstance(long vehicleId, String timeZone) {
        AlertsFragment fragment = new AlertsFragment();
        Bundle args = new Bundle();
        args.putLong("_id", vehicleId);
        args.putString("time_zone_offset", timeZone);
        fragment.setArguments(args);
        return fragment;
    }

    @BindView(R.id.rvAlerts) RecyclerView rvAlerts;
    @BindView(R.id.lRefresh) BGARefreshLayoutWithHolder lRefresh;
    /**
     * btnViewedAll is bound to the btnTimePeriod view and serves as the mark-all-as-read button.
     */
    @BindView(R.id.btnTimePeriod) Button btnViewedAll;
    @BindView(R.id.tvName) TextView tvVehicleName;
    @BindView(R.id.imagePhoto) ImageView ivVehiclePhoto;
    @BindView(R.id.no_alert) View noAlert;

    private Vehicle vehicle;
    private AlertsAdapter adapter;
    private SpiceManager spiceManager;
    /**
     * Stays 0 without arguments or saved state; onCreateView replaces it with MainActivity's
     * current vehicle unless the host is an AlertsActivity.
     */
    private long vehicleId = 0;
    private SharedPreferences prefs;
    private LinearLayoutManager layoutManager;
    private String timeZoneOffset;
    private boolean refreshOnResume;
    /**
     * Flat list the adapter shows: each AlertsSpec directly followed by its EventsSpec rows,
     * newest alert first, which is the order the merge's position search expects.
     */
    private ArrayList<Object> items;
    /**
     * Indices into items; the scroll listener reads only the first entry and loads from the start
     * time of the alert at that index.
     */
    private ArrayList<Integer> headerPositions;
    /**
     * Set from the start of a load until alertsRequestListener finishes; every load method returns
     * at once while it is set.
     */
    private boolean loading;
    /**
     * Set once a query returns fewer than AlertsSpec.getDefaultLimit() alerts; it stops scroll
     * paging and the layout's load-more.
     */
    private boolean endReached;

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final Bundle args = getArguments();
        if (args != null) {
            vehicleId = args.getLong("_id");
            timeZoneOffset = args.getString("time_zone_offset");
        }
        // Saved state overrides the arguments, so a recreated fragment keeps the offset it last
        // saved, including one taken from the loaded vehicle.
        if (savedInstanceState != null) {
            vehicleId = savedInstanceState.getLong("_id");
            timeZoneOffset = savedInstanceState.getString("time_zone_offset");
        }
        prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_alerts, container, false);
        ButterKnife.bind(this, rootView);

        // The mark-all button starts hidden; onVehicleLoaded is the only place that can show it.
        rootView.findViewById(R.id.btnTimePeriod).setVisibility(View.GONE);

        final Activity activity = getActivity();
        // Outside AlertsActivity, the vehicle id comes from MainActivity's current vehicle,
        // replacing the argument value.
        if (activity instanceof AlertsActivity) {
            spiceManager = ((AlertsActivity) activity).spiceManager;
        } else {
            spiceManager = ((MainActivity) activity).spiceManager;
            vehicleId = ((MainActivity) activity).getVehicle().getVehicleId();
        }
        ((MainActivity) getActivity()).setTitleText(getString(R.string.title_alert));

        // These are reset each time the view is created, because the fragment instance can outlive
        // its view; new lists also drop anything merged before.
        pendingScrollPosition = -1;
        endReached = false;
        refreshOnResume = false;
        headerPositions = new ArrayList<>();
        items = new ArrayList<>();

        // The listeners must exist before any load below, because loadAlerts hands them to
        // spiceManager.
        initListeners();

        btnViewedAll.setText(getString(R.string.alerts_mark_all));
        layoutManager = new LinearLayoutManager(getActivity());
        // vehicle is still null here; onVehicleLoaded later supplies it through setVehicle.
        adapter = new AlertsAdapter(getActivity(), items, vehicle, this, layoutManager, rvAlerts);

        // Loads the vehicle for the header. A failure is ignored, which leaves vehicle null and
        // the mark-all button hidden.
        spiceManager.execute(new VehicleRequest(vehicleId), new RequestListener<Vehicle>() {
            @Override
            public void onRequestFailure(SpiceException spiceException) {
            }

            @Override
            public void onRequestSuccess(Vehicle vehicle) {
                // Skips UI work when the reply arrives after the fragment was detached.
                if (!isAdded()) return;
                onVehicleLoaded(vehicle);
            }

            public void onVehicleLoaded(Vehicle vehicle) {
                AlertsFragment.this.vehicle = vehicle;
                adapter.setVehicle(vehicle);
                timeZoneOffset = vehicle.getTimeZoneOffset();
                ((MainActivity) getActivity()).setCrashDataVehicle(vehicle);
                tvVehicleName.setText(vehicle.getDisplayName());
                MapIconUtils.loadImageInto(ivVehiclePhoto, vehicle.getPhoto());
                // The mark-all button shows only when this vehicle's id equals the "vehicle_id"
                // preference, which defaults to 0.
                btnViewedAll.setVisibility(vehicle.getVehicleId() == prefs.getLong("vehicle_id", 0L) ? View.VISIBLE : View.GONE);
            }
        });

        // Hidden until onVehicleLoaded decides from the preference.
        btnViewedAll.setVisibility(View.GONE);
        btnViewedAll.setOnClickListener(btn -> {
            AnalyticsTracker.trackEvent(getActivity(), "Mark All button click");
            AnalyticsTracker.trackScreenView(getActivity(), "Alerts Screen dialog");
            DialogHelper.showDialogNoView(getFragmentManager(),
                    (dialog, which) -> {
                        AnalyticsTracker.trackEvent(getActivity(), "Mark all as read button click");
                        // Shows the spinner while the clear request runs; both the failure path
                        // and an error reply end it.
                        lRefresh.beginRefreshing();
                        spiceManager.execute(new DetailRequest(vehicle.getVehicleId()), new RequestListener<ResponseWithText>() {
                            @Override
                            public void onRequestFailure(SpiceException spiceException) {
                                if (!isAdded()) return;
                                lRefresh.endRefreshing();
                                NetworkErrorHandler.handleSpiceException(spiceException, getActivity(), "");
                                Toast.makeText(getActivity(), spiceException.getMessage(), Toast.LENGTH_LONG).show();
                            }

                            @Override
                            public void onRequestSuccess(ResponseWithText alertsResponse) {
                                if (!isAdded()) return;
                                onClearSuccess(alertsResponse);
                            }

                            public void onClearSuccess(ResponseWithText basicResponse) {
                                // An empty error message is taken as success: the local alert
                                // count is zeroed, the vehicle is saved without a listener, and
                                // the list is reloaded from now.
                                if (TextUtils.isEmpty(basicResponse.getModel().getErrorMessage())) {
                                    vehicle.setAlerts(0);
                                    spiceManager.execute(new SaveVehicleRequest(vehicle), null);
                                    // reloadFromStart returns early while another load is still in
                                    // flight.
                                    reloadFromStart();
                                    ((MainActivity) getActivity()).setCrashDataVehicle(vehicle);
                                } else {
                                    lRefresh.endRefreshing();
                                    Toast.makeText(getActivity(), basicResponse.getModel().getErrorMessage(), Toast.LENGTH_LONG).show();
                                }
                            }
                        });
                    },
                    (dialogInterface, i) -> {
                        AnalyticsTracker.trackEvent(getActivity(), "Cancel button click");
                        // Cancel only dismisses the dialog; no request is sent.
                        dialogInterface.cancel();
                    },
                    getResources().getString(R.string.OK),
                    getActivity(),
                    getResources().getString(R.string.alerts_mark_all_confirmation_msg)
            );
        });

        lRefresh.setDelegate(new BGARefreshLayout.BGARefreshLayoutDelegate() {
            @Override
            public void onBGARefreshLayoutBeginRefreshing(BGARefreshLayout refreshLayout) {
                adapter.clearPressed();
                // Pull-to-refresh always restarts from the current time, because a null cursor
                // makes loadAlerts use now.
                loadAlerts(AlertsSpec.getDefaultLimit(), null);
            }

            @Override
            public boolean onBGARefreshLayoutBeginLoadingMore(BGARefreshLayout refreshLayout) {
                // Only tells the layout whether load-more may show; the next page itself is
                // requested by the scroll listener below.
                return !endReached;
            }
        });

        lRefresh.setOnTouchListener((v, event) -> {
            if (event.getAction() == MotionEvent.ACTION_UP) {
                adapter.clearPressed();
            }
            // Returning false leaves the touch to the refresh layout; this listener only clears
            // the pressed row on finger up.
            return false;
        });

        rvAlerts.setLayoutManager(layoutManager);
        rvAlerts.setAdapter(adapter);

        rvAlerts.addOnScrollListener(new RecyclerView.OnScrollListener() {
            // visibleItemCount is the last visible index minus the first, one less than the number
            // of rows shown.
            private int visibleItemCount;
            private int firstVisibleItem;

            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                adapter.clearPressed();
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    // Header gaps take priority over end-of-list paging. Example: first=10,
                    // visibleItemCount=7 and a header at 19 give 17 >= 17, so a load is sent with
                    // the start time of the alert at index 19 as its cursor.
                    if (!headerPositions.isEmpty() && firstVisibleItem + visibleItemCount >= headerPositions.get(0) - 2) {
                        String cursor = ((AlertsSpec) items.get(headerPositions.get(0))).getStartTime();
                        loadAlerts(AlertsSpec.getDefaultLimit(), cursor);
                    } else if (firstVisibleItem + visibleItemCount >= items.size() - 2 && !endReached) {
                        AlertsSpec lastSpec = null;
                        for (int i = items.size() - 1; i >= 0; i--) {
                            if (items.get(i) instanceof AlertsSpec) {
                                lastSpec = (AlertsSpec) items.get(i);
                                break;
                            }
                        }
                        String cursor = lastSpec != null ? lastSpec.getStartTime() : null;
                        loadAlerts(AlertsSpec.getDefaultLimit(), cursor);
                    }
                }
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                adapter.clearPressed();
                // Records the positions that onScrollStateChanged reads once scrolling stops.
                firstVisibleItem = layoutManager.findFirstVisibleItemPosition();
                visibleItemCount = layoutManager.findLastVisibleItemPosition() - firstVisibleItem;
            }
        });

        return rootView;
    }

    /**
     * An empty or null cursor means the current time and shows the refresh spinner; any other
     * cursor shows load-more. limit sizes only the AlertsSaveRequest, while the query always asks
     * for AlertsSpec.getDefaultLimit(), the count the merge checks for endReached.
     */
    private void loadAlerts(int limit, String cursor) {
        if (loading) return;

        if (TextUtils.isEmpty(cursor)) {
            Calendar now = Calendar.getInstance();
            // DateUtils gets the GMT zone right before formatting, so the cursor is in GMT
            // whatever zone was set earlier.
            DateUtils.setTimeZone(TimeZone.getTimeZone("GMT+00:00"));
            cursor = DateUtils.getFormat().format(now.getTime());
            lRefresh.beginRefreshing();
        } else {
            lRefresh.beginLoadingMore();
        }

        // loading is cleared only by alertsRequestListener; the save request's listener never
        // touches it.
        loading = true;
        pendingScrollPosition = -1;
        // Both requests share one cursor. Failures of the save request are reported by
        // eventsRequestListener, while the list is built only from the query reply.
        spiceManager.execute(new AlertsSaveRequest(vehicleId, cursor, limit, timeZoneOffset, getActivity()), eventsRequestListener);
        spiceManager.execute(new AlertsQueryRequest(vehicleId, cursor, AlertsSpec.getDefaultLimit()), alertsRequestListener);
    }

    /**
     * Clears the list and requests from the current time. The save request asks for as many alerts
     * as the merge added since the last reload.
     */
    private void reloadFromStart() {
        // reload all items, for example after all alerts were marked as read
        if (loading) return;

        // loading is set before beginRefreshing, so a refresh-delegate call that reaches
        // loadAlerts returns at once instead of sending a second pair of requests.
        loading = true;
        lRefresh.beginRefreshing();
        final int loadedCount = newItemCount;
        newItemCount = 0;
        items.clear();
        headerPositions.clear();
        Calendar now = Calendar.getInstance();
        DateUtils.setTimeZone(TimeZone.getTimeZone("GMT+00:00"));
        String cursor = DateUtils.getFormat().format(now.getTime());
        // Takes the offset from vehicle, which is non-null here because the mark-all success path
        // is the only caller.
        spiceManager.execute(new AlertsSaveRequest(vehicleId, cursor, loadedCount, vehicle.getTimeZoneOffset(), getActivity()), eventsRequestListener);
        spiceManager.execute(new AlertsQueryRequest(vehicleId, cursor, AlertsSpec.getDefaultLimit()), alertsRequestListener);

    }

    /**
     * Rebuilds the list after returning from trip detail. It queries for as many alerts as were
     * merged since the last reload and scrolls back to the row that was first visible.
     */
    private void reloadKeepingPosition() {
        if (loading) return;

        loading = true;
        lRefresh.beginRefreshing();
        int loadedCount = newItemCount;
        // Read before items is cleared; updateEmptyState scrolls there only if the rebuilt list is
        // long enough.
        pendingScrollPosition = layoutManager.findFirstVisibleItemPosition();
        newItemCount = 0;
        items.clear();
        headerPositions.clear();
        // With items now empty, this shows the no-alert view and hides the list until the query
        // answers.
        updateEmptyState();
        Calendar now = Calendar.getInstance();
        DateUtils.setTimeZone(TimeZone.getTimeZone("GMT+00:00"));
        String cursor = DateUtils.getFormat().format(now.getTime());
        // No AlertsSaveRequest is sent here, and the limit is loadedCount, so a count below
        // AlertsSpec.getDefaultLimit() makes the merge set endReached.
        spiceManager.execute(new AlertsQueryRequest(vehicleId, cursor, loadedCount), alertsRequestListener);

    }

    private void initListeners() {

        // Each reply is merged into items: first the position where the reply's first alert
        // belongs is found, then the reply and the list are walked together. Alerts not yet shown
        // are inserted, matching ones and their events are overwritten, and alerts past the end
        // are appended.
        alertsRequestListener = new RequestListener<NewAlertsQueryResult>() {
            @Override
            public void onRequestFailure(SpiceException spiceException) {
                if (!isAdded()) return;
                // Stops the spinner and clears loading, so the next refresh or scroll can retry.
                lRefresh.endRefreshing();
                loading = false;
                NetworkErrorHandler.handleSpiceException(spiceException, getActivity(), "");
            }

            @Override
            public void onRequestSuccess(NewAlertsQueryResult alertsResponse) {
                if (!isAdded()) return;
                onAlertsLoaded(alertsResponse);
            }

            public void onAlertsLoaded(NewAlertsQueryResult queryResult) {
                List<AlertsSpec> loadedItemsSpecs = queryResult.getAlerts();
                Log.i("LoadedAlertSpecs", "size = " + loadedItemsSpecs.size());
                if (!loadedItemsSpecs.isEmpty()) {

                    // find the position where the first loaded alert belongs among the current items
                    int fromPosition = 0;
                    AlertsSpec item;
                    // Start times are compared as strings. Each newer alert skipped adds its event
                    // count plus one for itself. Example: in [A, e, e, B, e], where only A starts
                    // later than the reply's first alert, fromPosition becomes 0 + 2 + 1 = 3, the
                    // index of B.
                    for (int k = 0; k < items.size(); k++) {
                        if (items.get(k) instanceof AlertsSpec) {
                            item = (AlertsSpec) items.get(k);
                            if (item.getStartTime().compareTo(loadedItemsSpecs.get(0).getStartTime()) <= 0)
                                break;
                            fromPosition += item.getEvents().size() + 1;
                        }
                    }

                    int i = fromPosition; // position in items
                    int insertedItemsCount = 0;
                    boolean addSectionHeader = true;
                    for (int k = 0; k < loadedItemsSpecs.size(); k++) {

                        final AlertsSpec loadedItem = loadedItemsSpecs.get(k);
                        // Each branch leaves i just past the rows it wrote, so here i points at an
                        // alert row, which the cast below relies on.
                        if (i < items.size()) {
                            Object current = items.get(i);
                            // A different start time means the returned alert is not yet in the
                            // list. It is inserted with its events before the current row, and i
                            // ends on that same row for the next comparison.
                            if (!((AlertsSpec) current).getStartTime().equals(loadedItem.getStartTime())) {
                                // new alert
                                newItemCount++;
                                // insertedItemsCount adds one per new alert here, and one per
                                // inserted or minus one per removed event row for existing alerts;
                                // its total later shifts headerPositions.
                                insertedItemsCount++;
                                items.add(i, loadedItem);
                                i++;
                                for (EventsSpec eventsSpec : loadedItem.getEvents()) {
                                    items.add(i, eventsSpec);
                                    i++;
                                }
                                // a new alert leaves the section header flag unchanged
                                continue;
                            } else {
                                //existing alert
                                items.set(i, loadedItem);

                                // New events overwrite the old event rows in place. Once the old
                                // rows run out, at the end of the list or the next alert, the rest
                                // are inserted; otherwise leftover old rows are removed. Example:
                                // 3 old events and 1 new gives 1 overwrite, 2 removals and
                                // insertedItemsCount -2.
                                boolean updated = false;
                                i++;
                                for (EventsSpec eventsSpec : loadedItem.getEvents()) {
                                    if (updated || i >= items.size() || items.get(i) instanceof AlertsSpec) {
                                        items.add(i, eventsSpec);
                                        updated = true;
                                        insertedItemsCount++;
                                    } else {
                                        items.set(i, eventsSpec);
                                    }
                                    i++;
                                }
                                if (!updated) {
                                    while (i < items.size() && items.get(i) instanceof EventsSpec) {
                                        items.remove(i);
                                        insertedItemsCount--;
                                    }
                                }
                            }

                        } else {
                            // Past the end of the list, the alert and its events are appended, and
                            // insertedItemsCount stays unchanged.
                            items.add(loadedItem);
                            newItemCount++;
                            i++;
                            for (EventsSpec eventsSpec : loadedItem.getEvents()) {
                                items.add(eventsSpec);
                                i++;
                            }
                        }

                        // Any existing or appended alert clears the flag, so a header is added
                        // only when every returned alert was inserted ahead of an existing row.
                        addSectionHeader = false;
                    }

                    // A reply that starts below the top of the list is treated as the page for the
                    // first header, so that header entry is removed.
                    if (fromPosition != 0) {
                        // remove list header that we need to reload
                        if (!headerPositions.isEmpty())
                            headerPositions.remove(0);
                    }

                    // Earlier headers move down by insertedItemsCount. The new header at i is the
                    // row just after the last inserted alert, so scrolling there loads from that
                    // row's start time.
                    if (addSectionHeader) {
                        for (int k = 0; k < headerPositions.size(); k++) {
                            headerPositions.set(k, headerPositions.get(k) + insertedItemsCount);
                        }
                        headerPositions.add(i);
                    }
                }
                // Any reply shorter than the default limit, including an empty one, sets the flag.
                // Nothing after onCreateView clears it.
                if (queryResult.getAlerts().size() < AlertsSpec.getDefaultLimit())
                    endReached = true;

                updateEmptyState();

                lRefresh.endRefreshing();
                loading = false;

            }
        };

        // Receives the AlertsSaveRequest reply. Failures are reported through NetworkErrorHandler
        // and a toast; loading and the spinner are left to alertsRequestListener.
        eventsRequestListener = new RequestListener<AlertsResponse>() {
            @Override
            public void onRequestFailure(SpiceException spiceException) {
                if (!isAdded()) return;
                NetworkErrorHandler.handleSpiceException(spiceException, getActivity(), "");
                Toast.makeText(getActivity(), spiceException.getMessage(), Toast.LENGTH_LONG).show();
            }

            @Override
            public void onRequestSuccess(AlertsResponse alertsResponse) {
                onAlertsResponse(alertsResponse);
            }

            public void onAlertsResponse(AlertsResponse alertsResponse) {

            }
        };

    }

    /**
     * The mark-all button is only hidden here, never shown. A non-empty list is fully redrawn,
     * then scrolled to pendingScrollPosition when it lies from 0 to items.size() - 1.
     */
    private void updateEmptyState() {

        if (items == null || items.size() == 0) {
            noAlert.setVisibility(View.VISIBLE);
            btnViewedAll.setVisibility(View.GONE);
            lRefresh.setVisibility(View.GONE);
        } else {
            noAlert.setVisibility(View.GONE);
            lRefresh.setVisibility(View.VISIBLE);
            if (adapter != null) {
                adapter.notifyDataSetChanged();
                if (pendingScrollPosition >= 0 && pendingScrollPosition < items.size()) {
                    rvAlerts.scrollToPosition(pendingScrollPosition);
                }
            }
        }
    }

    @Override
    public void onResume() {

        // A null vehicle passes a null photo to loadImageInto.
        MapIconUtils.loadImageInto(ivVehiclePhoto, vehicle != null ? vehicle.getPhoto() : null);

        AnalyticsTracker.trackScreenView(getActivity(), "Alerts Screen");
        // The 10 ms post runs the load after the resume pass. Coming back from trip detail with
        // rows present rebuilds in place; otherwise beginRefreshing lets the refresh delegate load
        // from now.
        if (!items.isEmpty() && refreshOnResume) {
            lRefresh.postDelayed(() -> {
                refreshOnResume = false;
                reloadKeepingPosition();
            }, 10);
        } else {
            lRefresh.postDelayed(() -> lRefresh.beginRefreshing(), 10);
        }

        if (getActivity() instanceof DriverActivity) {
            ((DriverActivity) getActivity()).initPreferences();
        }
        super.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // onCreate reads these keys after the arguments, so they take precedence there.
        outState.putLong("_id", vehicleId);
        outState.putString("time_zone_offset", timeZoneOffset);
        super.onSaveInstanceState(outState);
    }

}
