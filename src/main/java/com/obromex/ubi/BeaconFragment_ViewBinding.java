/*
 * ButterKnife binder for BeaconFragment: the constructor looks up eight views by id in the
 * inflated root and stores them in the fragment's package-private fields, and unbind sets each
 * back to null.
 */
package com.obromex.ubi;

import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.selective.drive.R;

public class BeaconFragment_ViewBinding implements Unbinder {
  private BeaconFragment target;

  public BeaconFragment_ViewBinding(BeaconFragment target, View source) {
    this.target = target;

    // Each lookup throws if its id is absent or the view has a different type, so a missing or
    // retyped view fails at bind time rather than later as a null field.
    target.btnOk = Utils.findRequiredViewAsType(source, R.id.btnOk, "field 'btnOk'", Button.class);
    target.mImageViewFilling = Utils.findRequiredViewAsType(source, R.id.imgAnimation, "field 'mImageViewFilling'", ImageView.class);
    target.progressBar = Utils.findRequiredViewAsType(source, R.id.progressBar, "field 'progressBar'", ProgressBar.class);
    target.tvSkip = Utils.findRequiredViewAsType(source, R.id.tvSkip, "field 'tvSkip'", TextView.class);
    target.tvNotification = Utils.findRequiredViewAsType(source, R.id.tvNotification, "field 'tvNotification'", TextView.class);
    target.tvNotificationAdd = Utils.findRequiredViewAsType(source, R.id.tvNotificationAdd, "field 'tvNotificationAdd'", TextView.class);
    target.tvNotificationFound = Utils.findRequiredViewAsType(source, R.id.tvNotificationFound, "field 'tvNotificationFound'", TextView.class);
    // The field tvEnable comes from the view whose id is enable, not one named after the field.
    target.tvEnable = Utils.findRequiredViewAsType(source, R.id.enable, "field 'tvEnable'", TextView.class);
  }

  @Override
  public void unbind() {
    BeaconFragment target = this.target;
    // Calling unbind twice throws, because target is cleared on the first call.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.btnOk = null;
    target.mImageViewFilling = null;
    target.progressBar = null;
    target.tvSkip = null;
    target.tvNotification = null;
    target.tvNotificationAdd = null;
    target.tvNotificationFound = null;
    target.tvEnable = null;
  }
}
