/*
 * Shows one recall notice: the recall id and Recall object come from saved state or the launching
 * intent, and a vehicle request keyed by that id runs in the background. The recall date is
 * converted from a GMT server time to the user's stored time-zone offset, and each non-empty
 * detail text is added as an inflated row. The toolbar is drawn in this screen's own color with
 * white text and icons. Going back uses slide animations, and the id and recall are saved for
 * recreation.
 */
package com.obromex.ubi;

import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obromex.dd.request.VehicleRequest;
import com.obromex.dd.networking.model.Recall;
import com.obromex.dd.networking.model.Vehicle;
import com.obromex.ubi.utils.AnalyticsTracker;
import com.obromex.ubi.utils.DateUtils;
import android.support.v4.content.ContextCompat;
import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.listener.RequestListener;
import com.selective.drive.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.TimeZone;

public class RecallActivity extends MainActivity {

    /**
     * Stays 0 when neither saved state nor the intent supplies an id; this value is also what
     * VehicleRequest receives.
     */
    private long recallId = 0;

    /**
     * Recall details to display; when null, only the title and vehicle name are filled.
     */
    private Recall recall;

    @Override
    public void onCreate(Bundle bundle) {
        setContentView(R.layout.activity_recall);
        super.onCreate(bundle);

        setTitleText(getString(R.string.title_recall_notice));

        Vehicle vehicle = getVehicle();
        // Saved state wins over the intent, using the same keys written in onSaveInstanceState.
        if (bundle != null) {
            recallId = bundle.getLong("_id");
            recall = bundle.getParcelable("recallInfo");
        } else {
            if (getIntent() != null) {
                recallId = getIntent().getLongExtra("_id", 0);
                recall = getIntent().getParcelableExtra("recallInfo");
            }
        }

        // A non-null reply goes to setCrashDataVehicle and failures are ignored; the views below
        // are filled without waiting for this request.
        spiceManager.execute(new VehicleRequest(recallId), new RequestListener<Vehicle>() {
            @Override
            public void onRequestFailure(SpiceException spiceException) {

            }

            @Override
            public void onRequestSuccess(Vehicle vehicle) {
                handleVehicle(vehicle);
            }

            public void handleVehicle(Vehicle vehicle) {
                if (vehicle != null) {
                    setCrashDataVehicle(vehicle);
                }
            }
        });

        TextView tvCode = (TextView) findViewById(R.id.tvCode);
        TextView tvStatus = (TextView) findViewById(R.id.tvStatus);
        LinearLayout llInfoList = (LinearLayout) findViewById(R.id.llInfoList);
        LinearLayout llList = (LinearLayout) findViewById(R.id.llList);

        TextView tvName = (TextView) findViewById(R.id.tvVehicleName);
        // The name comes from getVehicle, not from the request above, which has not answered at
        // this point.
        tvName.setText(String.format(getString(R.string.recall_vehicle_name), vehicle.getName()));

        if (recall != null) {
            tvCode.setText(getString(R.string.Recall_recall_id) + recall.getRecallId());

            // With no recall date the status line is hidden entirely.
            if (!TextUtils.isEmpty(recall.getRecallDate())) {

                SimpleDateFormat dfServer = DateUtils.getDateFormat();
                SimpleDateFormat dfTimeZone = new SimpleDateFormat("MM/dd/yyyy", Locale.getDefault());

                // The stored value is read as GMT and shown in the preference's zone. Example:
                // 02:00 GMT with a GMT-05:00 preference is shown as the previous day's date.
                dfServer.setTimeZone(TimeZone.getTimeZone("GMT+00:00"));
                dfTimeZone.setTimeZone(TimeZone.getTimeZone(preferences.getString("time_zone_offset", "GMT+00:00")));
                try {
                    tvStatus.setText(getString(R.string.Recall_recall_date) + dfTimeZone.format(dfServer.parse(recall.getRecallDate())));
                } catch (ParseException e) {
                    // An unparsable date is shown exactly as received after the same label.
                    tvStatus.setText(getString(R.string.Recall_recall_date) + recall.getRecallDate());
                    e.printStackTrace();
                }
            } else {
                tvStatus.setVisibility(View.GONE);
            }

            LayoutInflater inflater = getLayoutInflater();

            // Each of the three texts gets a row only when it is neither null nor empty;
            // consequence and corrective action go into llInfoList, and the defect description
            // goes into llList.
            if (recall.getConsequence() != null && !recall.getConsequence().equals("")){
                // llList is passed only as the parent for layout params; with attachToRoot false
                // the row is added by hand below.
                View view = inflater.inflate(R.layout.recall_detail_item, llList, false);
                TextView tvTitle = (TextView) view.findViewById(R.id.tvTitle);
                TextView tvBody = (TextView) view.findViewById(R.id.tvText);
                tvTitle.setText(getString(R.string.Recall_consequence));
                tvBody.setText(recall.getConsequence());
                llInfoList.addView(view);
            }

            if (recall.getCorrectiveAction() != null && !recall.getCorrectiveAction().equals("")){
                View view = inflater.inflate(R.layout.recall_detail_item, llList, false);
                TextView tvTitle = (TextView) view.findViewById(R.id.tvTitle);
                TextView tvBody = (TextView) view.findViewById(R.id.tvText);
                tvTitle.setText(getString(R.string.Recall_corrective_action));
                tvBody.setText(recall.getCorrectiveAction());
                llInfoList.addView(view);
            }
            if (recall.getDefectDescription() != null && !recall.getDefectDescription().equals("")){
                View view = inflater.inflate(R.layout.recall_detail_item, llList, false);
                TextView tvTitle = (TextView) view.findViewById(R.id.tvTitle);
                TextView tvBody = (TextView) view.findViewById(R.id.tvText);
                tvTitle.setText(getString(R.string.Recall_defect_description));
                tvBody.setText(recall.getDefectDescription());
                llList.addView(view);
            }
        }
    }

    @Override
    protected void onResume() {
        // Tracked on every return to the front, not only when the screen is first created.
        AnalyticsTracker.trackScreenView(this, "Recall Notice Screen");
        super.onResume();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Replaces the default exit transition with the two slide animations.
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
    }

    @Override
    protected void applyTitleBarStyle() {
        // Screen-specific toolbar color, with the title set to white.
        setToolbarColor(ContextCompat.getColor(this, R.color.RecallActivity_action_bar));
        setTitleColor(Color.WHITE);

        // Tints the arrow, menu, close and map icons white to match the title.
        ContextCompat.getDrawable(this, R.drawable.ic_arrow_left).setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP);
        ContextCompat.getDrawable(this, R.drawable.ic_menu).setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP);
        ContextCompat.getDrawable(this, R.drawable.ic_menu_close).setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP);
        ContextCompat.getDrawable(this, R.drawable.ic_map).setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP);
    }

    @Override
    protected void onSaveInstanceState(Bundle bundle) {
        // Keeps the id and recall so onCreate can rebuild the screen after recreation without
        // relying on the intent.
        bundle.putLong("_id", recallId);
        bundle.putParcelable("recallInfo", recall);

        super.onSaveInstanceState(bundle);
    }
}
