/*
 * Shows a driver's overall score as an animated donut, a weekly total-score chart and a ranked
 * list of per-factor rows, each with its own small chart or hint. On resume the fragment takes the
 * shared score manager from its parent ScoreFragment and registers a listener. Each DriverScore it
 * delivers goes through showScore, which either falls back to an empty state or fills the donut,
 * placeholders, main chart, factor list and rank in that order. drawChart sorts chart values by
 * start date and pads them to four weeks before plotting. The donut animation runs on a Timer that
 * posts one-step increments to the UI thread, and onPause stops it and resets lastScore so the
 * next resume animates again.
 */
package com.obromex.ubi.fragments;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.obromex.dd.UBIApplication;
import com.obromex.dd.networking.datamanager.ScoreDataManager;
import com.obromex.dd.networking.datamanager.base.DataListener;
import com.obromex.dd.networking.model.DriverScore;
import com.obromex.dd.networking.model.ScoreFactor;
import com.obromex.dd.networking.model.ScoreValue;
import com.obromex.dd.networking.model.Trip;
import com.obromex.model.Curve;
import com.obromex.model.Marker2;
import com.obromex.model.Sample;
import com.obromex.ubi.EducationActivity;
import com.obromex.ubi.GraphFullActivity;
import com.obromex.ubi.ScoreFragment;
import com.obromex.ubi.adapters.holders.ModalHeaderHolder;
import com.obromex.ubi.utils.AnalyticsTracker;
import com.obromex.ubi.utils.DialogHelper;
import com.obromex.ubi.utils.NetworkErrorHandler;
import com.obromex.ubi.utils.UbiTextUtils;
import com.obromex.ubi.utils.UnitUtils;
import com.obromex.ubi.utils.ViewAnimations;
import com.obromex.ubi.widget.DonutProgress;
import com.obromex.ubi.widget.ValueLineChart;
import com.octo.android.robospice.persistence.exception.SpiceException;
import com.selective.drive.R;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

public class ScoreStatusFragment extends Fragment {

    /**
     * Preferences key for the dismissed education header, built from the class's simple name;
     * bindViews reads it and the header's close button sets it.
     */
    private final static String educationClosedKey = ScoreStatusFragment.class.getSimpleName() + ".EDUCATION_CLOSED";

    private TextView rankText;
    private ScoreDataManager scoreManager;
    private TextView sortByText;
    private DonutProgress donutProgress;
    private ValueLineChart chart;
    private TextView oneWeekScoreHintText;
    private ProgressBar progressBar;
    private LinearLayout scoreItemLayout;
    private LinearLayout emptyPlaceholderContainer;
    private Timer timer;
    /**
     * Overall score that was last animated. showScore restarts the donut animation only when a
     * delivered score differs from it, and onPause resets it to 0 so a resume always animates.
     */
    private float lastScore = 0;
    private LayoutInflater inflater;
    private RelativeLayout graphContainer;
    private ViewGroup mainInfoLayout;
    private View rootView;
    private DataListener<DriverScore> scoreListener;
    private RelativeLayout componentBlock;
    private Typeface boldTypeface;
    private Typeface mediumTypeface;
    private TextView noTripsText;
    /**
     * Static, so all instances share it; formatDate replaces it on every call.
     */
    private static SimpleDateFormat dateFormat;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Kept so populateScoreItems and populateBlankSpaces can inflate rows later, long after
        // onCreateView has returned.
        this.inflater = inflater;
        rootView = inflater.inflate(R.layout.fragment_score_status_new, container, false);
        bindViews(rootView);
        return rootView;
    }

    /**
     * Looks up every view, loads the medium and bold typefaces that showRank needs, and shows the
     * education header only while the dismissed flag is unset. Tapping close stores the flag and
     * collapses the header with an animation, and because the flag is read here the header stays
     * gone on every later view.
     */
    private void bindViews(View rootView) {
        rankText = (TextView) rootView.findViewById(R.id.tv_driving_rank);
        sortByText = (TextView) rootView.findViewById(R.id.tv_sort_by);
        donutProgress = (DonutProgress) rootView.findViewById(R.id.donut_progress);
        chart = (ValueLineChart) rootView.findViewById(R.id.linechart);
        noTripsText = (TextView) rootView.findViewById(R.id.no_trips);
        noTripsText.setText(R.string.no_your_score_no_trips);
        chart.startAnimation();
        oneWeekScoreHintText = (TextView) rootView.findViewById(R.id.one_week_score_all_hint);
        scoreItemLayout = (LinearLayout) rootView.findViewById(R.id.scoreItemLayout);
        // Starts the factor list empty; populateScoreItems fills it once data arrives.
        scoreItemLayout.removeAllViews();
        emptyPlaceholderContainer = (LinearLayout) rootView.findViewById(R.id.empty_placeholder_container);
        graphContainer = (RelativeLayout) rootView.findViewById(R.id.graph_container);
        progressBar = (ProgressBar) rootView.findViewById(R.id.progressBar);
        mainInfoLayout = (ViewGroup) rootView.findViewById(R.id.llMainInfo);
        componentBlock = (RelativeLayout) rootView.findViewById(R.id.component_block);
        boldTypeface = Typeface.createFromAsset(getActivity().getAssets(), getString(R.string.font_file_bold));
        mediumTypeface = Typeface.createFromAsset(getActivity().getAssets(), getString(R.string.font_file_medium));
        ModalHeaderHolder header = new ModalHeaderHolder(rootView);
        if (!UBIApplication.getPreferences().getBoolean(educationClosedKey, false)) {
            header.titleView.setText(R.string.score_status_education_title);
            header.bodyView.setText(R.string.score_status_education_body);
            header.closeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    UBIApplication.getPreferences().edit().putBoolean(educationClosedKey, true).apply();
                    ViewAnimations.collapse(header.headerView);
                }
            });
            header.headerView.setVisibility(View.VISIBLE);
        } else {
            header.headerView.setVisibility(View.GONE);
        }
    }

    @Override
    public void onResume() {
        // A new listener is built on each resume and must exist before load is called; showScore
        // later reuses the same listener when it asks the manager to refresh.
        createScoreListener();
        scoreManager = ((ScoreFragment)getParentFragment()).getScoreManager();
        scoreManager.load(scoreListener);
        super.onResume();
        AnalyticsTracker.trackScreenView(getActivity(), "Scoring Stats Screen");
    }

    private void createScoreListener() {
        scoreListener = new DataListener<DriverScore>() {

            @Override
            public void onData(DataSource source, DriverScore novoScore) {
                // Data can arrive after the fragment has left its activity, when getString,
                // getContext and getParentFragment can no longer be used, so late deliveries are
                // dropped.
                if (isAdded())
                    showScore(novoScore, source == DataSource.REMOTE);
            }

            @Override
            public void onError(Origin origin, boolean isFromRemote, Exception exception) {
                // Only NETWORK errors are reported. Remote ones show their message in a long
                // toast; the others must be SpiceException instances, because they are cast before
                // being passed to NetworkErrorHandler.
                switch (origin) {
                    case NETWORK:
                        if (isFromRemote) {
                            if (isAdded())
                                Toast.makeText(ScoreStatusFragment.this.getActivity(), exception.getMessage(), Toast.LENGTH_LONG).show();
                        } else {
                            SpiceException spiceException = (SpiceException) exception;
                            NetworkErrorHandler.handleSpiceException(spiceException, getActivity(), "");
                        }
                        break;
                }
            }
        };
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    /**
     * Rebuilds the factor list from scratch: sets the "ranked by" caption, sorts the components,
     * then inflates one row per factor, numbered in sorted order. A row gets a small chart when
     * more than one weekly score exists; otherwise it shows a tappable hint. At the end the whole
     * component block is hidden if no rows were added.
     */
    private void populateScoreItems(final DriverScore score) {
        if (score == null) return;
        String sort_by_impact = getString(R.string.score_fragment_impact);

        sortByText.setText(UbiTextUtils.buildColoredText(new String[]{
                        getString(R.string.ranked_by),
                        sort_by_impact
                },
                new float[]{1f, 1f},
                new Integer[]{
                        ContextCompat.getColor(getContext(), R.color.gray),
                        ContextCompat.getColor(getContext(), R.color.black)
                }));

        scoreItemLayout.removeAllViews();

        // The sort below reorders this list in place, in ascending score impact. For example,
        // impacts 0.05, 0.2 and 0.1 become 0.05, 0.1, 0.2, so the smallest impact is numbered 1st.
        List<ScoreFactor> components = score.getComponents();

        //sorting elements
        Collections.sort(components, new Comparator() {

            @Override
            public int compare(Object lhs, Object rhs) {
                return compareByScoreImpact((ScoreFactor) lhs, (ScoreFactor) rhs);
            }

            // Ascending by score impact
            public int compareByScoreImpact(ScoreFactor lhs, ScoreFactor rhs) {
                return Float.compare(lhs.getScoreImpact(), rhs.getScoreImpact());
            }

        });

        int counter = 1;

        for (int i = 0; i < components.size(); i++) {
            boolean speedType = false;
            final ScoreFactor factor = components.get(i);
            View item = inflater.inflate(R.layout.item_score_status, null, false);
            ValueLineChart chartInner = (ValueLineChart) item.findViewById(R.id.linechartinner);
            TextView number = (TextView) item.findViewById(R.id.tvNumber);
            TextView text = (TextView) item.findViewById(R.id.component_title);
            ImageView image = (ImageView) item.findViewById(R.id.event_drawable);
            ImageView eventInfoMark = (ImageView) item.findViewById(R.id.event_info_mark);
            TextView scoreImpact = (TextView) item.findViewById(R.id.score_impact);
            TextView scoreEvent = (TextView) item.findViewById(R.id.score_event);
            RelativeLayout greatDriving = (RelativeLayout) item.findViewById(R.id.iv_great_driving);
            RelativeLayout eventsCount = (RelativeLayout) item.findViewById(R.id.rl_event_count);
            TextView oneWeekScoreText = (TextView) item.findViewById(R.id.one_week_score_hint);
            TextView distance = (TextView)item.findViewById(R.id.distance);
            TextView eventText = (TextView)item.findViewById(R.id.score_event_text);

            // With more than one weekly value, a factor value of exactly 0 shows the great-driving
            // badge and any other value shows the event count. With one value or none, the badge
            // is always shown.
            if (factor.getValues().size() > 1) {
                if (factor.getValue() == 0f) {
                    greatDriving.setVisibility(View.VISIBLE);
                    eventsCount.setVisibility(View.GONE);
                } else {
                    greatDriving.setVisibility(View.GONE);
                    eventsCount.setVisibility(View.VISIBLE);
                }
            } else {
                eventsCount.setVisibility(View.GONE);
                greatDriving.setVisibility(View.VISIBLE);
            }

            // The speeding row adds a distance line only when last week's distance is positive. An
            // "s" is appended to the unit unless the value lies between 0.5 and 1.5 inclusive: 1.0
            // stays singular, while 0.3 or 2.0 gets the suffix.
            if (factor.getName().equals("speeding")) {
                speedType = true;
                float distanceUnitFloat = score.getLastWeekDistanceInUserUnits();
                if (distanceUnitFloat > 0) {
                    distance.setVisibility(View.VISIBLE);
                    distance.setText(String.format(getString(R.string.total_speeding_distance),
                            UnitUtils.getDecimalFormat().format(score.getLastWeekDistanceInUserUnits()),
                            getString((UnitUtils.isMetricUnits()) ?
                                    R.string.km : R.string.mile) + (((score.getLastWeekDistanceInUserUnits() > 1.5) ||
                                    (score.getLastWeekDistanceInUserUnits() < 0.5)) ? "s" : "")));
                }
                scoreEvent.setText(UnitUtils.getDecimalFormat().format(factor.getDisplayValue()));
                eventText.setText((UnitUtils.isMetricUnits()) ?
                        getString(R.string.km) : getString(R.string.mile) + (((factor.getValue() > 1.5) ||
                        (factor.getValue() < 0.5)) ? "s" : ""));
            } else {
                // Other factors show the raw value through the "#" pattern, which drops the
                // fraction, so 3.6 is shown as 4.
                scoreEvent.setText(new DecimalFormat("#").format(factor.getValue()));
            }
            // Score impact is shown with the unit utilities' percent format.
            scoreImpact.setText(UnitUtils.getPercentFormat().format(factor.getScoreImpact()));
            text.setText(getEventTitle(factor.getName(), getActivity()));
            // For day_time, the label under the count is replaced by the risky-trips text.
            if ("day_time".equals(factor.getName()))
                ((TextView) item.findViewById(R.id.score_event_text)).setText(R.string.risky_trips);
            image.setImageResource(Trip.getEventMarkerResId(Trip.parseEventType(factor.getName())));
            // counter is always i + 1, so the rows read 1, 2, 3, … with the ordinal suffix wrapped
            // as superscript HTML.
            number.setText(Html.fromHtml((counter) + UbiTextUtils.wrapSuperscript(UbiTextUtils.getOrdinalSuffix(counter))));
            counter++;
            // Passed to drawChart as multiplyScoreByDate, so speeding points plot each value's
            // converted form instead of the raw value.
            final boolean locSpeedType = speedType;
            item.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startActivity(new Intent(getActivity(), EducationActivity.class).putExtra("stringResource", factor.getName()));
                }
            });
            eventInfoMark.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    DialogHelper.showOkDialog(getFragmentManager(), getEventHint(factor.getName(), getActivity()), getActivity());
                }
            });
            // A small chart is drawn only when the totals list does not have exactly one entry and
            // more than one score exists. drawChart gets a copy of the factor's values, so its
            // sorting and padding leave the factor's own list unchanged.
            if ((score.getTotalScores().size() != 1) && (score.getScoresCount() > 1)) {
                drawChart(new ArrayList<ScoreValue>(factor.getValues()), chartInner, false, false, locSpeedType, score.getScoresCount());
                scoreItemLayout.addView(item);
                chartInner.startAnimation();
            } else {
                // A single-week score has no trend to plot, so the hint text takes the chart's
                // place and opens the same hint dialog when tapped.
                chartInner.setVisibility(View.GONE);
                oneWeekScoreText.setText(getEventHint(factor.getName(), getActivity()));
                oneWeekScoreText.setVisibility(View.VISIBLE);
                oneWeekScoreText.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        DialogHelper.showOkDialog(getFragmentManager(), getEventHint(factor.getName(), getActivity()), getActivity());
                    }
                });
                scoreItemLayout.addView(item);
            }
        }
        // If there were no components, no rows were added and the whole block is hidden.
        if (scoreItemLayout.getChildCount() == 0) {
            componentBlock.setVisibility(View.GONE);
        } else {
            componentBlock.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Appends zero-valued entries until the list holds four. Each new entry is one week after the
     * one before it, starting from the last entry's end date. For example, two entries get two
     * more, dated +7 and +14 days after the last end date. The list must not be empty when padding
     * is needed, because the last entry is read. The padded zeros show up in the by-date chart as
     * carried markers.
     */
    private void padScoreValues(List<ScoreValue> scores) {
        int initialCount = scores.size();
        int minCount = 4;
        int difference = minCount - initialCount;
        if (difference > 0) {
            ScoreValue sv = scores.get(initialCount - 1);
            // Each padded entry is one week after the one before it.
            Date toDate = addDays(sv.getToDate(), 7);
            for (int i = 0; i < difference; i++) {
                scores.add(new ScoreValue(toDate, 0f));
                toDate = addDays(toDate, 7);
            }
        }
    }

    /**
     * Sorts the score's own totals by date in place, clears the container, then adds three equal
     * cells for weeks 1 to 3. A week gets a blank spacer when it exists, its value is not zero,
     * and the score has no zero scores at all; otherwise it gets a placeholder text. For example,
     * two nonzero totals give one spacer and two placeholders.
     */
    private void populateBlankSpaces(DriverScore score) {
        List<ScoreValue> scores = score.getTotalScores();
        sortByDate(scores);
        if (emptyPlaceholderContainer.getChildCount() != 0) {
            emptyPlaceholderContainer.removeAllViewsInLayout();
        }
        // A width of 0 with weight 1 splits the row evenly among the three cells.
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(0, (int) getContext().getResources().getDimension(R.dimen.one_fifty_dp));
        layoutParams.weight = 1.0f;

        for (int i = 1; i < 4; i++) {
            View view;
            if (scores.size() > i && !score.hasZeroScores() && Float.compare(scores.get(i).getValue(), 0f) != 0) {
                view = inflater.inflate(R.layout.blank_space_view, null);
                view.setLayoutParams(layoutParams);
                emptyPlaceholderContainer.addView(view);
            } else {
                view = (TextView) inflater.inflate(R.layout.empty_placeholder_text_view, null);
                view.setLayoutParams(layoutParams);
                emptyPlaceholderContainer.addView(view);
            }
        }
    }

    /**
     * Sorts in place by ascending fromDate. Null entries go first, and two nulls count as equal.
     */
    private void sortByDate(List<ScoreValue> values) {

        Collections.sort(values, new Comparator() {

            @Override
            public int compare(Object lhs, Object rhs) {
                return compareByDate((ScoreValue) lhs, (ScoreValue) rhs);
            }

            public int compareByDate(ScoreValue lhs, ScoreValue rhs) {
                if (lhs == null && rhs == null) {
                    return 0;
                } else if (lhs == null) {
                    return -1;
                } else if (rhs == null) {
                    return 1;
                } else {
                    return lhs.getFromDate().compareTo(rhs.getFromDate());
                }
            }
        });
    }

    /**
     * When there is at most one score, the chart is hidden and the main screen's one-week hint is
     * shown; for the by-date chart the whole graph container is hidden as well. Otherwise the
     * values are sorted and padded, then turned into a curve. With multiply set, values are scaled
     * by 100 and labelled with %. byDate picks Marker2 samples; otherwise plain Sample points are
     * used.
     */
    private void drawChart(final List<ScoreValue> chartEntryList, ValueLineChart chart, boolean multiply, boolean byDate, final boolean multiplyScoreByDate, int tripCount) {
        if (tripCount <= 1) {
            chart.setVisibility(View.GONE);
            oneWeekScoreHintText.setVisibility(View.VISIBLE);
            if (byDate) {
                graphContainer.setVisibility(View.GONE);
            }
            return;
        }
        Curve curve = new Curve();
        curve.setLayer(-10237008);
        sortByDate(chartEntryList);
        padScoreValues(chartEntryList);
        // Seeds the carried value, so a leading zero week repeats the first nonzero value, or 1
        // when every value is zero.
        float previousValue = firstNonZeroValue(chartEntryList);
        float scale = (multiply) ? 100 : 1;
        // For example, with multiply and byDate, the values 0.8, 0 and 0.9 plot as 80, 80
        // (flagged) and 90.
        for (ScoreValue scoreValue : chartEntryList) {
            if (byDate) {
                // In the by-date chart a zero value means a week with no score. It is drawn as a
                // marker holding the previous value, flagged true, and does not update the carried
                // value. With multiply set, the fractions plot as percents, as in the full graph.
                if (Float.compare(scoreValue.getValue(), 0f) == 0) {
                    curve.addSample(new Marker2(formatDate(scoreValue), previousValue * scale, true));
                    continue;
                } else {
                    curve.addSample(new Marker2(formatDate(scoreValue), scoreValue.getValue() * scale, false));
                }
                previousValue = scoreValue.getValue();
            } else {
                // When multiplyScoreByDate is set, the converted value is plotted and scale is
                // ignored.
                float v = (multiplyScoreByDate) ? scoreValue.getConvertedValue() : scoreValue.getValue() * scale;
                curve.addSample(new Sample(formatDate(scoreValue), v));
            }
        }

        if (multiply) {
            chart.setIndicatorTextUnit("%");
        } else {
            chart.setIndicatorTextUnit("");
        }

        // Clears the old series so that repeated deliveries replace the curve instead of stacking
        // new ones on top.
        chart.getDataSeries().clear();
        chart.addSeries(curve);
        // The sorted, padded list is stored as the tag, and the click handler reads it back for
        // GraphFullActivity. The cast there requires an ArrayList, and both callers pass a new
        // ArrayList.
        chart.setTag(chartEntryList);
        chart.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ArrayList<ScoreValue> scoreValues = (ArrayList<ScoreValue>) v.getTag();
                Intent openFullIntent = new Intent(getActivity(), GraphFullActivity.class);
                openFullIntent.putExtra("chart", scoreValues);
                openFullIntent.putExtra("multiply", multiply);
                startActivity(openFullIntent);
            }
        });
    }

    /**
     * Получить первое ненулевое значение
     */
    private float firstNonZeroValue(List<ScoreValue> chartEntryList) {
        // Returns the first value that is not exactly zero in list order; an empty or all-zero
        // list gives 1.
        for (ScoreValue scoreValue : chartEntryList) {
            if (Float.compare(scoreValue.getValue(), 0f) != 0)
                return scoreValue.getValue();
        }
        return 1;
    }

    /**
     * Labels a value with its end day. The span from fromDate to toDate is truncated to whole days
     * and added to fromDate; for example, a span of 7 days 3 hours gives the day seven days after
     * the start. US locale uses "MMM dd" and every other locale uses "dd/MM".
     */
    public static String formatDate(ScoreValue scoreValue) {
        int days = (int) TimeUnit.DAYS.convert(scoreValue.getToDate().getTime() - scoreValue.getFromDate().getTime(), TimeUnit.MILLISECONDS);
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(scoreValue.getFromDate());
        calendar.add(Calendar.DAY_OF_MONTH, days);
        Locale locale = UnitUtils.getLocale();
        String pattern = "dd/MM";
        if (locale.equals(Locale.US)) {
            pattern = "MMM dd";
        }
        dateFormat = new SimpleDateFormat(pattern, locale);
        String result = dateFormat.format(calendar.getTime());
        Log.v("date  ", result);
        return result;
    }


    /**
     * Adds calendar days, so month and year boundaries carry over correctly.
     */
    public static Date addDays(Date date, int days) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        cal.add(Calendar.DATE, days); //minus number would decrement the days
        return cal.getTime();
    }

    /**
     * Cancels any running timer and resets the donut to 0. After a 20 ms delay, every 40 ms it
     * posts a step of +1 to the UI thread until the progress reaches target. For example, a target
     * of 85 takes about 85 ticks, roughly 3.4 seconds.
     */
    private void animateProgress(final int target) {
        if (timer != null) {
            timer.cancel();
            timer.purge();
        }
        timer = new Timer();
        donutProgress.setProgress(0);

        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                // Runs on the timer thread; once the fragment is detached, the timer stops itself
                // so no more UI updates are posted.
                if (!isAdded() && timer != null) {
                    timer.cancel();
                    return;
                }
                if (getActivity() != null) {
                    getActivity().runOnUiThread(new Runnable() {
                        public void run() {
                            if (target <= donutProgress.getProgress()) {
                                if (timer != null) {
                                    timer.cancel();
                                }
                            } else {
                                donutProgress.setProgress(donutProgress.getProgress() + 1);
                            }
                        }
                    });
                }
            }
        }, 20 /*delay*/, 40);

    }

    /**
     * The negated test also treats a NaN overall score as empty. An empty remote result switches
     * the parent to its empty state, while an empty cached result asks the manager to refresh with
     * the same listener, so the remote answer comes back through onData.
     */
    private void showScore(DriverScore score, boolean isFromRemote) {
        if (score == null || !(score.getOverallScore() > 0)) {
            if (isFromRemote) {
                ((ScoreFragment)getParentFragment()).showEmptyState();
            } else {
                scoreManager.refresh(scoreListener);
            }
            noTripsText.setVisibility(View.VISIBLE);
            mainInfoLayout.setVisibility(View.GONE);
            return;
        }
        if (lastScore != score.getOverallScore()) {
            // The overall score is a fraction, so 0.837 becomes a donut target of 84.
            animateProgress(UbiTextUtils.roundToInt(score.getOverallScore() * 100, 0));
            lastScore = score.getOverallScore();
        }
        // This call sorts the score's totals in place. The copy below and the get(0) in
        // updateNoTripsVisibility therefore both see the totals in date order.
        populateBlankSpaces(score);
        List<ScoreValue> values = new ArrayList<ScoreValue>(score.getTotalScores());
        drawChart(values, chart, true, true, false, score.getScoresCount());
        populateScoreItems(score);
        showRank(score);
        updateNoTripsVisibility(score);
        ((ScoreFragment)getParentFragment()).showMainState();
        noTripsText.setVisibility(View.GONE);
        mainInfoLayout.setVisibility(View.VISIBLE);
    }

    private void updateNoTripsVisibility(DriverScore score) {
        // Index 0 is the earliest week after populateBlankSpaces has sorted the list, and a value
        // below 0.01 counts as no trips.
        if (score.getTotalScores().get(0).getValue() < .01) {
            noTripsText.setVisibility(View.VISIBLE);
            mainInfoLayout.setVisibility(View.GONE);
        } else {
            noTripsText.setVisibility(View.GONE);
            mainInfoLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Maps a factor key to its display title; an unknown key gives an empty string.
     */
    private static String getEventTitle(String eventKey, Context context) {
        switch (eventKey) {
            case "harsh_braking":
                return context.getString(R.string.harsh_braking);
            case "extreme_braking":
                return context.getString(R.string.score_extreme_braking);
            case "harsh_acceleration":
                return context.getString(R.string.harsh_acceleration);
            case "extreme_acceleration":
                return context.getString(R.string.score_extreme_acceleration);
            case "harsh_cornering":
                return context.getString(R.string.harsh_cornering);
            case "speeding":
                return context.getString(R.string.speeding);
            case "call_usage":
                return context.getString(R.string.score_call_usage);
            case "day_time":
                return context.getString(R.string.score_day_time);
            case "phone_usage":
                return context.getString(R.string.DrivingLimits_safe_driving_title);
        }
        return "";
    }

    /**
     * Extreme braking and extreme acceleration reuse the harsh hints. The day_time hint is filled
     * with the high-risk time text for the user's 12- or 24-hour setting, and an unknown key gives
     * an empty string.
     */
    private static String getEventHint(String eventKey, Context context) {
        switch (eventKey) {
            case "harsh_braking":
                return context.getString(R.string.hint_score_harsh_braking);
            case "extreme_braking":
                return context.getString(R.string.hint_score_harsh_braking);
            case "harsh_acceleration":
                return context.getString(R.string.hint_score_harsh_acceleration);
            case "extreme_acceleration":
                return context.getString(R.string.hint_score_harsh_acceleration);
            case "harsh_cornering":
                return context.getString(R.string.harsh_cornering);
            case "speeding":
                return context.getString(R.string.hint_score_speeding_max_speed);
            case "call_usage":
                return context.getString(R.string.hint_score_call_usage);
            case "day_time":
                return String.format(context.getString(R.string.hint_score_day_time),
                        context.getString((UbiTextUtils.isTwentyFourHourFormat()) ?
                                R.string.high_risk_time_24 : R.string.high_risk_time));
            case "phone_usage":
                return context.getString(R.string.hint_score_phone_usage);
        }
        return "";
    }

    /**
     * Formats one string holding the driver's rank and the driver count, and passes five typefaces
     * and five relative sizes that alternate medium at 1.0 and bold at 1.2.
     */
    private void showRank(DriverScore driverScore) {

        rankText.setText(UbiTextUtils.buildStyledTextWithSizes(
                new String[]{String.format(getResources()
                        .getString(R.string.score_rank), driverScore.getDrivingRank(), driverScore.getDriversCount())},
                new Typeface[]{
                        mediumTypeface,
                        boldTypeface,
                        mediumTypeface,
                        boldTypeface,
                        mediumTypeface
                },

                new float[]{1.0f, 1.2f, 1.0f, 1.2f, 1.0f}, true));
    }

    @Override
    public void onPause() {
        super.onPause();
        // The timer is set to null so that an in-flight tick sees it is gone, and lastScore is
        // reset so the next showScore animates again.
        if (timer != null) {
            timer.cancel();
            timer.purge();
            timer = null;
        }
        lastScore = 0;
    }
}
