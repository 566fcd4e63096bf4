/*
 * Binds the summary screen's submit button, completion text, email image and two check-email texts
 * onto CreateAccountSummaryFragment, and clears them on unbind.
 */
package com.obromex.ubi;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.selective.drive.R;

public class CreateAccountSummaryFragment_ViewBinding implements Unbinder {
  private CreateAccountSummaryFragment target;

  /**
   * Each view is required: ivEmailConfirm must be an ImageView and the others TextViews, or the
   * lookup throws naming the field.
   */
  public CreateAccountSummaryFragment_ViewBinding(CreateAccountSummaryFragment target, View source) {
    this.target = target;

    target.btnSubmit = Utils.findRequiredViewAsType(source, R.id.btn_submit, "field 'btnSubmit'", TextView.class);
    target.tvRegComplete = Utils.findRequiredViewAsType(source, R.id.addDevice_summary_exclamation, "field 'tvRegComplete'", TextView.class);
    target.ivEmailConfirm = Utils.findRequiredViewAsType(source, R.id.iv_email, "field 'ivEmailConfirm'", ImageView.class);
    target.tvCheckEmail = Utils.findRequiredViewAsType(source, R.id.check_email, "field 'tvCheckEmail'", TextView.class);
    target.tvCheckEmailToConfirm = Utils.findRequiredViewAsType(source, R.id.check_email_to_cinform, "field 'tvCheckEmailToConfirm'", TextView.class);
  }

  @Override
  public void unbind() {
    // A second unbind finds target null and throws instead of clearing again.
    CreateAccountSummaryFragment target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // Dropping the references lets the views be collected after the fragment's view is destroyed.
    target.btnSubmit = null;
    target.tvRegComplete = null;
    target.ivEmailConfirm = null;
    target.tvCheckEmail = null;
    target.tvCheckEmailToConfirm = null;
  }
}
