/*
 * Binds DriverDetailsFragment's view fields to views found by id under a source view, and clears
 * them again later. The constructor assigns each field through Butter Knife's Utils helpers, with
 * typed lookups casting to the declared view class. unbind nulls the same fields and can succeed
 * only once per binding.
 */
package com.obromex.ubi;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.obromex.ubi.customviews.TouchableWrapperLayout;
import com.selective.drive.R;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;

/**
 * Butter Knife calls this constructor when the fragment is bound and keeps the returned Unbinder
 * so that unbind can be called when the fragment's views go away.
 */
public class DriverDetailsFragment_ViewBinding implements Unbinder {
    /**
     * Held only so unbind knows whose fields to clear; unbind sets it to null to mark the binding
     * as used.
     */
    private DriverDetailsFragment target;

    /**
     * Every lookup is a required one, so a layout that lacks any of these ids makes construction
     * fail instead of leaving a null field. The quoted field description is what appears in that
     * error message.
     */
    public DriverDetailsFragment_ViewBinding(DriverDetailsFragment target, View source) {
        this.target = target;

        // Typed lookups throw if the found view is not an instance of the requested class, so each
        // layout id must match its field's view type.
        target.slidingUpPanellayout = Utils.findRequiredViewAsType(source, R.id.sliding_layout, "field 'slidingUpPanellayout'", SlidingUpPanelLayout.class);
        target.llInfoTrip = Utils.findRequiredViewAsType(source, R.id.infoTrip, "field 'llInfoTrip'", LinearLayout.class);
        target.heartBeatLayout = Utils.findRequiredViewAsType(source, R.id.heartbeat_layout, "field 'heartBeatLayout'", LinearLayout.class);
        target.scrollView = Utils.findRequiredViewAsType(source, R.id.scrollView, "field 'scrollView'", ScrollView.class);
        target.flFuelLevelDisplay = Utils.findRequiredViewAsType(source, R.id.flFuelLevel, "field 'flFuelLevelDisplay'", FrameLayout.class);
        target.tvLocation = Utils.findRequiredViewAsType(source, R.id.tvLocation, "field 'tvLocation'", TextView.class);
        target.tvStatus = Utils.findRequiredViewAsType(source, R.id.tvStatus, "field 'tvStatus'", TextView.class);
        target.tvDateTime = Utils.findRequiredViewAsType(source, R.id.tvDateTime, "field 'tvDateTime'", TextView.class);
        target.tvStatus1 = Utils.findRequiredViewAsType(source, R.id.tvStatus1, "field 'tvStatus1'", TextView.class);
        target.tvDateTime1 = Utils.findRequiredViewAsType(source, R.id.tvDateTime1, "field 'tvDateTime1'", TextView.class);
        target.tvDestinationToCar = Utils.findRequiredViewAsType(source, R.id.destinationToCar, "field 'tvDestinationToCar'", TextView.class);
        target.tvFuel = Utils.findRequiredViewAsType(source, R.id.tvFuel, "field 'tvFuel'", TextView.class);
        target.tvDiagnostics = Utils.findRequiredViewAsType(source, R.id.tvDiagnostics, "field 'tvDiagnostics'", TextView.class);
        target.tvAlerts = Utils.findRequiredViewAsType(source, R.id.tvAlerts, "field 'tvAlerts'", TextView.class);
        target.lastStatusTime = Utils.findRequiredViewAsType(source, R.id.last_status_time, "field 'lastStatusTime'", TextView.class);
        target.noSatellitesLabel = Utils.findRequiredViewAsType(source, R.id.no_satellites_timestamp_label, "field 'noSatellitesLabel'", TextView.class);
        target.ivFuel = Utils.findRequiredViewAsType(source, R.id.ivFuel, "field 'ivFuel'", ImageView.class);
        target.ivDiagnostics = Utils.findRequiredViewAsType(source, R.id.ivDiagnostics, "field 'ivDiagnostics'", ImageView.class);
        target.ivAlerts = Utils.findRequiredViewAsType(source, R.id.ivAlerts, "field 'ivAlerts'", ImageView.class);
        target.ivPower = Utils.findRequiredViewAsType(source, R.id.iv_power, "field 'ivPower'", ImageView.class);
        target.ivDataTrans = Utils.findRequiredViewAsType(source, R.id.iv_data_trans, "field 'ivDataTrans'", ImageView.class);
        target.ivGPS = Utils.findRequiredViewAsType(source, R.id.iv_gps, "field 'ivGPS'", ImageView.class);
        target.ivPowerBackground = Utils.findRequiredViewAsType(source, R.id.has_power, "field 'ivPowerBackground'", LinearLayout.class);
        target.ivDataTransBackground = Utils.findRequiredViewAsType(source, R.id.has_transmitting, "field 'ivDataTransBackground'", LinearLayout.class);
        target.noSatellitesLayout = Utils.findRequiredViewAsType(source, R.id.no_satellites_section, "field 'noSatellitesLayout'", RelativeLayout.class);
        // These lookups are untyped and return a plain View, so the fields can be any view type in
        // the layout.
        target.llDrivingInfo = Utils.findRequiredView(source, R.id.llDrivingInfo, "field 'llDrivingInfo'");
        target.llFuel = Utils.findRequiredView(source, R.id.llFuel, "field 'llFuel'");
        target.llVehicleAlert = Utils.findRequiredView(source, R.id.llVehicleAlert, "field 'llVehicleAlert'");
        target.ivKeepDriving = Utils.findRequiredViewAsType(source, R.id.ivKeepDriving, "field 'ivKeepDriving'", RelativeLayout.class);
        // The map container is bound as the project's own TouchableWrapperLayout, so the layout
        // must use that class for this id.
        target.mapContainer = Utils.findRequiredViewAsType(source, R.id.mapContainer, "field 'mapContainer'", TouchableWrapperLayout.class);
        target.ibSatellite = Utils.findRequiredViewAsType(source, R.id.ibSatellite, "field 'ibSatellite'", ImageButton.class);
        target.ibTraffic = Utils.findRequiredViewAsType(source, R.id.ibTraffic, "field 'ibTraffic'", ImageButton.class);
        target.ibZoomIn = Utils.findRequiredViewAsType(source, R.id.ibZoomIn, "field 'ibZoomIn'", ImageButton.class);
        target.ibZoomOut = Utils.findRequiredViewAsType(source, R.id.ibZoomOut, "field 'ibZoomOut'", ImageButton.class);
        // The details root is also bound untyped, as a plain View.
        target.rlDetailsRoot = Utils.findRequiredView(source, R.id.sf_details_root, "field 'rlDetailsRoot'");
        target.ivNoTrips = Utils.findRequiredViewAsType(source, R.id.iv_no_trip, "field 'ivNoTrips'", ImageView.class);
    }

    /**
     * Clears every field set in the constructor so the fragment keeps no references to views of a
     * layout that is going away.
     */
    @Override
    public void unbind() {
        DriverDetailsFragment target = this.target;
        // A second call throws, because the target was nulled by the first.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        // The target is cleared before the fields, so this binding no longer refers to the
        // fragment once unbind returns.
        this.target = null;

        // The fields are nulled in the same order as they were bound; any field added to the
        // constructor also needs a line here.
        target.slidingUpPanellayout = null;
        target.llInfoTrip = null;
        target.heartBeatLayout = null;
        target.scrollView = null;
        target.flFuelLevelDisplay = null;
        target.tvLocation = null;
        target.tvStatus = null;
        target.tvDateTime = null;
        target.tvStatus1 = null;
        target.tvDateTime1 = null;
        target.tvDestinationToCar = null;
        target.tvFuel = null;
        target.tvDiagnostics = null;
        target.tvAlerts = null;
        target.lastStatusTime = null;
        target.noSatellitesLabel = null;
        target.ivFuel = null;
        target.ivDiagnostics = null;
        target.ivAlerts = null;
        target.ivPower = null;
        target.ivDataTrans = null;
        target.ivGPS = null;
        target.ivPowerBackground = null;
        target.ivDataTransBackground = null;
        target.noSatellitesLayout = null;
        target.llDrivingInfo = null;
        target.llFuel = null;
        target.llVehicleAlert = null;
        target.ivKeepDriving = null;
        target.mapContainer = null;
        target.ibSatellite = null;
        target.ibTraffic = null;
        target.ibZoomIn = null;
        target.ibZoomOut = null;
        target.rlDetailsRoot = null;
        target.ivNoTrips = null;
    }
}
