package com.obromex.ubi;

import android.support.v4.app.Fragment;
import android.view.View;

/**
 * Base of the form pages (account creation steps, adding devices): pages check their fields in
 * validateForm and switch their action buttons with setButtonEnabled, which also dims a disabled
 * button so its state shows.
 */
public abstract class BaseFormFragment extends Fragment {

    /**
     * Checks the page's fields and enables its action when they are complete.
     */
    void validateForm() {
    }

    /**
     * Called for a page whose form has nothing filled in to act on.
     */
    void onEmptyAction() {
    }

    /**
     * Pages use this instead of setEnabled alone, so alpha always follows the state: 1 when
     * enabled, 0.4 when disabled.
     */
    protected void setButtonEnabled(View button, boolean enabled) {
        button.setEnabled(enabled);
        button.setAlpha(enabled ? 1f : 0.4f);
    }
}
