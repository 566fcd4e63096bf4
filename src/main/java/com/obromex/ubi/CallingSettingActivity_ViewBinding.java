/*
 * Assigns the four view fields of CallingSettingActivity from a view hierarchy and clears them
 * again on unbind. One instance serves one activity, and it can be unbound only once.
 */
package com.obromex.ubi;

import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ToggleButton;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.selective.drive.R;

public class CallingSettingActivity_ViewBinding implements Unbinder {
  private CallingSettingActivity target;

  public CallingSettingActivity_ViewBinding(CallingSettingActivity target, View source) {
    this.target = target;

    // Each view is looked up by id in source. The quoted field name labels the error raised when a
    // view is missing or has the wrong type.
    target.mAutoTextResponseContainer = Utils.findRequiredViewAsType(source, R.id.autoTextContainer, "field 'mAutoTextResponseContainer'", LinearLayout.class);
    target.mAutoTextEdit = Utils.findRequiredViewAsType(source, R.id.editAutoText, "field 'mAutoTextEdit'", EditText.class);
    target.mBtnToggleCalling = Utils.findRequiredViewAsType(source, R.id.btnToggleCalling, "field 'mBtnToggleCalling'", ToggleButton.class);
    target.toolbar = Utils.findRequiredViewAsType(source, R.id.toolbar, "field 'toolbar'", Toolbar.class);
  }

  @Override
  public void unbind() {
    CallingSettingActivity target = this.target;
    // target is set to null on the first call, so a second unbind throws instead of clearing the
    // fields again.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mAutoTextResponseContainer = null;
    target.mAutoTextEdit = null;
    target.mBtnToggleCalling = null;
    target.toolbar = null;
  }
}
