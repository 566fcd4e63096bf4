/*
 * Shows the alert screen by placing an AlertsFragment, built from the alert id and time zone
 * offset in the launching intent, into the content frame.
 */
package com.obromex.ubi;

import android.os.Bundle;

import com.selective.drive.R;

public class AlertsActivity extends MainActivity {

    private long alertId;
    private String timeZoneOffset;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.activity_settings);
        super.onCreate(savedInstanceState);
        setTitleText(getString(R.string.title_alert));

        Bundle b = getIntent().getExtras();
        // Without extras, the fragment receives alertId 0 and a null offset.
        if (b != null) {
            alertId = b.getLong("_id");
            timeZoneOffset = b.getString("time_zone_offset");
        }

        AlertsFragment fragment = AlertsFragment.newInstance(alertId,timeZoneOffset);
        getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, fragment).commit();
    }

    @Override
    public void onResume() {
        super.onResume();
    }


}
