/*
 * Shows the vehicle's trip statistics: day-time impact and no-impact percentages, road-type values
 * and area values. The data is loaded through the parent ScoreFragment's trip statistics manager
 * each time the fragment resumes. onCreateView inflates the layout, keeps the views, wires clicks,
 * adapts the sample-time labels to the 24-hour clock, and shows an education header until it is
 * dismissed, a state kept in preferences. When data arrives, onStatsLoaded switches between a
 * no-trips placeholder and the main info, and bindStats writes the values. Tapping a risk icon or
 * a stat item opens a dialog with a title and message chosen in onClick.
 */
package com.obromex.ubi.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.obromex.dd.UBIApplication;
import com.obromex.dd.networking.datamanager.base.DataListener;
import com.obromex.dd.networking.model.AreaStats;
import com.obromex.dd.networking.model.RoadStats;
import com.obromex.dd.networking.model.VehicleSettings;
import com.obromex.dd.networking.responses.TripStatisticsResponse;
import com.obromex.ubi.ScoreFragment;
import com.obromex.ubi.adapters.holders.ModalHeaderHolder;
import com.obromex.ubi.customviews.StatsImageView;
import com.obromex.ubi.utils.AnalyticsTracker;
import com.obromex.ubi.utils.DialogHelper;
import com.obromex.ubi.utils.NetworkErrorHandler;
import com.obromex.ubi.utils.UbiTextUtils;
import com.obromex.ubi.utils.UnitUtils;
import com.obromex.ubi.utils.ViewAnimations;
import com.octo.android.robospice.persistence.exception.SpiceException;
import com.selective.drive.R;

public class TripStatsFragment extends Fragment implements View.OnClickListener {
    /**
     * The key is prefixed with the class's simple name; once it is stored as true, every later
     * onCreateView hides the header.
     */
    private static final String EDUCATION_CLOSED_KEY = TripStatsFragment.class.getSimpleName() + ".EDUCATION_CLOSED";

    private View rootView;
    private ProgressBar progressBar;
    /**
     * Set only in onStatsLoaded, just before bindStats reads it, so it is non-null whenever
     * bindStats runs.
     */
    private VehicleSettings stats;
    private TextView lessRiskText;
    private TextView highRiskText;
    private StatsImageView ruralView;
    private StatsImageView suburbanView;
    private StatsImageView cityView;
    private StatsImageView highwayView;
    private StatsImageView residentialView;
    private StatsImageView minorView;
    private StatsImageView majorView;
    private StatsImageView localView;
    private TextView noTripsText;
    private View mainInfoView;

    /**
     * Bound in bindSampleTimeViews; the postfix views are hidden under the 24-hour clock.
     */
    private TextView fromFourPostfix;
    private TextView toTenText;
    private TextView toTenPostfix;
    private TextView fromTenText;
    private TextView fromTenPostfix;
    private TextView toFourPostfix;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // Inflated without a parent, so the root's XML layout parameters are not resolved against
        // the container.
        rootView = inflater.inflate(R.layout.fragment_stats, null);

        noTripsText = (TextView) rootView.findViewById(R.id.tv_no_trips_stats);
        mainInfoView = rootView.findViewById(R.id.main_info);
        progressBar = (ProgressBar) rootView.findViewById(R.id.progressBar);
        lessRiskText = (TextView) rootView.findViewById(R.id.tv_less_risk_percentage);
        highRiskText = (TextView) rootView.findViewById(R.id.tv_high_risk_percentage);
        ruralView = (StatsImageView) rootView.findViewById(R.id.tv_rural);
        suburbanView = (StatsImageView) rootView.findViewById(R.id.tv_suburban);
        cityView = (StatsImageView) rootView.findViewById(R.id.tv_city);
        highwayView = (StatsImageView) rootView.findViewById(R.id.tv_highway);
        residentialView = (StatsImageView) rootView.findViewById(R.id.tv_residential);
        minorView = (StatsImageView) rootView.findViewById(R.id.tv_minor);
        majorView = (StatsImageView) rootView.findViewById(R.id.tv_major);
        localView = (StatsImageView) rootView.findViewById(R.id.tv_local);
        ImageView lessRiskIcon = (ImageView) rootView.findViewById(R.id.iv_less_risk);
        ImageView highRiskIcon = (ImageView) rootView.findViewById(R.id.iv_high_risk);

        // Both risk icons and all eight stat views share this fragment as listener, and onClick
        // tells them apart by view id.
        lessRiskIcon.setOnClickListener(this);
        highRiskIcon.setOnClickListener(this);
        ruralView.setOnClickListener(this);
        suburbanView.setOnClickListener(this);
        cityView.setOnClickListener(this);
        highwayView.setOnClickListener(this);
        residentialView.setOnClickListener(this);
        minorView.setOnClickListener(this);
        majorView.setOnClickListener(this);
        localView.setOnClickListener(this);

        // Must run after inflation, because it looks up views under rootView.
        bindSampleTimeViews(rootView);

        final ModalHeaderHolder header = new ModalHeaderHolder(rootView);
        // Defaults to false, so the header shows until the user closes it once.
        if (!UBIApplication.getPreferences().getBoolean(EDUCATION_CLOSED_KEY, false)) {
            header.titleView.setText(R.string.score_stats_education_title);
            header.bodyView.setText(R.string.score_stats_education_body);
            header.closeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The flag is written before the collapse starts, so the next onCreateView
                    // takes the GONE branch even though apply() persists in the background.
                    UBIApplication.getPreferences().edit().putBoolean(EDUCATION_CLOSED_KEY, true).apply();
                    ViewAnimations.collapse(header.headerView);
                }
            });
            header.headerView.setVisibility(View.VISIBLE);
        } else {
            header.headerView.setVisibility(View.GONE);
        }

        return rootView;
    }

    /**
     * Under the 24-hour clock, the four postfix views are hidden and the two "10" labels get the
     * 22:00 strings. Under the 12-hour clock, the layout's own text stays.
     */
    private void bindSampleTimeViews(View root) {
        fromFourPostfix = (TextView) root.findViewById(R.id.sample_time_from_4_postfix);
        toTenText = (TextView) root.findViewById(R.id.sample_time_to_10);
        toTenPostfix = (TextView) root.findViewById(R.id.sample_time_to_10_postfix);
        fromTenText = (TextView) root.findViewById(R.id.sample_time_from_10);
        fromTenPostfix = (TextView) root.findViewById(R.id.sample_time_from_10_postfix);
        toFourPostfix = (TextView) root.findViewById(R.id.sample_time_to_4_postfix);

        if (UbiTextUtils.isTwentyFourHourFormat()) {
            fromFourPostfix.setVisibility(View.GONE);
            toTenPostfix.setVisibility(View.GONE);
            fromTenPostfix.setVisibility(View.GONE);
            toFourPostfix.setVisibility(View.GONE);

            toTenText.setText(getString(R.string.stats_sample_time_to_22_00));
            fromTenText.setText(getString(R.string.stats_sample_time_22_00));
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        ((ScoreFragment) getParentFragment()).getTripStatisticsManager().load(new DataListener<TripStatisticsResponse.TripStatisticsWrapper>() {
            @Override
            public void onData(DataSource source, TripStatisticsResponse.TripStatisticsWrapper result) {
                if (isAdded()) {
                    onStatsLoaded(result);
                }
            }

            @Override
            public void onError(Origin origin, boolean forced, Exception error) {
                // Only NETWORK errors react; other origins are ignored. A forced load shows the
                // exception message as a toast. A non-forced one is cast to SpiceException for the
                // shared handler, so it must be one.
                switch (origin) {
                    case NETWORK:
                        if (forced) {
                            if (isAdded())
                                Toast.makeText(getActivity(), error.getMessage(), Toast.LENGTH_LONG).show();
                        } else NetworkErrorHandler.handleSpiceException((SpiceException) error, getActivity(), "");
                        break;
                }
            }
        });
        AnalyticsTracker.trackScreenView(getActivity(), "Trip Statistics Screen");
    }

    /**
     * Precondition: stats and its day-time, road and area parts are all non-null, since none is
     * checked. The two risk values go through the shared percent format; road and area values are
     * passed straight to the StatsImageView setters, and the urban value goes to cityView.
     */
    private void bindStats() {
        lessRiskText.setText(UnitUtils.getPercentFormat().format(stats.getDayTimeStats().getNoImpact()));
        highRiskText.setText(UnitUtils.getPercentFormat().format(stats.getDayTimeStats().getImpact()));

        RoadStats roadStats = stats.getRoadStats();
        highwayView.setText(roadStats.getHighway());
        localView.setText(roadStats.getLocal());
        minorView.setText(roadStats.getMinor());
        majorView.setText(roadStats.getMajor());
        residentialView.setText(roadStats.getResidential());

        AreaStats areaStats = stats.getAreaStats();
        cityView.setText(areaStats.getUrban());
        suburbanView.setText(areaStats.getSuburban());
        ruralView.setText(areaStats.getRural());
    }

    @Override
    public void onClick(View v) {
        // Zero is only a starting value: every path that reaches the dialog sets both ids, and an
        // unmatched grandparent returns first.
        int title = 0;
        int message = 0;

        // Tracked before dispatch, so clicks that end in the early return are counted too.
        AnalyticsTracker.trackEvent(getActivity(), "Trip Statistics item click");

        switch (v.getId()) {
            // The two risk icons are matched on their own id; their message depends on the 24-hour
            // setting, like the sample-time labels.
            case R.id.iv_high_risk:
                title = R.string.Dialog_score_stats_title_high_risk;
                message = UbiTextUtils.isTwentyFourHourFormat() ? R.string.Dialog_score_stats_high_risk_24 : R.string.Dialog_score_stats_high_risk;
                break;
            case R.id.iv_less_risk:
                title = R.string.Dialog_score_stats_title_less_risk;
                message = UbiTextUtils.isTwentyFourHourFormat() ? R.string.Dialog_score_stats_less_risk_24 : R.string.Dialog_score_stats_less_risk;
                break;
            default:
                // Stats items are identified by the id of the clicked view's grandparent
                switch (((View) v.getParent().getParent()).getId()) {
                    case R.id.tv_rural:
                        title = R.string._rural;
                        message = R.string.Dialog_score_stats_rural;
                        break;
                    case R.id.tv_suburban:
                        title = R.string._suburban;
                        message = R.string.Dialog_score_stats_suburban;
                        break;
                    case R.id.tv_city:
                        title = R.string.Dialog_score_stats_title_city;
                        message = R.string.Dialog_score_stats_city;
                        break;
                    case R.id.tv_residential:
                        title = R.string.Dialog_score_stats_title_residential;
                        message = R.string.Dialog_score_stats_residential;
                        break;
                    case R.id.tv_highway:
                        title = R.string.Dialog_score_stats_title_highway;
                        message = R.string.Dialog_score_stats_highway;
                        break;
                    case R.id.tv_minor:
                        title = R.string.Dialog_score_stats_title_minor;
                        message = R.string.Dialog_score_stats_minor;
                        break;
                    case R.id.tv_major:
                        title = R.string.Dialog_score_stats_title_major;
                        message = R.string.Dialog_score_stats_major;
                        break;
                    case R.id.tv_local:
                        title = R.string.Dialog_score_stats_title_local;
                        message = R.string.Dialog_score_stats_local;
                        break;
                    default:
                        // Clicks whose grandparent matches no stat item show no dialog.
                        return;
                }
                break;
        }
        // Both ids are string resources resolved by DialogHelper.
        DialogHelper.showResourceDialog(getFragmentManager(), title, message, getContext());
    }

    /**
     * An empty wrapper or null statistics means no trips: the placeholder replaces the main info.
     * Otherwise the main info replaces the placeholder and the values are rebound.
     */
    private void onStatsLoaded(TripStatisticsResponse.TripStatisticsWrapper wrapper) {
        // Checked again here, although onData already checks, because the views below must still
        // belong to an attached fragment.
        if (isAdded()) {
            if (wrapper == null || wrapper.getStatistics() == null) {
                noTripsText.setVisibility(View.VISIBLE);
                mainInfoView.setVisibility(View.GONE);
            } else {
                // Stored before bindStats, which reads the field rather than taking a parameter.
                stats = wrapper.getStatistics();
                noTripsText.setVisibility(View.GONE);
                mainInfoView.setVisibility(View.VISIBLE);
                bindStats();
            }
        }
    }
}
