/*
 * Connects the 25 views of the user create-and-edit layout to CreateEditUserFragment fields. These
 * are the photo controls, invitation date, name, email and phone inputs, two create/update
 * buttons, the resend-invite and add buttons, the notification checkboxes and the new-password
 * pair. The country, time-zone and frequency spinners, the vehicle-group list, the containers and
 * a progress bar are bound as well. unbind nulls every one of those references and throws if
 * called a second time.
 */
package com.obromex.ubi;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.obromex.ubi.customviews.PhoneEditText;
import com.selective.drive.R;

import de.hdodenhof.circleimageview.CircleImageView;

public class CreateEditUserFragment_ViewBinding implements Unbinder {
  private CreateEditUserFragment target;

  /**
   * Every lookup is required, so the layout must contain every id; a missing one throws an
   * exception quoting the field name, e.g. "field 'mPhone'".
   */
  public CreateEditUserFragment_ViewBinding(CreateEditUserFragment target, View source) {
    this.target = target;

    // mPhoto must be a CircleImageView from the circleimageview library; any other view class
    // under that id fails the type check.
    target.mPhoto = Utils.findRequiredViewAsType(source, R.id.profile_image, "field 'mPhoto'", CircleImageView.class);
    target.mAddPhoto = Utils.findRequiredViewAsType(source, R.id.iv_add_ic, "field 'mAddPhoto'", ImageView.class);
    target.mAddPhotoTv = Utils.findRequiredViewAsType(source, R.id.tv_update_text, "field 'mAddPhotoTv'", TextView.class);
    target.mInvitationDateTv = Utils.findRequiredViewAsType(source, R.id.tv_invitation_date, "field 'mInvitationDateTv'", TextView.class);
    target.mFirstName = Utils.findRequiredViewAsType(source, R.id.et_first_name, "field 'mFirstName'", EditText.class);
    target.mLastName = Utils.findRequiredViewAsType(source, R.id.et_last_name, "field 'mLastName'", EditText.class);
    target.mEmail = Utils.findRequiredViewAsType(source, R.id.et_email, "field 'mEmail'", EditText.class);
    // mPhone must be the app's PhoneEditText rather than a plain EditText, because the lookup
    // checks that class.
    target.mPhone = Utils.findRequiredViewAsType(source, R.id.et_phone, "field 'mPhone'", PhoneEditText.class);
    target.mCreateUpdateBtn = Utils.findRequiredViewAsType(source, R.id.btn_update, "field 'mCreateUpdateBtn'", TextView.class);
    target.mCreateUpdateBtn1 = Utils.findRequiredViewAsType(source, R.id.btn_update1, "field 'mCreateUpdateBtn1'", TextView.class);
    target.mResendInviteBtn = Utils.findRequiredViewAsType(source, R.id.btn_resend_invite, "field 'mResendInviteBtn'", TextView.class);
    target.mDrivingSummary = Utils.findRequiredViewAsType(source, R.id.chb_driving_sum, "field 'mDrivingSummary'", CheckBox.class);
    target.mEmailReport = Utils.findRequiredViewAsType(source, R.id.chb_email_report, "field 'mEmailReport'", CheckBox.class);
    target.mNewPassword = Utils.findRequiredViewAsType(source, R.id.et_new_password, "field 'mNewPassword'", EditText.class);
    // vwViewVehicle is fetched as a plain View with findRequiredView, so any view class is
    // accepted under this id and only its presence is checked.
    target.vwViewVehicle = Utils.findRequiredView(source, R.id.tvViewVehicle, "field 'vwViewVehicle'");
    target.countrySpinner = Utils.findRequiredViewAsType(source, R.id.country_spinner, "field 'countrySpinner'", Spinner.class);
    // rvVehicleGroups needs the support-library RecyclerView class in the layout, not another list
    // widget.
    target.rvVehicleGroups = Utils.findRequiredViewAsType(source, R.id.rvVehicleGroup, "field 'rvVehicleGroups'", RecyclerView.class);
    target.llNotifContainer = Utils.findRequiredViewAsType(source, R.id.driver_notif_container, "field 'llNotifContainer'", LinearLayout.class);
    target.timeZoneSpinner = Utils.findRequiredViewAsType(source, R.id.timezone_spinner, "field 'timeZoneSpinner'", Spinner.class);
    target.mConfirmNewPassword = Utils.findRequiredViewAsType(source, R.id.et_confirm_new_password, "field 'mConfirmNewPassword'", EditText.class);
    target.progress = Utils.findRequiredViewAsType(source, R.id.progressBar, "field 'progress'", ProgressBar.class);
    target.mAddBtn = Utils.findRequiredViewAsType(source, R.id.btnAdd, "field 'mAddBtn'", TextView.class);
    target.rlSelectContainer = Utils.findRequiredViewAsType(source, R.id.select_contact, "field 'rlSelectContainer'", RelativeLayout.class);
    target.llMainInfo = Utils.findRequiredViewAsType(source, R.id.llMainInfo, "field 'llMainInfo'", LinearLayout.class);
    // cvSpinner is bound to the driving_summary_frequency_spinner id.
    target.cvSpinner = Utils.findRequiredViewAsType(source, R.id.driving_summary_frequency_spinner, "field 'cvSpinner'", Spinner.class);
  }

  @Override
  public void unbind() {
    // Reading target into a local and then clearing it means a second unbind throws before it
    // touches any field.
    CreateEditUserFragment target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // Every bound field is nulled in the same order as binding, so the fragment holds no view
    // after unbind; a field added to the constructor must also be cleared here.
    target.mPhoto = null;
    target.mAddPhoto = null;
    target.mAddPhotoTv = null;
    target.mInvitationDateTv = null;
    target.mFirstName = null;
    target.mLastName = null;
    target.mEmail = null;
    target.mPhone = null;
    target.mCreateUpdateBtn = null;
    target.mCreateUpdateBtn1 = null;
    target.mResendInviteBtn = null;
    target.mDrivingSummary = null;
    target.mEmailReport = null;
    target.mNewPassword = null;
    target.vwViewVehicle = null;
    target.countrySpinner = null;
    target.rvVehicleGroups = null;
    target.llNotifContainer = null;
    target.timeZoneSpinner = null;
    target.mConfirmNewPassword = null;
    target.progress = null;
    target.mAddBtn = null;
    target.rlSelectContainer = null;
    target.llMainInfo = null;
    target.cvSpinner = null;
  }
}
