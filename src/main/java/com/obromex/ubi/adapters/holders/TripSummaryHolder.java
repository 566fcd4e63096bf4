/*
 * Binds one trip summary card in a RecyclerView: ordinal number, date, start and end addresses,
 * score, per-event counts, road and area types, and a risk label with its time hint. The
 * constructor only looks up the views; bind fills them from a Trip2 plus the two addresses the
 * caller resolved. A single click listener serves both the whole row and the chevron, while the
 * road and area icons open detail dialogs through the hosting activity's fragment manager.
 */
package com.obromex.ubi.adapters.holders;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.obromex.dd.UBIApplication;
import com.obromex.dd.networking.model.Trip;
import com.obromex.dd.networking.model.Trip2;
import com.obromex.ubi.customviews.EventStatsView;
import com.obromex.ubi.utils.AnalyticsTracker;
import com.obromex.ubi.utils.MapIconUtils;
import com.obromex.ubi.utils.UbiTextUtils;
import com.obromex.ubi.utils.UnitUtils;
import com.selective.drive.R;

import java.text.SimpleDateFormat;
import java.util.Locale;

public class TripSummaryHolder extends RecyclerView.ViewHolder {
    private final TextView roadTypeView;
    private final TextView areaTypeView;
    private final TextView numberView;
    private final TextView namesView;
    private final TextView addressesView;
    private final TextView scoreImpactView;
    private final TextView timeView;
    private final ImageView riskIcon;
    private final TextView riskView;
    private final ImageView chevron;
    private final ImageView roadTypeIcon;
    private final ImageView areaTypeIcon;
    private final View  roadTypeContainer;
    private final View areaTypeContainer;
    private final EventStatsView accelerationStats;
    private final EventStatsView speedingStats;
    private final EventStatsView brakingStats;
    private final EventStatsView turnStats;
    private final EventStatsView phoneStats;
    private final EventStatsView callStats;
    private final Context context;

    public TripSummaryHolder(Context context, View itemView) {
        super(itemView);

        this.context = context;
        numberView = (TextView) itemView.findViewById(R.id.tvNumber);
        namesView = (TextView) itemView.findViewById(R.id.tvNames);
        addressesView = (TextView) itemView.findViewById(R.id.tvAddresses);
        scoreImpactView = (TextView) itemView.findViewById(R.id.tvScoreImpact);
        timeView = (TextView) itemView.findViewById(R.id.tvTime);
        riskIcon = (ImageView) itemView.findViewById(R.id.ivRisk);
        riskView = (TextView) itemView.findViewById(R.id.tvRisk);
        // The chevron can be missing from a layout, which is why bind checks it for null.
        chevron = (ImageView) itemView.findViewById(R.id.chevron);
        roadTypeIcon = (ImageView) itemView.findViewById(R.id.ivRoadType);
        areaTypeIcon = (ImageView) itemView.findViewById(R.id.ivAreaType);
        roadTypeView = (TextView) itemView.findViewById(R.id.tvRoadType);
        areaTypeView = (TextView) itemView.findViewById(R.id.tvAreaType);
        roadTypeContainer = itemView.findViewById(R.id.llRoadType);
        areaTypeContainer = itemView.findViewById(R.id.llAreaType);
        accelerationStats = (EventStatsView) itemView.findViewById(R.id.event_acceleration);
        speedingStats = (EventStatsView) itemView.findViewById(R.id.event_speeding);
        brakingStats = (EventStatsView) itemView.findViewById(R.id.event_branking);
        turnStats = (EventStatsView) itemView.findViewById(R.id.event_turn);
        phoneStats = (EventStatsView) itemView.findViewById(R.id.event_phone_usage);
        callStats = (EventStatsView) itemView.findViewById(R.id.event_call);
    }

    public void bind(int position, final Trip2 trip, String startAddress, String endAddress, View.OnClickListener clickListener) {
        // A null trip leaves every view as it was, so a recycled row keeps what it showed before.
        if (trip != null) {
            // Position is zero-based, so position 2 shows 3 followed by its ordinal suffix,
            // rendered as superscript through Html.fromHtml.
            numberView.setText(Html.fromHtml((position + 1) + UbiTextUtils.wrapSuperscript(UbiTextUtils.getOrdinalSuffix(position + 1))));

            SimpleDateFormat dateFormat;
            try {
                // The month name follows the preferred_language preference, with English as the
                // default; the day always has two digits.
                dateFormat = new SimpleDateFormat("MMMM dd, yyyy", Locale.forLanguageTag(UBIApplication.getPreferences().getString("preferred_language", "en")));
            } catch (NoSuchMethodError e) {
                // Locale.forLanguageTag needs API 21
                dateFormat = new SimpleDateFormat("MMMM dd, yyyy", Locale.US);
            }
            namesView.setText(dateFormat.format(trip.getStartTime()));
            // A blank or null address becomes empty, but the en dash between the two addresses is
            // always shown.
            addressesView.setText((UbiTextUtils.isBlankOrNullString(startAddress) ? "" : startAddress) + " \u2013 " + (UbiTextUtils.isBlankOrNullString(endAddress) ? "" : endAddress));
            // The idle score goes through UnitUtils' shared percent format.
            scoreImpactView.setText(UnitUtils.getPercentFormat().format(trip.getIdleScore()));

            // Each stats view gets a count from the trip's road condition and the event type it
            // should display.
            accelerationStats.setStats(trip.getRoadCondition().getBrakeCount(), Trip.EventType.HARSH_ACCELERATION);
            speedingStats.setStats(trip.getRoadCondition().getIdleCount(), Trip.EventType.SPEEDING);
            callStats.setStats(trip.getRoadCondition().getSpeedCount(), Trip.EventType.CALL_USAGE);
            phoneStats.setStats(trip.getRoadCondition().getPhoneCount(), Trip.EventType.PHONE_USAGE);
            turnStats.setStats(trip.getRoadCondition().getTurnCount(), Trip.EventType.HARSH_TURN);
            brakingStats.setStats(trip.getRoadCondition().getAccelCount(), Trip.EventType.HARSH_BRAKING);

            // Each of the road and area rows is hidden when its stats are null; otherwise
            // MapIconUtils writes the label into the text view and returns the icon resource to
            // show.
            if (trip.getRoadStats() != null) {
                roadTypeContainer.setVisibility(View.VISIBLE);
                roadTypeIcon.setImageResource(MapIconUtils.applyRoadStats(trip.getRoadStats(), roadTypeView));
            } else {
                roadTypeContainer.setVisibility(View.GONE);
            }
            if (trip.getAreaStats() != null) {
                areaTypeContainer.setVisibility(View.VISIBLE);
                areaTypeIcon.setImageResource(MapIconUtils.applyAreaStats(trip.getAreaStats(), areaTypeView));
            } else {
                areaTypeContainer.setVisibility(View.GONE);
            }

            if (chevron != null) chevron.setOnClickListener(clickListener);
            // Only a risk level of exactly 1 counts as less risk, shown in green; any other value,
            // such as 0 or 2, gives the red high-risk texts. getDrivingStyle and getRiskLevel must
            // be non-null here.
            float drivingStyle = trip.getDrivingStyle().getRiskLevel().floatValue();
            if (drivingStyle == 1) {
                riskView.setText(R.string.less_risk);
                riskIcon.setBackgroundResource(R.drawable.ic_clock_green);
                // The time hint picks the 24-hour string when the device uses 24-hour time.
                timeView.setText(UbiTextUtils.isTwentyFourHourFormat() ?
                        context.getString(R.string.less_risk_time_24) : context.getString(R.string.less_risk_time));
            } else {
                riskView.setText(R.string.high_risk);
                riskIcon.setBackgroundResource(R.drawable.ic_clock_red);
                timeView.setText(UbiTextUtils.isTwentyFourHourFormat() ?
                        context.getString(R.string.high_risk_time_24) : context.getString(R.string.high_risk_time));
            }

            // Set on every bind, so a recycled row always carries the listener for its current
            // trip.
            TripSummaryHolder.this.itemView.setOnClickListener(clickListener);

            // The lambdas capture this bind's trip; context must be a FragmentActivity, or the
            // cast throws ClassCastException when an icon is tapped.
            areaTypeIcon.setOnClickListener(view -> {
                AnalyticsTracker.trackEvent(context, "Area type button click");

                UbiTextUtils.showAreaStatsDialog(trip.getAreaStats(), ((android.support.v4.app.FragmentActivity) context).getSupportFragmentManager(), context);
            });
            roadTypeIcon.setOnClickListener(view -> {
                AnalyticsTracker.trackEvent(context, "Road type button click");

                UbiTextUtils.showRoadStatsDialog(trip.getRoadStats(), ((android.support.v4.app.FragmentActivity) context).getSupportFragmentManager(), context);
            });
        }
    }
}
