/*
 * Wraps a trip info card already present in an Activity's layout: a fixed title and icon, plus a
 * value whose text, colour and visibility can change later.
 */
package com.obromex.ubi.adapters.holders;

import android.app.Activity;
import android.text.Spannable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.selective.drive.R;

public class TripInfoCard {
    private final View container;
    private final TextView valueView;
    private final ImageView icon;

    public TripInfoCard(Activity activity, int containerId, int iconResourceId, String title) {
        // containerId must be in the activity's current layout, and the title, icon and value
        // views are looked up inside that container only.
        container = activity.findViewById(containerId);
        TextView titleView = (TextView) container.findViewById(R.id.tvTripInfoTitle);
        titleView.setText(title);

        icon = (ImageView) container.findViewById(R.id.ivTripInfoImage);
        icon.setImageResource(iconResourceId);
        valueView = (TextView) container.findViewById(R.id.tvTripInfoValue);
        // The card starts with an empty value until a caller sets one.
        setValue("");
    }

    public void setValue(String text) {
        valueView.setText(text);
    }

    public void setSpannableValue(Spannable styledText) {
        valueView.setText(styledText);
    }

    public void setVisibility(int visibility) {
        container.setVisibility(visibility);
    }

    public void setValueColor(int color) {
        valueView.setTextColor(color);
    }

    /**
     * Shows "n/a" in the given colour; the colour stays until setValueColor is called again.
     */
    public void showNotAvailable(int color) {
        setValue("n/a");
        setValueColor(color);
    }
}
