/*
 * Binds the setup fragment's views by id into its fields and wires the enter and skip views to
 * onEnterClick and onSkipClick through debouncing click listeners. unbind reverses this by
 * clearing every field and both listeners. It can run only once: a second call throws
 * IllegalStateException.
 */
package com.obromex.ubi;

import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.selective.drive.R;

public class SetupBoschCompleteFragment_ViewBinding implements Unbinder {
  private SetupBoschCompleteFragment target;

  /**
   * Holds the enter view so that unbind can remove its listener; view7f0a01f7 does the same for
   * the skip view.
   */
  private View view7f0a0068;

  private View view7f0a01f7;

  public SetupBoschCompleteFragment_ViewBinding(final SetupBoschCompleteFragment target,
      View source) {
    this.target = target;

    View view;
    // Each lookup throws if the id is missing or the view has the wrong type; the quoted text
    // names the field in that message.
    target.imageViewCompleted = Utils.findRequiredViewAsType(source, R.id.imgAnimation, "field 'imageViewCompleted'", ImageView.class);
    view = Utils.findRequiredView(source, R.id.btnEnterApp, "field 'mEnterApp' and method 'onEnterClick'");
    target.mEnterApp = Utils.castView(view, R.id.btnEnterApp, "field 'mEnterApp'", Button.class);
    view7f0a0068 = view;
    // DebouncingOnClickListener drops rapid repeat clicks, so one double tap does not call
    // onEnterClick twice.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onEnterClick();
      }
    });
    target.mProgressBar = Utils.findRequiredViewAsType(source, R.id.progressBar, "field 'mProgressBar'", ProgressBar.class);
    target.mSetupComplete = Utils.findRequiredViewAsType(source, R.id.setupComplete, "field 'mSetupComplete'", TextView.class);
    target.mTvReadyDrive = Utils.findRequiredViewAsType(source, R.id.tvReadyDrive, "field 'mTvReadyDrive'", TextView.class);
    view = Utils.findRequiredView(source, R.id.tvSkip, "field 'mTvSkip' and method 'onSkipClick'");
    target.mTvSkip = Utils.castView(view, R.id.tvSkip, "field 'mTvSkip'", TextView.class);
    view7f0a01f7 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onSkipClick();
      }
    });
    target.mTvSearching = Utils.findRequiredViewAsType(source, R.id.tvSearching, "field 'mTvSearching'", TextView.class);
  }

  @Override
  public void unbind() {
    SetupBoschCompleteFragment target = this.target;
    // Clearing target before anything else marks the binding as released, and that is what makes a
    // second call throw.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.imageViewCompleted = null;
    target.mEnterApp = null;
    target.mProgressBar = null;
    target.mSetupComplete = null;
    target.mTvReadyDrive = null;
    target.mTvSkip = null;
    target.mTvSearching = null;

    view7f0a0068.setOnClickListener(null);
    view7f0a0068 = null;
    view7f0a01f7.setOnClickListener(null);
    view7f0a01f7 = null;
  }
}
