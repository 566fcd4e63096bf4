/*
 * Shows a form to create a vehicle group or rename and recolour an existing one. newInstance
 * stores an optional group wrapper in the arguments, and onCreate reads it back: null means create
 * mode, otherwise the group's colour is parsed. When the view is created, the form is filled and
 * the palette is read from stored preferences. The adapter reports the user's pick through
 * onTagSelected, which overwrites the colour field. Save then sends either a create or an update
 * request through the host activity's SpiceManager. On both success and failure it pops the back
 * stack.
 */
package com.obromex.ubi;

import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.obromex.dd.UBIApplication;
import com.obromex.dd.networking.request.CreateVehicleGroupRequest;
import com.obromex.dd.networking.request.UpdateVehicleRequest;
import com.obromex.dd.networking.responses.VehicleGroupsResponse;
import com.obromex.ubi.adapters.TagColorAdapter;
import com.obromex.ubi.adapters.TagSelectListener;
import com.obromex.ubi.adapters.VehicleManagementGroupsAdapter;
import com.obromex.ubi.utils.AnalyticsTracker;
import com.obromex.ubi.utils.NetworkErrorHandler;
import com.octo.android.robospice.SpiceManager;
import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.listener.RequestListener;
import com.selective.drive.R;

import java.util.ArrayList;
import java.util.HashSet;

/**
 * Implements TagSelectListener so that the colour list adapter can push the chosen colour back
 * into this fragment.
 */
public class CreateUpdateGroupFragment extends Fragment implements TagSelectListener {
    @BindView(R.id.et_group_name) EditText mGroupName;
    @BindView(R.id.lv_color) ListView mListViewColor;
    @BindView(R.id.save_btn) Button doneBtn;
    @BindView(R.id.cancel_btn) Button cancelBtn;
    @BindView(R.id.llMainInfo) LinearLayout llMainInfo;
    @BindView(R.id.progressBar) ProgressBar progress;
    @BindView(R.id.vwInstructionParent) View vwInstructionParent;
    @BindView(R.id.btnCloseInstruction) View btnCloseInstruction;

    /**
     * Borrowed from the hosting MainActivity in onCreate and used only when Save is tapped.
     */
    private SpiceManager spiceManager;

    /**
     * Colour as an ARGB int. In create mode it stays 0 until a tag is picked, so an untouched form
     * sends "#000000".
     */
    private int color;

    /**
     * Parsed palette. Because the instance is retained, this list outlives view recreation, so
     * setupForm clears it before refilling.
     */
    private final ArrayList<Integer> colors = new ArrayList<>();

    /**
     * Null selects create mode throughout: screen names, instruction panel, initial text and which
     * request Save sends.
     */
    private VehicleManagementGroupsAdapter.VehicleGroupWrapper vehicleGroup;

    private static final String COLOR_ARG_KEY = CreateUpdateGroupFragment.class.getSimpleName() + ".color";

    public static final String TAG = "CreateUpdateGroupFragment";

    public static CreateUpdateGroupFragment newInstance(VehicleManagementGroupsAdapter.VehicleGroupWrapper vehicleGroup) {
        CreateUpdateGroupFragment editColorFragment = new CreateUpdateGroupFragment();

        Bundle bundle = new Bundle();
        bundle.putParcelable(COLOR_ARG_KEY, vehicleGroup);
        editColorFragment.setArguments(bundle);

        return editColorFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps color, vehicleGroup and colors across configuration changes, while the views are
        // re-inflated and rebound each time.
        setRetainInstance(true); // Retain fragment across activity instances

        // Assumes the host is a MainActivity; any other host throws ClassCastException here.
        if (getActivity() != null) spiceManager = ((MainActivity) getActivity()).spiceManager;

        Bundle bundle = getArguments();
        if (bundle != null) {
            vehicleGroup = bundle.getParcelable(COLOR_ARG_KEY);
        }
        if (vehicleGroup != null) {
            // Color.parseColor throws IllegalArgumentException for an unparsable code. "#FF0000"
            // yields 0xFFFF0000, with full alpha added.
            color = Color.parseColor(vehicleGroup.getGroupCode());
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_create_group, container, false);
        ButterKnife.bind(this, v);
        return v;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        setupForm();
        setupButtons();
    }

    @Override
    public void onResume() {
        // Each resume reports the screen again, named by mode.
        if (vehicleGroup == null) {
            AnalyticsTracker.trackScreenView(getActivity(), "Create Group Screen");
        } else {
            AnalyticsTracker.trackScreenView(getActivity(), "Edit Group Screen");
        }
        super.onResume();
    }

    private void setupForm() {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getActivity());
        // The instruction panel appears only in create mode and only until dismissed once. The
        // dismissal is persisted in default SharedPreferences, so later visits start with the
        // panel hidden.
        if (vehicleGroup == null && !sharedPref.getBoolean("CREATE_UPDATE_GROUP_FRAGMENT_INSTRUCTION_CLOSED", false)) {
            btnCloseInstruction.setOnClickListener(v -> {
                PreferenceManager.getDefaultSharedPreferences(getActivity()).edit()
                        .putBoolean("CREATE_UPDATE_GROUP_FRAGMENT_INSTRUCTION_CLOSED", true)
                        .apply();
                vwInstructionParent.setVisibility(View.GONE);
            });
        } else {
            vwInstructionParent.setVisibility(View.GONE);
        }
        if (vehicleGroup != null) {
            mGroupName.setText(vehicleGroup.getGroupName());
        }

        // The stored set is copied and iterated as a HashSet, whose order is unspecified, so
        // palette order can vary between runs.
        HashSet<String> coloursSet = new HashSet<>(UBIApplication.getPreferences()
                .getStringSet("colours", new HashSet<String>()));
        colors.clear();
        for (String colour : coloursSet) {
            // Empty entries and entries without '#' are skipped. Parsing still throws on a
            // malformed value such as "#12".
            if (!TextUtils.isEmpty(colour) && colour.contains("#")) {
                colors.add(Color.parseColor(colour));
            }
        }

        // The adapter receives this fragment as its selection listener, plus the palette and the
        // current colour.
        TagColorAdapter adapter = new TagColorAdapter(this, getActivity(), colors, color);

        mListViewColor.setAdapter(adapter);
        mListViewColor.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        mListViewColor.setClickable(true);
        mListViewColor.setFocusable(true);
    }

    private void setupButtons() {
        cancelBtn.setOnClickListener(v -> {
            FragmentActivity activity = getActivity();
            if (activity != null) {
                // With no groups stored locally, Cancel closes the whole activity; otherwise it
                // pops one back-stack entry.
                if (UBIApplication.getDatabase().getVehicleGroups().size() == 0) {
                    activity.finish();
                } else {
                    activity.getSupportFragmentManager().popBackStack();
                }
            }
        });
        doneBtn.setOnClickListener(v -> {
            // Only an exactly empty name is rejected; a name of only spaces passes.
            if (mGroupName.getEditableText().toString().equals("")) {
                Toast.makeText(getActivity(), getResources().getString(R.string.enter_a_group_for_color), Toast.LENGTH_LONG).show();
                return;
            }

            // Hides the form behind the progress bar until a callback calls hideProgress.
            showProgress();
            if (vehicleGroup == null) {
                AnalyticsTracker.trackScreenView(getActivity(), "Create Group button click");
                // Masking with 0xFFFFFF drops alpha before formatting: 0xFFFF0000 becomes
                // 0xFF0000, then "#FF0000".
                spiceManager.execute(new CreateVehicleGroupRequest(mGroupName.getEditableText().toString(),
                        String.format("#%06X", (0xFFFFFF & color)), new ArrayList<>()), new RequestListener<VehicleGroupsResponse>() {
                    @Override
                    public void onRequestSuccess(VehicleGroupsResponse response) {
                        hideProgress();

                        // The fragment may already be detached when the callback arrives; then
                        // getActivity is null and the pop is skipped.
                        FragmentActivity activity = getActivity();
                        if (activity != null) {
                            activity.getSupportFragmentManager().popBackStack();
                        }
                        // A server error message can arrive inside a successful response; it is
                        // shown after the form has already been popped.
                        if (!TextUtils.isEmpty(response.getModel().getErrorMessage())) {
                            Toast.makeText(getActivity(), response.getModel().getErrorMessage(), Toast.LENGTH_LONG).show();
                        }
                    }

                    @Override
                    public void onRequestFailure(SpiceException spiceException) {
                        hideProgress();
                        NetworkErrorHandler.handleSpiceException(spiceException, getActivity(), "");
                        FragmentActivity activity = getActivity();
                        if (activity != null) {
                            activity.getSupportFragmentManager().popBackStack();
                        }

                    }
                });
            } else {
                AnalyticsTracker.trackScreenView(getActivity(), "Update Group button click");
                // Update mode sends the wrapper's group id with the same name and colour
                // formatting as create.
                spiceManager.execute(new UpdateVehicleRequest(mGroupName.getEditableText().toString(),
                        String.format("#%06X", (0xFFFFFF & color)),
                        vehicleGroup.getGroupId()), new RequestListener<VehicleGroupsResponse>() {
                    @Override
                    public void onRequestSuccess(VehicleGroupsResponse response) {
                        hideProgress();

                        FragmentActivity activity = getActivity();
                        if (activity != null) {
                            activity.getSupportFragmentManager().popBackStack();
                        }
                        if (!TextUtils.isEmpty(response.getModel().getErrorMessage())) {
                            Toast.makeText(getActivity(), response.getModel().getErrorMessage(), Toast.LENGTH_LONG).show();
                        }
                    }

                    @Override
                    public void onRequestFailure(SpiceException spiceException) {
                        hideProgress();
                        NetworkErrorHandler.handleSpiceException(spiceException, getActivity(), "");
                        FragmentActivity activity = getActivity();
                        if (activity != null) {
                            activity.getSupportFragmentManager().popBackStack();
                        }

                    }
                });
            }
        });

    }

    /**
     * Progress and form are mutually exclusive; showProgress and hideProgress swap their
     * visibility.
     */
    private void showProgress() {
        progress.setVisibility(View.VISIBLE);
        llMainInfo.setVisibility(View.GONE);
    }

    private void hideProgress() {
        progress.setVisibility(View.GONE);
        llMainInfo.setVisibility(View.VISIBLE);
    }


    @Override
    public void onTagSelected(int color) {
        this.color = color;
    }
}
