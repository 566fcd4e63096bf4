/*
 * Holds a row's label text and badge text, both found once in the constructor and handed out
 * through getters for the adapter to fill.
 */
package com.obromex.ubi.adapters.holders;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.selective.drive.R;

public class BadgeViewHolder extends RecyclerView.ViewHolder {
    private TextView badgeText, textView;

    public BadgeViewHolder(View itemView) {
        super(itemView);
        textView = itemView.findViewById(R.id.tvText);
        badgeText = itemView.findViewById(R.id.badge_menu);
    }

    public TextView getBadgeText() {
        return badgeText;
    }

    public TextView getTextView() {
        return textView;
    }
}
