/*
 * Shows one tappable weekday circle inside a caller-supplied container and tracks whether that day
 * is selected. The constructor inflates the row, attaches it to the container itself and paints
 * the initial state. A tap flips the state, repaints and reports to the DayClickListener.
 * setSelected lets the owner change the state quietly, and getWeekdayName gives the full English
 * name for the same index.
 */
package com.obromex.ubi.adapters.holders;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.selective.drive.R;

import java.text.DateFormatSymbols;
import java.util.Locale;

public class DayViewHolder implements View.OnClickListener {
    /**
     * Index into the DateFormatSymbols weekday arrays, which follow the Calendar constants (Sunday
     * is 1, Saturday is 7); a value past 7 throws ArrayIndexOutOfBoundsException when the label or
     * name is read.
     */
    final private int dayIndex;
    private DateFormatSymbols symbols;
    private boolean selected;
    private Context context;
    private DayClickListener listener;

    private View itemView;
    private ImageView background;
    private TextView dayLabel;

    public DayViewHolder(Context context, LayoutInflater inflater, ViewGroup container, int dayIndex, boolean selected, DayClickListener listener) {
        // US locale keeps the labels and names in English whatever the device language is.
        symbols = new DateFormatSymbols(Locale.US);

        this.dayIndex = dayIndex;
        this.selected = selected;
        this.context = context;
        this.listener = listener;
        // Inflated without attaching and then added explicitly, so the caller must not add
        // itemView to the container again.
        this.itemView = inflater.inflate(R.layout.item_tracking_schedule_day, container, false);
        container.addView(itemView);

        itemView.setOnClickListener(this);
        this.background = (ImageView) itemView.findViewById(R.id.ivBackground);
        this.dayLabel = (TextView) itemView.findViewById(R.id.tvDay);
        dayLabel.setText(symbols.getShortWeekdays()[dayIndex]);

        updateAppearance(selected);
    }

    public String getWeekdayName() {
        return symbols.getWeekdays()[dayIndex];
    }

    public boolean isSelected() {
        return selected;
    }

    /**
     * Green filled circle with white text marks a selected day; a gray outline with gray text
     * marks an unselected one.
     */
    private void updateAppearance(boolean selected) {
        if (selected) {
            background.setImageResource(R.drawable.circle_green2);
            dayLabel.setTextColor(ContextCompat.getColor(context, R.color.white));
        } else {
            background.setImageResource(R.drawable.circle_gray_stroke);
            dayLabel.setTextColor(ContextCompat.getColor(context, R.color.gray));
        }
    }

    /** Shows the day as selected or not, without telling the listener. */
    public void setSelected(boolean selected) {
        this.selected = selected;
        updateAppearance(selected);
    }

    @Override
    public void onClick(View view) {
        // A tap toggles the day; the listener receives the new state.
        selected = !selected;
        updateAppearance(selected);
        // The listener is called with no null check, so a holder whose view can be tapped needs a
        // non-null listener.
        listener.onDayToggled(selected, dayIndex);
    }

    public interface DayClickListener {
        void onDayToggled(boolean selected, int dayIndex);
    }
}
