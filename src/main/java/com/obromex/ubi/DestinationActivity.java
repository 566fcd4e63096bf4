/*
 * Hosts a DestinationFragment for one destination. The destination id is read from the "_id" extra
 * and stays 0 when the intent has no extras. The screen view is reported to analytics on each
 * resume.
 */
package com.obromex.ubi;

import android.os.Bundle;

import com.obromex.ubi.utils.AnalyticsTracker;

public class DestinationActivity extends MainActivity {
    private long destinationId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setContentView(com.selective.drive.R.layout.activity_settings);
        super.onCreate(savedInstanceState);
        setTitleText(getString(com.selective.drive.R.string.title_destination_activity));

        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            destinationId = bundle.getLong("_id");
        }

        DestinationFragment destinationFragment = DestinationFragment.newInstance(destinationId);
        // Replaces the content frame without a tag or back-stack entry, so Back leaves the
        // activity.
        getSupportFragmentManager().beginTransaction().replace(com.selective.drive.R.id.content_frame, destinationFragment).commit();
    }

    @Override
    protected void onResume() {
        super.onResume();
        AnalyticsTracker.trackScreenView(this, "Destinations Screen");
    }
}
