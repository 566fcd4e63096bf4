/*
 * Lists a vehicle's past maintenance records in a pull-to-refresh list. onViewCreated reads the
 * vehicle id from the "_id" argument, builds the adapter with the vehicle's displayed mileage, and
 * starts loadPastMaintenances. A pull asks the host activity to fetch maintenances, and the
 * refresh spinner is ended from that callback. A reply with no error message fills the adapter and
 * switches between the list and an empty-state text.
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
import com.obromex.dd.networking.model.Vehicle;
import com.obromex.dd.networking.responses.MaintenanceResponse;
import com.obromex.ubi.adapters.PastMaintenancesAdapter;
import com.obromex.ubi.customviews.BGARefreshLayoutWithHolder;
import com.obromex.ubi.utils.AnalyticsTracker;
import com.obromex.ubi.utils.NetworkErrorHandler;
import com.octo.android.robospice.SpiceManager;
import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.listener.RequestListener;
import com.selective.drive.R;

public class PastMaintenancesFragment extends Fragment {

    private SpiceManager spiceManager;
    private PastMaintenancesAdapter adapter;
    private BGARefreshLayoutWithHolder refreshLayout;
    private TextView emptyText;
    private long vehicleId;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_past_maintenances, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // getLong without a default gives 0 when "_id" is missing.
        vehicleId = getArguments().getLong("_id");

        emptyText = (TextView) view.findViewById(R.id.no_maintenance);
        refreshLayout = (BGARefreshLayoutWithHolder) view.findViewById(R.id.lRefresh);
        refreshLayout.setDelegate(new BGARefreshLayout.BGARefreshLayoutDelegate() {
            @Override
            public void onBGARefreshLayoutBeginRefreshing(BGARefreshLayout layout) {
                if (getActivity() != null) {
                    ((MaintenanceActivity) getActivity()).fetchMaintenances(() -> refreshLayout.endRefreshing());
                }
            }

            @Override
            public boolean onBGARefreshLayoutBeginLoadingMore(BGARefreshLayout layout) {
                // Returning false declines load-more, so only pull-to-refresh is offered.
                return false;
            }
        });

        RecyclerView recycler = (RecyclerView) view.findViewById(R.id.rvPastServices);
        recycler.setLayoutManager(new LinearLayoutManager(getActivity()));
        Vehicle vehicle = ((MaintenanceActivity) getActivity()).getVehicle();
        // When the activity has no vehicle, the adapter is given 0 as the mileage.
        adapter = new PastMaintenancesAdapter(getActivity(), vehicle != null ? vehicle.getCarMileageDisplay() : 0);
        recycler.setAdapter(adapter);

        spiceManager = ((MainActivity) getActivity()).spiceManager;

        loadPastMaintenances();
    }

    public void loadPastMaintenances() {
        spiceManager.execute(new MaintenanceRequest(vehicleId, Maintenance.MaintenanceTiming.PAST),
                new RequestListener() {
                    @Override
                    public void onRequestFailure(SpiceException spiceException) {
                        NetworkErrorHandler.handleSpiceException(spiceException, getActivity(), "");
                    }

                    @Override
                    public void onRequestSuccess(Object result) {
                        onMaintenancesLoaded((MaintenanceResponse) result);
                    }

                    public void onMaintenancesLoaded(MaintenanceResponse response) {
                        // A null or empty error message means success. Any other message is shown
                        // as a toast, and the list is left as it was.
                        if (TextUtils.isEmpty(response.getModel().getErrorMessage())) {
                            // isAdded guards only the adapter update; the refresh layout and the
                            // empty text below are updated either way.
                            if (isAdded()) adapter.setMaintenances(response.getMaintenances());
                            refreshLayout.endRefreshing();
                            // A null list is treated like an empty one: the empty text is shown
                            // and the whole refresh layout is hidden.
                            if (response.getMaintenances() == null ||
                                    response.getMaintenances().size() == 0) {
                                emptyText.setVisibility(View.VISIBLE);
                                refreshLayout.setVisibility(View.GONE);
                            } else {
                                emptyText.setVisibility(View.GONE);
                                refreshLayout.setVisibility(View.VISIBLE);
                            }
                        } else {
                            Toast.makeText(getActivity(), response.getModel().getErrorMessage(), Toast.LENGTH_LONG).show();
                        }
                    }
                });
    }

    @Override
    public void onResume() {
        super.onResume();
        // Sent on every resume, so each return to this tab records another event.
        AnalyticsTracker.trackEvent(getActivity(), "Past Services tab click");
    }
}
