package com.obromex.ubi;

import android.support.v7.widget.RecyclerView;
import android.view.View;

import butterknife.Unbinder;
import butterknife.a.Utils;

import com.selective.drive.R;

/**
 * Assigns the bound view to the fragment's field by id; the layout must contain a RecyclerView
 * with the contact_list id.
 */
public class ContactSelectFragment_ViewBinding implements Unbinder {
  private ContactSelectFragment target;

  public ContactSelectFragment_ViewBinding(ContactSelectFragment target, View source) {
    this.target = target;

    target.mContactsList = Utils.a(source, R.id.contact_list, "field 'mContactsList'", RecyclerView.class);
  }
}
