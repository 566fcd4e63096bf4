/*
 * Connects the ten view fields of AddDeviceFragment to views in the inflated layout and later
 * disconnects them. The constructor must run before any of those fields are used, and unbind may
 * be called only once per binding.
 */
package com.obromex.ubi;

import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.selective.drive.R;

public class AddDeviceFragment_ViewBinding implements Unbinder {
  private AddDeviceFragment target;

  public AddDeviceFragment_ViewBinding(AddDeviceFragment target, View source) {
    this.target = target;

    // Each lookup finds the id under source and checks its type. A missing view or a wrong type
    // stops binding with an error naming the field from the quoted description.
    target.tvRegisterDeviceTop = Utils.findRequiredViewAsType(source, R.id.addDevice_top_title, "field 'tvRegisterDeviceTop'", TextView.class);
    target.scanQRcodeButton = Utils.findRequiredViewAsType(source, R.id.btn_scan_qr_code, "field 'scanQRcodeButton'", TextView.class);
    target.etIMEIManualInput = Utils.findRequiredViewAsType(source, R.id.et_qr_imei, "field 'etIMEIManualInput'", EditText.class);
    target.ivImeiHint = Utils.findRequiredViewAsType(source, R.id.add_imei_manually_hint, "field 'ivImeiHint'", ImageView.class);
    target.addButton = Utils.findRequiredViewAsType(source, R.id.btn_add, "field 'addButton'", TextView.class);
    target.saveButon = Utils.findRequiredViewAsType(source, R.id.btn_save, "field 'saveButon'", TextView.class);
    target.rlHeaderLayout = Utils.findRequiredViewAsType(source, R.id.add_device_header_layout, "field 'rlHeaderLayout'", RelativeLayout.class);
    target.rlDevicesListLayout = Utils.findRequiredViewAsType(source, R.id.rl_devices_list_layout, "field 'rlDevicesListLayout'", RelativeLayout.class);
    target.progress = Utils.findRequiredViewAsType(source, R.id.progressBar, "field 'progress'", ProgressBar.class);
    target.mainContent = Utils.findRequiredViewAsType(source, R.id.main_content, "field 'mainContent'", RelativeLayout.class);
  }

  @Override
  public void unbind() {
    AddDeviceFragment target = this.target;
    // A second unbind fails this check, because the first call sets target to null just below.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // Nulling each field drops the fragment's references to the bound views.
    target.tvRegisterDeviceTop = null;
    target.scanQRcodeButton = null;
    target.etIMEIManualInput = null;
    target.ivImeiHint = null;
    target.addButton = null;
    target.saveButon = null;
    target.rlHeaderLayout = null;
    target.rlDevicesListLayout = null;
    target.progress = null;
    target.mainContent = null;
  }
}
