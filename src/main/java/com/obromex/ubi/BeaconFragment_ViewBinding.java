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

    target.btnOk = Utils.a(source, R.id.btnOk, "field 'btnOk'", Button.class);
    target.mImageViewFilling = Utils.a(source, R.id.imgAnimation, "field 'mImageViewFilling'", ImageView.class);
    target.progressBar = Utils.a(source, R.id.progressBar, "field 'progressBar'", ProgressBar.class);
    target.tvSkip = Utils.a(source, R.id.tvSkip, "field 'tvSkip'", TextView.class);
    target.tvNotification = Utils.a(source, R.id.tvNotification, "field 'tvNotification'", TextView.class);
    target.tvNotificationAdd = Utils.a(source, R.id.tvNotificationAdd, "field 'tvNotificationAdd'", TextView.class);
    target.tvNotificationFound = Utils.a(source, R.id.tvNotificationFound, "field 'tvNotificationFound'", TextView.class);
    // The view id "enable" is bound to the tvEnable field.
    target.tvEnable = Utils.a(source, R.id.enable, "field 'tvEnable'", TextView.class);
  }
}
