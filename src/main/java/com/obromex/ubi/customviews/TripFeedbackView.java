/*
 * Builds a vertical list of feedback rows from a trip's event counts. setEvents clears old rows
 * and stores the templates, because findTemplate reads that field. For each stat with a positive
 * count, it looks up a template body by event type, then inflates a row holding the event's marker
 * icon and HTML text that joins the bolded count with the template. Stats with no matching or
 * empty template produce no row.
 */
package com.obromex.ubi.customviews;

import android.content.Context;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obromex.dd.networking.model.ContentBlock;
import com.obromex.dd.networking.model.Trip;
import com.selective.drive.R;

import java.util.ArrayList;

import org.apache.commons.lang3.StringUtils;

public class TripFeedbackView extends LinearLayout {

    private LayoutInflater inflater;
    private ArrayList<ContentBlock> templates;

    public TripFeedbackView(Context context) {
        super(context);
        init(context);
    }

    private void init(Context context) {
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        setOrientation(VERTICAL);
    }

    /**
     * Sets event types that can be parsed into feedback items
     * @param eventStats Events
     * @param templates Templates
     */
    public void setEvents(ArrayList<Trip.EventStat> eventStats, ArrayList<ContentBlock> templates) {

        // Must be set before the loop, since findTemplate iterates this field.
        this.templates = templates;

        // Clearing first makes repeated calls replace the rows instead of appending to them.
        removeAllViews();
        //create feedback items for every trip item which count is bigger 0
        for (Trip.EventStat eventStat : eventStats) {
            if (eventStat.getCount() > 0) {
                String template = findTemplate(eventStat);
                // Covers both null (no matching type) and an empty template body.
                if (!TextUtils.isEmpty(template)) {
                    RelativeLayout View = (RelativeLayout) inflater.inflate(R.layout.feedback_item, null);
                    TextView title = (TextView) View.findViewById(R.id.tvTitle);
                    ImageView marker = (ImageView) View.findViewById(R.id.imageMarker);
                    // The stat's type string is parsed to an event type, which selects the marker
                    // drawable.
                    marker.setImageResource(Trip.getEventMarkerResId(Trip.parseEventType(eventStat.getType())));

                    StringBuilder htmlTextBuilder = new StringBuilder();
                    // Count placement: a template like "You braked %%counter%% times" with count 3
                    // becomes "You braked <b>3</b> times".
                    if (StringUtils.contains(template, "%%counter%%")) {
                        htmlTextBuilder.append(template.replace("%%counter%%", "<b>" + eventStat.getCount() + "</b>"));
                    } else if (template.startsWith("<p>")) {
                        htmlTextBuilder.append("<b>")
                                .append(eventStat.getCount())
                                .append("</b>")
                                .append(" ")
                                .append(template.substring(3, template.length()));
                    }else {
                        htmlTextBuilder.append("<b>")
                                .append(eventStat.getCount())
                                .append("</b>")
                                .append(" ")
                                .append(template);
                    }

                    // Html.fromHtml turns the <b> tags into bold spans.
                    title.setText(Html.fromHtml(htmlTextBuilder.toString()));

                    addView(View);
                }
            }
        }
    }

    /**
     * Returns template for event type
     * @param eventStat Event
     * @return Template
     */
    private String findTemplate(Trip.EventStat eventStat) {
        // Matches the event type against the block type and returns the block body as the template
        // text; the first match wins.
        for (ContentBlock template : templates) {
            if (template.getType().equals(eventStat.getType())) {
                return template.getBody();
            }
        }
        // null makes setEvents skip this stat.
        return null;
    }

}
