/*
 * Shows trips grouped by tag category for a chosen period, as a pie chart with a legend, and can
 * share that breakdown as an HTML file. Choosing a period in the spinner calls loadTripCategories.
 * That method fetches the categories and rebuilds the legend, chart fractions and colors. The
 * first time a period comes back, it also records the period in selectedFilter and sends a session
 * request for the period's date range. When that request succeeds, the overlay is hidden and the
 * categories load again. The category list, total and arrays are rewritten on each response and
 * are read by the export handler.
 */
package com.obromex.ubi;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.obromex.dd.UBIApplication;
import com.obromex.dd.request.UserRequest;
import com.obromex.dd.networking.model.CategoriesStateSpec;
import com.obromex.dd.networking.model.TripCategory;
import com.obromex.dd.networking.model.TripPeriod;
import com.obromex.dd.networking.request.GetSessionRequest;
import com.obromex.dd.networking.request.SessionRequest;
import com.obromex.dd.networking.responses.TripCategoriesResponse;
import com.obromex.dd.networking.responses.CategoriesResponse;
import com.obromex.ubi.adapters.PieLegendAdapter;
import com.obromex.ubi.customviews.PieChartView;
import com.obromex.ubi.customviews.TripLogSpinner;
import com.obromex.ubi.utils.AnalyticsTracker;
import com.obromex.ubi.utils.DateUtils;
import com.obromex.ubi.utils.FileUtils;
import com.obromex.ubi.utils.NetworkErrorHandler;
import com.obromex.ubi.utils.UbiTextUtils;
import com.obromex.ubi.utils.UnitUtils;
import com.obromex.ubi.utils.ViewAnimations;
import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.listener.RequestListener;
import com.selective.drive.R;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * Activity class extending base {@link com.obromex.ubi.MainActivity} class.
 * @see com.obromex.ubi.MainActivity
 */
public class TripLogActivity extends MainActivity implements PieLegendAdapter.ColorProvider {
    /**
     * Overlay faded in by initPreferences when a new period returns no categories, and faded out
     * by buildMenuItems once that period's session request finishes.
     */
    private View loginProgressView;
    private Animation hideAnimation;
	private Animation showAnimation;

    /**
     * Sum of the current trip counts, kept as a double so the division in setupToolbar gives
     * fractions rather than whole numbers.
     */
    private double totalTrips = 0;
    /**
     * Full month name, two-digit day and four-digit year, used for the export title.
     */
    private SimpleDateFormat dateFormat = null;
    /**
     * Period bounds set by computeDateRange. Both are null for any period other than this month or
     * last month.
     */
    private Calendar startDate;
    private Calendar endDate;
    /**
     * Kept so onActivityResult can delete the file once the share chooser returns.
     */
    private File exportFile;

    /**
     * Replaced, not updated in place, on each successful category response.
     */
    private ArrayList<CategoriesStateSpec> tripCategories;
    private PieChartView pieChart;
    /**
     * Pie fraction and color per category, both indexed like tripCategories.
     */
    private float[] sectorFractions;
    private int[] sectorColors;
    private PieLegendAdapter adapter;
    /**
     * Period whose session request has already been sent, and null until the first category
     * response. loadTripCategories compares against it to decide whether to send one.
     */
    private String selectedFilter;

    /**
     * Called when the activity is first created.
     */
    @Override
    @SuppressLint("SimpleDateFormat")
	public void onCreate(Bundle state) {

        setContentView(R.layout.activity_trip_log);
        super.onCreate(state);
        setTitleText(getString(R.string.MENU_TRIP_LOGS));

        ListView legend = (ListView) findViewById(R.id.pie_chart_legend);
        final TripLogSpinner spinner = (TripLogSpinner) findViewById(R.id.trip_log_spinner);
        populateSpinner(spinner);

        TextView exportButton = (TextView) findViewById(R.id.trip_log_export_button);

        pieChart = (PieChartView) this.findViewById(R.id.chart);

        loginProgressView = findViewById(R.id.loginProgress);
    	// Built once and reused on every show and hide of the overlay.
    	showAnimation = ViewAnimations.fadeIn(this, loginProgressView);
		hideAnimation = ViewAnimations.fadeOut(this, loginProgressView);

		final ProgressBar progressLogging = (ProgressBar)findViewById(R.id.progressLogging);
		Animation rotation = AnimationUtils.loadAnimation(this, R.anim.rotate);
		rotation.setDuration(1000);
		progressLogging.startAnimation(rotation);
        dateFormat = new SimpleDateFormat("MMMM dd yyyy");
        // Starts as now, until computeDateRange replaces or clears it.
        endDate = Calendar.getInstance();

        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> arg0, View arg1,
					int arg2, long arg3) {
				// The selected text is an uppercased label from populateSpinner, turned back into
				// a period value here.
				loadTripCategories(TripPeriod.fromDisplayName(TripLogActivity.this, spinner.getSelectedItem().toString()));
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {}
       	});
        spinner.setClickable(true);

        // Builds an HTML table of the current categories, writes it through FileUtils and offers
        // it to a share chooser.
        exportButton.setOnClickListener(v -> {
            AnalyticsTracker.trackEvent(TripLogActivity.this, "Export button click");
            try {

                String subject = getString(R.string.TripLog_email_subject);

                StringBuilder messageText = new StringBuilder();

                // The period text fills both the title and the caption. Each describeFilter call
                // also logs an analytics event, so one export logs it twice.
                messageText.append(String.format("<html><head><meta charset=\"utf-8\">" +
                                "<title>Trip logs, %s</title></head>" +
                                "<body><table border=\"0\" align=\"center\" style=\"font-family: Arial, Helvetica, sans-serif;\">" +
                                "<caption>Trip logs, %s</caption>",
                        describeFilter(selectedFilter), describeFilter(selectedFilter)));

                // One table row per category, in list order.
                for (int i = 0; i < tripCategories.size(); i++) {
                    TripCategory category = application.getTripCategory(tripCategories.get(i).getTagId());
                    CategoriesStateSpec spec = tripCategories.get(i);

                    // Cells are the tag color, name, trip count and distance. The color is masked
                    // to its low 24 bits and printed as six hex digits, so 0xFF00A1CB becomes
                    // #00A1CB. The trip label is singular only for a count of exactly 1.
                    int distance = 0;
                    String distanceUnit = "";

                    // Distances arrive in kilometres. In imperial mode they are converted to miles
                    // and rounded first, so the singular check sees the rounded value.
                    if (UnitUtils.isMetricUnits()) {
                        distance = spec.getDistance();
                        distanceUnit = distance == 1 ? getString(R.string.units_Kilometer) : getString(R.string.units_Kilometer_plural);
                    } else {
                        distance = UbiTextUtils.roundToInt(UnitUtils.kmToMiles(spec.getDistance()), 0);
                        distanceUnit = distance == 1 ? getString(R.string.mile_) : getString(R.string.miles_);
                    }

                    // Untagged categories fall back to the legend's default name and color
                    messageText.append(String.format("<tr>" +
                                    "<td bgcolor=\"%s\" style=\"padding-right:5px;\"></td>" +
                                    "<td style=\"padding-left:6px; padding-right:30pt;\">%s</td>" +
                                    "<td align=\"center\" style=\"padding-left:30pt; padding-right:30pt;\">" +
                                    "<span style=\"color:#00A1CB; font-size:16pt;\">%s</span><br /><span style=\"font-size:8pt\">" + (spec.getTripsCount() == 1 ? getString(R.string.trip) : getString(R.string.trips)) + "</span></td>" +
                                    "<td align=\"center\"><span style=\"color:#00A1CB; font-size:16pt;\">%s</span>" +
                                    "<br /><span style=\"font-size:8pt\">" + distanceUnit + "</span></td></tr>",
                            String.format("#%06X", (0xFFFFFF & (category != null ? category.getColor() : createBadgeIcon(spec.getTagId())))),
                            category != null ? category.getName() : requestStoragePermission(spec.getTagId()),
                            spec.getTripsCount(), distance));

                }

                // With no categories the table holds only its caption.
                messageText.append("</table></body></html>");

                exportFile = FileUtils.writeFileToDownloads(getString(R.string.TripLog_local_html_file_name), messageText.toString());

                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("application/octet-stream");
                sendIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
                sendIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.email_body));

                // The authority must match a FileProvider declared in the manifest, or
                // getUriForFile throws and the catch below shows the toast.
                Uri uri = FileProvider.getUriForFile(this, "com.obromex.ubi.utils", exportFile);

                sendIntent.putExtra(Intent.EXTRA_STREAM, uri);
                // Lets the receiving app read the content URI without storage access of its own.
                sendIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

                // Request code 123 ties this launch to the cleanup in onActivityResult.
                startActivityForResult(Intent.createChooser(sendIntent,
                        getString(R.string.email_sending_progress)), 123);

            } catch (Throwable t) {
                // Any failure while building, writing or sharing ends here, with the error's text
                // appended to the message.
                Toast.makeText(TripLogActivity.this,
                        getString(R.string.request_failed_notification) + t.toString(), Toast.LENGTH_LONG)
                        .show();
            }
        });

        // Created before the first load so loadTripCategories can notify the adapter.
        tripCategories = new ArrayList<>();
        adapter = new PieLegendAdapter(this, tripCategories, this);
        legend.setAdapter(adapter);

        // Its response records ALL in selectedFilter and starts the session request for it.
        loadTripCategories(TripPeriod.ALL.getValue());

        // On success the categories are fetched again for the current period. A failure goes to
        // the shared network error handler.
        spiceManager.execute(new GetSessionRequest(), new RequestListener<TripCategoriesResponse>() {
            @Override
            public void onRequestFailure(SpiceException spiceException) {
                NetworkErrorHandler.handleSpiceException(spiceException, TripLogActivity.this, "");
            }

            @Override
            public void onRequestSuccess(TripCategoriesResponse o) {
                // Reloads with whatever filter is recorded at that moment; if none has been
                // recorded yet, ALL is used, as in the first load.
                loadTripCategories(selectedFilter != null ? selectedFilter : TripPeriod.ALL.getValue());
            }
        });
    }

    /**
     * One uppercased label per TripPeriod, in enum order.
     */
    private void populateSpinner(TripLogSpinner spinner) {
        ArrayList<String> spinnerArray = new ArrayList<>();
        for (TripPeriod value : TripPeriod.values()) {
            spinnerArray.add(getString(value.getLabelResId()).toUpperCase());
        }
        ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<String>(
                this, R.layout.spinner_item, spinnerArray);
        spinner.setAdapter(spinnerArrayAdapter);
    }


    @Override
    public void onResume() {
        super.onResume();

        // Runs on every return to the front, not only on creation.
        setSelectedMenuItem(MainActivity.DrawerItem.TRIP_TAG);
        setUpButtonVisible(false);
        
        AnalyticsTracker.trackScreenView(this, "Trip Logs Screen");
    }

    /**
     * ALL gives the all-time string. This month and last month give a start-to-end range from the
     * bounds set by computeDateRange, and any other value gives the end date alone. Matching
     * ignores case.
     */
    private String describeFilter(String filter) {
        if (filter.equalsIgnoreCase(TripPeriod.ALL.getValue())) {
            AnalyticsTracker.trackEvent(TripLogActivity.this, "All filter");
            return getString(R.string.all_time);
        }
        else if (filter.equalsIgnoreCase(TripPeriod.THIS_MONTH.getValue())) {
            AnalyticsTracker.trackEvent(TripLogActivity.this, "This Month filter");
            return (dateFormat.format(startDate.getTime()) + " - " + dateFormat.format(endDate.getTime()));
        }
        else if (filter.equalsIgnoreCase(TripPeriod.LAST_MONTH.getValue())) {
            AnalyticsTracker.trackEvent(TripLogActivity.this, "Last Month filter");
            return (dateFormat.format(startDate.getTime()) + " - " + dateFormat.format(endDate.getTime()));
        }
        return dateFormat.format(endDate.getTime());
    }

    /**
     * Makes the overlay visible before fading it in, so the animation runs on a shown view.
     */
    private void initPreferences(){
		loginProgressView.setVisibility(View.VISIBLE);
		loginProgressView.startAnimation(showAnimation);
    }

    private void buildMenuItems() {
    		// Only a visible overlay is hidden, so a later session response does not replay the
    		// fade-out.
    		if (loginProgressView.getVisibility() == View.VISIBLE){
    			loginProgressView.setVisibility(View.GONE);
    			loginProgressView.startAnimation(hideAnimation);
    	}    	
    }

    /**
     * Counts 3 and 1 give 4, and an empty list gives 0.
     */
    private int sendBackgroundBroadcast() {
        int total = 0;
        for (CategoriesStateSpec spec : tripCategories) {
            total += spec.getTripsCount();
        }
        return total;
    }

    /**
     * Pairs fraction and color by index and skips categories with no share. A NaN fraction also
     * fails the test and is dropped.
     */
    private void updateBanners() {
        List<PieChartView.Sector> sectors = new ArrayList<>();
        for (int i = 0; i < sectorFractions.length; ++i) {
            // Sector is an inner class, so each one is created through the chart instance.
            if (sectorFractions[i] > 0) sectors.add(pieChart.new Sector(sectorFractions[i], sectorColors[i]));
        }
        PieChartView.Sector[] sectorsArray = new PieChartView.Sector[sectors.size()];
        pieChart.setChartSectors(sectors.toArray(sectorsArray));
    }
    
    /**
     * Needs totalTrips set first. Counts 3 and 1 out of 4 give 0.75 and 0.25. With no trips, 0/0.0
     * yields NaN rather than an exception.
     */
    private float[] setupToolbar(){
        float[] fractions = new float[tripCategories.size()];
        for (int i = 0; i < tripCategories.size(); i++) {
            fractions[i] = (float) (tripCategories.get(i).getTripsCount() / totalTrips);
        }
        return fractions;
    }
    

    
    /**
     * Colors come in list order, so index i matches fraction i.
     */
    private int[] refreshBanners() {
        int[] colors = new int[tripCategories.size()];
        for (int i = 0; i < tripCategories.size(); i++) {
            colors[i] = createBadgeIcon(tripCategories.get(i).getTagId());
        }
        return colors;
    }

    /**
     * The filter comparison ends the cycle. The first response for a new period stores the period
     * and sends a session request. That request's success calls back here with the same period,
     * and the second response only redraws.
     */
    private void loadTripCategories(final String filter) {
        // Refreshes the legend from the current list while the request is in flight.
        adapter.notifyDataSetChanged();

        spiceManager.execute(new UserRequest(filter), new RequestListener<CategoriesResponse>() {
            @Override
            public void onRequestSuccess(com.obromex.dd.networking.responses.CategoriesResponse categories) {

                // The field now holds a new list, so the adapter must be handed it below.
                tripCategories = categories.getCategories();
                // An empty result for a new filter shows the progress overlay. It is hidden again
                // after the session request for that filter completes.
                if (tripCategories.size() == 0 && !filter.equalsIgnoreCase(selectedFilter)){
                    initPreferences();
                }
                adapter.setSpecs(tripCategories);
                adapter.notifyDataSetChanged();

                // Order matters: the total before the fractions, and both arrays before the
                // sectors.
                totalTrips = sendBackgroundBroadcast();

                sectorFractions = setupToolbar();
                sectorColors = refreshBanners();

                updateBanners();

                if (!filter.equalsIgnoreCase(selectedFilter)) {

                    selectedFilter = filter;
                    loadTripsForFilter(filter);
                }
            }

            // A failure leaves the list, chart and selectedFilter unchanged, so choosing the same
            // period again retries.
            @Override
            public void onRequestFailure(SpiceException spiceException) {
            }
        });
    }

    /**
     * A period without bounds sends both dates as empty strings. Success or failure hides the
     * overlay, but only success reloads the categories.
     */
    private void loadTripsForFilter(String filter){

        computeDateRange(filter);

        String start = "", end = "";
        if (null != startDate && null != endDate){
            start = DateUtils.getRequestDateFormat().format(new Date (startDate.getTimeInMillis()));
            end = DateUtils.getRequestDateFormat().format(new Date (endDate.getTimeInMillis()));
        }
        spiceManager.execute(new SessionRequest(start, end, filter),
                new RequestListener<CategoriesResponse>() {
            @Override
            public void onRequestSuccess(CategoriesResponse cr) {
                buildMenuItems();
                loadTripCategories(filter);
            }

            @Override
            public void onRequestFailure(SpiceException spiceException) {
                buildMenuItems();
                NetworkErrorHandler.handleSpiceException(spiceException, TripLogActivity.this, "");
            }
        });


    }

    /**
     * Deletes the file whatever result code the chooser returns.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 123) exportFile.delete();
    }

    /**
     * Clears both bounds, then sets them only for this month and last month. Start times are set
     * to 00:00, with seconds and milliseconds left as they are. This month ends now. Last month
     * ends on its final day at the current time of day.
     */
    private void computeDateRange(String filter){
        startDate = null;
        endDate = null;
        if (filter.equals(TripPeriod.THIS_MONTH.getValue())){
            startDate = Calendar.getInstance();
            startDate.set(Calendar.DATE, 1);
            startDate.set(Calendar.HOUR_OF_DAY, 0);
            startDate.set(Calendar.MINUTE, 0);

            endDate = Calendar.getInstance();
        }else if(filter.equals(TripPeriod.LAST_MONTH.getValue())){
            startDate = Calendar.getInstance();
            startDate.add(Calendar.MONTH, -1);
            startDate.set(Calendar.DATE, 1);
            startDate.set(Calendar.HOUR_OF_DAY, 0);
            startDate.set(Calendar.MINUTE, 0);

            endDate = Calendar.getInstance();
            endDate.add(Calendar.MONTH, -1);
            // getActualMaximum is read after the shift, so a 28-day previous month gives day 28.
            endDate.set(Calendar.DATE, endDate.getActualMaximum(Calendar.DATE));
        }

    }

    /**
     * @param tagId id of the trip tag
     * @see PieLegendAdapter.ColorProvider
     */
    @Override
    public String requestStoragePermission(int tagId) {
        // Falls back to the literal "Untagged" when the tag id is unknown.
        TripCategory category = application.getTripCategory(tagId);
        return category != null ? category.getName() : "Untagged";
    }

    /**
     * @param tagId id of the trip tag
     * @see PieLegendAdapter.ColorProvider
     */
    @Override
    public int createBadgeIcon(int tagId) {
        // Unknown tag ids get the TripLog_no_tag color, for both chart sectors and export rows.
        TripCategory category = application.getTripCategory(tagId);
        return category != null ? category.getColor() :
                ContextCompat.getColor(this, R.color.TripLog_no_tag);
    }
}
