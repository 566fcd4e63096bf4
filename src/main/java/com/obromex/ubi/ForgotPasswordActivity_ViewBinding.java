package com.obromex.ubi;

import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.selective.drive.R;

/**
 * Binds the activity's view fields to views found under the given root, once, at construction.
 */
public class ForgotPasswordActivity_ViewBinding implements Unbinder {
  private ForgotPasswordActivity target;

  public ForgotPasswordActivity_ViewBinding(ForgotPasswordActivity target, View source) {
    this.target = target;

    // The field names differ from the ids they are bound to, so renaming a layout id means editing
    // these lines.
    target.layoutProgress = Utils.a(source, R.id.loginProgress, "field 'layoutProgress'");
    target.layoutFields = Utils.a(source, R.id.loginFields, "field 'layoutFields'");
    target.editLogin = Utils.a(source, R.id.email, "field 'editLogin'", EditText.class);
    target.tvMessage = Utils.a(source, R.id.tvMessage, "field 'tvMessage'", TextView.class);
  }
}
