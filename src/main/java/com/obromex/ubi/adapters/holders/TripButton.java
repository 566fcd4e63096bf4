/*
 * Wraps a button view that already exists in an activity. The constructor finds the root by id,
 * then finds the title text and icon inside it, and applies background, icon, text color and title
 * in that order. Each setter forwards to the root, the icon or the title, so callers can restyle
 * the button without looking up views.
 */
package com.obromex.ubi.adapters.holders;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.support.annotation.ColorInt;
import android.support.annotation.DrawableRes;
import android.support.annotation.IdRes;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.selective.drive.R;

public class TripButton {

    private final View rootView;
    private final TextView titleText;
    private final ImageView iconView;

    public TripButton(Activity activity, @IdRes int viewId, @DrawableRes int backgroundId, @DrawableRes int iconId,
                      @ColorInt int textColor, String title) {
        // viewId must resolve in the activity's current content view, because the result is
        // dereferenced at once to find the title and icon.
        this.rootView = activity.findViewById(viewId);
        this.titleText = rootView.findViewById(R.id.tvTripButtonTitle);
        this.iconView = rootView.findViewById(R.id.ivTripButtonIcon);

        setBackgroundRes(backgroundId);
        setIconRes(iconId);
        setTitleColor(textColor);
        setTitle(title);
    }

    public void setBackgroundRes(@DrawableRes int drawableId) {
        rootView.setBackgroundResource(drawableId);
    }

    public void setBackgroundDrawable(Drawable drawable) {
        rootView.setBackground(drawable);
    }

    public void setIconRes(@DrawableRes int drawableId) {
        iconView.setImageResource(drawableId);
    }

    public void setIconDrawable(Drawable drawable) {
        iconView.setImageDrawable(drawable);
    }

    public void setTitle(String title) {
        titleText.setText(title);
    }

    public void setTitleColor(@ColorInt int color) {
        titleText.setTextColor(color);
    }

    /**
     * Takes View.VISIBLE, INVISIBLE or GONE and applies it to the whole button, including its icon
     * and title.
     */
    public void setVisibility(int visibility) {
        rootView.setVisibility(visibility);
    }

    public void setOnClickListener(View.OnClickListener listener) {
        rootView.setOnClickListener(listener);
    }

    public void setClickable(boolean clickable) {
        rootView.setClickable(clickable);
    }
}
