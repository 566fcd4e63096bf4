/*
 * Shows a vehicle's health alerts as a pull-to-refresh list with an active section and a historic
 * section. onCreate resolves the vehicle id, attaches the inner AlertsAdapter to the RecyclerView
 * and fetches the vehicle to fill the name and photo header. Each resume and each pull gesture
 * calls buildMenuItems. It asks ProfileRequest2 for the alerts and falls back to
 * HealthAlertRequest when that fails. showAlerts flattens the response into the shared items list
 * of header strings, alert objects and placeholders, and the adapter picks a row type for each
 * entry by its runtime class.
 */
package com.obromex.ubi;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.bingoogolapple.refreshlayout.BGARefreshLayout;

import com.obromex.dd.request.HealthAlertRequest;
import com.obromex.dd.request.VehicleRequest;
import com.obromex.dd.networking.model.HealthAlertItem;
import com.obromex.dd.networking.model.Vehicle;
import com.obromex.dd.networking.request.ProfileRequest2;
import com.obromex.dd.networking.responses.HealthAlertResponse;
import com.obromex.ubi.customviews.BGARefreshLayoutWithHolder;
import com.obromex.ubi.utils.AnalyticsTracker;
import com.obromex.ubi.utils.MapIconUtils;
import com.obromex.ubi.utils.RelativeTimeUtils;
import com.obromex.ubi.utils.ViewAnimations;
import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.listener.RequestListener;
import com.selective.drive.R;

import java.util.ArrayList;

public class VehicleHealthAlertsActivity extends MainActivity {

    /**
     * Id of the vehicle whose alerts are shown. It is 0 when neither saved state nor the launching
     * intent supplies one. It is sent with every request and saved under "_id" across recreation.
     */
    private long vehicleId = 0;
    private TextView noDataView;
    private BGARefreshLayoutWithHolder refreshLayout;
    /**
     * Flat row model shared with AlertsAdapter. String entries are section headers,
     * HealthAlertItem entries are alert rows, and any other object (the Integer 0 that showAlerts
     * adds) is an empty-section row.
     */
    private ArrayList<Object> items;
    private AlertsAdapter adapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The layout is set before super.onCreate, so the base class's onCreate already runs with
        // these views in place.
        setContentView(R.layout.activity_dtc_list);

        super.onCreate(savedInstanceState);
        setTitleText(getString(R.string.title_vehicle_alerts));

        // Saved state wins over the intent, so a recreated activity keeps the id it was showing; a
        // missing extra gives 0.
        if (savedInstanceState != null) vehicleId = savedInstanceState.getLong("_id");
        else if (getIntent() != null) vehicleId = getIntent().getLongExtra("_id", 0);


        items = new ArrayList<>();
        refreshLayout = (BGARefreshLayoutWithHolder) findViewById(R.id.lRefresh);
        noDataView = (TextView) findViewById(R.id.tvNoData);
        RecyclerView rvDTCs = (RecyclerView) findViewById(R.id.rvDTCs);
        rvDTCs.setLayoutManager(new LinearLayoutManager(this));
        adapter = new AlertsAdapter(this);
        rvDTCs.setAdapter(adapter);

        // The time-period button in this layout is hidden on this screen.
        findViewById(R.id.btnTimePeriod).setVisibility(View.GONE);

        // One-off vehicle fetch for the header; it runs only on create, not on each refresh.
        spiceManager.execute(new VehicleRequest(vehicleId), new RequestListener() {
            @Override
            public void onRequestSuccess(final Object o) {
                handleVehicle((Vehicle) o);


            }

            public void handleVehicle(Vehicle vehicle) {
                // The vehicle is handed to the base class first, and the name and photo are then
                // read back through getVehicle().
                setCrashDataVehicle(vehicle);
                ((TextView) findViewById(R.id.tvName)).setText(getVehicle().getDisplayName());
                MapIconUtils.loadImageInto((ImageView) findViewById(R.id.imagePhoto), getVehicle().getPhoto());
            }

            // On failure nothing changes, so the name and photo keep whatever the layout shows.
            @Override
            public void onRequestFailure(SpiceException spiceException) {


            }
        });

        refreshLayout.setDelegate(new BGARefreshLayout.BGARefreshLayoutDelegate() {


            // A pull gesture reruns the same load that onResume starts.
            @Override
            public void onBGARefreshLayoutBeginRefreshing(BGARefreshLayout refreshLayout) {
                buildMenuItems();
            }

            // Returning false declines load-more, so only pull-to-refresh reloads the list.
            @Override
            public boolean onBGARefreshLayoutBeginLoadingMore(BGARefreshLayout refreshLayout) {
                return false;
            }


        });

    }

    @Override
    protected void onResume() {
        // Posted to the refresh layout's queue, so the load starts after the current resume pass
        // rather than inside it. Because it runs on every resume, coming back from another screen
        // reloads the alerts.
        refreshLayout.post(() -> {
            buildMenuItems();
        });
        AnalyticsTracker.trackScreenView(this, "DTC List Screen");
        super.onResume();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // The slide animation is set after super.onBackPressed and replaces the default transition
        // for this exit.
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Same "_id" key that onCreate reads back, so the vehicle survives recreation.
        outState.putLong("_id", vehicleId);
        super.onSaveInstanceState(outState);
    }


    /**
     * One refresh cycle: beginRefreshing() starts the indicator, and every path through the
     * listeners below ends in endRefreshing().
     */
    private void buildMenuItems() {
        refreshLayout.beginRefreshing();



        // ProfileRequest2 is tried first, and its result is cast straight to HealthAlertResponse.
        spiceManager.execute(new ProfileRequest2(vehicleId), new RequestListener() {
            @Override
            public void onRequestSuccess(final Object o) {
                handleResponse((HealthAlertResponse) o);
            }

            @Override
            public void onRequestFailure(SpiceException spiceException) {
                // HealthAlertRequest is sent for the same vehicle only when the first request
                // fails, so a refresh makes at most two requests.
                spiceManager.execute(new HealthAlertRequest(vehicleId), new RequestListener() {
                    @Override
                    public void onRequestSuccess(final Object o) {
                        handleResponse((HealthAlertResponse) o);
                    }

                    @Override
                    public void onRequestFailure(SpiceException spiceException) {
                        // When both requests fail, the indicator stops and the previous rows stay
                        // as they were, since items is untouched.
                        refreshLayout.endRefreshing();
                    }

                    public void handleResponse(HealthAlertResponse alertResponse) {
                        showAlerts(alertResponse);
                        refreshLayout.endRefreshing();
                    }
                });
            }

            public void handleResponse(HealthAlertResponse alertResponse) {
                showAlerts(alertResponse);
                refreshLayout.endRefreshing();
            }
        });
    }

    /**
     * Rebuilds items from scratch in a fixed order: the "active" header, then active alerts or a 0
     * placeholder, then the "inactive" header, then inactive alerts or a 0 placeholder. Example:
     * two active alerts A1 and A2 and no inactive ones give ["active", A1, A2, "inactive", 0],
     * five rows. A response with no health alert object gives ["active", 0, "inactive", 0], so
     * both sections show their empty row.
     */
    private void showAlerts(HealthAlertResponse alertResponse) {
        items.clear();
        ArrayList<HealthAlertItem> activeAlertItems = new ArrayList<>();
        ArrayList<HealthAlertItem> inactiveAlertItems = new ArrayList<>();
        if (alertResponse.getHealthAlert() != null) {

            // Alerts keep their response order within each section; isActive alone decides which
            // section they go to.
            for (HealthAlertItem alert : alertResponse.getHealthAlert().getAlerts()) {
                if (alert.isActive()) activeAlertItems.add(alert);
                else inactiveAlertItems.add(alert);
            }
        }

        items.add("active");

        // The Integer 0 is neither a HealthAlertItem nor a String, so getItemViewType turns it
        // into a TYPE_NO_ITEM row.
        if (activeAlertItems.size() == 0) items.add(0);
        else items.addAll(activeAlertItems);

        items.add("inactive");
        if (inactiveAlertItems.size() == 0) items.add(0);
        else items.addAll(inactiveAlertItems);

        if (items.isEmpty()) {
            noDataView.setVisibility(View.VISIBLE);

        } else {
            noDataView.setVisibility(View.GONE);
        }
        // A full notify is used because the list is rebuilt wholesale rather than edited in place.
        adapter.notifyDataSetChanged();


    }

    /**
     * Reads the activity's items list directly and keeps no copy of it, so whatever showAlerts
     * puts there is shown at the next notify.
     */
    class AlertsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        final Context context;
        final LayoutInflater inflater;
        /**
         * Row type codes returned by getItemViewType and switched on in onCreateViewHolder.
         */
        final int TYPE_ITEM = 0;
        final int TYPE_HEADER = 1;
        final int TYPE_NO_ITEM = 2;

        AlertsAdapter(Context context) {
            this.context = context;
            this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            RecyclerView.ViewHolder vh;
            View v;

            // Any view type other than header or item, which means TYPE_NO_ITEM, gets the no-item
            // layout.
            if (viewType == TYPE_HEADER) {
                v = inflater.inflate(R.layout.health_alerts_list_header, parent, false);
                vh = new HeaderViewHolder(v);
            } else if (viewType == TYPE_ITEM) {
                v = inflater.inflate(R.layout.health_alerts_list_item, parent, false);
                vh = new AlertViewHolder(v);
            } else {
                v = inflater.inflate(R.layout.health_alerts_no_item, parent, false);
                vh = new NoItemViewHolder(v);
            }
            return vh;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            // No-item rows get no binding; their layout is shown as inflated.
            if (getItemViewType(position) == TYPE_HEADER) bindHeader((HeaderViewHolder) holder, position);
            else if (getItemViewType(position) == TYPE_ITEM) bindAlert((AlertViewHolder) holder, position);
        }


        @Override
        public int getItemViewType(int position) {
            if (items.get(position) instanceof HealthAlertItem) return TYPE_ITEM;
            else if (items.get(position) instanceof String) return TYPE_HEADER;
            else return TYPE_NO_ITEM;
        }

        private void bindHeader(HeaderViewHolder holder, int position) {
            // Only the "active" string gets the alerts title with 10dp top padding. "inactive", or
            // any other string, gets the historic title with 30dp top padding to set it apart from
            // the rows above it.
            if (items.get(position).equals("active")) {
                holder.titleView.setPadding(MapIconUtils.dpToPx(VehicleHealthAlertsActivity.this, 20f), MapIconUtils.dpToPx(VehicleHealthAlertsActivity.this, 10f), 0, MapIconUtils.dpToPx(VehicleHealthAlertsActivity.this, 10f));
                holder.titleView.setText(getResources().getString(R.string.title_vehicle_alerts));
            } else {
                holder.titleView.setPadding(MapIconUtils.dpToPx(VehicleHealthAlertsActivity.this, 20f), MapIconUtils.dpToPx(VehicleHealthAlertsActivity.this, 30f), 0, MapIconUtils.dpToPx(VehicleHealthAlertsActivity.this, 10f));
                holder.titleView.setText(getResources().getString(R.string.health_alerts_historic));

            }

        }

        /**
         * Every field is set on each call, because a recycled holder may still carry the state of
         * a dtc or non-dtc row bound earlier.
         */
        private void bindAlert(AlertViewHolder holder, int position) {
            final HealthAlertItem alertItem = (HealthAlertItem) items.get(position);
            // Active alerts get the red icon on light blue, and inactive ones the grey icon on
            // light gray.
            if (alertItem.isActive()) {
                holder.iconView.setImageResource(R.drawable.ic_health_alert_red);
                holder.alertContainer.setBackgroundColor(ContextCompat.getColor(VehicleHealthAlertsActivity.this,R.color.light_blue));
            } else {
                holder.iconView.setImageResource(R.drawable.health_alert_grey);
                holder.alertContainer.setBackgroundColor(ContextCompat.getColor(VehicleHealthAlertsActivity.this,R.color.light_gray));
            }
            // Only alerts of type "dtc" are expandable: the code goes on the main line and the
            // description in a collapsible view below it.
            if (alertItem.getAlertType().equals("dtc")) {
                holder.codeView.setText(alertItem.getCode());
                holder.arrowView.setVisibility(View.VISIBLE);
                // The seen flag lives on the alert object, so an expanded row is still expanded
                // when it is scrolled away and bound again.
                if (alertItem.seen) {
                    holder.descriptionView.setVisibility(View.VISIBLE);
                    ViewAnimations.rotate(holder.arrowView, 90);
                } else {
                    holder.descriptionView.setVisibility(View.GONE);

                }

                // The toggle reads the description's current visibility rather than the flag,
                // flips seen, and animates the description and arrow to match. The listener is
                // replaced on each bind, so it always acts on this row's alert.
                holder.alertContainer.setOnClickListener(v -> {

                    if (holder.descriptionView.getVisibility() == View.VISIBLE) {
                        alertItem.seen = !alertItem.seen;

                        ViewAnimations.collapse(holder.descriptionView);
                        ViewAnimations.rotate(holder.arrowView, 0);
                    } else {
                        alertItem.seen = !alertItem.seen;
                        ViewAnimations.expand(holder.descriptionView);
                        ViewAnimations.rotate(holder.arrowView, 90);

                    }
                });
                holder.descriptionView.setText(alertItem.getDescription());
            } else {
                // Non-dtc alerts show their description as the main line and cannot be clicked.
                // The listener, arrow and description are all cleared because the holder may have
                // shown a dtc row before.
                holder.codeView.setText(alertItem.getDescription());
                holder.alertContainer.setOnClickListener(null);
                holder.arrowView.setVisibility(View.GONE);
                holder.descriptionView.setVisibility(View.GONE);
            }

            // The relative age text is set for both kinds of alert, from the creation time.
            holder.timeAgoView.setText(RelativeTimeUtils.getRelativeTime(alertItem.getCreatedAt(), VehicleHealthAlertsActivity.this));

        }


    }

    /**
     * Holder for section titles; its row view is disabled so it does not act like an alert row.
     */
    class HeaderViewHolder extends RecyclerView.ViewHolder {
        final TextView titleView;
        final LinearLayout headerContainer;

        private HeaderViewHolder(View itemView) {
            super(itemView);
            this.titleView = (TextView) itemView.findViewById(R.id.tvTitle);
            this.headerContainer = (LinearLayout) itemView.findViewById(R.id.dtc_header);
            itemView.setEnabled(false);
        }
    }

    /**
     * Holder for the empty-section row, whose text comes from its layout; it is disabled like the
     * header row.
     */
    class NoItemViewHolder extends RecyclerView.ViewHolder {
        final TextView titleView;

        private NoItemViewHolder(View itemView) {
            super(itemView);
            this.titleView = (TextView) itemView.findViewById(R.id.tvTitle);
            itemView.setEnabled(false);
        }
    }

    /**
     * Views of one alert row, looked up once here so that bindAlert can reuse them on every
     * rebind.
     */
    class AlertViewHolder extends RecyclerView.ViewHolder {
        final TextView codeView, descriptionView, timeAgoView;
        final LinearLayout alertContainer;
        final ImageView iconView, arrowView;

        private AlertViewHolder(View itemView) {
            super(itemView);
            this.codeView = (TextView) itemView.findViewById(R.id.tvCode);
            this.descriptionView = (TextView) itemView.findViewById(R.id.tvDescription);
            this.alertContainer = (LinearLayout) itemView.findViewById(R.id.health_alerts_container);
            this.iconView = (ImageView) itemView.findViewById(R.id.iv_health_alerts);
            this.arrowView = (ImageView) itemView.findViewById(R.id.iv_health_alerts_arrow);
            this.timeAgoView = (TextView) itemView.findViewById(R.id.tvTimeAgo);
        }
    }
}
