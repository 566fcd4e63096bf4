/*
 * Lets the user assign drivers to vehicles of one device type that have no driver yet, by listing
 * those vehicles and the known users in a DriverAssignAdapter. The first list comes from the local
 * database; pull-to-refresh fetches users and vehicles again through the SpiceManager borrowed
 * from SetupDriverActivity. The adapter and its rows report back through the listener interfaces
 * this class implements: assignments, invites, the user's own vehicle, and contact picking.
 * Invites go out as an UpdateUserRequest. The screen closes itself through onBackPressed when no
 * assignable vehicle is left or when all drivers are assigned. onCreate must run before
 * onCreateView, because filtering and the adapter both need deviceType and the refresh needs
 * spiceManager.
 */
package com.obromex.ubi;

import android.Manifest;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.DefaultItemAnimator;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.Toast;

import cn.bingoogolapple.refreshlayout.BGARefreshLayout;

import com.obromex.dd.UBIApplication;
import com.obromex.dd.networking.LoadingState;
import com.obromex.dd.networking.responses.UsersResponse;
import com.obromex.dd.networking.responses.VehiclesResponse;
import com.obromex.dd.networking.model.Vehicle;
import com.obromex.dd.networking.request.EventListRequest;
import com.obromex.dd.networking.request.ListRequest;
import com.obromex.dd.networking.request.UpdateUserRequest;
import com.obromex.ubi.adapters.DriverAssignAdapter;
import com.obromex.ubi.adapters.holders.CheckListener;
import com.obromex.ubi.adapters.holders.CreateDriverHolder;
import com.obromex.ubi.customviews.BGARefreshLayoutWithHolder;
import com.obromex.ubi.utils.AppUtils;
import com.obromex.ubi.utils.DialogHelper;
import com.obromex.ubi.utils.NetworkErrorHandler;
import com.obromex.ubi.utils.PermissionUtils;
import com.obromex.ubi.utils.ViewAnimations;
import com.octo.android.robospice.SpiceManager;
import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.listener.RequestListener;
import com.selective.drive.R;

import java.util.ArrayList;
import java.util.List;

public class SetupDriverListFragment extends Fragment
        implements ContactSelectFragment.ContactSelectCallback, CreateDriverHolder.InviteListener, DriverAssignAdapter.AssignmentListener {
    private RecyclerView recyclerView;
    private BGARefreshLayoutWithHolder refreshLayout;
    private DriverAssignAdapter driverAdapter;
    private List<Vehicle> assignableVehicles;
    private String toolbarTitle;
    private SpiceManager spiceManager;
    private String deviceType;

    public static SetupDriverListFragment newInstance() {
        return new SetupDriverListFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getActivity() != null) {
            // The request manager belongs to the host activity, so this fragment only works inside
            // a SetupDriverActivity; if there is no activity yet, spiceManager stays null.
            spiceManager = ((SetupDriverActivity) getActivity()).spiceManager;
        }
        // Arguments must be set by the caller; "smartphone" is used only when the bundle lacks the
        // key.
        deviceType = getArguments().getString("DEVICE_TYPE", "smartphone");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View view = inflater.inflate(R.layout.fragment_setup_driver_list, container, false);

        recyclerView = (RecyclerView) view.findViewById(R.id.assign_vehicle_container);
        refreshLayout = (BGARefreshLayoutWithHolder) view.findViewById(R.id.lRefresh);

        // This must come before setUpRecyclerView, which hands assignableVehicles to the adapter.
        filterAssignableVehicles(UBIApplication.getDatabase().getVehicles());

        setUpRecyclerView();
        return view;
    }

    private void setUpRecyclerView() {
        // A pull starts a full network reload. Loading more returns false, so the list never
        // pages.
        refreshLayout.setDelegate(new BGARefreshLayout.BGARefreshLayoutDelegate() {
            @Override
            public void onBGARefreshLayoutBeginRefreshing(BGARefreshLayout refreshLayout) {
                loadUsersAndVehicles();
            }

            @Override
            public boolean onBGARefreshLayoutBeginLoadingMore(BGARefreshLayout refreshLayout) {
                return false;
            }
        });

        // The fragment is passed twice because it implements the adapter's listener interfaces;
        // the list starts empty and is filled by the two setters below.
        driverAdapter = new DriverAssignAdapter(getContext(), getFragmentManager(), new ArrayList<>(), this, this, deviceType);

        driverAdapter.setVehicles(assignableVehicles);
        driverAdapter.setUsers(UBIApplication.getDatabase().getUsers());

        recyclerView.setAdapter(driverAdapter);
        // Rows shown by CreateDriverHolder are expanded with ViewAnimations, and every other row
        // is finished at once. Each holder must get dispatchAnimationFinished, either directly or
        // in onAnimationEnd, or RecyclerView keeps treating it as animating. Returning false tells
        // RecyclerView that no runPendingAnimations pass is needed.
        final DefaultItemAnimator itemAnimator = new DefaultItemAnimator() {

            @Override
            public boolean animateAppearance(final RecyclerView.ViewHolder viewHolder, RecyclerView.ItemAnimator.ItemHolderInfo preLayoutInfo, RecyclerView.ItemAnimator.ItemHolderInfo postLayoutInfo) {
                if (viewHolder instanceof CreateDriverHolder) {
                    ViewAnimations.expand(viewHolder.itemView, new Animation.AnimationListener() {
                        @Override
                        public void onAnimationEnd(Animation animation) {
                            dispatchAnimationFinished(viewHolder);
                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {
                        }

                        @Override
                        public void onAnimationStart(Animation animation) {
                        }
                    });
                } else {
                    dispatchAnimationFinished(viewHolder);
                }
                return false;
            }

            @Override
            public boolean animateChange(RecyclerView.ViewHolder fromHolder, final RecyclerView.ViewHolder toHolder, RecyclerView.ItemAnimator.ItemHolderInfo preLayoutInfo, RecyclerView.ItemAnimator.ItemHolderInfo postLayoutInfo) {
                // The old holder is not animated and is released straight away; only the new
                // holder may expand.
                dispatchAnimationFinished(fromHolder);
                if (toHolder instanceof CreateDriverHolder) {
                    ViewAnimations.expand(toHolder.itemView, new Animation.AnimationListener() {
                        @Override
                        public void onAnimationEnd(Animation animation) {
                            dispatchAnimationFinished(toHolder);
                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {
                        }

                        @Override
                        public void onAnimationStart(Animation animation) {
                        }
                    });
                } else {
                    dispatchAnimationFinished(toHolder);
                }
                return false;
            }
        };

        // Left empty, so onResume clears the toolbar title while this screen is showing.
        toolbarTitle = "";
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        recyclerView.setItemAnimator(itemAnimator);
    }

    private void loadUsersAndVehicles() {
        // The users and vehicles requests run at the same time. Each of their callbacks ends the
        // refresh indicator on its own, so it stops when the first of them completes.
        setLoading(true, false);

        // Load drivers
        spiceManager.execute(new EventListRequest(0, 0, null, null), new RequestListener<UsersResponse>() {
            @Override
            public void onRequestSuccess(UsersResponse usersResponse) {
                handleUsersResponse(usersResponse);
            }

            @Override
            public void onRequestFailure(SpiceException spiceException) {
                setLoading(false, false);
                NetworkErrorHandler.handleSpiceException(spiceException, getActivity(), "");
            }

            public void handleUsersResponse(UsersResponse usersResponse) {
                setLoading(false, false);

                // If the response or its user list is null, the adapter keeps the users it already
                // had and only a toast is shown.
                if ((usersResponse == null) || (usersResponse.getUsers() == null)) {
                    Toast.makeText(getActivity(), getResources().getString(R.string.setup_drivers_cant_load_users), Toast.LENGTH_SHORT).show();
                } else {
                    driverAdapter.setUsers(usersResponse.getUsers());
                }
            }
        });

        // Load vehicles
        spiceManager.execute(new ListRequest(), new RequestListener<VehiclesResponse>() {
            @Override
            public void onRequestSuccess(VehiclesResponse vehiclesResponse) {
                handleVehiclesResponse(vehiclesResponse);
            }

            @Override
            public void onRequestFailure(SpiceException spiceException) {
                setLoading(false, false);
                NetworkErrorHandler.handleSpiceException(spiceException, getActivity(), "");
            }

            public void handleVehiclesResponse(VehiclesResponse vehiclesResponse) {
                setLoading(false, false);
                filterAssignableVehicles(vehiclesResponse.getVehicles());
                // Once no unassigned vehicle of this type is left, the screen is closed. The
                // adapter is still updated below, with the empty list.
                if ((assignableVehicles.size() == 0) && (getActivity() != null)) {
                    // We are done
                    getActivity().onBackPressed();
                }
                driverAdapter.setVehicles(assignableVehicles);
                // Setting the adapter again makes the RecyclerView rebind every row from the new
                // vehicle list.
                recyclerView.setAdapter(driverAdapter);
            }
        });
    }

    /**
     * When clickable is true, the setup holder is told false while loading and true afterwards.
     * Every call in this class passes false, so only the refresh indicator changes.
     */
    private void setLoading(boolean loading, boolean clickable) {

        CheckListener setupHolder = driverAdapter.getSetupHolder();

        if (loading) {

            refreshLayout.beginRefreshing();

            if (clickable && setupHolder != null) setupHolder.onCheckChanged(false);

        } else {
            refreshLayout.endRefreshing();
            if (clickable && setupHolder != null) setupHolder.onCheckChanged(true);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (getActivity() != null) {
            ((MainActivity) getActivity()).setTitleText(toolbarTitle);
        }
    }

    @Override
    public void onDriverAssigned(int position) {
        ((LinearLayoutManager) recyclerView.getLayoutManager()).scrollToPositionWithOffset(position, 100);
    }

    @Override
    public void onAllDriversAssigned() {
        if (getActivity() != null) {
            getActivity().onBackPressed();
        }
    }

    @Override
    public void onSendInvite(String firstString, String lastName, String email, String phoneNumber, String countryCode, final long vehicleId) {

        // The adapter's loading state stays on until one of the two callbacks below turns it off.
        driverAdapter.setLoading(true);

        spiceManager.execute(new UpdateUserRequest(email, "driver", getResources()
                .getString(R.string.DriverHeader_utc), firstString, lastName, vehicleId, phoneNumber, true, "", true, "", countryCode, null, false, false), new RequestListener<UsersResponse>() {
            @Override
            public void onRequestSuccess(UsersResponse driverResponse) {
                handleUsersResponse(driverResponse);
            }

            @Override
            public void onRequestFailure(SpiceException spiceException) {
                driverAdapter.setLoading(false);
                NetworkErrorHandler.handleSpiceException(spiceException, getActivity(), "");
            }

            public void handleUsersResponse(UsersResponse usersResponse) {
                driverAdapter.setLoading(false);

                // An empty error message counts as success. Only after the user presses OK in the
                // thank-you dialog is the returned user passed to the adapter as assigned.
                if (TextUtils.isEmpty(usersResponse.getModel().getErrorMessage())) {
                    DialogHelper.showTitledDialog(getFragmentManager(), (dialog, which) -> driverAdapter.onUserAssigned(usersResponse.getUser()),
                            getResources().getString(R.string.thanks),
                            getResources().getString(R.string.OK),
                            getContext(),
                            getResources().getString(R.string.invitation_delivery_popup));
                } else {
                    String errorMessage = usersResponse.getModel().getErrorMessage();
                    // Matching ignores case. The fields the server complained about are cleared
                    // and the rest are kept: "Email already used" clears only the email, and a
                    // message naming both email and phone clears both. A message naming neither
                    // leaves the form as typed.
                    if ((errorMessage.toLowerCase().contains("email")) && (errorMessage.toLowerCase().contains("phone"))) {
                        driverAdapter.setDriverDetails(firstString, lastName, "", "");
                    } else if (errorMessage.toLowerCase().contains("email")) {
                        driverAdapter.setDriverDetails(firstString, lastName, "", phoneNumber);
                    } else if (errorMessage.toLowerCase().contains("phone")) {
                        driverAdapter.setDriverDetails(firstString, lastName, email, "");
                    }

                    Toast response = Toast.makeText(getActivity(), usersResponse.getModel().getErrorMessage(),
                            Toast.LENGTH_LONG);
                    // The toast is placed at the top of the screen, 12 pixels across, so it
                    // appears away from the bottom of the screen.
                    response.setGravity(Gravity.TOP, 12, 0);
                    response.show();

                }

            }
        });

    }

    @Override
    public void onMyVehicleClicked(long vehicleId) {

        // Nothing is synced until the user confirms. The adapter mirrors the loading state, and
        // the whole activity finishes only when the sync reports success.
        DialogHelper.showCancelableMessageDialog(getFragmentManager(),
                (dialog, which) -> AppUtils.syncDriverSettings(getActivity(), spiceManager, vehicleId, new LoadingState() {
                    @Override
                    public void setLoading(boolean isLoading) {
                        driverAdapter.setLoading(isLoading);
                    }

                    @Override
                    public void setSuccessful(boolean success) {
                        if (success)
                            getActivity().finish();
                    }
                }),
                getString(R.string.my_vehicle_dialog_title),
                getString(R.string.confirm), getActivity(),
                getString(R.string.my_vehicle_dialog_text));

    }

    @Override
    public void onRequestContacts(int requestCode) {
        // With the permission already granted, the create-driver row is refreshed at once;
        // otherwise the system prompt is shown, and its answer comes back through
        // onRequestPermissionsResult with the same requestCode.
        if (PermissionUtils.hasPermissions(getActivity(), Manifest.permission.READ_CONTACTS)) {
            driverAdapter.refreshCreateDriver();
        } else {
            PermissionUtils.requestPermissions((AppCompatActivity) getActivity(), requestCode, new String[]{Manifest.permission.READ_CONTACTS});
        }
    }

    @Override
    public void onContactSelected(ContactSelectFragment.Contact contact) {
        driverAdapter.onContactSelected(contact);
    }

    // Keeps only vehicles of this device type that have no driver yet
    private void filterAssignableVehicles(List<Vehicle> sourceVehicles) {
        // A new list is built on each call rather than clearing the old one. For example, with
        // deviceType "smartphone", a driverless smartphone vehicle is kept, while one that has a
        // driver, or one of another type, is dropped.
        assignableVehicles = new ArrayList<>();
        for (Vehicle vehicle : sourceVehicles) {
            if (vehicle.getDeviceType().equals(deviceType) && !vehicle.hasDriverId()) {
                assignableVehicles.add(vehicle);
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The create-driver row is refreshed only for request code 112 with every permission
        // granted; every other result, including other request codes, shows the denied toast.
        if (requestCode == 112 && allPermissionsGranted(grantResults)) {
            driverAdapter.refreshCreateDriver();
        } else {
            Toast.makeText(getContext(), R.string.contacts_permission_denied, Toast.LENGTH_SHORT).show();
        }
    }

    private boolean allPermissionsGranted(int[] grantResults) {
        // An empty result array, as when the request is cancelled, counts as not granted.
        return PermissionUtils.allGranted(grantResults);
    }

}
