package com.obromex.ubi;

import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ProgressBar;

import butterknife.Unbinder;
import butterknife.a.Utils;

import com.selective.drive.R;

public class CreateAccountActivity_ViewBinding implements Unbinder {
  private CreateAccountActivity target;

  /**
   * Assigns both bound views by id; the layout must contain a ViewPager with the pager id and a
   * ProgressBar with the progressBar id.
   */
  public CreateAccountActivity_ViewBinding(CreateAccountActivity target, View source) {
    this.target = target;

    target.pager = Utils.a(source, R.id.pager, "field 'pager'", ViewPager.class);
    target.progress = Utils.a(source, R.id.progressBar, "field 'progress'", ProgressBar.class);
  }
}
