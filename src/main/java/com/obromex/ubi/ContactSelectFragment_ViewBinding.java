/*
 * Binds the fragment's RecyclerView field and clears it again. The constructor finds contact_list
 * in the inflated view and assigns it. unbind nulls the field and the stored target, so a second
 * unbind throws.
 */
package com.obromex.ubi;

import android.support.v7.widget.RecyclerView;
import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.selective.drive.R;

public class ContactSelectFragment_ViewBinding implements Unbinder {
  private ContactSelectFragment target;

  public ContactSelectFragment_ViewBinding(ContactSelectFragment target, View source) {
    this.target = target;

    target.mContactsList = Utils.findRequiredViewAsType(source, R.id.contact_list, "field 'mContactsList'", RecyclerView.class);
  }

  @Override
  public void unbind() {
    ContactSelectFragment target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mContactsList = null;
  }
}
