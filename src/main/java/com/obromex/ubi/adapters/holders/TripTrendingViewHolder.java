/*
 * Renders one ranked card of a trending trip. The card shows an ordinal rank, start and end names
 * (or a progress view while names load), addresses, score impact, trip count, distance, duration,
 * a risk time window, per-type event counts, and road and area stats. bind stores the trip and
 * listener in fields that onClick reads, so clicks always report the trip bound most recently. The
 * two typefaces are loaded from assets once per holder and reused on every bind to style each
 * number-and-unit pair.
 */
package com.obromex.ubi.adapters.holders;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.obromex.dd.UBIApplication;
import com.obromex.dd.networking.model.Trip;
import com.obromex.dd.networking.model.TripTrending;
import com.obromex.ubi.customviews.EventStatsView;
import com.obromex.ubi.utils.AnalyticsTracker;
import com.obromex.ubi.utils.MapIconUtils;
import com.obromex.ubi.utils.UbiTextUtils;
import com.obromex.ubi.utils.UnitUtils;
import com.selective.drive.R;

import java.util.Locale;

public class TripTrendingViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
    /**
     * The road and area icon handlers cast this to FragmentActivity, so it must be one at run time
     * for the dialogs to open.
     */
    private final Context context;
    /**
     * listener and trip are overwritten by every bind and read by onClick. A null listener makes
     * every click do nothing.
     */
    private TripTrendingListener listener;
    private TripTrending trip;

    private final Typeface boldTypeface, lightTypeface;

    private final View roadTypeLayout, areaTypeLayout, namesParent, noEventsView;
    private final ImageView roadTypeIcon, areaTypeIcon, chevron, riskIcon, noScoreImpactIcon;
    private final TextView numberText, namesText, addressesText, scoreImpactText, scoreImpactTitle, roadTypeText, areaTypeText, tripsText,
            milesText, hoursText, riskText, timeText;
    private final EventStatsView accelerationEvent, speedingEvent, brakingEvent, turnEvent, phoneUsageEvent, callEvent;
    private final View namesProgress;

    public TripTrendingViewHolder(Context context, View itemView) {
        super(itemView);
        this.context = context;
        this.boldTypeface = Typeface.createFromAsset(context.getAssets(), context.getString(R.string.font_file_bold));
        this.lightTypeface = Typeface.createFromAsset(context.getAssets(), context.getString(R.string.font_file_light));
        this.numberText = itemView.findViewById(R.id.tvNumber);
        this.namesParent = itemView.findViewById(R.id.vwNamesPrent);
        this.namesText = itemView.findViewById(R.id.tvNames);
        this.namesProgress = itemView.findViewById(R.id.vwNamesProgress);
        this.addressesText = itemView.findViewById(R.id.tvAddresses);
        this.scoreImpactText = itemView.findViewById(R.id.tvScoreImpact);
        this.noScoreImpactIcon = itemView.findViewById(R.id.ivNoScoreImpact);
        this.scoreImpactTitle = itemView.findViewById(R.id.tvScoreImpactTitle);
        this.tripsText = itemView.findViewById(R.id.tvTrips);
        this.milesText = itemView.findViewById(R.id.tvMiles);
        this.hoursText = itemView.findViewById(R.id.tvHours);
        this.timeText = itemView.findViewById(R.id.tvTime);
        this.riskIcon = itemView.findViewById(R.id.ivRisk);
        this.riskText = itemView.findViewById(R.id.tvRisk);
        this.roadTypeIcon = itemView.findViewById(R.id.ivRoadType);
        this.areaTypeIcon = itemView.findViewById(R.id.ivAreaType);
        this.accelerationEvent = itemView.findViewById(R.id.event_acceleration);
        this.speedingEvent = itemView.findViewById(R.id.event_speeding);
        this.brakingEvent = itemView.findViewById(R.id.event_branking);
        this.turnEvent = itemView.findViewById(R.id.event_turn);
        this.phoneUsageEvent = itemView.findViewById(R.id.event_phone_usage);
        this.callEvent = itemView.findViewById(R.id.event_call);
        this.chevron = itemView.findViewById(R.id.chevron);

        this.roadTypeText = itemView.findViewById(R.id.tvRoadType);
        this.areaTypeText = itemView.findViewById(R.id.tvAreaType);
        this.roadTypeLayout = itemView.findViewById(R.id.llRoadType);
        this.areaTypeLayout = itemView.findViewById(R.id.llAreaType);

        this.noEventsView = itemView.findViewById(R.id.vwNoEvents);
    }

    public void bind(int position, TripTrending trip, String start, String end, boolean isNamesLoading, TripTrendingListener listener) {
        SharedPreferences preferences = UBIApplication.getPreferences();
        this.trip = trip;
        this.listener = listener;

        // Click listeners are attached only when a listener is given. If an earlier bind attached
        // them, they stay, but onClick ignores them while the listener field is null.
        if (listener != null) {
            chevron.setOnClickListener(this);
            namesParent.setOnClickListener(this);
            itemView.setOnClickListener(this);
        }

        // The rank is 1-based. Position 0 becomes "1" followed by the superscript-wrapped suffix
        // for 1, rendered as HTML.
        this.numberText.setText(Html.fromHtml((position + 1) + UbiTextUtils.wrapSuperscript(UbiTextUtils.getOrdinalSuffix(position + 1))));

        // While names load, the names area cannot be clicked and shows a progress view. Once
        // loaded, it is clickable only if a listener exists.
        if (!isNamesLoading) {
            if (listener != null) {
                namesParent.setClickable(true);
            } else {
                namesParent.setClickable(false);
            }
            namesText.setVisibility(View.VISIBLE);
            namesProgress.setVisibility(View.GONE);

            // A blank or null start or end name falls back to the generic start or end string, and
            // the two are joined with an em dash.
            namesText.setText((UbiTextUtils.isBlankOrNullString(trip.getStartName()) ? context.getString(R.string.TripTrendingName_start) :
                    trip.getStartName()) + " — " +
                    (UbiTextUtils.isBlankOrNullString(trip.getEndName()) ? context.getString(R.string.TripTrendingName_end) :
                            trip.getEndName()));
        } else {
            namesParent.setClickable(false);
            namesText.setVisibility(View.GONE);
            namesProgress.setVisibility(View.VISIBLE);
        }

        // Blank or null addresses become empty strings, so when both are missing the text is just
        // " – ".
        addressesText.setText((UbiTextUtils.isBlankOrNullString(start) ? "" : start) + " – " +
                (UbiTextUtils.isBlankOrNullString(end) ? "" : end));

        // Only a negative impact is shown as a percentage. Zero or a positive value shows the
        // no-impact icon and title instead.
        if (trip.getScoreImpact() < 0) {
            noScoreImpactIcon.setVisibility(View.GONE);
            scoreImpactText.setVisibility(View.VISIBLE);
            scoreImpactText.setText(Html.fromHtml(UnitUtils.getPercentFormat().format(trip.getScoreImpact())));
            scoreImpactTitle.setText(R.string.score_impact);
        } else {
            noScoreImpactIcon.setVisibility(View.VISIBLE);
            scoreImpactText.setVisibility(View.GONE);
            scoreImpactTitle.setText(R.string.no_score_impact);
        }

        // Each stat passes a number and a unit, with the bold and light typefaces and relative
        // sizes 1 and 0.8, so the number is full size and the unit smaller.
        tripsText.setText(UbiTextUtils.buildStyledTextWithSizes(new String[] {String.valueOf(trip.getTripsCount()),
                        context.getString(R.string._trips)}, new Typeface[] {boldTypeface, lightTypeface},
                new float[] {1f, 0.8f}, true));
        milesText.setText(UbiTextUtils.buildStyledTextWithSizes(new String[] {
                        UnitUtils.getDecimalFormat().format(trip.getDistance()),
                        UnitUtils.isMetricUnits() ? context.getString(R.string.kms).toUpperCase() :
                                context.getString(R.string.miles).toUpperCase()},
                new Typeface[] {boldTypeface, lightTypeface}, new float[] {1f, 0.8f}, true));
        // Duration is split into hours and minutes as seconds. For example, 5025 gives 5025/3600 =
        // 1.39, so 1 hour, and 5025 % 3600 = 1425, 1425/60 = 23.75, so 23 minutes: "01:23".
        // Locale.US keeps the digits ASCII.
        hoursText.setText(UbiTextUtils.buildStyledTextWithSizes(new String[] {
                        String.format(Locale.US, "%02d:%02d", (int) (trip.getDuration() / 3600f), (int) ((trip.getDuration() % 3600f) / 60f)),
                        context.getString(R.string._houres).toUpperCase()},
                new Typeface[] {boldTypeface, lightTypeface}, new float[] {1f, 0.8f}, true));

        // Day-time impact above 0.25 is high risk; exactly 0.25 counts as low. The time text comes
        // from the stored "high_risk_time" or "low_risk_time" preference. When none is stored, it
        // falls back to the 24-hour or 12-hour resource string, depending on the clock format.
        if (trip.getDayTimeStats().getImpact() > 0.25) {
            riskText.setText(R.string.high_risk);
            riskIcon.setBackgroundResource(R.drawable.ic_clock_red);
            timeText.setText(preferences.getString("high_risk_time", UbiTextUtils.isTwentyFourHourFormat() ? context.getString
                    (R.string.high_risk_time_24) : context.getString(R.string.high_risk_time)));
        } else {
            riskText.setText(R.string.less_risk);
            riskIcon.setBackgroundResource(R.drawable.ic_clock_green);
            timeText.setText(preferences.getString("low_risk_time", UbiTextUtils.isTwentyFourHourFormat() ? context.getString
                    (R.string.less_risk_time_24) : context.getString(R.string.less_risk_time)));
        }

        // Every EventType value is checked. The flag becomes true once any count is positive, so
        // the no-events view appears only when all counts are zero. A type not handled by the
        // switch still counts toward the flag but has no view of its own.
        boolean atLeastOneEvent = false;
        for (Trip.EventType type : Trip.EventType.values()) {
            int count = trip.getCountFor(type);
            atLeastOneEvent |= count > 0;
            switch (type) {
                case HARSH_BRAKING:
                    brakingEvent.setStats(count, type);
                    break;
                case HARSH_ACCELERATION:
                    accelerationEvent.setStats(count, type);
                    break;
                case SPEEDING:
                    speedingEvent.setStats(count, type);
                    break;
                case PHONE_USAGE:
                    phoneUsageEvent.setStats(count, type);
                    break;
                case HARSH_TURN:
                    turnEvent.setStats(count, type);
                    break;
                case CALL_USAGE:
                    callEvent.setStats(count, type);
                    break;
            }
        }
        this.noEventsView.setVisibility(atLeastOneEvent ? View.GONE : View.VISIBLE);

        // MapIconUtils returns the icon resource and also writes the matching text into the given
        // text view. The whole section is hidden when the stats are null.
        if (trip.getRoadStats() != null) {
            this.roadTypeLayout.setVisibility(View.VISIBLE);
            this.roadTypeIcon.setImageResource(MapIconUtils.applyRoadStats(trip.getRoadStats(), roadTypeText));
        } else {
            this.roadTypeLayout.setVisibility(View.GONE);
        }

        if (trip.getAreaStats() != null) {
            this.areaTypeLayout.setVisibility(View.VISIBLE);
            this.areaTypeIcon.setImageResource(MapIconUtils.applyAreaStats(trip.getAreaStats(), areaTypeText));
        } else {
            this.areaTypeLayout.setVisibility(View.GONE);
        }

        // These handlers are replaced on every bind. Each lambda captures this bind's trip, so the
        // dialog shows the stats of the trip currently on screen, after first logging an analytics
        // event.
        this.areaTypeIcon.setOnClickListener(v -> {
            AnalyticsTracker.trackEvent(context, "Area type button click");
            UbiTextUtils.showAreaStatsDialog(trip.getAreaStats(), ((android.support.v4.app.FragmentActivity) context).getSupportFragmentManager(), context);
        });
        this.roadTypeIcon.setOnClickListener(v -> {
            AnalyticsTracker.trackEvent(context, "Road type button click");
            UbiTextUtils.showRoadStatsDialog(trip.getRoadStats(), ((android.support.v4.app.FragmentActivity) context).getSupportFragmentManager(), context);
        });
    }

    /**
     * Routes by view id. The item view (vwTripTrendingItem) and the chevron report a trip click;
     * the names area (vwNamesPrent) reports a names click. Row taps arrive here from itemView, so
     * they are handled only if itemView carries the vwTripTrendingItem id.
     */
    @Override
    public void onClick(View v) {
        if (listener != null) {
            switch (v.getId()) {
                case R.id.vwTripTrendingItem:
                case R.id.chevron:
                    listener.onTripClicked(trip);
                    break;
                case R.id.vwNamesPrent:
                    listener.onNamesClicked(trip);
                    break;
            }
        }
    }

    /**
     * Implemented by the screen that owns the list; it receives the trip bound to the clicked
     * card.
     */
    public interface TripTrendingListener {
        void onTripClicked(TripTrending trip);
        void onNamesClicked(TripTrending trip);
    }

}
