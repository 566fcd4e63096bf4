/*
 * Lets the user pick one trip category for a trip from a server-loaded list and hands the choice
 * to a TagSelectionListener. onCreateView fetches the categories through a SpiceManager that is
 * started in onStart and stopped in onDestroy, and tries a second request if the first fails.
 * showTags then fills the list, marks the trip's current category and, for some roles, adds an
 * edit footer. The footer opens TripTagListDialog, whose callbacks onTagSelected and
 * onTagListChanged refresh the list here. selectedTag and selectedTagId hold the selection that
 * row clicks write and that save and dismiss read, while showProgress swaps the list and spinner
 * during requests.
 */
package com.obromex.ubi.dialogs;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.obromex.dd.request.SummaryRequest;
import com.obromex.dd.networking.NetworkingService;
import com.obromex.dd.networking.model.Trip;
import com.obromex.dd.networking.model.TripCategory;
import com.obromex.dd.networking.request.DeleteLabelRequest;
import com.obromex.dd.networking.request.GetSessionRequest;
import com.obromex.dd.networking.responses.TripCategoriesResponse;
import com.obromex.ubi.utils.AnalyticsTracker;
import com.obromex.ubi.utils.NetworkErrorHandler;
import com.octo.android.robospice.SpiceManager;
import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.listener.RequestListener;
import com.selective.drive.R;

import java.util.ArrayList;
import java.util.Collections;

public class TagsDialog extends DialogFragment implements TripTagListDialog.OnTagListChangedListener {

    /**
     * Bound to the fragment lifecycle: requests run only between onStart and onDestroy.
     */
    private final SpiceManager spiceManager = new SpiceManager(NetworkingService.class);

    private ArrayList<TripCategory> tags = null;
    private TagSelectionListener listener = null;
    private ListView tagList = null;
    private TagAdapter adapter = null;
    private Trip trip;
    /**
     * Compared against each category's id to place the tick; stays 0 until showTags or a row click
     * sets it.
     */
    private int selectedTagId;
    private SharedPreferences prefs;
    private ProgressBar progressBar;
    private View addTagFooter;
    private TripCategory selectedTag;
    /**
     * Set when the edit footer is clicked, and makes onDismiss report onTagChanged.
     */
    private boolean tagsChanged;

    public TagsDialog() {
    }

    /**
     * The trip and listener exist only through this constructor; the no-argument one leaves both
     * null.
     */
    @SuppressLint("ValidFragment")
    public TagsDialog(Trip trip, TagSelectionListener listener) {
        this.trip = trip;
        this.listener = listener;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // onCreate runs once for a retained instance, so the flag lasts for the whole life of the
        // dialog.
        tagsChanged = false;
        setRetainInstance(true);
    }

    @Override
    public void onStart() {
        // onStart runs every time the dialog becomes visible, and the check keeps the manager from
        // being started twice.
        if(!spiceManager.isStarted()){
            spiceManager.start(getActivity());
        }
        super.onStart();
    }

    @Override
    public void onDestroy() {
        if(spiceManager.isStarted()){
            spiceManager.shouldStop();
        }
        super.onDestroy();
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Read later by showTags to decide from the "role" value whether the edit footer appears.
        prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        View v = inflater.inflate(R.layout.dialog_add_tag, null);
        addTagFooter = inflater.inflate(R.layout.footer_list_add_tag, null);
        // The window feature has to be requested before the dialog's content is set, which
        // DialogFragment does after onCreateView returns.
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);

        // Get buttons
        Button saveButton = (Button)v.findViewById(R.id.tagit_save_btn);
        Button cancelButton = (Button)v.findViewById(R.id.tagit_cancel_btn);

        // Setup click listener for cancel button
        cancelButton.setOnClickListener(view -> {
            AnalyticsTracker.trackEvent(getActivity(), "Cancel button click");
            dismiss();
        });

        // Setup click listener for save button
        saveButton.setOnClickListener(view -> {
            AnalyticsTracker.trackEvent(getActivity(), "Save button click");
            // Passes whatever is selected at this moment, which is null if the trip's category was
            // not found and no row was clicked.
            listener.onTagSaved(selectedTag);
            dismiss();
        });

        // Setup tag list and adapter
        tagList = (ListView)v.findViewById(R.id.tagit_listview);
        progressBar = (ProgressBar) v.findViewById(R.id.pbTagsRefreshing);

        // Show progress
        showProgress(true);

        // Get tags list
        spiceManager.execute(new GetSessionRequest(), new RequestListener() {
            @Override
            public void onRequestSuccess(Object o) {
            handleResponse((TripCategoriesResponse) o);
            }

            @Override
            public void onRequestFailure(SpiceException e) {
                // Falls back to a SummaryRequest, whose success fills the list the same way and
                // whose failure goes to the shared error handler.
                spiceManager.execute(new SummaryRequest(), new RequestListener() {
                    @Override
                    public void onRequestSuccess(Object o) {
                        handleResponse((TripCategoriesResponse) o);
                    }

                    @Override
                    public void onRequestFailure(SpiceException e) {
                        NetworkErrorHandler.handleSpiceException(e, getActivity(), "");
                    }

                    public void handleResponse(TripCategoriesResponse response) {
                        showTags(response.getItems());
                        showProgress(false);
                    }
                });
                // Runs immediately for the first failure, while the fallback request is still in
                // flight.
                NetworkErrorHandler.handleSpiceException(e, getActivity(), "");
            }

            public void handleResponse(TripCategoriesResponse response) {
                showTags(response.getItems());
                // Hide progress
                showProgress(false);
            }
        });

        return v;
    }

    private void showTags(ArrayList<TripCategory> tags) {
        this.tags = tags;
        // Sorts in place by TripCategory's natural order, on the same list the response returned.
        Collections.sort(this.tags);
        adapter = new TagAdapter(getActivity());
        // Without a trip nothing is preselected, and selectedTagId keeps its current value, which
        // is 0 at first.
        if (trip != null) {
            selectedTagId = trip.getTripCategoryId();
            for (TripCategory tag : this.tags) {
                if (tag.getId() == selectedTagId) {
                    selectedTag = tag;
                    break;
                }
            }
        }

        // Only the "owner", "dispatch" and "customer" roles get the footer. It is added before
        // setAdapter, as older ListView versions require.
        if (prefs.getString("role", "").equals("owner") || prefs.getString("role", "").equals("dispatch") || prefs.getString("role", "").equals("customer"))
            tagList.addFooterView(addTagFooter);

        tagList.setAdapter(adapter);
        tagList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        tagList.setClickable(true);
        tagList.setFocusable(true);

        addTagFooter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AnalyticsTracker.trackEvent(getActivity(), "Edit button click");
                FragmentManager fragmentManager = getFragmentManager();
                // Passes this dialog as the listener, so TripTagListDialog's changes come back
                // through onTagSelected and onTagListChanged, along with the current selection id.
                new TripTagListDialog(TagsDialog.this, selectedTagId).show(fragmentManager, "Edit Tags");
                // The flag is set as soon as the editor opens, whether or not anything is then
                // edited.
                tagsChanged = true;
            }
        });
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // Reports the current selection on any dismissal, including cancel, once the editor has
        // been opened.
        if (tagsChanged)
            listener.onTagChanged(selectedTag);

    }

    @Override
    public void onResume() {
        super.onResume();
        AnalyticsTracker.trackEvent(getActivity(), "Tags dialog");
        // Reapplied on every resume: full width, with height taken from the dialog dimension.
        int width = ViewGroup.LayoutParams.MATCH_PARENT;
        int height = getResources().getDimensionPixelSize(R.dimen.dialog);
        getDialog().getWindow().setLayout(width, height);
    }

    @Override
    public void onDestroyView() {
        // Keep the retained dialog from being dismissed when its view is destroyed
        if (getDialog() != null && getRetainInstance())
            getDialog().setDismissMessage(null);
        super.onDestroyView();
    }

    /**
     * onTagSaved fires from the save button; onTagChanged fires at dismissal after the tag editor
     * was opened.
     */
    public interface TagSelectionListener {
        void onTagSaved(TripCategory selectedTag);
        void onTagChanged(TripCategory tripCategory);
    }

    @Override
    public void onTagSelected(int tagId) {
        // Sends a DeleteLabelRequest for the given id and, when the server reports no error,
        // replaces the list with the categories it returns.
        showProgress(true);
        spiceManager.execute(new DeleteLabelRequest(tagId), new RequestListener() {
            @Override
            public void onRequestSuccess(Object o) {
                handleResponse((TripCategoriesResponse) o);
            }
            @Override
            public void onRequestFailure(SpiceException e) {
                NetworkErrorHandler.handleSpiceException(e, getActivity(), "");
                showProgress(false);
            }
            public void handleResponse(TripCategoriesResponse response) {
                // An empty error message in the response model counts as success; otherwise the
                // message is shown in a toast and the list is left unchanged.
                if (TextUtils.isEmpty(response.getModel().getErrorMessage())) {
                    tags.clear();
                    // The adapter reads the outer tags field on every call, so pointing that field
                    // at the new list is enough for notifyDataSetChanged to show it.
                    tags = response.getItems();
                    adapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(getActivity(), "Error: " + response.getModel().getErrorMessage(), Toast.LENGTH_SHORT).show();
                }
                showProgress(false);
            }
        });
    }

    @Override
    public void onTagListChanged() {
        showProgress(true);
        spiceManager.execute(new SummaryRequest(), new RequestListener() {
            @Override
            public void onRequestSuccess(Object o) {
                handleResponse((TripCategoriesResponse) o);
            }

            @Override
            public void onRequestFailure(SpiceException e) {
                showProgress(false);
            }

            public void handleResponse(TripCategoriesResponse response) {
                tags.clear();
                tags = response.getItems();
                adapter.notifyDataSetChanged();
                showProgress(false);
            }
        });
    }

    /**
     * The list and the spinner are never visible together: true shows the spinner, false shows the
     * list.
     */
    private void showProgress(boolean isProgress){
        if (isProgress) {
            tagList.setVisibility(View.GONE);
            progressBar.setVisibility(View.VISIBLE);
        } else {
            tagList.setVisibility(View.VISIBLE);
            progressBar.setVisibility(View.GONE);
        }
    }

    // Tag List Adapter
    public class TagAdapter extends BaseAdapter {

        private Context context = null;
        private RelativeLayout itemView = null;

        public TagAdapter(Context context) {
            this.context = context;
        }

        @Override
        public View getView(int position, View view, ViewGroup parent) {
            // Reuses the recycled row when ListView offers one and inflates a new row only when it
            // does not.
            if (view == null) {
                LayoutInflater inflater = (LayoutInflater)this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                itemView = (RelativeLayout)inflater.inflate(R.layout.trip_tag_list_item, parent, false);
            }
            else {
                itemView = (RelativeLayout)view;
            }

            // Get text view and tick
            TextView tagText = (TextView)itemView.findViewById(R.id.trip_tag_text);
            ImageView tick = (ImageView)itemView.findViewById(R.id.tick);

            // Add text
            final TripCategory tag = tags.get(position);
            tagText.setBackgroundColor(tag.getColor());
            tagText.setText(tag.getName());
            // Stores the category on the text view so the click handler can read the category
            // without knowing the position.
            tagText.setTag(tag);

            // Only the row whose id equals selectedTagId shows the tick.
            if (tag.getId() == selectedTagId)
                tick.setVisibility(View.VISIBLE);
            else
                tick.setVisibility(View.GONE);

            // Setup click listener
            tagText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    TextView clickedTextView = (TextView)v;
                    // Updates the shared selection and redraws every row, which moves the tick to
                    // the clicked category.
                    selectedTag = (TripCategory) clickedTextView.getTag();
                    selectedTagId = selectedTag.getId() ;
                    notifyDataSetChanged();
                }
            });

            itemView.setTag(position);
            return itemView;
        }

        @Override
        public int getCount() {
            // The adapter is attached only after showTags assigns tags, so the list never asks for
            // a count before tags is set.
            return tags.size();
        }

        @Override
        public Object getItem(int item) {
            return tags.get(item);
        }

        @Override
        public long getItemId(int item) {
            // Uses the category's server id as the row id.
            return tags.get(item).getId();
        }
    } // End Adapter
} // End Class
