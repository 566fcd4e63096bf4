/*
 * ButterKnife binder that fills BluetoothFragment's three view fields from the inflated root and
 * nulls them in unbind.
 */
package com.obromex.ubi;

import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.selective.drive.R;

public class BluetoothFragment_ViewBinding implements Unbinder {
  private BluetoothFragment target;

  public BluetoothFragment_ViewBinding(BluetoothFragment target, View source) {
    this.target = target;

    // A missing id or a wrong view type throws here, at bind time.
    target.mImageViewFilling = Utils.findRequiredViewAsType(source, R.id.imgAnimation, "field 'mImageViewFilling'", ImageView.class);
    target.mTvBluetoothStatus = Utils.findRequiredViewAsType(source, R.id.tvStatus, "field 'mTvBluetoothStatus'", TextView.class);
    target.mBtnOk = Utils.findRequiredViewAsType(source, R.id.btnOk, "field 'mBtnOk'", Button.class);
  }

  @Override
  public void unbind() {
    BluetoothFragment target = this.target;
    // Unbinding twice throws, since the first call clears target.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mImageViewFilling = null;
    target.mTvBluetoothStatus = null;
    target.mBtnOk = null;
  }
}
