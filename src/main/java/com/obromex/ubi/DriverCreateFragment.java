/*
 * Lets the user invite a new driver for a vehicle or choose their own vehicle, and reports the
 * result to a DriverSelectListener. The form itself is handled by a CreateDriverHolder.
 * newInstance packs the vehicle, a show-mine flag and a contacts request code into arguments.
 * onViewCreated binds the holder with no user and registers this fragment as the holder's invite
 * and contact callback. An invite sends an UpdateUserRequest through a RoboSpice manager that is
 * started in onStart and stopped in onStop. On a server error the rejected fields are blanked and
 * the message is shown; on success a dialog confirms, and its OK button passes the created user to
 * the listener.
 */
package com.obromex.ubi;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.obromex.dd.networking.NetworkingService;
import com.obromex.dd.networking.model.User;
import com.obromex.dd.networking.model.Vehicle;
import com.obromex.dd.networking.request.UpdateUserRequest;
import com.obromex.dd.networking.responses.UsersResponse;
import com.obromex.ubi.adapters.holders.CreateDriverHolder;
import com.obromex.ubi.utils.DialogHelper;
import com.obromex.ubi.utils.NetworkErrorHandler;
import com.obromex.ubi.utils.PermissionUtils;
import com.octo.android.robospice.SpiceManager;
import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.listener.RequestListener;
import com.selective.drive.R;

public class DriverCreateFragment extends Fragment implements ContactSelectFragment.ContactSelectCallback, CreateDriverHolder.InviteListener {

    public static final String TAG = DriverCreateFragment.class.getSimpleName() + "_TAG";

    /**
     * Owned by this fragment, so requests can run only between onStart and onStop, while the
     * manager is started.
     */
    private final SpiceManager spiceManager = new SpiceManager(NetworkingService.class);

    private CreateDriverHolder driverHolder;
    /**
     * Must be set through setSelectListener before the user picks their vehicle or confirms an
     * invite, because both paths call it without a null check.
     */
    private DriverSelectListener selectListener;

    public DriverCreateFragment() {
    }

    /**
     * contactsResId is passed to the holder and later used as the code for the contacts permission
     * request.
     */
    public static DriverCreateFragment newInstance(Vehicle vehicle, boolean showMine, int contactsResId) {
        DriverCreateFragment fragment = new DriverCreateFragment();
        Bundle args = new Bundle();
        args.putParcelable("vehicle", vehicle);
        args.putBoolean("show_mine", showMine);
        args.putInt("contacts_res_id", contactsResId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        return inflater.inflate(R.layout.item_assign_vehicle_driver_create, container, false);
    }

    @Override
    public void onViewCreated(final View view, Bundle savedInstanceState) {
        final Bundle args = getArguments();
        final Vehicle vehicle = args.getParcelable("vehicle");
        final int contactsResId = args.getInt("contacts_res_id");
        final boolean showMine = args.getBoolean("show_mine");
        driverHolder = new CreateDriverHolder(view);
        // A 0L id and a null user make the holder start with an empty form for a new driver.
        driverHolder.bindDriver(0L, vehicle, (User) null, showMine, contactsResId);
        driverHolder.setListeners(getFragmentManager(), this);
    }

    @Override
    public void onStart() {
        super.onStart();
        spiceManager.start(getContext());
    }

    @Override
    public void onStop() {
        super.onStop();
        spiceManager.shouldStop();
    }

    @Override
    public void onSendInvite(final String firstName,
                             final String lastName,
                             final String email,
                             final String mobileNumber,
                             final String countryCode,
                             final long vehicleId) {
        // The spinner stays on until one of the request callbacks clears it.
        driverHolder.setLoading(true);
        // The arguments must follow the UpdateUserRequest constructor's order. The role is fixed
        // to "driver" and the timezone comes from a string resource.
        spiceManager.execute(
                new UpdateUserRequest(
                        email,
                        "driver",
                        getResources().getString(R.string.DriverHeader_utc),
                        firstName,
                        lastName,
                        vehicleId,
                        mobileNumber,
                        true,
                        "",
                        true,
                        "",
                        countryCode,
                        null,
                        false,
                        false
                ), new RequestListener() {

                    @Override
                    public void onRequestSuccess(Object result) {
                        handleResponse((UsersResponse) result);
                    }

                    @Override
                    public void onRequestFailure(SpiceException spiceException) {
                        driverHolder.setLoading(false);
                        NetworkErrorHandler.handleSpiceException(spiceException, getActivity(), "");
                    }

                    public void handleResponse(UsersResponse usersResponse) {

                        driverHolder.setLoading(false);

                        // A non-empty error message in the model means the server rejected the
                        // invite even though the request itself succeeded.
                        if (!TextUtils.isEmpty(usersResponse.getModel().getErrorMessage())) {
                            String message = usersResponse.getModel().getErrorMessage();
                            // Matching is case-insensitive on substrings. For example, "Email
                            // already in use" keeps the name and phone and blanks only the email,
                            // so the user re-enters just the rejected field. A message that names
                            // neither field leaves the form as it is.
                            if (message.toLowerCase().contains("email") &&
                                    message.toLowerCase().contains("phone")) {
                                driverHolder.fillFields(firstName, lastName, "", "");
                            } else if (message.toLowerCase().contains("email")) {
                                driverHolder.fillFields(firstName, lastName, "", mobileNumber);
                            } else if (message.toLowerCase().contains("phone")) {
                                driverHolder.fillFields(firstName, lastName, email, "");
                            }
                            Toast toast = Toast.makeText(getActivity(),
                                    usersResponse.getModel().getErrorMessage(),
                                    Toast.LENGTH_LONG);
                            // Pins the toast to the top of the screen with a 12 px horizontal
                            // offset.
                            toast.setGravity(Gravity.TOP, 12, 0);
                            toast.show();
                        } else {
                            // On success the listener hears about the new user only after the
                            // dialog's button is pressed, not when the response arrives.
                            DialogHelper.showTitledDialog(getFragmentManager(),
                                    (dialog, which) -> selectListener.onUserSelected(usersResponse.getUser()),
                                    getResources().getString(R.string.thanks),
                                    getResources().getString(R.string.OK),
                                    getContext(),
                                    getResources().getString(R.string.invitation_delivery_popup));
                        }
                    }
                });
    }

    public void setSelectListener(DriverSelectListener listener) {
        selectListener = listener;
    }

    @Override
    public void onMyVehicleClicked(long blesTypeId) {
        selectListener.onDriverSelected(blesTypeId);
    }

    @Override
    public void onRequestContacts(int contactsResId) {
        // If the permission is already granted, the picker opens at once. Otherwise the request
        // goes out with contactsResId as its code, and the answer arrives in
        // onRequestPermissionsResult.
        if (PermissionUtils.hasPermissions(getActivity(), "android.permission.READ_CONTACTS")) {
            driverHolder.showContactPicker();
        } else {
            PermissionUtils.requestPermissions((AppCompatActivity) getActivity(), contactsResId, new String[]{"android.permission.READ_CONTACTS"});
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The picker opens only for request code 112 with every permission granted. Any other
        // code, and any denial, shows the permission-denied state.
        if (requestCode == 112 && PermissionUtils.allGranted(grantResults)) {
            driverHolder.showContactPicker();
        } else {
            driverHolder.showPermissionDenied();
        }
    }

    @Override
    public void onContactSelected(ContactSelectFragment.Contact contact) {
        driverHolder.onContactSelected(contact);
    }

    /**
     * Callbacks to the host: onDriverSelected carries the id of the user's own vehicle, and
     * onUserSelected carries a newly invited user.
     */
    interface DriverSelectListener {
        void onDriverSelected(long blesTypeId);

        void onUserSelected(User user);
    }
}
