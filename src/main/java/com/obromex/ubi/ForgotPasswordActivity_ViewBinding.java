/*
 * Binds the progress area, field area, login input and message label of a forgot-password layout
 * into the target activity, and nulls them on a single allowed unbind.
 */
package com.obromex.ubi;

import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.selective.drive.R;

public class ForgotPasswordActivity_ViewBinding implements Unbinder {
  private ForgotPasswordActivity target;

  public ForgotPasswordActivity_ViewBinding(ForgotPasswordActivity target, View source) {
    this.target = target;

    // These two fields are plain Views with no cast, taken from the loginProgress and loginFields
    // ids.
    target.layoutProgress = Utils.findRequiredView(source, R.id.loginProgress, "field 'layoutProgress'");
    target.layoutFields = Utils.findRequiredView(source, R.id.loginFields, "field 'layoutFields'");
    // The email id in the layout fills the editLogin field.
    target.editLogin = Utils.findRequiredViewAsType(source, R.id.email, "field 'editLogin'", EditText.class);
    target.tvMessage = Utils.findRequiredViewAsType(source, R.id.tvMessage, "field 'tvMessage'", TextView.class);
  }

  @Override
  public void unbind() {
    ForgotPasswordActivity target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.layoutProgress = null;
    target.layoutFields = null;
    target.editLogin = null;
    target.tvMessage = null;
  }
}
