/*
 * Shows one driving-event statistic as a count, an icon and a caption, and hides itself when the
 * count is zero. The XML constructor takes its initial values from styled attributes, while
 * setStats refills the view from a Trip event type.
 */
package com.obromex.ubi.customviews;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.obromex.dd.networking.model.Trip;
import com.selective.drive.R;

public class EventStatsView extends RelativeLayout {

    private final ImageView eventImage;

    private final TypefacedTextView statName;
    private final TypefacedTextView percentageText;

    public EventStatsView(Context context, AttributeSet attrs) {
        super(context, attrs);

        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.EventStatsView);
        // The attribute indices follow the styleable: 2 is the caption text, 1 is the icon
        // (defaulting to the speeding icon) and 0 is the count.
        String percentage = typedArray.getString(2);
        int resId = typedArray.getResourceId(1, R.drawable.icon_speeding);
        int stats = typedArray.getInt(0, 0);
        typedArray.recycle();

        inflate(getContext(), R.layout.event_stats_view, this);
        statName = (TypefacedTextView) findViewById(R.id.tv_stats_name);
        percentageText = (TypefacedTextView) findViewById(R.id.tv_stats_percentage);
        eventImage = (ImageView) findViewById(R.id.event_image);

        // A zero count hides the view but still leaves the inflated children ready for setStats.
        if (stats == 0) {
            setVisibility(GONE);
        } else {
            statName.setText("" + stats);
            percentageText.setText(percentage);
            eventImage.setImageResource(resId);
            eventImage.setVisibility(VISIBLE);
        }
    }

    public void setStats(int stats, Trip.EventType eventType) {
        if (stats == 0) {
            setVisibility(GONE);
        } else {
            // This restores visibility that an earlier zero count removed.
            setVisibility(VISIBLE);
            statName.setText("" + stats);
            eventImage.setImageResource(Trip.getEventIconResId(eventType));
            // The caption shows the event title resource rather than a percentage.
            percentageText.setText(Trip.getEventTitleResId(eventType));
        }
    }
}
