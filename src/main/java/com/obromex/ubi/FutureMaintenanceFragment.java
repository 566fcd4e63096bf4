/*
 * Lists upcoming maintenance items for one record in a pull-to-refresh RecyclerView, and switches
 * to an empty-state text when there are none. It borrows the host activity's SpiceManager, so it
 * expects a MainActivity host for loading and a MaintenanceActivity host for refreshing. The list
 * loads once on view creation. A pull asks the activity to fetch maintenances and ends the refresh
 * animation in that callback. loadFutureMaintenances is public and can be run again.
 */
package com.obromex.ubi;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import cn.bingoogolapple.refreshlayout.BGARefreshLayout;
import com.obromex.dd.request.MaintenanceRequest;
import com.obromex.dd.networking.model.Maintenance;
import com.obromex.dd.networking.responses.MaintenanceResponse;
import com.obromex.ubi.adapters.FutureMaintenancesAdapter;
import com.obromex.ubi.customviews.BGARefreshLayoutWithHolder;
import com.obromex.ubi.utils.AnalyticsTracker;
import com.obromex.ubi.utils.NetworkErrorHandler;
import com.octo.android.robospice.SpiceManager;
import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.listener.RequestListener;
import com.selective.drive.R;

public class FutureMaintenanceFragment extends Fragment {
    /**
     * Holds the host activity's manager, assigned in onViewCreated. This fragment never starts or
     * stops it.
     */
    private SpiceManager spiceManager;
    private BGARefreshLayoutWithHolder refreshLayout;
    private TextView emptyView;
    private FutureMaintenancesAdapter adapter;
    /**
     * Record whose future maintenances are listed, read from the "_id" argument.
     */
    private long recordId;

    public FutureMaintenanceFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_future_maintenances, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        recordId = getArguments().getLong("_id");
        emptyView = (TextView) view.findViewById(R.id.no_maintenance);
        refreshLayout = (BGARefreshLayoutWithHolder) view.findViewById(R.id.lRefresh);
        // A pull asks the host to fetch, and the spinner ends only when the host runs the
        // completion callback. Load-more is turned off by returning false.
        refreshLayout.setDelegate(new BGARefreshLayout.BGARefreshLayoutDelegate() {
            @Override
            public void onBGARefreshLayoutBeginRefreshing(BGARefreshLayout layout) {
                ((MaintenanceActivity)getActivity()).fetchMaintenances(() -> FutureMaintenanceFragment.this.refreshLayout.endRefreshing());
            }

            @Override
            public boolean onBGARefreshLayoutBeginLoadingMore(BGARefreshLayout layout) {
                return false;
            }
        });
        RecyclerView servicesList = (RecyclerView) view.findViewById(R.id.rvFutureServices);
        servicesList.setLayoutManager(new LinearLayoutManager(getActivity()));
        adapter = new FutureMaintenancesAdapter(getActivity());
        servicesList.setAdapter(adapter);

        if (getActivity() != null) {
            spiceManager = ((MainActivity)getActivity()).spiceManager;
        }
        // The first load runs on every view creation, after the adapter and the manager reference
        // are in place.
        loadFutureMaintenances();
    }

    public void loadFutureMaintenances() {
        spiceManager.execute(new MaintenanceRequest(recordId, Maintenance.MaintenanceTiming.FUTURE), new RequestListener() {
            @Override
            public void onRequestSuccess(Object o) {
                handleResponse((MaintenanceResponse)o);
            }

            @Override
            public void onRequestFailure(SpiceException spiceException) {
                NetworkErrorHandler.handleSpiceException(spiceException, getContext(), "");
            }

            public void handleResponse(MaintenanceResponse maintenanceResponse) {
                if (TextUtils.isEmpty(maintenanceResponse.getModel().getErrorMessage())) {
                    // isAdded skips the adapter update when the response arrives after the
                    // fragment is detached. The visibility changes below still run.
                    if (isAdded()) {
                        adapter.setMaintenances(maintenanceResponse.getMaintenances());
                    }
                    refreshLayout.endRefreshing();
                    // A null list and an empty list both count as none: zero items hides the
                    // refresh layout with its list and shows the no-maintenance text.
                    if (maintenanceResponse.getMaintenances() == null || maintenanceResponse.getMaintenances().size() == 0) {
                        emptyView.setVisibility(View.VISIBLE);
                        refreshLayout.setVisibility(View.GONE);
                    } else {
                        emptyView.setVisibility(View.GONE);
                        refreshLayout.setVisibility(View.VISIBLE);
                    }
                } else if (getActivity() != null) {
                    Toast.makeText(getActivity(), maintenanceResponse.getModel().getErrorMessage(), Toast.LENGTH_LONG).show();
                }
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // The tab event is logged on every resume.
        AnalyticsTracker.trackEvent(getActivity(), "Future Services tab click");
    }
}
