/*
 * Shows one of three placeholder alert screens in a single layout, choosing which one from an int
 * argument read after the view exists. onCreateView inflates the layout and caches its four child
 * views, and onViewCreated then calls a show method that fills the title, body and image and, when
 * the host is a MainActivity, sets the host's title. Only the vehicle-health variant sets up the
 * button, which opens the vehicle health setup screen in the host activity.
 */
package com.obromex.ubi;

import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.obromex.ubi.utils.AnalyticsTracker;
import com.selective.drive.R;

public class AlertHolderFragment extends Fragment {
    /**
     * Argument key for the variant: 0 selects no-alert, 1 vehicle health and 2 scoring. Any other
     * value, including the -1 used when the key is absent, falls back to vehicle health.
     */
    public static final String TYPE_KEY = AlertHolderFragment.class.getSimpleName() + ".type";
    public static final String CLICK_THROUGH_KEY = AlertHolderFragment.class.getSimpleName() + ".click_thorugh_able";

    private TextView titleView;
    private TextView bodyView;
    private Button clickThroughButton;
    private ImageView imageView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View view = inflater.inflate(R.layout.activity_alert_holder, container, false);
        // The views must be cached here, before onViewCreated runs, because every show method
        // writes into these fields.
        bindViews(view);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Without arguments no variant is shown, and the layout keeps its inflated content.
        if (getArguments() != null) {
            switch (getArguments().getInt(TYPE_KEY, -1)) {
                case 0:
                    showNoAlert();
                    break;
                case 1:
                    showVehicleHealth();
                    break;
                case 2:
                    showScoring();
                    break;
                default:
                    showVehicleHealth();
            }
        }
    }

    private void bindViews(View view) {
        titleView = (TextView) view.findViewById(R.id.title);
        bodyView = (TextView) view.findViewById(R.id.body);
        imageView = (ImageView) view.findViewById(R.id.image);
        clickThroughButton = (Button) view.findViewById(R.id.click_through);
    }

    /**
     * The no-alert and scoring variants leave the button's text and listener as inflated.
     */
    private void showNoAlert() {
        if (getActivity() instanceof MainActivity) ((MainActivity) getActivity()).setTitleText(getResources().getString(R.string.alerts));

        titleView.setText(getString(R.string.no_alert));
        bodyView.setText(getString(R.string.Holder_alert_body));
        imageView.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.ic_check_green_big));
    }

    private void showVehicleHealth() {
        AnalyticsTracker.trackScreenView(getActivity(), "Vehicle Health Screen");
        if (getActivity() instanceof MainActivity) ((MainActivity) getActivity()).setTitleText(getResources().getString(R.string.vehicle_maintenance));

        titleView.setText(getString(R.string.check_back_soon));
        bodyView.setText(getString(R.string.Holder_engine_body));

        Drawable drawable = ContextCompat.getDrawable(getActivity(), R.drawable.car_icon);
        // mutate gives this drawable its own state, so the green filter below does not tint other
        // users of the same car icon resource.
        drawable.mutate();
        drawable.setColorFilter(ContextCompat.getColor(getActivity(), R.color.green_car_color),
                PorterDuff.Mode.SRC_ATOP);
        imageView.setImageDrawable(drawable);

        clickThroughButton.setText(getResources().getString(R.string.tab_setup_vehicle_label));
        // The click handler casts the host to DriverActivity, so this variant expects that host,
        // whose showFragment swaps in the setup screen.
        clickThroughButton.setOnClickListener(v -> {
            AnalyticsTracker.trackEvent(getActivity(), "SUPPORT item click");
            ((DriverActivity) getActivity()).showFragment(new VehicleHealthSetupFragment());
        });
    }

    private void showScoring() {
        if (getActivity() instanceof MainActivity) ((MainActivity) getActivity()).setTitleText(getResources().getString(R.string.scoring));

        titleView.setText(getString(R.string.check_back_soon));
        bodyView.setText(getString(R.string.score_calculation));
        imageView.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.ic_scoring_percent));
    }
}
