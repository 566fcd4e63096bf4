/*
 * Connects the views of the fragment's layout to the fragment's package-private fields and clears
 * them again. The constructor finds each required view by id and assigns it to its field. unbind
 * sets the same fields back to null and may run only once.
 */
package com.obromex.ubi;

import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.Spinner;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.selective.drive.R;

public class DestinationDetailsFragment_ViewBinding implements Unbinder {
  private DestinationDetailsFragment target;

  /**
   * findRequiredView throws if an id is missing from source; the quoted field name is used in that
   * error message.
   */
  public DestinationDetailsFragment_ViewBinding(DestinationDetailsFragment target, View source) {
    this.target = target;

    target.spinner = Utils.findRequiredViewAsType(source, R.id.type_spinner, "field 'spinner'", Spinner.class);
    target.btnSaveCreate = Utils.findRequiredViewAsType(source, R.id.btnSave, "field 'btnSaveCreate'", Button.class);
    target.btnDelete = Utils.findRequiredViewAsType(source, R.id.btnDelete, "field 'btnDelete'", Button.class);
    target.progress = Utils.findRequiredViewAsType(source, R.id.progressLogging, "field 'progress'", ProgressBar.class);
    target.llProgress = Utils.findRequiredView(source, R.id.llProgress, "field 'llProgress'");
  }

  @Override
  public void unbind() {
    DestinationDetailsFragment target = this.target;
    // A second call to unbind throws, because the first call has already cleared target.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // Clears every field the constructor set, so the fragment keeps no reference to the views.
    target.spinner = null;
    target.btnSaveCreate = null;
    target.btnDelete = null;
    target.progress = null;
    target.llProgress = null;
  }
}
