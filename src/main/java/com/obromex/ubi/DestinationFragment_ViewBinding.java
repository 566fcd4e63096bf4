/*
 * Finds the fragment's search box and progress bar by id when ButterKnife.bind(this, view) builds
 * it. Both views are required, so a layout missing either id fails in the constructor. unbind
 * nulls both fields and may run only once, throwing IllegalStateException on a second call.
 */
package com.obromex.ubi;

import android.view.View;
import android.widget.EditText;
import android.widget.ProgressBar;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.selective.drive.R;

public class DestinationFragment_ViewBinding implements Unbinder {
  private DestinationFragment target;

  public DestinationFragment_ViewBinding(DestinationFragment target, View source) {
    this.target = target;

    target.mSearchAddress = Utils.findRequiredViewAsType(source, R.id.address_search, "field 'mSearchAddress'", EditText.class);
    target.progress = Utils.findRequiredViewAsType(source, R.id.progressLogging, "field 'progress'", ProgressBar.class);
  }

  @Override
  public void unbind() {
    DestinationFragment target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mSearchAddress = null;
    target.progress = null;
  }
}
