/*
 * Binds the password step's two password inputs, helper text and next button onto
 * CreateAccountPasswordFragment, and releases them on unbind.
 */
package com.obromex.ubi;

import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.selective.drive.R;

public class CreateAccountPasswordFragment_ViewBinding implements Unbinder {
  private CreateAccountPasswordFragment target;

  /**
   * Each lookup is required and throws, naming the field, when the layout lacks the id or holds a
   * different view class.
   */
  public CreateAccountPasswordFragment_ViewBinding(CreateAccountPasswordFragment target,
      View source) {
    this.target = target;

    target.nextButton = Utils.findRequiredViewAsType(source, R.id.btn_next, "field 'nextButton'", TextView.class);
    target.etPassword = Utils.findRequiredViewAsType(source, R.id.et_password, "field 'etPassword'", EditText.class);
    target.etConfirmPassword = Utils.findRequiredViewAsType(source, R.id.et_confirm_password, "field 'etConfirmPassword'", EditText.class);
    target.mHelper = Utils.findRequiredViewAsType(source, R.id.helper, "field 'mHelper'", TextView.class);
  }

  @Override
  public void unbind() {
    // Nulling target first makes a repeated unbind throw.
    CreateAccountPasswordFragment target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // Dropping the field references keeps the fragment from holding the destroyed view hierarchy.
    target.nextButton = null;
    target.etPassword = null;
    target.etConfirmPassword = null;
    target.mHelper = null;
  }
}
