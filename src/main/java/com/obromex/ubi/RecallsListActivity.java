/*
 * Shows the factory recalls for one vehicle as a swipeable list with a current section and a
 * history section. The vehicle id comes from saved state or the launching intent. A vehicle
 * request fills the name and photo at the top. Refreshing runs initPreferences, which fetches the
 * recalls with a fallback request and rebuilds the shared items list. RecallsAdapter reads that
 * same list to decide, for each position, whether to show a section header or a recall row. A
 * row's delete button sends a request and then reloads, and tapping a row opens RecallActivity
 * with the vehicle id and the recall.
 */
package com.obromex.ubi;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import cn.bingoogolapple.refreshlayout.BGARefreshLayout;

import com.daimajia.swipe.SwipeLayout;
import com.daimajia.swipe.adapters.RecyclerSwipeAdapter;
import com.obromex.dd.request.RecallRequest;
import com.obromex.dd.request.VehicleRequest;
import com.obromex.dd.networking.model.Recall;
import com.obromex.dd.networking.model.Vehicle;
import com.obromex.dd.networking.request.ExtraRequest;
import com.obromex.dd.networking.request.FetchVehicleRequest;
import com.obromex.dd.networking.responses.RecallResponse;
import com.obromex.ubi.customviews.BGARefreshLayoutWithHolder;
import com.obromex.ubi.customviews.DividerItemDecoration;
import com.obromex.ubi.utils.AnalyticsTracker;
import com.obromex.ubi.utils.MapIconUtils;
import com.obromex.ubi.utils.NetworkErrorHandler;
import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.listener.RequestListener;
import com.selective.drive.R;

import java.util.ArrayList;

public class RecallsListActivity extends MainActivity{

    private RecallsAdapter adapter;
    // Section keys ("current"/"history") as Strings, each followed by its Recall items
    private ArrayList<Object> items;
    /**
     * Stays 0 when neither saved state nor the intent carries "_id". onSaveInstanceState writes it
     * back, so a recreated activity queries the same vehicle.
     */
    private long vehicleId = 0;
    private BGARefreshLayoutWithHolder refreshLayout;
    private TextView noDataView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.activity_recalls_list);
        super.onCreate(savedInstanceState);
        setTitleText(getString(R.string.title_recall_notice));
        items = new ArrayList<>();
        // Saved state takes precedence over the intent, so the id read after recreation is the
        // saved one.
        if (savedInstanceState != null){
            vehicleId = savedInstanceState.getLong("_id");
        }else if (getIntent() != null){
            vehicleId = getIntent().getLongExtra("_id", 0);
        }

        findViewById(R.id.btnTimePeriod).setVisibility(View.GONE);
        refreshLayout = (BGARefreshLayoutWithHolder)findViewById(R.id.lRefresh);

        RecyclerView recyclerView = (RecyclerView)findViewById(R.id.rvRecalls);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.addItemDecoration(new DividerItemDecoration(this, R.color.white, 1));
        adapter = new RecallsAdapter();
        noDataView = (TextView)findViewById(R.id.tvNoData);
        recyclerView.setAdapter(adapter);

        // This request only fills the name and photo at the top. A failure is ignored and leaves
        // those views untouched.
        spiceManager.execute(new VehicleRequest(this.vehicleId), new RequestListener<Vehicle>() {
                    @Override
                    public void onRequestFailure(SpiceException spiceException) {
                    }

                    @Override
                    public void onRequestSuccess(final Vehicle vehicle) {
                        handleVehicle(vehicle);
                    }

                    void handleVehicle(final Vehicle vehicle) {
                        // The name and photo below are read back through getVehicle(), not from
                        // the vehicle parameter, so this call comes first.
                        RecallsListActivity.this.setCrashDataVehicle(vehicle);

                        ((TextView) RecallsListActivity.this.findViewById(R.id.tvName)).setText(RecallsListActivity.this.getVehicle().getDisplayName());
                        MapIconUtils.loadImageInto((ImageView) RecallsListActivity.this.findViewById(R.id.imagePhoto), RecallsListActivity.this.getVehicle().getPhoto());
                    }

                });

        // Pull-to-refresh runs initPreferences. Returning false from the load-more callback
        // declines paging, because the recalls arrive as one whole response.
        refreshLayout.setDelegate(new BGARefreshLayout.BGARefreshLayoutDelegate() {
            @Override
            public void onBGARefreshLayoutBeginRefreshing(BGARefreshLayout refreshLayout) {
                initPreferences();
            }

            @Override
            public boolean onBGARefreshLayoutBeginLoadingMore(BGARefreshLayout refreshLayout) {
                return false;
            }
        });
    }
    /**
     * Shows the refreshing indicator, then asks for recalls with FetchVehicleRequest. If that
     * fails, RecallRequest is tried once. When both fail, only the indicator is stopped and the
     * list keeps its old rows. Either success goes through handleRecallResponse.
     */
    private void initPreferences() {
        refreshLayout.beginRefreshing();
        spiceManager.execute(new FetchVehicleRequest(vehicleId), new RequestListener<RecallResponse>() {
            @Override
            public void onRequestFailure(SpiceException spiceException) {
                // Retry with the second recalls request when the first one fails
                spiceManager.execute(new RecallRequest(vehicleId), new RequestListener<RecallResponse>() {
                    @Override
                    public void onRequestFailure(SpiceException spiceException) {
                        refreshLayout.endRefreshing();
                    }

                    @Override
                    public void onRequestSuccess(RecallResponse recallResponse) {
                        handleRecallResponse(recallResponse);
                    }
                });
            }

            @Override
            public void onRequestSuccess(RecallResponse recallResponse) {
                handleRecallResponse(recallResponse);
            }
        });
    }
    /**
     * Rebuilds the list before ending the refresh, so the indicator goes away only after the new
     * rows are in place.
     */
    private void handleRecallResponse(RecallResponse recallResponse) {
        showRecalls(recallResponse);
        refreshLayout.endRefreshing();
    }

    /**
     * Does nothing when the response has no recall spec, so the previous rows remain. Otherwise
     * each non-empty section adds its key string followed by its recalls. For example, two current
     * recalls and one history recall give items = ["current", c1, c2, "history", h1]: five
     * entries, with headers at positions 0 and 3.
     */
    private void showRecalls(RecallResponse recallResponse){
        if (recallResponse.getRecallSpec() != null){
            items.clear();
            if (recallResponse.getRecallSpec().getCurrentRecalls() != null && recallResponse.getRecallSpec().getCurrentRecalls().size() > 0){
                items.add("current");
                items.addAll(recallResponse.getRecallSpec().getCurrentRecalls());
            }
            if (recallResponse.getRecallSpec().getHistoryRecalls() != null && recallResponse.getRecallSpec().getHistoryRecalls().size() > 0) {
                items.add("history");
                items.addAll(recallResponse.getRecallSpec().getHistoryRecalls());
            }
            adapter.notifyDataSetChanged();

            // An empty list shows the no-current-recalls message, and a list with current recalls
            // hides it. When only history recalls exist, the message keeps whatever visibility it
            // had before.
            if (items.size() == 0){
                noDataView.setVisibility(View.VISIBLE);
                noDataView.setText(getString(R.string.Recalls_no_current_recalls_message));
            }else if (recallResponse.getRecallSpec().getCurrentRecalls() != null && recallResponse.getRecallSpec().getCurrentRecalls().size() > 0){
                noDataView.setVisibility(View.GONE);
            }
        }
    }

    @Override
    protected void onResume(){
        // Begins a refresh on every resume, including the first one after onCreate. onCreate
        // itself starts no recall request.
        refreshLayout.beginRefreshing();
        AnalyticsTracker.trackScreenView(this, "Factory Recalls Screen");
        super.onResume();
    }

    @Override
    public void onBackPressed(){
        super.onBackPressed();
        // The slide runs opposite to the one used when a row opens RecallActivity.
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
    }
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        outState.putLong("_id", vehicleId);
        super.onSaveInstanceState(outState);
    }

    /**
     * Renders the shared items list: String entries become section headers and Recall entries
     * become rows whose swipe reveals a delete button.
     */
    class RecallsAdapter extends RecyclerSwipeAdapter<RecyclerView.ViewHolder> {

        /**
         * These are the values getItemViewType returns. itemType (1) is given to String section
         * keys and inflates the header layout; headerType (0) is given to Recall rows and inflates
         * the row layout.
         */
        final int headerType = 0;
        final int itemType = 1;
        final LayoutInflater inflater;

        private RecallsAdapter() {
            inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            if (viewType == itemType){
                View v = inflater.inflate(R.layout.recall_list_header, parent, false);
                return new HeaderViewHolder(v);
            }else {
                View v = inflater.inflate(R.layout.recall_list_item, parent, false);
                return new RecallViewHolder(v);
            }
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder v, int position) {
            // Compares against the same constant as onCreateViewHolder, so each holder is cast to
            // the class that was created for that type.
            if (getItemViewType(position) == itemType){
                bindHeader((HeaderViewHolder)v, position);
            }else {
                bindRecallItem((RecallViewHolder) v, position);
            }
        }

        @Override
        public int getItemCount() {
            // Reads the activity's list directly, so every change to items must be followed by a
            // notify call on this adapter.
            return items.size();
        }

        @Override
        public int getItemViewType(int position) {
            // Only the element's class picks the type, so items must hold only Strings and
            // Recalls. Any other object would be bound as a recall row and fail the cast.
            if (items.get(position) instanceof String){
                return itemType;
            }else {
                return headerType;
            }
        }

        @Override
        public int getSwipeLayoutResourceId(int position) {
            // Every row reports the same id, lSwipe, which is the SwipeLayout id that
            // RecallViewHolder looks up.
            return R.id.lSwipe;
        }

        private void bindRecallItem(RecallViewHolder holder, int position) {
            final Recall item = (Recall) items.get(position);
            holder.codeView.setText(item.getCode());
            holder.descriptionView.setText(item.getDescription());
            // Holders are recycled, so a row left open by an earlier binding is closed and its
            // swipe flag is reset. History recalls cannot be swiped, so only current recalls
            // expose the delete button.
            holder.swipeLayout.close();
            if (item.getType().equals("history")) {
                holder.swipeLayout.setSwipeEnabled(false);
            } else {
                holder.swipeLayout.setSwipeEnabled(true);
            }

            // Both listeners are set again on every bind, so they always capture the Recall now
            // shown in this holder.
            holder.contentView.setOnClickListener(v -> {
                Intent intent = new Intent(RecallsListActivity.this, RecallActivity.class);
                intent.putExtra("_id", vehicleId);
                intent.putExtra("recallInfo", item);
                startActivity(intent);
                overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
            });

            holder.deleteButton.setOnClickListener(v -> {
                // The button is disabled while the request is in flight, so repeated taps do not
                // send duplicates. It is enabled again on failure and on success.
                holder.deleteButton.setEnabled(false);
                spiceManager.execute(new ExtraRequest(getVehicle().getVehicleId(), item.getId()), new RequestListener<String>() {
                    @Override
                    public void onRequestFailure(SpiceException spiceException) {
                        holder.deleteButton.setEnabled(true);
                        NetworkErrorHandler.handleSpiceException(spiceException, RecallsListActivity.this, "");
                    }

                    @Override
                    public void onRequestSuccess(String s) {
                        handleRemoveResponse(s);
                    }

                    // Starts a reload from the server and also removes the deleted Recall locally
                    // (the first equal entry), so the row disappears before the reload answers.
                    void handleRemoveResponse(final String body){
                        RecallsListActivity.this.initPreferences();
                        holder.deleteButton.setEnabled(true);
                        RecallsListActivity.this.items.remove(item);
                        final RecallsAdapter arrayListAdapter = RecallsListActivity.RecallsAdapter.this;
                        arrayListAdapter.notifyDataSetChanged();
                    }
                });
            });
        }

        private void bindHeader(HeaderViewHolder headerHolder, int position) {
            // Any key other than "current" gets the history colour and title.
            if (items.get(position).equals("current")){
                headerHolder.headerView.setBackgroundColor(ContextCompat.getColor(RecallsListActivity.this,R.color.RecallsList_header));
                headerHolder.titleView.setText(getString(R.string.Recalls_header_current));
            }else {
                headerHolder.headerView.setBackgroundColor(ContextCompat.getColor(RecallsListActivity.this,R.color.blue));
                headerHolder.titleView.setText(getString(R.string.Recalls_header_history));
            }
        }
    }

    /**
     * Looks up the views of one recall row once, when the holder is created, so binding only sets
     * values and listeners.
     */
    class RecallViewHolder extends RecyclerView.ViewHolder {

        final SwipeLayout swipeLayout;
        final View contentView;
        final TextView codeView;
        final TextView descriptionView;
        final Button deleteButton;

        private RecallViewHolder(View itemView) {
            super(itemView);
            contentView = itemView.findViewById(R.id.lContent);
            codeView = (TextView) itemView.findViewById(R.id.tvCode);
            descriptionView = (TextView) itemView.findViewById(R.id.tvDescription);
            deleteButton = (Button) itemView.findViewById(R.id.btnDelete);
            swipeLayout = (SwipeLayout) itemView.findViewById(R.id.lSwipe);
        }
    }

    /**
     * Keeps the title and the coloured container of a section header, both set per key in
     * bindHeader.
     */
    class HeaderViewHolder extends RecyclerView.ViewHolder {

        final View headerView;
        final TextView titleView;

        private HeaderViewHolder(View itemView) {
            super(itemView);
            titleView = (TextView) itemView.findViewById(R.id.tvTitle);
            headerView = itemView.findViewById(R.id.llRecallHeader);
        }
    }
}
