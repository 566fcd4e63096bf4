/*
 * ButterKnife binder that sets BoschFragment's three view fields from the inflated root and clears
 * them in unbind.
 */
package com.obromex.ubi;

import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.selective.drive.R;

public class BoschFragment_ViewBinding implements Unbinder {
  private BoschFragment target;

  public BoschFragment_ViewBinding(BoschFragment target, View source) {
    this.target = target;

    // Throws at bind time if an id is missing or its view has another type.
    target.btnOk = Utils.findRequiredViewAsType(source, R.id.btnOk, "field 'btnOk'", Button.class);
    target.mImageViewFilling = Utils.findRequiredViewAsType(source, R.id.imgAnimation, "field 'mImageViewFilling'", ImageView.class);
    target.tvEnable = Utils.findRequiredViewAsType(source, R.id.enable, "field 'tvEnable'", TextView.class);
  }

  @Override
  public void unbind() {
    BoschFragment target = this.target;
    // A second unbind throws because target is already null.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.btnOk = null;
    target.mImageViewFilling = null;
    target.tvEnable = null;
  }
}
