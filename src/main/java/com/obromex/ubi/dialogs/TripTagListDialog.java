/*
 * Shows the user's trip categories from the local database, minus the first entry, in a
 * single-choice list backed by a TripTagSwipeAdapter that is given this fragment. The add button
 * and item clicks open EditTripTagDialog for a new tag or for the clicked one, and this fragment
 * receives the result as its OnTagSaveListener. onTagSaved sends a request with the name and
 * colour; on success the list is reread from the database, the adapter refreshed and the caller's
 * listener told. The SpiceManager runs from onStart to onDestroy.
 */
package com.obromex.ubi.dialogs;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.obromex.dd.UBIApplication;
import com.obromex.dd.networking.NetworkingService;
import com.obromex.dd.networking.request.CreateLabelRequest;
import com.obromex.dd.networking.request.CreateVehicleColorRequest;
import com.obromex.dd.networking.responses.TripCategoriesResponse;
import com.obromex.dd.networking.model.TripCategory;
import com.obromex.ubi.adapters.TripTagSwipeAdapter;
import com.obromex.ubi.utils.AnalyticsTracker;
import com.obromex.ubi.utils.NetworkErrorHandler;
import com.octo.android.robospice.SpiceManager;
import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.listener.RequestListener;
import com.selective.drive.R;

import java.util.ArrayList;

public class TripTagListDialog extends DialogFragment implements EditTripTagDialog.OnTagSaveListener {
		
	public interface OnTagListChangedListener {
		public void onTagListChanged();
		public void onTagSelected(int position);
	}
	
	private TripTagSwipeAdapter adapter;
	private OnTagListChangedListener listener = null;
	/**
	 * Categories shown in the list; the list is replaced, not edited, after each successful save.
	 */
	private ArrayList<TripCategory> tags = null;
	private ListView listView;
	private int tripId;
	/**
	 * Created in onCreateView and shared by both kinds of save request.
	 */
	private RequestListener<TripCategoriesResponse> tagsRequestListener;

	private ProgressBar progressBar;

	private final SpiceManager spiceManager = new SpiceManager(NetworkingService.class);

	public ArrayList<TripCategory> getTags(){
		return tags;
	}
	
	public int getTripId(){
		return tripId;
	}
	
	public OnTagListChangedListener getListener(){
		return listener;
	}

	public TripTagListDialog() {

	}

	@SuppressLint("ValidFragment")
	public TripTagListDialog(OnTagListChangedListener listener, int tripId) {
		this.listener = listener;
		// Reads the categories at construction and drops index 0, so the database must return at
		// least one entry or remove(0) throws.
		tags = UBIApplication.getDatabase().getTripCategories();
		tags.remove(0);
		this.tripId = tripId;
	}
	    
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    setRetainInstance(true);
	}
	
	public void onResume(){
	    super.onResume();
	    AnalyticsTracker.trackEvent(getActivity(), "Edit Tags dialog");
	    getDialog().getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, getResources().getDimensionPixelSize(R.dimen.dialog));
	}
	
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View viewRoot = inflater.inflate(R.layout.dialog_edit_remove_trip_tag, null);
	    getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		final FragmentManager fm = getFragmentManager();

		progressBar = (ProgressBar) viewRoot.findViewById(R.id.pbTagsRefreshing);

		listView = (ListView) viewRoot.findViewById(R.id.edit_trip_tag_color_btn_grid);
		showProgress(false);

		Button saveButton = (Button) viewRoot.findViewById(R.id.tagit_save_btn);
        Button closeButton = (Button) viewRoot.findViewById(R.id.closeBtn);
		
		closeButton.setOnClickListener(v -> {
            AnalyticsTracker.trackEvent(getActivity(), "Cancel button click");
            TripTagListDialog.this.dismiss();
        });
		
		saveButton.setOnClickListener(new View.OnClickListener() {		
			@Override
			public void onClick(View v) {
                AnalyticsTracker.trackEvent(getActivity(), "Add button click");
				// A null tag puts the edit dialog in create mode.
				DialogFragment editWorldDialog = new EditTripTagDialog(TripTagListDialog.this, null);
				editWorldDialog.show(fm, getString(R.string.add));
			}
		});
		
		adapter = new TripTagSwipeAdapter(this);
		
		listView.setAdapter(adapter);
		listView.setChoiceMode(AbsListView.CHOICE_MODE_SINGLE);
		listView.setClickable(true);
		listView.setFocusable(true);
		
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,int position, long id) {
                AnalyticsTracker.trackEvent(getActivity(),"Edit button click");
				// position indexes tags directly and is read at click time, so it sees the list as
				// it stands after any reload.
				EditTripTagDialog editTagDialog = new EditTripTagDialog(TripTagListDialog.this, tags.get(position));
				editTagDialog.show(fm, getString(R.string.edit_tag));
			}

		});
		
		tagsRequestListener = new RequestListener<TripCategoriesResponse>() {
			@Override
			public void onRequestFailure(SpiceException spiceException) {
				// The error goes to NetworkErrorHandler and the spinner is hidden, leaving the
				// list unchanged.
				NetworkErrorHandler.handleSpiceException(spiceException, getActivity(), "");
				showProgress(false);
			}

			@Override
			public void onRequestSuccess(TripCategoriesResponse tagsResponse) {
				onTagsLoaded(tagsResponse);
			}

			// The response body is not used. Categories are reread from the database, with the
			// first entry dropped as in the constructor, before the adapter and the caller are
			// notified.
			public void onTagsLoaded(TripCategoriesResponse response) {
				tags = UBIApplication.getDatabase().getTripCategories();
				tags.remove(0);
				adapter.notifyDataSetChanged();
				listener.onTagListChanged();
				showProgress(false);
			}

		};
		
		return viewRoot;
	}

	@Override
	public void onStart() {
		if(!spiceManager.isStarted()){
			spiceManager.start(getActivity());
		}
		super.onStart();      
	}
	
	@Override
	public void onDestroyView() {
	    if (getDialog() != null && getRetainInstance())
	        getDialog().setDismissMessage(null);

	    super.onDestroyView();
	}
	
	@Override
	public void onDestroy() {
		if(spiceManager.isStarted()){
			spiceManager.shouldStop();
		}
		super.onDestroy();      
	}
	
	@Override
	public void onTagSaved(String tagName, int tagColour, TripCategory tag) {		
		// The spinner hides the list until tagsRequestListener reports success or failure.
		showProgress(true);
		// Colour is sent as #RRGGBB, alpha dropped
		if (tag != null) {
			// An existing tag is sent with its id. A colour of 0xFF3366CC becomes "#3366CC", and
			// 0xFF0000FF becomes "#0000FF" because of the six-digit padding.
			spiceManager.execute(new CreateVehicleColorRequest(tagName, String.format("#%06X", (0xFFFFFF & tagColour)), tag.getId()), tagsRequestListener);
		} else {
			// A new tag has no id, so it goes through CreateLabelRequest with the same name and
			// colour format.
			spiceManager.execute(new CreateLabelRequest(tagName, String.format("#%06X", (0xFFFFFF & tagColour))), tagsRequestListener);
		}
	}
	
	/**
	 * Shows either the list or the spinner, never both.
	 */
	private void showProgress(boolean show) {
		if (show) {
			listView.setVisibility(View.GONE);
			progressBar.setVisibility(View.VISIBLE);
		} else {
			listView.setVisibility(View.VISIBLE);
			progressBar.setVisibility(View.GONE);
		}
	}
}
