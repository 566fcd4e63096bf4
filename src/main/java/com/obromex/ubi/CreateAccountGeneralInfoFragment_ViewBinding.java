/*
 * Attaches the general-info layout's name and phone inputs, country spinner, terms link and
 * checkbox, helper text and next button to the matching CreateAccountGeneralInfoFragment fields,
 * and nulls them all on unbind so the fragment stops holding those views.
 */
package com.obromex.ubi;

import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.obromex.ubi.customviews.PhoneEditText;
import com.selective.drive.R;

public class CreateAccountGeneralInfoFragment_ViewBinding implements Unbinder {
  private CreateAccountGeneralInfoFragment target;

  /**
   * Every lookup is required: a missing id or a view of another class throws with the quoted field
   * name, so the et_phone view must be a PhoneEditText in the layout.
   */
  public CreateAccountGeneralInfoFragment_ViewBinding(CreateAccountGeneralInfoFragment target,
      View source) {
    this.target = target;

    target.mFirstName = Utils.findRequiredViewAsType(source, R.id.et_first_name, "field 'mFirstName'", EditText.class);
    target.mLastName = Utils.findRequiredViewAsType(source, R.id.et_last_name, "field 'mLastName'", EditText.class);
    target.mPhone = Utils.findRequiredViewAsType(source, R.id.et_phone, "field 'mPhone'", PhoneEditText.class);
    target.countrySpinner = Utils.findRequiredViewAsType(source, R.id.country_spinner, "field 'countrySpinner'", Spinner.class);
    target.mTermsOfService = Utils.findRequiredViewAsType(source, R.id.tv_terms_service, "field 'mTermsOfService'", TextView.class);
    target.mTermsOfServiceCb = Utils.findRequiredViewAsType(source, R.id.cb_terms_services, "field 'mTermsOfServiceCb'", CheckBox.class);
    target.mHelper = Utils.findRequiredViewAsType(source, R.id.helper, "field 'mHelper'", TextView.class);
    target.mNextBtn = Utils.findRequiredViewAsType(source, R.id.btn_next, "field 'mNextBtn'", TextView.class);
  }

  @Override
  public void unbind() {
    // Clearing target before the fields makes any later unbind call throw instead of running
    // twice.
    CreateAccountGeneralInfoFragment target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // Dropping the references lets the views be collected once the fragment's view is destroyed.
    target.mFirstName = null;
    target.mLastName = null;
    target.mPhone = null;
    target.countrySpinner = null;
    target.mTermsOfService = null;
    target.mTermsOfServiceCb = null;
    target.mHelper = null;
    target.mNextBtn = null;
  }
}
