/*
 * Lets the signed-in user change first name, last name, email and photo, and sends the change to
 * the server. onCreateView fills the fields from stored preferences and starts loadUser, which
 * fetches a list of users and keeps the one whose id matches the stored "id". save checks the
 * fields, then sends the update through the host MainActivity's spice manager; a clean answer
 * leads to reloadProfile, which closes the screen. The photo goes through mediaPicker: request
 * code 4142 links the permission request to onRequestPermissionsResult, and code 3111 links the
 * gallery result to onActivityResult.
 */
package com.obromex.ubi;

import android.Manifest;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Toast;

import com.obromex.dd.UBIApplication;
import com.obromex.dd.networking.model.User;
import com.obromex.dd.networking.request.DriverRequest;
import com.obromex.dd.networking.request.EventListRequest;
import com.obromex.dd.networking.request.UpdateUserRequest2;
import com.obromex.dd.networking.responses.UsersResponse;
import com.obromex.ubi.utils.ImagePickerHelper;
import com.obromex.ubi.utils.MapIconUtils;
import com.obromex.ubi.utils.NetworkErrorHandler;
import com.obromex.ubi.utils.PermissionUtils;
import com.obromex.ubi.utils.UbiTextUtils;
import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.listener.RequestListener;
import com.selective.drive.R;

import de.hdodenhof.circleimageview.CircleImageView;

/**
 * Edits the signed-in user's name, email and photo (picked from the gallery). The user's record is
 * loaded first (a user update also carries the phone and report settings, which are kept); the
 * user is saved on the server, then the user's profile is read back so the stored preferences
 * that ProfileFragment shows are the saved ones. Its activity (SettingsActivity) hands it the
 * permission results.
 */
public class EditProfileFragment extends Fragment implements ImagePickerHelper.PickerCallback, PermissionAwareFragment {

    /**
     * Created once per fragment instance, so a picked image survives the view being rebuilt; save
     * takes the image from it through getEncodedImage.
     */
    private ImagePickerHelper mediaPicker;
    private CircleImageView photoView;
    private EditText firstNameField, lastNameField, emailField;
    private View saveButton, progress;
    /**
     * The server record matching the stored user id; null until loadUser finds a match, and save
     * sends nothing while it is null.
     */
    private User user;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mediaPicker = new ImagePickerHelper(this, this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_edit_profile, container, false);
        SharedPreferences preferences = UBIApplication.getPreferences();
        photoView = view.findViewById(R.id.profile_image);
        firstNameField = view.findViewById(R.id.et_first_name);
        lastNameField = view.findViewById(R.id.et_last_name);
        emailField = view.findViewById(R.id.et_email);
        saveButton = view.findViewById(R.id.btn_update);
        progress = view.findViewById(R.id.progress);
        // The fields start from the stored values, or empty when a key is missing, and loadUser
        // does not overwrite them when it returns.
        firstNameField.setText(preferences.getString("first_name", ""));
        lastNameField.setText(preferences.getString("last_name", ""));
        emailField.setText(preferences.getString("email", ""));
        MapIconUtils.loadImageInto(photoView, preferences.getString("photo", ""));
        photoView.setOnClickListener(v -> {
            // The gallery opens at once only with read permission; otherwise the request uses code
            // 4142, and onRequestPermissionsResult opens the gallery when that code comes back
            // fully granted.
            if (PermissionUtils.hasPermissions(getActivity(), Manifest.permission.READ_EXTERNAL_STORAGE)) {
                mediaPicker.pickFromGallery();
            } else {
                PermissionUtils.requestPermissions((AppCompatActivity) getActivity(), 4142, Manifest.permission.READ_EXTERNAL_STORAGE);
            }
        });
        saveButton.setOnClickListener(v -> save());
        // Runs on every view creation; setLoading hides the save button until the request answers.
        loadUser();
        return view;
    }

    private void loadUser() {
        setLoading(true);
        ((MainActivity) getActivity()).spiceManager.execute(new EventListRequest(), new RequestListener<UsersResponse>() {
            @Override
            public void onRequestFailure(SpiceException e) {
                setLoading(false);
                NetworkErrorHandler.handleSpiceException(e, getActivity(), "");
            }

            @Override
            public void onRequestSuccess(UsersResponse response) {
                setLoading(false);
                // The whole list is scanned and the last user whose id equals the stored "id" (0
                // when absent) wins; with no match, user keeps its previous value.
                for (User u : response.getUsers()) {
                    if (u.getId() == UBIApplication.getPreferences().getLong("id", 0)) user = u;
                }
            }
        });
    }

    private void save() {
        String firstName = firstNameField.getText().toString().trim();
        String lastName = lastNameField.getText().toString().trim();
        String email = emailField.getText().toString().trim();
        // Checks run in order (first name, last name, email) on trimmed text, and only the first
        // failure is shown.
        if (TextUtils.isEmpty(firstName)) {
            Toast.makeText(getActivity(), R.string.addDevice_error_first_name, Toast.LENGTH_SHORT).show();
        } else if (TextUtils.isEmpty(lastName)) {
            Toast.makeText(getActivity(), R.string.addDevice_error_last_name, Toast.LENGTH_SHORT).show();
        } else if (!UbiTextUtils.isEmailAddress(email)) {
            Toast.makeText(getActivity(), R.string.addDevice_error_email, Toast.LENGTH_SHORT).show();
        } else if (user == null) {
            loadUser();
        } else {
            SharedPreferences preferences = UBIApplication.getPreferences();
            long userId = preferences.getLong("id", 0);
            // The phone and report settings are sent with every user update, so the loaded ones
            // are kept.
            User stored = user;
            setLoading(true);
            ((MainActivity) getActivity()).spiceManager.execute(new UpdateUserRequest2(userId, email,
                    preferences.getString("time_zone", ""), "", firstName, lastName, 0,
                    stored != null ? stored.getPhoneNumber() : "", true,
                    stored != null ? stored.getDrivingSummaryPeriod() : "", true, mediaPicker.getEncodedImage(), "", null,
                    stored != null && stored.isDrivingSummaryReport(), stored != null && stored.isPerTripAlertEmail()),
                    new RequestListener<UsersResponse>() {
                        @Override
                        public void onRequestFailure(SpiceException e) {
                            setLoading(false);
                            NetworkErrorHandler.handleSpiceException(e, getActivity(), "");
                        }

                        @Override
                        public void onRequestSuccess(UsersResponse response) {
                            // A successful response can still carry an error text in its model;
                            // that text is shown and the screen stays open.
                            if (!TextUtils.isEmpty(response.getModel().getErrorMessage())) {
                                setLoading(false);
                                Toast.makeText(getActivity(), response.getModel().getErrorMessage(), Toast.LENGTH_LONG).show();
                            } else {
                                // The progress stays visible through the second request;
                                // reloadProfile's listener hides it.
                                reloadProfile();
                            }
                        }
                    });
        }
    }

    /**
     * The result is not read; success shows the updated toast and pops this fragment off the back
     * stack. On failure the update is already saved, but the screen stays open with the network
     * error.
     */
    private void reloadProfile() {
        ((MainActivity) getActivity()).spiceManager.execute(new DriverRequest(), new RequestListener<Object>() {
            @Override
            public void onRequestFailure(SpiceException e) {
                setLoading(false);
                NetworkErrorHandler.handleSpiceException(e, getActivity(), "");
            }

            @Override
            public void onRequestSuccess(Object result) {
                setLoading(false);
                Toast.makeText(getActivity(), R.string.user_updated, Toast.LENGTH_SHORT).show();
                getFragmentManager().popBackStack();
            }
        });
    }

    private void setLoading(boolean loading) {
        // INVISIBLE keeps the button's space while loading, so the layout does not shift; the idle
        // progress view is GONE.
        saveButton.setVisibility(loading ? View.INVISIBLE : View.VISIBLE);
        progress.setVisibility(loading ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a successful result with request code 3111 reaches the picker; cancelled picks and
        // other codes are ignored.
        if (resultCode == android.app.Activity.RESULT_OK && requestCode == 3111) {
            mediaPicker.handleGalleryResult(data, this);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // A denial does nothing: the gallery opens only when code 4142 returns with every
        // permission granted.
        if (requestCode == 4142 && PermissionUtils.allGranted(grantResults)) {
            mediaPicker.pickFromGallery();
        }
    }

    @Override
    public void onImageReady(Bitmap bitmap, String path) {
        // The view is updated through runOnUiThread, so the callback may come from any thread;
        // nothing happens once the fragment is detached.
        if (getActivity() != null) {
            getActivity().runOnUiThread(() -> {
                if (bitmap != null) {
                    photoView.setImageBitmap(bitmap);
                } else {
                    // A null bitmap is reported without a message, so onImageError shows the
                    // generic picker error.
                    onImageError(null);
                }
            });
        }
    }

    @Override
    public void onImageError(String message) {
        // A null or empty message falls back to the generic picker error string.
        Toast.makeText(getActivity(), TextUtils.isEmpty(message) ? getString(R.string.SettingEdit_photo_picker_error_message) : message, Toast.LENGTH_LONG).show();
    }
}
