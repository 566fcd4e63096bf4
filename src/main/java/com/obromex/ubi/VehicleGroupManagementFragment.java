/*
 * Shows the vehicle groups screen. It has a header card that can be closed for good, a summary of
 * the selected group, a bottom wheel dialog for picking a group, and a list whose adapter lets
 * vehicles be assigned to or removed from groups. Loading is a chain of RoboSpice requests that
 * starts when the refresh layout begins refreshing: a list request, then a message request, then a
 * request whose response fills the vehicles, then one whose response supplies the groups. The last
 * step sorts both lists, links each vehicle to its group ids, picks the selected group and builds
 * a fresh adapter. Each assign or unassign sends the group's whole new vehicle id list.
 */
package com.obromex.ubi;

import android.app.Dialog;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.OvershootInterpolator;
import android.widget.TextView;

import cn.bingoogolapple.refreshlayout.BGARefreshLayout;

import com.obromex.dd.UBIApplication;
import com.obromex.dd.request.GroupListRequest;
import com.obromex.dd.request.LatestLocationRequest;
import com.obromex.dd.networking.request.ListRequest;
import com.obromex.dd.networking.request.MessageRequest;
import com.obromex.dd.networking.request.UpdateVehicleRequest;
import com.obromex.dd.networking.responses.VehicleGroupsResponse;
import com.obromex.dd.networking.responses.VehiclesResponse;
import com.obromex.dd.networking.model.Vehicle;
import com.obromex.dd.networking.model.VehicleGroup;
import com.obromex.ubi.animation.AnimatorCallback;
import com.obromex.ubi.animation.GroupItemAnimator;
import com.obromex.ubi.adapters.VehicleManagementGroupsAdapter;
import com.obromex.ubi.customviews.BGARefreshLayoutWithHolder;
import com.obromex.ubi.customviews.WheelView;
import com.obromex.ubi.utils.AnalyticsTracker;
import com.obromex.ubi.utils.NetworkErrorHandler;
import com.obromex.ubi.utils.ScreenUtils;
import com.obromex.ubi.utils.ViewAnimations;
import com.octo.android.robospice.SpiceManager;
import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.listener.RequestListener;
import com.selective.drive.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

/**
 * One instance handles clicks on the close, add-group and swipe views, and also receives the
 * adapter's assign and unassign callbacks.
 */
public class VehicleGroupManagementFragment extends Fragment implements View.OnClickListener, VehicleManagementGroupsAdapter.GroupAssignListener {

    /**
     * Refilled in place from the vehicle response on each load and handed to every new adapter;
     * setGroups sorts it and sets each vehicle's group ids.
     */
    private final List<Vehicle> vehicles = new ArrayList<>();
    /**
     * Cleared and refilled only in setGroups; wheel indexes and selectGroup index into this list.
     */
    private final List<VehicleGroup> groups = new ArrayList<>();
    /**
     * Null until the first successful groups load. While null, that load builds the wheel and
     * picks the first group; after that the wheel index decides. It is only set once the wheel has
     * been built, so wheelView exists whenever this is non-null.
     */
    private VehicleGroup selectedGroup;
    private View headerView;

    private VehicleManagementGroupsAdapter groupsAdapter;
    private RecyclerView groupRecyclerView;

    private View colorGroupView;
    private TextView teamNameView;
    private TextView teamCountView;
    private BGARefreshLayoutWithHolder refreshLayout;

    private Dialog wheelDialog;
    private WheelView wheelView;
    private LayoutInflater layoutInflater;

    /**
     * Built once in onViewCreated and reused for every list request started by loadGroups.
     */
    private RequestListener<VehiclesResponse> groupsListener;
    /**
     * Borrowed from the hosting MainActivity; stays null if no activity is attached at onCreate,
     * and every request needs it.
     */
    private SpiceManager spiceManager;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps this instance, and so the loaded lists and selected group, across activity
        // recreation, while the views are rebuilt in onViewCreated.
        setRetainInstance(true);
        if (getActivity() != null) {
            // The cast requires the host to be MainActivity; any other host throws
            // ClassCastException here.
            spiceManager = ((MainActivity) getActivity()).spiceManager;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        AnalyticsTracker.trackScreenView(getActivity(), "Groups Screen");
        if (getActivity() != null) {
            ((MainActivity) getActivity()).setTitleText(getString(R.string.MENU_GROUPS));
        }
        final Handler handler = new Handler();
        // Starting the refresh state is how loading begins: the delegate set in initViews answers
        // it with loadGroups. Posting runs it on the main thread shortly after onResume returns
        // rather than inline.
        handler.postDelayed(() -> VehicleGroupManagementFragment.this.setRefreshing(true), 10);
    }

    public VehicleGroupManagementFragment() {
    }

    public static VehicleGroupManagementFragment newInstance() {
        VehicleGroupManagementFragment fragment = new VehicleGroupManagementFragment();
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        layoutInflater = inflater;
        return inflater.inflate(R.layout.fragment_vehicle_group_management, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Order matters: initGroupsListener must run before any refresh can call loadGroups, and
        // updateHeaderVisibility needs headerView from initViews.
        initViews(view);

        initGroupsListener();

        updateHeaderVisibility();
    }

    private void initViews(View view) {
        headerView = view.findViewById(R.id.header);
        headerView.findViewById(R.id.btnClose).setOnClickListener(this);
        ((TextView) headerView.findViewById(R.id.header_title)).setText(getResources().getString(R.string.vehicleGroupManagement_header_title));
        ((TextView) headerView.findViewById(R.id.header_body)).setText(getString(R.string.vehicleGroupManagement_header_body));

        colorGroupView = view.findViewById(R.id.color_group);
        teamNameView = ((TextView) view.findViewById(R.id.tv_team_name));
        teamCountView = ((TextView) view.findViewById(R.id.tv_team_count));
        View addGroup = view.findViewById(R.id.add_group);
        View lSwipe = view.findViewById(R.id.lSwipe);
        lSwipe.setOnClickListener(this);

        refreshLayout = (BGARefreshLayoutWithHolder) view.findViewById(R.id.lRefresh);
        // Each begin-refreshing event reloads everything through loadGroups; returning false
        // declines load-more.
        refreshLayout.setDelegate(new BGARefreshLayout.BGARefreshLayoutDelegate() {
            @Override
            public void onBGARefreshLayoutBeginRefreshing(BGARefreshLayout refreshLayout) {
                loadGroups();
            }

            @Override
            public boolean onBGARefreshLayoutBeginLoadingMore(BGARefreshLayout refreshLayout) {
                return false;
            }
        });
        // Forwards the item animator's release and refresh events to groupsAdapter as it is when
        // the event fires, which is only set after the first groups load.
        AnimatorCallback callback = new AnimatorCallback() {
            @Override
            public void onReleased() {
                groupsAdapter.onReleased();
            }

            @Override
            public void refresh() {
                groupsAdapter.refresh();
            }
        };
        addGroup.setOnClickListener(this);

        groupRecyclerView = (RecyclerView) view.findViewById(R.id.rvVehicleGroup);
        groupRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        // OvershootInterpolator(1) lets moved and added rows pass their end point slightly before
        // settling; both durations are 200 ms.
        groupRecyclerView.setItemAnimator(new GroupItemAnimator(new OvershootInterpolator(1), callback));
        groupRecyclerView.getItemAnimator().setMoveDuration(200L);
        groupRecyclerView.getItemAnimator().setAddDuration(200L);
    }

    private void loadGroups() {
        // Shows the spinner and starts the chain; the list listener moves on to loadVehicles or,
        // on failure, straight to loadGroupsAndVehicles.
        VehicleGroupManagementFragment.this.setRefreshing(true);
        spiceManager.execute(new ListRequest(), groupsListener);
    }

    private void initGroupsListener() {
        groupsListener = new RequestListener<VehiclesResponse>() {
            @Override
            public void onRequestSuccess(VehiclesResponse vehiclesResponse) {
                handleVehiclesResponse(vehiclesResponse);
            }

            // A response that carries an error message only stops the spinner and loads nothing
            // more. Only a response without one continues into the message and group requests.
            public void handleVehiclesResponse(VehiclesResponse vehiclesResponse) {
                String errorMessage = vehiclesResponse.getModel().getErrorMessage();
                if (!TextUtils.isEmpty(errorMessage)) {
                    setRefreshing(false);
                } else {
                    loadVehicles();
                }
            }

            @Override
            public void onRequestFailure(SpiceException spiceException) {
                // A failed list request is reported but does not stop the chain; the group and
                // vehicle load still runs, skipping the message request.
                NetworkErrorHandler.handleSpiceException(spiceException, VehicleGroupManagementFragment.this.getActivity(), "");
                loadGroupsAndVehicles();
            }
        };
    }

    private void loadVehicles() {
        // Keeps the spinner on during the message request; success continues the chain, failure
        // only stops the spinner.
        refreshLayout.beginRefreshing();
        spiceManager.execute(new MessageRequest(), new RequestListener<VehicleGroupsResponse>() {
            @Override
            public void onRequestSuccess(VehicleGroupsResponse messageResponse) {
                handleMessageResponse(messageResponse);
            }

            @Override
            public void onRequestFailure(SpiceException spiceException) {
                VehicleGroupManagementFragment.this.setRefreshing(false);
            }

            public void handleMessageResponse(VehicleGroupsResponse vehicleGroupsResponse) {
                // The message response content is not read; only its arrival moves on to the next
                // request.
                loadGroupsAndVehicles();
            }
        });
    }

    private void loadGroupsAndVehicles() {
        spiceManager.execute(new GroupListRequest(), new RequestListener<VehiclesResponse>() {
            @Override
            public void onRequestSuccess(VehiclesResponse vehiclesResponse) {
                handleVehiclesResponse(vehiclesResponse);
            }

            @Override
            public void onRequestFailure(SpiceException spiceException) {
                VehicleGroupManagementFragment.this.setRefreshing(false);
            }

            public void handleVehiclesResponse(VehiclesResponse vehiclesResponse) {
                // Replaces the shared vehicle list before the groups arrive, so setGroups can link
                // these vehicles to their groups.
                vehicles.clear();
                vehicles.addAll(vehiclesResponse.getVehicles());
                // Groups come from this nested request; if it fails, the new vehicles stay in the
                // list but the adapter is not rebuilt.
                spiceManager.execute(new LatestLocationRequest(), new RequestListener<VehicleGroupsResponse>() {
                    @Override
                    public void onRequestSuccess(VehicleGroupsResponse vehicleGroupsResponse) {
                        handleGroupsResponse(vehicleGroupsResponse);
                    }

                    @Override
                    public void onRequestFailure(SpiceException spiceException) {
                        setRefreshing(false);
                    }

                    public void handleGroupsResponse(VehicleGroupsResponse vehicleGroupResponse) {
                        setGroups(vehicleGroupResponse.getVehicleGroups());
                        // On the first load with groups the wheel is built; showWheelDialog only
                        // builds the dialog on that first call and shows it on later calls.
                        if (selectedGroup == null && groups.size() > 0) {
                            showWheelDialog(groups);
                        }
                        // First load takes index 0; later loads keep the wheel's index clamped
                        // into range. With 3 groups, wheel index 1 gives groups[1], 5 gives
                        // groups[2] and -1 gives groups[0]. With no groups, selectedGroup keeps
                        // its old value.
                        if (groups.size() > 0 && selectedGroup == null) {
                            selectedGroup = groups.get(0);
                        } else if (groups.size() > 0) {
                            selectedGroup = groups.get(wheelView.getSeletedIndex() >= 0 && wheelView.getSeletedIndex() < groups.size() ? wheelView.getSeletedIndex()
                                    : wheelView.getSeletedIndex() < 0 ? 0 : groups.size() - 1);
                        }
                        updateGroupHeader(selectedGroup);

                        // A new adapter is built on every load over the same shared lists,
                        // replacing the previous one.
                        groupsAdapter = new VehicleManagementGroupsAdapter(getActivity(), vehicles, selectedGroup, groups, VehicleGroupManagementFragment.this);
                        groupRecyclerView.setAdapter(groupsAdapter);
                        groupsAdapter.rebuildItems();
                        setRefreshing(false);
                    }
                });
            }
        });
    }

    /**
     * Null leaves the header unchanged. The color view's background must be a GradientDrawable or
     * the cast throws.
     */
    private void updateGroupHeader(VehicleGroup vehicleGroup) {
        if (vehicleGroup != null) {
            ((GradientDrawable) colorGroupView.getBackground()).setColor(vehicleGroup.getColorInt());
            teamNameView.setText(vehicleGroup.getName());
            // The group's vehicleIds size picks the plural form and is also the format argument.
            teamCountView.setText(String.format(getResources().getQuantityString(R.plurals.group_manager_fragment_vehicle_label,
                    vehicleGroup.getVehicleIds().size(), vehicleGroup.getVehicleIds().size())
                    , vehicleGroup.getVehicleIds().size()));
        }
    }

    private void setGroups(ArrayList<VehicleGroup> vehicleGroups) {
        // An empty group list replaces this screen with the group creation screen. The fm.isStateSaved()
        // check keeps the transaction from being committed while that call reports true.
        // Processing still continues, so groups and vehicles are cleared and rebuilt as empty.
        if (vehicleGroups.size() == 0) {
            FragmentManager fm = getFragmentManager();
            if (!fm.isStateSaved()) {
                fm.beginTransaction().replace(R.id.content_frame, CreateUpdateGroupFragment.newInstance(null))
                        .addToBackStack(CreateUpdateGroupFragment.TAG).commit();
            }
        }
        // Both sorts use the model types' natural order; vehicleGroups is sorted in place before
        // being copied into groups.
        Collections.sort(vehicleGroups);
        Collections.sort(vehicles);
        groups.clear();
        groups.addAll(vehicleGroups);
        // Inverts group membership: for group 7 with vehicles [1, 2] and group 9 with [2], the map
        // holds 1 -> [7] and 2 -> [7, 9].
        HashMap<Long, ArrayList<Long>> vehicleIdGroupIdsMap = new HashMap<>();

        for (VehicleGroup vehicleGroup : vehicleGroups) {
            for (Long vehicleId : vehicleGroup.getVehicleIds()) {
                ArrayList<Long> groupIdsForVehicle;
                if (vehicleIdGroupIdsMap.containsKey(vehicleId)) {
                    groupIdsForVehicle = vehicleIdGroupIdsMap.get(vehicleId);
                } else {
                    groupIdsForVehicle = new ArrayList<>();
                    vehicleIdGroupIdsMap.put(vehicleId, groupIdsForVehicle);
                }
                groupIdsForVehicle.add(vehicleGroup.getId());
            }
        }
        // A vehicle in no group gets null, not an empty list, since HashMap.get returns null for a
        // missing key. Ids listed by a group but absent from vehicles are ignored.
        for (Vehicle vehicle : vehicles) {
            vehicle.setGroups(vehicleIdGroupIdsMap.get(vehicle.getVehicleId()));
        }
    }

    private void setRefreshing(boolean enable) {
        if (enable) {
            refreshLayout.beginRefreshing();
        } else {
            refreshLayout.endRefreshing();
        }
    }

    private void updateHeaderVisibility() {
        // The flag is written only by closeHeader, so once closed the header stays hidden on every
        // later visit.
        if (UBIApplication.getPreferences().getBoolean("header_closed_vehicleGroupManagement", false)) {
            headerView.setVisibility(View.GONE);
        } else {
            headerView.setVisibility(View.VISIBLE);
        }
    }

    private void closeHeader() {
        // Collapses and saves only the first time; apply writes the flag asynchronously.
        if (!UBIApplication.getPreferences().getBoolean("header_closed_vehicleGroupManagement", false)) {
            ViewAnimations.collapse(headerView);
            UBIApplication.getPreferences().edit().putBoolean("header_closed_vehicleGroupManagement", true).apply();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // The dialog was built against the current activity, so it is dismissed and dropped here;
        // the next showWheelDialog builds a fresh one and reassigns wheelView.
        if (wheelDialog != null) {
            wheelDialog.dismiss();
            wheelDialog = null;
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnClose:
                closeHeader();
                break;
            case R.id.add_group:
                AnalyticsTracker.trackEvent(getActivity(), "Create Group button click");
                // Same transaction as the empty-groups case in setGroups, but without its
                // saved-state check.
                getFragmentManager().beginTransaction().replace(R.id.content_frame, CreateUpdateGroupFragment.newInstance(null))
                        .addToBackStack(CreateUpdateGroupFragment.TAG).commit();
                break;
            case R.id.lSwipe:
                // The swipe area opens the wheel only once groups have been loaded.
                if (groups.size() > 0) {
                    showWheelDialog(groups);
                }
                break;
        }
    }

    @Override
    public void onAssign(VehicleManagementGroupsAdapter.VehicleGroupWrapper vehicleGroupWrapper, long vehicleId) {
        // The request carries the group's complete new membership: its currently assigned vehicles
        // plus vehicleId. An id already assigned would appear twice.
        ArrayList<Long> vehicleIds = new ArrayList<>();
        for (Vehicle vehicle : vehicleGroupWrapper.getAssignedVehicles()) {
            vehicleIds.add(vehicle.getVehicleId());
        }

        vehicleIds.add(vehicleId);
        // Refreshes the header before the request from selectedGroup's own vehicleIds, not from
        // the list built here.
        updateGroupHeader(selectedGroup);
        spiceManager.execute(new UpdateVehicleRequest(vehicleGroupWrapper.getGroupName(), vehicleGroupWrapper.getGroupCode(), vehicleIds,
                vehicleGroupWrapper.getGroupId()), new RequestListener<VehicleGroupsResponse>() {
            @Override
            public void onRequestSuccess(VehicleGroupsResponse vehicleGroupsResponse) {
                onUpdated(vehicleGroupsResponse);
            }

            @Override
            public void onRequestFailure(SpiceException spiceException) {
                NetworkErrorHandler.handleSpiceException(spiceException, VehicleGroupManagementFragment.this.getActivity(), "");
            }

            // Success does nothing further; no reload follows and the shared lists are not updated
            // here.
            public void onUpdated(VehicleGroupsResponse vehicleGroupsResponse) {
            }
        });
    }

    @Override
    public void onUnassign(VehicleManagementGroupsAdapter.VehicleGroupWrapper vehicleGroupWrapper, long vehicleId) {
        ArrayList<Long> vehicleIds = new ArrayList<>();
        for (Vehicle vehicle : vehicleGroupWrapper.getAssignedVehicles()) {
            vehicleIds.add(vehicle.getVehicleId());
        }
        // Since vehicleId is a long, this resolves to remove(Object) with a boxed Long and drops
        // the first matching id, not an index; an id not in the list leaves it unchanged.
        vehicleIds.remove(vehicleId);
        updateGroupHeader(selectedGroup);
        spiceManager.execute(new UpdateVehicleRequest(vehicleGroupWrapper.getGroupName(), vehicleGroupWrapper.getGroupCode(), vehicleIds,
                vehicleGroupWrapper.getGroupId()), new RequestListener<VehicleGroupsResponse>() {
            @Override
            public void onRequestSuccess(VehicleGroupsResponse vehicleGroupsResponse) {
                onUpdated(vehicleGroupsResponse);
            }

            @Override
            public void onRequestFailure(SpiceException spiceException) {
                // Failures are only reported; nothing on screen is rolled back.
                NetworkErrorHandler.handleSpiceException(spiceException, VehicleGroupManagementFragment.this.getActivity(), "");
            }

            public void onUpdated(VehicleGroupsResponse vehicleGroupsResponse) {
            }
        });
    }

    private void showWheelDialog(List<VehicleGroup> vehicleGroups) {
        if (wheelDialog == null) {
            // Built once and reused; the Done and Edit handlers and wheelView are set only here.
            wheelDialog = new Dialog(getActivity());
            wheelDialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
            // requestWindowFeature must come before setContentView, so the title is removed before
            // the layout is set.
            wheelDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            wheelDialog.setContentView(R.layout.group_wheel_dialog);
            wheelDialog.getWindow().setGravity(Gravity.BOTTOM);
            wheelDialog.getWindow().getAttributes().windowAnimations = R.style.DialogAnimation;
            wheelDialog.setCanceledOnTouchOutside(true);
            wheelDialog.setCancelable(true);
            wheelDialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            // A copy of the window's current attributes gets the full screen width and is applied
            // back, so the bottom dialog spans the screen.
            WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
            layoutParams.copyFrom(wheelDialog.getWindow().getAttributes());
            layoutParams.width = ScreenUtils.getScreenWidth(getActivity());
            wheelDialog.getWindow().setAttributes(layoutParams);
            wheelDialog.findViewById(R.id.txtDone).setOnClickListener(v -> {
                wheelDialog.dismiss();
            });
            wheelDialog.findViewById(R.id.textEdit).setOnClickListener(v -> {
                wheelDialog.dismiss();
                // Edit opens the group editor for the adapter's selected wrapper, so groupsAdapter
                // must exist by the time it is tapped.
                getActivity().getSupportFragmentManager().beginTransaction().replace(R.id.content_frame,
                        CreateUpdateGroupFragment.newInstance(groupsAdapter.getSelectedWrapper()))
                        .addToBackStack(CreateUpdateGroupFragment.TAG).commit();
            });
            wheelView = (WheelView) wheelDialog.findViewById(R.id.slot_1);
        } else {
            // Only a dialog that already existed is shown here; the first call just builds it.
            wheelDialog.show();
        }
        // The wheel's items are refreshed on every call, so reopening reflects the latest groups.
        setupWheel(wheelView, vehicleGroups);
    }

    /**
     * Called from the wheel listener; before the first adapter exists, a wheel pick is ignored.
     */
    private void selectGroup(int selectedIndex) {
        if (groupsAdapter != null) {
            selectedGroup = groups.get(selectedIndex);
            // Reuses the current adapter with the shared lists and the new selection instead of
            // building a new one.
            groupsAdapter.setData(vehicles, selectedGroup, groups);
            groupsAdapter.rebuildItems();
            updateGroupHeader(selectedGroup);
        }
    }

    private void setupWheel(WheelView wheelView, List<VehicleGroup> groupsForWheel) {
        // A missing listener marks a wheel not yet set up, so the view factory, items and listener
        // are installed once per wheel.
        if (wheelView.getOnWheelViewListener() == null) {
            wheelView.setOffset(2);
            // sets WheelView single label
            wheelView.setOnGetView(item -> {
                View rowView = layoutInflater.inflate(R.layout.row_item_group_wheel_dialog, null);
                if (item != null) {
                    VehicleGroup vehicleGroup = (VehicleGroup) item;
                    ((TextView) rowView.findViewById(R.id.driverCount))
                            .setText(String.format(getResources().getQuantityString(R.plurals.group_manager_fragment_vehicle_label, vehicleGroup.getVehicleIds().size()),
                                    vehicleGroup.getVehicleIds().size()));
                    ((TextView) rowView.findViewById(R.id.teamName)).setText(vehicleGroup.getName());
                    ((GradientDrawable)rowView.findViewById(R.id.imgColor).getBackground()).setColor(vehicleGroup.getColorInt());
                } else {
                    // Null items are made INVISIBLE rather than GONE, so their row still takes up
                    // space.
                    rowView.setVisibility(View.INVISIBLE);
                }

                return rowView;
            });
            wheelView.setItems(groupsForWheel);
            wheelView.setOnWheelViewListener(new WheelView.OnWheelViewListener() {
                @Override
                public void onItemSelected(int selectedIndex, Object item) {
                    // Indexes at or past the end of groups are ignored, so the wheel cannot select
                    // beyond the current list.
                    if (selectedIndex < groups.size()) {
                        selectGroup(selectedIndex);
                    }
                }
            });
        } else {
            // On later calls the current index is saved before the items are replaced and restored
            // afterwards, so the pick survives a reload.
            int seletion = wheelView.getSeletedIndex();
            wheelView.setItems(groupsForWheel);
            wheelView.setSeletion(seletion);
        }
    }
}
