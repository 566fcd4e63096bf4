/*
 * Hosts the score screen for one vehicle. It has four tabs, each a child fragment given the
 * vehicle id under "_id", and a bottom bar switches between them. onCreate builds four data
 * managers that the child fragments can reach through the getters; the managers are started in
 * onCreate and onResume and stopped in onPause. The tab widget is enabled only while the fragment
 * is resumed. showEmptyState and showMainState each hide the progress view and show one of the two
 * content views, which onCreateView starts hidden.
 */
package com.obromex.ubi;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.obromex.dd.UBIApplication;
import com.obromex.dd.networking.datamanager.ItemDataManager;
import com.obromex.dd.networking.datamanager.ScoreDataManager;
import com.obromex.dd.networking.datamanager.SignificantTripsDataManager;
import com.obromex.dd.networking.datamanager.TripTrendingDataManager;
import com.obromex.dd.networking.model.Vehicle;
import com.obromex.ubi.customviews.ObroMexFragmentTabHost;
import com.obromex.ubi.fragments.ScoreStatusFragment;
import com.obromex.ubi.fragments.SignificantTripsFragment;
import com.obromex.ubi.fragments.TripStatsFragment;
import com.obromex.ubi.fragments.TripTrendingFragment;
import com.obromex.ubi.utils.MapIconUtils;
import com.obromex.ubi.widget.SelctedLineareLayout;
import com.selective.drive.R;

public class ScoreFragment extends Fragment {

    private ObroMexFragmentTabHost tabHost;
    private ScoreDataManager scoreManager;
    private SignificantTripsDataManager significantTripsManager;
    private ItemDataManager tripStatisticsManager;
    private TripTrendingDataManager tripTrendingManager;
    /**
     * Taken from the "_id" argument, or 0 when there are no arguments; all four managers are built
     * with this value.
     */
    private long vehicleId;
    /**
     * Read from the host activity in onCreateView and used by updateViews on each resume.
     */
    private Vehicle vehicle;

    private ImageView photoImage;
    private TextView nameText;
    private View emptyView;
    private View mainView;
    private View progressView;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            vehicleId = getArguments().getLong("_id", 0);
        }
        if (getActivity() != null) {
            ((MainActivity) getActivity()).setTitleText(getString(R.string.your_score));
        }
        scoreManager = new ScoreDataManager(vehicleId);
        significantTripsManager = new SignificantTripsDataManager(vehicleId);
        tripTrendingManager = new TripTrendingDataManager(vehicleId);
        // The managers must exist before startRequests runs and before any child tab reads them
        // through the getters.
        tripStatisticsManager = new ItemDataManager(vehicleId);

        // Requests start in onCreate and again in every onResume, so startRequests is called twice on the
        // first display.
        startRequests();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        FrameLayout v = (FrameLayout) inflater.inflate(R.layout.fragment_score, container, false);

        if (getActivity() != null) {
            ((MainActivity) getActivity()).setTitleText(getString(R.string.SCORE));
        }

        // The host activity must be a MainActivity for this cast to succeed.
        vehicle = ((MainActivity) getActivity()).getVehicle();

        emptyView = v.findViewById(R.id.score_empty);
        mainView = v.findViewById(R.id.main_view);
        progressView = v.findViewById(R.id.progress_score_bar);

        // Both content views start hidden, so only the progress view shows until showEmptyState or
        // showMainState is called.
        mainView.setVisibility(View.GONE);
        emptyView.setVisibility(View.GONE);

        photoImage = (ImageView) v.findViewById(R.id.imagePhoto);
        nameText = (TextView) v.findViewById(R.id.tvName);

        setupTabs(v);

        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
        startRequests();
        updateViews();
        // Tabs can be switched only while the fragment is resumed; onPause disables them again.
        tabHost.getTabWidget().setEnabled(true);
    }

    private void updateViews() {
        nameText.setText(vehicle.getDisplayName());
        MapIconUtils.loadImageInto(photoImage, vehicle.getPhoto());
    }

    @Override
    public void onPause() {
        super.onPause();
        // Every manager started in onResume is stopped here, so no manager keeps running while the
        // fragment is paused.
        scoreManager.stop();
        significantTripsManager.stop();
        tripStatisticsManager.stop();
        tripTrendingManager.stop();
        tabHost.getTabWidget().setEnabled(false);
    }

    public SignificantTripsDataManager getSignificantTripsManager() {
        return significantTripsManager;
    }

    public TripTrendingDataManager getTripTrendingManager() {
        return tripTrendingManager;
    }

    public ItemDataManager getTripStatisticsManager() {
        return tripStatisticsManager;
    }

    public ScoreDataManager getScoreManager() {
        return scoreManager;
    }

    public void showEmptyState() {
        progressView.setVisibility(View.GONE);
        mainView.setVisibility(View.GONE);
        emptyView.setVisibility(View.VISIBLE);
    }

    public void showMainState() {
        progressView.setVisibility(View.GONE);
        emptyView.setVisibility(View.GONE);
        mainView.setVisibility(View.VISIBLE);
    }

    /**
     * Every tab gets the same vehicle id, so each child fragment reads it from "_id".
     */
    private void addTab(String title, Class<?> clss) {
        Bundle args = new Bundle();
        args.putLong("_id", vehicleId);
        tabHost.addTab(title, clss, args);
    }

    private void setupTabs(View view) {
        tabHost = new ObroMexFragmentTabHost(getActivity());
        // The tab host is created in code, and its child fragments are managed by this fragment's
        // child fragment manager in the view with id content.
        tabHost.setup(getActivity(), getChildFragmentManager(), R.id.content);

        addTab(getVehicleTitle(), ScoreStatusFragment.class);
        addTab(getString(R.string.significant), SignificantTripsFragment.class);
        addTab(getString(R.string.trip_trending), TripTrendingFragment.class);
        addTab(getString(R.string.trip_statistics), TripStatsFragment.class);

        tabHost.buildTabs();

        // The title bar shows the id of the selected tab.
        tabHost.setOnTabChangedListener((tabId) -> ((MainActivity) getActivity()).setTitleText(tabId));
        tabHost.setCurrentTabByPosition(0);

        SelctedLineareLayout bottomBar = (SelctedLineareLayout) view.findViewById(R.id.bottom_bar_layout);
        // Bottom bar positions map to tab positions in the order the tabs were added, so position
        // 0 is the vehicle score tab.
        bottomBar.setOnItemSelectListener((position, itemView, parentView) ->
                tabHost.setCurrentTabByPosition(position));
        bottomBar.setselected(0);
    }

    /**
     * Compares the stored "vehicle_id" preference with this fragment's vehicle id. Example: both
     * 42 gives your_score, while stored 42 and shown 7 gives driver_score. With no stored value
     * the preference reads 0, which matches only a vehicle id of 0.
     */
    private String getVehicleTitle() {
        long vehicleID = UBIApplication.getPreferences().getLong(
                "vehicle_id",
                0);
        if (vehicleID == vehicleId) {
            return getString(R.string.your_score);
        } else {
            return getString(R.string.driver_score);
        }
    }

    private void startRequests() {
        scoreManager.start(getActivity());
        significantTripsManager.start(getActivity());
        tripTrendingManager.start(getActivity());
        tripStatisticsManager.start(getActivity());
    }

}
