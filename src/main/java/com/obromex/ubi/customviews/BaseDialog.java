package com.obromex.ubi.customviews;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import com.afollestad.materialdialogs.MaterialDialog;

/**
 * Shows a dialog through the fragment manager, so it follows the screen's lifecycle: a
 * MaterialDialog built from the given builder, or a given ready dialog. An optional listener
 * hears when it is dismissed.
 */
public class BaseDialog extends DialogFragment {
    /**
     * These fields are not saved in the arguments, so a fragment the system recreates arrives with
     * all of them null.
     */
    private MaterialDialog.Builder builder;
    private Dialog dialog;
    private DialogInterface.OnDismissListener dismissListener;

    public static BaseDialog newInstance(MaterialDialog.Builder builder) {
        return newInstance(builder, null);
    }

    public static BaseDialog newInstance(MaterialDialog.Builder builder, DialogInterface.OnDismissListener dismissListener) {
        BaseDialog fragment = new BaseDialog();
        fragment.builder = builder;
        fragment.dismissListener = dismissListener;
        return fragment;
    }

    /**
     * This form takes no dismiss listener.
     */
    public static BaseDialog newInstance(Dialog dialog) {
        BaseDialog fragment = new BaseDialog();
        fragment.dialog = dialog;
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Recreated by the system without its dialog: nothing to show.
        if (builder == null && dialog == null) {
            // Without this, onCreateDialog would run with both fields null and builder.build()
            // would fail.
            setShowsDialog(false);
            dismissAllowingStateLoss();
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // A builder's dialog is built anew each time this runs.
        return dialog != null ? dialog : builder.build();
    }

    @Override
    public void onDismiss(DialogInterface dialogInterface) {
        super.onDismiss(dialogInterface);
        if (dismissListener != null) {
            dismissListener.onDismiss(dialogInterface);
        }
    }
}
