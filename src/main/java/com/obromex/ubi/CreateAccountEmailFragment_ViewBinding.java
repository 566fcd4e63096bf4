/*
 * Binds the email step's two email inputs, helper text, and login and next buttons from an
 * inflated layout onto the fragment's fields, and clears them again on unbind.
 */
package com.obromex.ubi;

import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.selective.drive.R;

public class CreateAccountEmailFragment_ViewBinding implements Unbinder {
  private CreateAccountEmailFragment target;

  /**
   * Each lookup throws an exception naming the field if the id is missing or the view is of
   * another class, so the layout must hold all five views.
   */
  public CreateAccountEmailFragment_ViewBinding(CreateAccountEmailFragment target, View source) {
    this.target = target;

    target.mEmail = Utils.findRequiredViewAsType(source, R.id.et_email, "field 'mEmail'", EditText.class);
    target.mEmailConfirm = Utils.findRequiredViewAsType(source, R.id.et_email_confirm, "field 'mEmailConfirm'", EditText.class);
    target.mHelper = Utils.findRequiredViewAsType(source, R.id.helper, "field 'mHelper'", TextView.class);
    target.mLoginBtn = Utils.findRequiredViewAsType(source, R.id.btn_login, "field 'mLoginBtn'", TextView.class);
    target.mNextBtn = Utils.findRequiredViewAsType(source, R.id.btn_next, "field 'mNextBtn'", TextView.class);
  }

  @Override
  public void unbind() {
    // Clearing target first makes a second unbind throw instead of nulling an already-released
    // fragment again.
    CreateAccountEmailFragment target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mEmail = null;
    target.mEmailConfirm = null;
    target.mHelper = null;
    target.mLoginBtn = null;
    target.mNextBtn = null;
  }
}
