/*
 * Connects the vehicle form's fields to views in its inflated layout. The constructor looks up
 * each view by ID in the source hierarchy and assigns it straight into a field of the target
 * fragment. Typed lookups make the layout's widget class part of the contract, because a missing
 * view or a different class makes binding fail. unbind reverses the process by nulling every field
 * the constructor set. After that the binding is spent, and a second unbind throws.
 */
package com.obromex.ubi;

import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.obromex.ubi.customviews.InfoButtonDisplay;
import com.obromex.ubi.customviews.MMYSpinners;
import com.selective.drive.R;

public class CreateEditVehicleFragment_ViewBinding implements Unbinder {
    /**
     * Doubles as the "still bound" marker, because unbind sets it to null.
     */
    private CreateEditVehicleFragment target;

    /**
     * Must run after the fragment's layout is inflated, with source as its root, since every
     * lookup starts from source.
     */
    public CreateEditVehicleFragment_ViewBinding(CreateEditVehicleFragment target, View source) {
        this.target = target;

        // The quoted text only names the field in the error message that ButterKnife raises when
        // the view is missing or has the wrong type.
        target.mUpdateBtn1 = Utils.findRequiredViewAsType(source, R.id.btn_update1, "field 'mUpdateBtn1'", TextView.class);
        target.mVehicleName = Utils.findRequiredViewAsType(source, R.id.et_name, "field 'mVehicleName'", EditText.class);
        target.mOdometer = Utils.findRequiredViewAsType(source, R.id.et_odometer, "field 'mOdometer'", EditText.class);
        target.mVin = Utils.findRequiredViewAsType(source, R.id.et_vin, "field 'mVin'", EditText.class);
        target.mBattery = Utils.findRequiredViewAsType(source, R.id.et_battery, "field 'mBattery'", EditText.class);
        target.mEngine = Utils.findRequiredViewAsType(source, R.id.et_engine, "field 'mEngine'", EditText.class);
        target.mFuelType = Utils.findRequiredViewAsType(source, R.id.et_fuel_type, "field 'mFuelType'", EditText.class);
        target.mFuelTankSize = Utils.findRequiredViewAsType(source, R.id.et_fuel_size, "field 'mFuelTankSize'", EditText.class);
        target.mFuelEconomy = Utils.findRequiredViewAsType(source, R.id.et_fuel_economy, "field 'mFuelEconomy'", EditText.class);
        target.tvFuelEconomy = Utils.findRequiredViewAsType(source, R.id.tv_fuel_economy, "field 'tvFuelEconomy'", TextView.class);

        // The licence number and its expiry month and year are plain EditText fields bound like
        // the others.
        target.mLicence = Utils.findRequiredViewAsType(source, R.id.et_license, "field 'mLicence'", EditText.class);
        target.mExpMonth = Utils.findRequiredViewAsType(source, R.id.et_exp_month, "field 'mExpMonth'", EditText.class);
        target.mExpYear = Utils.findRequiredViewAsType(source, R.id.et_exp_year, "field 'mExpYear'", EditText.class);
        // Untyped lookups, so these two are held only as View, enough to toggle visibility between
        // content and progress.
        target.vwMainContent = Utils.findRequiredView(source, R.id.vw_main_content, "field 'vwMainContent'");
        target.vwProgress = Utils.findRequiredView(source, R.id.vw_progress, "field 'vwProgress'");
        // MMYSpinners and InfoButtonDisplay are custom view classes, so the layout must declare
        // exactly these types (or subclasses) for the cast check to pass.
        target.mmySpinners = Utils.findRequiredViewAsType(source, R.id.mmy_spinners, "field 'mmySpinners'", MMYSpinners.class);
        target.mVinLogo = Utils.findRequiredViewAsType(source, R.id.vin_logo, "field 'mVinLogo'", LinearLayout.class);
        target.tvFuelDescription = Utils.findRequiredViewAsType(source, R.id.tv_fuel_description, "field 'tvFuelDescription'", TextView.class);
        target.llVin = Utils.findRequiredViewAsType(source, R.id.ll_field_vin, "field 'llVin'", LinearLayout.class);
        target.llVinSelect = Utils.findRequiredViewAsType(source, R.id.ll_vin_select, "field 'llVinSelect'", LinearLayout.class);
        target.llMMYSelect = Utils.findRequiredViewAsType(source, R.id.ll_mmy_select, "field 'llMMYSelect'", LinearLayout.class);
        target.tvVin = Utils.findRequiredViewAsType(source, R.id.tv_vin, "field 'tvVin'", TextView.class);
        target.tvWishToCustomize = Utils.findRequiredViewAsType(source, R.id.tv_wish_to_customize, "field 'tvWishToCustomize'", TextView.class);
        target.llWishToCustomize = Utils.findRequiredViewAsType(source, R.id.ll_wish_to_customize, "field 'llWishToCustomize'", LinearLayout.class);

        // Bound as plain View, so the fragment can treat the driver invite and edit areas only as
        // generic views.
        target.mInviteUserView = Utils.findRequiredView(source, R.id.invite_driver, "field 'mInviteUserView'");
        target.mCreateEditUserView = Utils.findRequiredView(source, R.id.edit_driver, "field 'mCreateEditUserView'");
        target.tvVinInfo = Utils.findRequiredViewAsType(source, R.id.tvVinInfo, "field 'tvVinInfo'", TextView.class);
        target.btnVinInfo = Utils.findRequiredViewAsType(source, R.id.btnVinInfo, "field 'btnVinInfo'", InfoButtonDisplay.class);
        target.btnOdometerInfo = Utils.findRequiredViewAsType(source, R.id.ib_cur_odometer, "field 'btnOdometerInfo'", InfoButtonDisplay.class);

    }

    @Override
    public void unbind() {
        // The target is read into a local and the field is cleared before the fields are nulled,
        // so any later unbind hits the null check and throws.
        CreateEditVehicleFragment target = this.target;
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        // Nulling drops the fragment's references to the destroyed view tree. Any fragment code
        // that touches these fields after unbind will get null.
        target.mUpdateBtn1 = null;
        target.mVehicleName = null;
        target.mOdometer = null;
        target.mVin = null;
        target.mBattery = null;
        target.mEngine = null;
        target.mFuelType = null;
        target.mFuelTankSize = null;
        target.mFuelEconomy = null;
        target.tvFuelEconomy = null;
        target.mLicence = null;
        target.mExpMonth = null;
        target.mExpYear = null;
        target.vwMainContent = null;
        target.vwProgress = null;
        // The order differs from the constructor, but the set is the same: all 29 fields bound
        // above are cleared here.
        target.btnOdometerInfo = null;
        target.mmySpinners = null;
        target.mVinLogo = null;
        target.tvFuelDescription = null;
        target.llVin = null;
        target.llVinSelect = null;
        target.llMMYSelect = null;
        target.tvVin = null;
        target.tvWishToCustomize = null;
        target.llWishToCustomize = null;
        target.mInviteUserView = null;
        target.mCreateEditUserView = null;
        target.tvVinInfo = null;
        target.btnVinInfo = null;
    }
}
