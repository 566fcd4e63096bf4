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

    target.mImageViewFilling = Utils.a(source, R.id.imgAnimation, "field 'mImageViewFilling'", ImageView.class);
    target.mTvBluetoothStatus = Utils.a(source, R.id.tvStatus, "field 'mTvBluetoothStatus'", TextView.class);
    target.mBtnOk = Utils.a(source, R.id.btnOk, "field 'mBtnOk'", Button.class);
  }
}
