/*
 * Shows a form for creating a trip tag, or for editing one when a TripCategory is passed in: a
 * name field plus a single-choice grid of colours read from the default shared preferences. The
 * grid's adapter reports picks back through onTagSelected, which updates selectedColor. In edit
 * mode that colour and the name are prefilled from the tag. Save rejects an empty name; otherwise
 * it hands the name, the colour and the original tag (null when creating) to the listener and
 * dismisses.
 */
package com.obromex.ubi.dialogs;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.Toast;

import com.obromex.dd.networking.model.TripCategory;
import com.obromex.ubi.adapters.TagColorAdapter;
import com.obromex.ubi.adapters.TagSelectListener;
import com.obromex.ubi.utils.AnalyticsTracker;
import com.selective.drive.R;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

public class EditTripTagDialog extends DialogFragment implements TagSelectListener {

	public interface OnTagSaveListener {
		public void onTagSaved(String tagName, int tagColour, TripCategory tag);
	}    
    
	/**
	 * Receives the result of Save; stays null when the no-argument constructor is used.
	 */
	private OnTagSaveListener listener = null;
	private String tagName = null;
	/**
	 * Null means create mode; it also decides which analytics screen name onResume sends.
	 */
	private TripCategory tag = null;
	/**
	 * Stays 0 in create mode until the user picks a colour, so a save without a pick passes 0.
	 */
	private int selectedColor;
	
	public EditTripTagDialog() {

	}
	
	@SuppressLint("ValidFragment")
	public EditTripTagDialog(OnTagSaveListener listener, TripCategory tag) {
		this.listener = listener;
		this.tag = tag;
	}

	public void onTagSelected(int color) {
		this.selectedColor = color;
	}

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setRetainInstance(true);
	}	

	public void onResume(){
	    super.onResume();
	    if (tag == null)
	    	AnalyticsTracker.trackEvent(getActivity(),"Create Tag Screen");
	    else
	    	AnalyticsTracker.trackEvent(getActivity(), "Edit Tag Screen");
	}	
	
	/**
	 * Filled in onCreateView and handed to the colour adapter as its data.
	 */
	private final ArrayList<Integer> colours = new ArrayList<>();

	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		View viewRoot = inflater.inflate(R.layout.dialog_edit_trip_tag, null);
		getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
				
		SharedPreferences preference = PreferenceManager.getDefaultSharedPreferences(getActivity());
		// Copied into a new set before reading. Each entry is a colour string parsed with
		// Color.parseColor, and empty strings are skipped. HashSet order is unspecified, so the
		// grid order can differ from the stored order.
		final Set<String> colours_set = new HashSet<>(preference.getStringSet("colours", new HashSet<>()));
		for (String color : colours_set) {
			if(!TextUtils.isEmpty(color)){
				colours.add(Integer.valueOf(Color.parseColor(color)));
			}
		}
		
		Context context = getActivity();
		ListView colorGrid = (ListView) viewRoot.findViewById(R.id.edit_trip_tag_color_btn_grid);
		Button saveButton = (Button) viewRoot.findViewById(R.id.tagit_save_btn);
		Button cancelButton = (Button) viewRoot.findViewById(R.id.tagit_cancel_btn);
		final EditText tagNameField = (EditText) viewRoot.findViewById(R.id.edit_trip_tag_edittext);

		ImageButton closeBtn = (ImageButton) viewRoot.findViewById(R.id.closeBtn);
		closeBtn.setOnClickListener(v -> {
			AnalyticsTracker.trackEvent(getActivity(), "Cancel button click");
			EditTripTagDialog.this.dismiss();
		});
		
		// The prefill runs before the adapter is built, so the adapter receives the tag's colour
		// as its initial selection.
		if(tag != null) {
			selectedColor = tag.getColor();
			tagNameField.setText(tag.getName());
		}

		cancelButton.setOnClickListener(v -> {
            AnalyticsTracker.trackEvent(getActivity(), "Cancel button click");
            EditTripTagDialog.this.dismiss();
        });
        
		
		saveButton.setOnClickListener(v -> {
            // Only an exactly empty name is rejected; a name made of spaces is saved.
            if (tagNameField.getEditableText().toString().equals("")){
                Toast.makeText(getActivity() , getString(R.string.edit_trip_tag_enter_tag), Toast.LENGTH_LONG ).show();
            }else {
            	AnalyticsTracker.trackEvent(getActivity(),"Create button click");
                tagName = tagNameField.getEditableText().toString();
                listener.onTagSaved(tagName, selectedColor, tag );
                EditTripTagDialog.this.dismiss();
            }
        });

		// Passing this lets the adapter call onTagSelected when a colour is picked.
		TagColorAdapter adapter = new TagColorAdapter(this, context, colours, selectedColor);
		colorGrid.setAdapter(adapter);
		colorGrid.setChoiceMode(AbsListView.CHOICE_MODE_SINGLE);
		colorGrid.setClickable(true);
		colorGrid.setFocusable(true);
		
		return viewRoot;
	}	

	@Override
	public void onDestroyView() {
	    // For a retained dialog, clearing the dismiss message before the view is torn down keeps a
	    // configuration change from dismissing the dialog.
	    if (getDialog() != null && getRetainInstance())
	        getDialog().setDismissMessage(null);

	    super.onDestroyView();
	}
}
