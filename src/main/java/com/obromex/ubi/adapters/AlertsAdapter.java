/*
 * Shows a mixed list in which each AlertsSpec row acts as a header for the EventsSpec rows that
 * follow it, up to the next header. Header rows show the trip's start and end times in the
 * vehicle's time zone, along with its mileage. Event rows switch to a gray, light style once the
 * header above them is marked viewed. Touching any row presses its whole group of visible rows,
 * using the layout manager and recycler view. Releasing it reports the group's AlertsSpec to the
 * listener when that alert's trip id is positive, and pressedPosition tracks the one group that
 * can be pressed at a time.
 */
package com.obromex.ubi.adapters;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.obromex.dd.networking.model.AlertsSpec;
import com.obromex.dd.networking.model.EventsSpec;
import com.obromex.dd.networking.model.Trip;
import com.obromex.dd.networking.model.Vehicle;
import com.obromex.ubi.adapters.holders.EventViewHolder;
import com.obromex.ubi.adapters.holders.TripStatsViewHolder;
import com.obromex.ubi.utils.UnitUtils;
import com.selective.drive.R;

import java.util.ArrayList;
import java.util.TimeZone;

public class AlertsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

	private final int headerViewType = 0;
	private final int itemViewType = 1;
	private final Context context;
	private ArrayList<Object> items;
	private final LayoutInflater inflater;
	/**
	 * Position of the currently pressed row, or -1 when nothing is pressed; clearPressed relies on
	 * -1 failing the range check in setRowsPressed.
	 */
	private int pressedPosition;
	private Vehicle vehicle;
	private OnAlertSelectedListener listener;
	/**
	 * The layout manager and recycler view are used together to map adapter positions to on-screen
	 * child views when toggling the pressed state.
	 */
	private LinearLayoutManager layoutManager;
	private RecyclerView recyclerView;
	private final Typeface mediumTypeface;
	private final Typeface lightTypeface;

	public AlertsAdapter(Context context, ArrayList<Object> items, Vehicle vehicle, OnAlertSelectedListener listener, LinearLayoutManager layoutManager, RecyclerView recyclerView) {
		super();
		this.context = context;
		this.items = items;
		this.inflater  = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.pressedPosition = -1;
		// Both typefaces are loaded from assets once here and reused for every bind.
		mediumTypeface = Typeface.createFromAsset(this.context.getResources().getAssets(), context.getString(R.string.font_file_medium));
		lightTypeface = Typeface.createFromAsset(this.context.getResources().getAssets(), context.getString(R.string.font_file_light));
		this.vehicle = vehicle;
		this.listener = listener;
		this.layoutManager = layoutManager;
		this.recyclerView = recyclerView;
	}
	
	/**
	 * Rebinds every row because header times are formatted in the vehicle's time zone.
	 */
	public void setVehicle(Vehicle v) {
		vehicle = v;
		notifyDataSetChanged();
	}
	
	@Override
	public int getItemCount() {
		return items.size();
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
		
		if (viewType == headerViewType) {
			
			View headerView = inflater.inflate(R.layout.alerts_new_list_header, viewGroup, false);
			TripStatsViewHolder vh1 = new TripStatsViewHolder(headerView);
			return vh1;
			
		} else {
			
			View itemView = inflater.inflate(R.layout.alerts_new_list_item, viewGroup, false);
			EventViewHolder vh2 = new EventViewHolder(itemView);
			return vh2;
			
		}
		
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder vh, int position) {
		// Dispatching on the holder class matches getItemViewType, because headers get a
		// TripStatsViewHolder and every other row gets an EventViewHolder.
		if (vh instanceof TripStatsViewHolder) {
			bindHeader((TripStatsViewHolder) vh, position);
		} else {
			bindEvent((EventViewHolder) vh, position);
		}
		
	}

	@Override
	public int getItemViewType(int position) {
		// check what type of view our position is
		if (items.get(position) instanceof AlertsSpec) {
			return headerViewType;
		}
		return itemViewType;
	}
	
	private void bindHeader(TripStatsViewHolder holder, int position) {

		AlertsSpec tripListItem = (AlertsSpec) items.get(position);
		// The time zone must be set before the times are formatted below; with no vehicle,
		// GMT+00:00 is used.
		tripListItem.setTimeZone(TimeZone.getTimeZone(vehicle != null ? vehicle.getTimeZoneOffset() : "GMT+00:00"));
		attachTouchListener(position, holder.itemView);
		
		holder.getStatusText().setText(tripListItem.getStartTimeLabel(context));
		holder.getStartTimeText().setText(tripListItem.getFormattedStartTime());
		holder.getEndTimeText().setText(tripListItem.getFormattedEndTime());
		
		double displayMileage = tripListItem.getDisplayMileage();
		boolean metric = UnitUtils.isMetricUnits();
		// Only the mile unit gets a plural s, added when the value is outside 0.5 to 1.5: 1.2
		// shows as mile, while 0.3 and 2.0 show as miles; the kilometre unit never changes.
		String units = metric ? context.getString(R.string.km) : context.getString(R.string.mile) + ((displayMileage > 1.5 || displayMileage < .5) ? "s" : "");
		holder.getMileageText().setText(UnitUtils.getDecimalFormat().format(displayMileage) + " " + units);
	
	}
	
	private void bindEvent(EventViewHolder holder, int position) {
		EventsSpec eventItem = (EventsSpec) items.get(position);
		attachTouchListener(position, holder.itemView);
		
		holder.getMarkerIcon().setImageResource(Trip.getEventMarkerResId(eventItem.getType()));

		String	eventLabel;
		if (eventItem.getType().equals(Trip.EventType.SPEEDING)) {				// Speeding
			eventLabel = String.format(context.getString(R.string.total_speeding_dist), UnitUtils.getDecimalFormat().format(eventItem.getDistanceForUnits())) + " " + (UnitUtils.isMetricUnits() ? context.getString(R.string.km) : context.getString(R.string.mile) + ((eventItem.getDistanceForUnits() > 1.5 || eventItem.getDistanceForUnits() < .5) ? "s" : ""));
		} else if (eventItem.getType().equals(Trip.EventType.MONITOR_SPEEDING)) {	// Monitor
			eventLabel = String.format(context.getResources().getString(R.string.monitor_speeding_dist), UnitUtils.getDecimalFormat().format(eventItem.getDistanceForUnits())) + " " + (UnitUtils.isMetricUnits() ? context.getResources().getString(R.string.km) : context.getResources().getString(R.string.mile) + ((eventItem.getDistanceForUnits() > 1.5 || eventItem.getDistanceForUnits() < .5) ? "s" : ""));
		} else {
			// Other event types show their label, followed by a colon and the count only when the
			// count is positive, for example Braking: 3.
			eventLabel = eventItem.getLabel() + (eventItem.getCount() > 0 ? ": " + eventItem.getCount() : "");
		}	
		
		// Get the AlertSpec above this EventSpec in the list
		
		AlertsSpec prevAlert = null;
		// Walks upward from the row above to find the nearest header; if there is none, the event
		// is styled as not viewed.
		for (int i=(position - 1); i >= 0; i--) {
			if (items.get(i) instanceof AlertsSpec) {
				prevAlert = (AlertsSpec) items.get(i);
				break;
			}
		}
		
		//  see if the Alert above the current EventSpec is marked WAS Viewed
		if (prevAlert != null && prevAlert.isViewed() == true) {
		
			holder.getEventText().setTypeface(lightTypeface);
			
			Spannable eventTextS = new SpannableString(eventLabel);
			// Viewed style: the whole label is gray, and the count part is recoloured a lighter
			// red below.
			eventTextS.setSpan(new ForegroundColorSpan(android.support.v4.content.ContextCompat.getColor(context, R.color.gray)), 0, eventLabel.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			
			if (eventItem.getCount() > 0 && !eventItem.getType().equals(Trip.EventType.SPEEDING) && !eventItem.getType().equals(Trip.EventType.MONITOR_SPEEDING)) {
				// The span starts one past the label, so it covers the space and digits after the
				// colon; for Braking: 3 that is indices 8 to 10. Speeding labels have no count
				// suffix, so they are excluded.
				eventTextS.setSpan(new ForegroundColorSpan(android.support.v4.content.ContextCompat.getColor(context, R.color.red_light)), eventItem.getLabel().length() + 1, eventLabel.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			}
			
			holder.getEventText().setText(eventTextS);
			
		} else {
			
			holder.getEventText().setTypeface(mediumTypeface);
			
			Spannable eventTextS = new SpannableString(eventLabel);
			// Not-viewed style: only the label part is black, leaving the count part for the red
			// span below.
			eventTextS.setSpan(new ForegroundColorSpan(android.support.v4.content.ContextCompat.getColor(context, R.color.black)), 0, eventItem.getLabel().length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			
			if (eventItem.getCount() > 0 && !eventItem.getType().equals(Trip.EventType.SPEEDING) && !eventItem.getType().equals(Trip.EventType.MONITOR_SPEEDING)) {
				eventTextS.setSpan(new ForegroundColorSpan(android.support.v4.content.ContextCompat.getColor(context, R.color.red)), eventItem.getLabel().length() + 1, eventLabel.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			}
			
			holder.getEventText().setText(eventTextS);
			
		}
		
		
	}
	
	public void clearPressed() {
		setRowsPressed(pressedPosition, false);
	}
	
	/**
	 * Clearing first keeps at most one group pressed.
	 */
	private void pressRow(int position) {
		clearPressed();
		setRowsPressed(position, true);
	}
	
	private void setRowsPressed(int position, boolean pressed) {
		
		// Out-of-range positions, including the -1 passed by clearPressed, do nothing.
		if (position < 0 || position >= getItemCount()) {
			return;
		}
		
		// Walk up the list to set event headers associated with this alert header
		
		for (int i=position; layoutManager.findFirstVisibleItemPosition() <= i; i--) {
			recyclerView.getChildAt(i - layoutManager.findFirstVisibleItemPosition()).setPressed(pressed);
			if (i <= 0 || !(items.get(i) instanceof EventsSpec)) {
				break;
			}
		}
		
		// Walk down the list to set event headers associated with this alert header
		
		for (int i=position + 1; i < getItemCount()&& items.get(i) instanceof EventsSpec && layoutManager.findLastVisibleItemPosition() >= i; i++) {
			// Rows above the first visible item have no child view and are skipped.
			if (i >= layoutManager.findFirstVisibleItemPosition()) {
				recyclerView.getChildAt(i - layoutManager.findFirstVisibleItemPosition()).setPressed(pressed);
			}
		}

		// Recorded after the views are updated, so clearPressed later targets this same group.
		if (pressed) {
			pressedPosition = position;
		} else {
			pressedPosition = -1;
		}
		
	}
	
	private void attachTouchListener(int position, View v) {
		
		// The listener uses the position captured at bind time and always returns true, consuming
		// every touch event on the row.
		v.setOnTouchListener((view, event) -> {
			switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					pressRow(position);
					break;
				case MotionEvent.ACTION_UP:
					// A negative value means the press was already cleared, so no selection is
					// reported.
					if (pressedPosition >= 0) {
						// Walk up the list and find the nearest alert header.
						AlertsSpec currentAlert = null;
						// The search starts at the row itself, so touching a header selects that
						// header.
						for (int i = position; i >= 0; i--) {
							if (items.get(i) instanceof AlertsSpec) {
								currentAlert = (AlertsSpec) items.get(i);
								break;
							}
						}
						// Groups with no header above them, or whose alert has no positive trip
						// id, are not reported.
						long cTripId = currentAlert != null ?  currentAlert.getTripId() : 0;
						if (cTripId > 0) {
							listener.onAlertSelected(currentAlert);
						}
					}
					// The pressed state is cleared whether or not a selection was reported.
					setRowsPressed(position, false);
					break;
				case MotionEvent.ACTION_CANCEL:
					setRowsPressed(position, false);
					break;
				default:
					break;
			}
			return true;
		});
	}
	
	public interface OnAlertSelectedListener {
		void onAlertSelected(AlertsSpec alertsSpec);
	}

}
