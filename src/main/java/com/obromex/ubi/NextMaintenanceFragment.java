/*
 * Shows the next due maintenance for one vehicle: a headline with the due mileage and the distance
 * remaining, the current odometer, and a selectable list of service actions that can be logged as
 * completed. onViewCreated reads the vehicle id from the arguments, takes the SpiceManager from
 * the host, wires the views and immediately calls fetchNextMaintenance. A successful response
 * stores the first maintenance, and refreshDisplay renders it. Pull-to-refresh and the odometer
 * dialog both ask the host MaintenanceActivity to reload, and the odometer path also refetches
 * here. The adapter reports selection changes through onSelectionChanged, which recolours the
 * complete button and the select-all link.
 */
package com.obromex.ubi;

import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Spannable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import cn.bingoogolapple.refreshlayout.BGARefreshLayout;

import com.obromex.dd.request.MaintenanceRequest;
import com.obromex.dd.networking.request.VehicleSaveRequest;
import com.obromex.dd.networking.responses.VehicleResponse;
import com.obromex.dd.networking.responses.MaintenanceResponse;
import com.obromex.dd.networking.model.Maintenance;
import com.obromex.dd.networking.model.Vehicle;
import com.obromex.ubi.adapters.NextMaintenanceAdapter;
import com.obromex.ubi.customviews.BGARefreshLayoutWithHolder;
import com.obromex.ubi.dialogs.MaintenanceCompleteDialog;
import com.obromex.ubi.utils.AnalyticsTracker;
import com.obromex.ubi.utils.DialogHelper;
import com.obromex.ubi.utils.NetworkErrorHandler;
import com.obromex.ubi.utils.UbiTextUtils;
import com.obromex.ubi.utils.UnitUtils;
import com.octo.android.robospice.SpiceManager;
import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.listener.RequestListener;
import com.selective.drive.R;

import java.text.NumberFormat;
import java.util.Locale;

public class NextMaintenanceFragment extends Fragment implements View.OnClickListener, NextMaintenanceAdapter.SelectionListener {

    /**
     * Id of the vehicle whose next maintenance is requested; it comes from the "_id" argument, so
     * the fragment must be created with arguments.
     */
    private long vehicleId;
    private NextMaintenanceAdapter adapter;
    private TextView selectAllText;
    private ImageView completeCheckIcon;
    private TextView completeSelectedText;
    private Typeface lightTypeface, boldTypeface;
    private TextView servicesTitle;
    private TextView milesText;
    /**
     * Maintenance currently shown; null until the first successful fetch, and refreshDisplay does
     * nothing while it is null.
     */
    private Maintenance maintenance;
    private TextView noMaintenanceText;
    private SpiceManager spiceManager;
    /**
     * Re-read from the host on each refreshDisplay; the complete-selected path in onClick reads
     * its mileage.
     */
    private Vehicle vehicle;
    private BGARefreshLayoutWithHolder refreshLayout;
    private View completeCheckedView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_next_maintenance, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // getArguments() must be non-null; getLong returns 0 when "_id" is absent.
        vehicleId = getArguments().getLong("_id");
        if (getActivity() != null) {
            // Every request this fragment sends goes through the host's SpiceManager.
            spiceManager = ((MainActivity) getActivity()).spiceManager;
        }
        noMaintenanceText = (TextView) view.findViewById(R.id.no_maintenance);

        // Both typefaces are loaded from assets once per view creation and reused for the bold and
        // light parts of the headline.
        lightTypeface = Typeface.createFromAsset(getActivity().getAssets(), getString(R.string.font_file_light));
        boldTypeface = Typeface.createFromAsset(getActivity().getAssets(), getString(R.string.font_file_bold));

        servicesTitle = (TextView) view.findViewById(R.id.tvNextServicesTitle);
        selectAllText = (TextView) view.findViewById(R.id.tvSelectAll);
        selectAllText.setOnClickListener(this);
        completeCheckedView = view.findViewById(R.id.vwCompleteChecked);
        completeCheckedView.setOnClickListener(this);
        completeCheckIcon = (ImageView) view.findViewById(R.id.ivCompleteSelectedCheck);
        completeSelectedText = (TextView) view.findViewById(R.id.tvCompleteSelected);
        refreshLayout = (BGARefreshLayoutWithHolder) view.findViewById(R.id.lRefresh);
        refreshLayout.setDelegate(new BGARefreshLayout.BGARefreshLayoutDelegate() {
            // Pull-to-refresh asks the host to reload all maintenances and ends the spinner in the
            // callback; it does not call this fragment's own fetch.
            @Override
            public void onBGARefreshLayoutBeginRefreshing(BGARefreshLayout bgaRefreshLayout) {
                ((MaintenanceActivity) getActivity()).fetchMaintenances(() -> refreshLayout.endRefreshing());
            }

            @Override
            public boolean onBGARefreshLayoutBeginLoadingMore(BGARefreshLayout bgaRefreshLayout) {
                // Returning false turns off load-more, so only pull-down refresh is active.
                return false;
            }
        });

        RecyclerView recyclerView = (RecyclerView) view.findViewById(R.id.rvNextService);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        // The adapter owns the selection state; this fragment reads it back through hasSelection,
        // isAllSelected and getSelectedActions.
        adapter = new NextMaintenanceAdapter(getActivity());
        adapter.setListener(this);
        recyclerView.setAdapter(adapter);


        milesText = (TextView) view.findViewById(R.id.tvMiles);


        view.findViewById(R.id.update_odometer).setOnClickListener(this);
        // The first load starts only after every view used by handleMaintenanceResponse has been
        // looked up.
        fetchNextMaintenance();
    }

    /**
     * The field is stored before drawing because refreshDisplay reads the field, not a parameter.
     */
    private void setMaintenance(Maintenance maintenance) {
        this.maintenance = maintenance;
        refreshDisplay();
    }

    private void refreshDisplay() {
        if (maintenance == null) {
            return;
        }
        String units;
        // The unit label follows the app-wide metric setting and is shared by the headline and the
        // odometer line.
        if (UnitUtils.isMetricUnits()) {
            units = getString(R.string.units_kilometer_plural);
        } else {
            units = getString(R.string.miles);
        }

        vehicle = ((MaintenanceActivity) getActivity()).getVehicle();

        // The headline has three parts: the due mileage in bold, the unit plus "due in" text in
        // light type at 0.6 size, and the remaining distance in bold. For example, due at 30000
        // with an odometer of 27500 gives "30,000", the unit text, then "2,500"; once the due
        // point has passed, the second number is negative. Locale.US always groups digits with
        // commas.
        Spannable spanString = UbiTextUtils.buildStyledTextWithSizes(
                new String[] {
                        NumberFormat.getIntegerInstance(Locale.US).format(maintenance.getDisplayMileage()),
                        units + " " + getString(R.string.Maintenances_due_in),
                        NumberFormat.getIntegerInstance(Locale.US).format(maintenance.getDisplayMileage() - vehicle.getCarMileageDisplay())},
                new Typeface[] {boldTypeface, lightTypeface, boldTypeface},
                new float[] {1f, 0.6f, 1f}, true);
        servicesTitle.setText(spanString);

        milesText.setText(UbiTextUtils.roundToInt(vehicle.getCarMileageDisplay(), 0) + " " + units);

        // The action list is rebuilt from the same maintenance object the headline used.
        adapter.setMaintenance(maintenance);
    }

    public void fetchNextMaintenance() {
        // Only the NEXT timing is requested; RoboSpice delivers both callbacks on the main thread.
        spiceManager.execute(new MaintenanceRequest(vehicleId, Maintenance.MaintenanceTiming.NEXT), new RequestListener<MaintenanceResponse>() {
            @Override
            public void onRequestSuccess(MaintenanceResponse maintenanceResponse) {
                handleMaintenanceResponse(maintenanceResponse);
            }

            @Override
            public void onRequestFailure(SpiceException e) {
                NetworkErrorHandler.handleSpiceException(e, getActivity(), "");
            }

            public void handleMaintenanceResponse(MaintenanceResponse response) {
                // An empty error message means success; otherwise the server's message is shown as
                // a toast and the views are left as they were.
                if (TextUtils.isEmpty(response.getModel().getErrorMessage())) {
                    // isAdded skips the update if the response arrives after the fragment was
                    // detached, when getActivity would be null. Only the first maintenance in the
                    // list is used.
                    if (isAdded() && response.getMaintenances() != null && !response.getMaintenances().isEmpty()) {
                        setMaintenance(response.getMaintenances().get(0));
                    }
                    refreshLayout.endRefreshing();
                    // The empty state shows when there is no maintenance or the first one has no
                    // actions, and then refreshLayout, which holds the list, is hidden. The
                    // headline is still set for a maintenance that has no actions.
                    if (response.getMaintenances() == null || response.getMaintenances().size() == 0 || response.getMaintenances().get(0).getActions().size() == 0) {
                        noMaintenanceText.setVisibility(View.VISIBLE);
                        refreshLayout.setVisibility(View.GONE);
                    } else {
                        refreshLayout.setVisibility(View.VISIBLE);
                        noMaintenanceText.setVisibility(View.GONE);
                    }
                } else {
                    Toast.makeText(getActivity(), response.getModel().getErrorMessage(),  Toast.LENGTH_LONG).show();
                }
            }
        });
    }

    @Override
    public void onSelectionChanged(boolean hasSelection, boolean isAllSelected) {
        // The complete button is green when any action is selected and gray otherwise; the state
        // is read from the adapter rather than from this callback's parameters.
        int color = adapter.hasSelection() ?
                ContextCompat.getColor(getActivity(), R.color.green) : ContextCompat.getColor(getActivity(), R.color.gray);
        completeCheckedView.getBackground().setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
        completeCheckIcon.setColorFilter(color);
        completeSelectedText.setTextColor(color);

        // The link flips between blue "select all" and red "clear all", matching what toggleAll
        // will do on the next tap.
        if (!adapter.isAllSelected()) {
            selectAllText.setTextColor(ContextCompat.getColor(getActivity(), R.color.blue));
            selectAllText.setText(R.string.Maintenances_select_all_underline);
        } else {
            selectAllText.setTextColor(ContextCompat.getColor(getActivity(), R.color.red));
            selectAllText.setText(R.string.Maintenances_clear_all_underline);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tvSelectAll:
                AnalyticsTracker.trackEvent(getActivity(), "Mark All Completed button click");
                adapter.toggleAll();
                break;
            case R.id.update_odometer:
                AnalyticsTracker.trackEvent(getActivity(), "Update odometer button click");
                showOdometerDialog();
                break;
            case R.id.vwCompleteChecked:
                AnalyticsTracker.trackEvent(getActivity(), "Log Selected button click");
                // The dialog receives the maintenance, the chosen actions and the current
                // odometer; with nothing selected, only a hint toast appears.
                if (!adapter.getSelectedActions().isEmpty()) {
                    new MaintenanceCompleteDialog(maintenance, adapter.getSelectedActions(), vehicle.getCarMileageDisplay()).show(getFragmentManager(), getClass().getSimpleName());
                } else {
                    Toast.makeText(getActivity(), R.string.Maintenances_check_action_toast, Toast.LENGTH_SHORT).show();
                }
                break;
            default:
                break;
        }
    }

    private void showOdometerDialog() {
        DialogHelper.showDialogWithView(getFragmentManager(),
                (dialog, which) -> {
                    EditText editComment = (EditText) dialog.findViewById(R.id.editComment);
                    String value = editComment.getText().toString();

                    try {
                        // Empty or non-numeric input throws NumberFormatException, which shows the
                        // correct-value toast and sends nothing. For example, "12345.6" parses to
                        // 12345.6f and is sent.
                        float odometerValue = Float.parseFloat(value);
                        // The save request carries the parsed odometer, with empty strings and 0
                        // for its other arguments.
                        spiceManager.execute(new VehicleSaveRequest(vehicleId, "", "", "", 0, odometerValue), new RequestListener<VehicleResponse>() {
                            @Override
                            public void onRequestSuccess(VehicleResponse vehicleResponse) {
                                handleOdometerResponse(vehicleResponse);
                            }

                            @Override
                            public void onRequestFailure(SpiceException e) {
                                NetworkErrorHandler.handleSpiceException(e, getActivity(), "");
                            }

                            public void handleOdometerResponse(VehicleResponse response) {
                                if (TextUtils.isEmpty(response.getModel().getErrorMessage())) {
                                    Toast.makeText(getActivity(), getResources().getString(R.string.updating_odometer_popup), Toast.LENGTH_SHORT).show();

                                    ((MaintenanceActivity) getActivity()).setCrashDataVehicle(response.getVehicle());

                                    // Once the host holds the returned vehicle, the host reloads
                                    // all maintenances and this fragment refetches its own, so the
                                    // headline is recomputed against the new odometer.
                                    refreshMaintenanceScreen();
                                    fetchNextMaintenance();
                                } else {
                                    Toast.makeText(getActivity(), response.getModel().getErrorMessage(), Toast.LENGTH_SHORT).show();
                                }
                            }
                        });

                    } catch (NumberFormatException e) {
                        e.printStackTrace();
                        Toast.makeText(getActivity(), getResources().getString(R.string.input_correct_value), Toast.LENGTH_SHORT).show();
                    }

                }, getResources().getString(R.string.dialog_odometer_title),
                getResources().getString(R.string.UPDATE),
                getActivity(),
                LayoutInflater.from(getActivity()).inflate(R.layout.dialog_odometer, null)
        );
    }

    private void refreshMaintenanceScreen() {
        // Guarded because this can run after the fragment is detached; the empty callback means
        // nothing waits for the reload to finish.
        if (getActivity() != null) {
            ((MaintenanceActivity) getActivity()).fetchMaintenances(() -> {
            });
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Logged as a tab click on every return to the foreground, not only on the first display.
        AnalyticsTracker.trackEvent(getActivity(), "Next Service tab click");
    }
}
