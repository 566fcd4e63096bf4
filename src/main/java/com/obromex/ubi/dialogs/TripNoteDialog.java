/*
 * Lets the user write, change or clear the note for one trip, sending each change through a
 * RoboSpice SpiceManager. When noteId is positive, the existing text is fetched first, with a
 * spinner in place of the editor. Save then picks one of three requests from noteId and the text,
 * or shows an alert. An add or update whose response has no error message, and any successful
 * delete, calls listener.onNoteChanged and dismisses the dialog. The manager is started in onStart
 * and stopped in onDestroy.
 */
package com.obromex.ubi.dialogs;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.text.TextUtils;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.obromex.dd.networking.NetworkingService;
import com.obromex.dd.networking.request.AddNoteRequest;
import com.obromex.dd.networking.request.FetchTripRequest;
import com.obromex.dd.networking.request.GetTripContentRequest;
import com.obromex.dd.networking.request.RangeRequest;
import com.obromex.dd.networking.responses.AccountResponse;
import com.obromex.ubi.utils.AnalyticsTracker;
import com.octo.android.robospice.SpiceManager;
import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.listener.RequestListener;
import com.selective.drive.R;

public class TripNoteDialog extends DialogFragment {

    public interface OnNoteChangedListener {
        public void onNoteChanged();
    }

    private EditText noteEdit;
    private Button saveButton;
    private Button closeButton;
    /**
     * Notified after a successful add, update or delete; stays null with the no-argument
     * constructor.
     */
    private OnNoteChangedListener listener = null;
    private long tripId;
    private long userId;
    /**
     * 0 means no note exists yet and a positive value means one does. This chooses between loading
     * on open and the add, update or delete branches of Save.
     */
    private long noteId;

    private ProgressBar progressBar;

    /**
     * One manager per fragment; requests can run only between onStart and onDestroy.
     */
    private final SpiceManager spiceManager = new SpiceManager(NetworkingService.class);

    public TripNoteDialog() {

    }

    @SuppressLint("ValidFragment")
    public TripNoteDialog(long tripId, long userId, long noteId, OnNoteChangedListener listener) {
        this.tripId = tripId;
        this.userId = userId;
        this.noteId = noteId;
        this.listener = listener;
    }

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRetainInstance(true);
    }

    @Override
    public void onResume() {
        super.onResume();
        AnalyticsTracker.trackEvent(getActivity(), "Edit Tags dialog");
        // Full width, and a fixed height taken from the dimension resources.
        getDialog().getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, getResources().getDimensionPixelSize(R.dimen.dialog));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View viewRoot = inflater.inflate(R.layout.dialog_feedback, null);
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        getFragmentManager();

        progressBar = (ProgressBar) viewRoot.findViewById(R.id.pbTagsRefreshing);

        noteEdit = (EditText) viewRoot.findViewById(R.id.editComment);
        // An existing note is loaded before the buttons are wired; for a new note the editor is
        // shown at once.
        if (noteId > 0) loadNote();
        else showProgress(false);

        saveButton = (Button) viewRoot.findViewById(R.id.tagit_save_btn);
        closeButton = (Button) viewRoot.findViewById(R.id.closeBtn);

        closeButton.setOnClickListener((v) -> {
            AnalyticsTracker.trackEvent(getActivity(), "Cancel button click");
            TripNoteDialog.this.dismiss();
        });

        saveButton.setOnClickListener((v) -> {
            AnalyticsTracker.trackEvent(getActivity(), "Add button click");
            // Branch order: more than 500 characters always alerts first. Then noteId 0 with text
            // adds, a positive noteId with text updates, and a positive noteId with empty text
            // deletes. Anything else, such as empty text with noteId 0 or a negative noteId, shows
            // the same alert.
            if (noteEdit.getText().length() > 500) {
                Toast.makeText(getActivity(), getString(R.string.note_alert), Toast.LENGTH_SHORT).show();
            } else if (noteId == 0 && !noteEdit.getText().toString().isEmpty())
                addNote(noteEdit.getText().toString());
            else if (noteId > 0 && !noteEdit.getText().toString().isEmpty())
                updateNote(noteEdit.getText().toString());
            else if (noteId > 0 && noteEdit.getText().toString().isEmpty())
                deleteNote();
            else Toast.makeText(getActivity(), getString(R.string.note_alert), Toast.LENGTH_SHORT).show();
        });
        return viewRoot;
    }

    @Override
    public void onStart() {
        // Guarded because onStart can run more than once for one fragment.
        if (!spiceManager.isStarted()) {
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
        if (spiceManager.isStarted()) {
            // Stopped in onDestroy rather than onStop, so a retained fragment keeps its manager
            // while its view is rebuilt.
            spiceManager.shouldStop();
        }
        super.onDestroy();
    }


    /**
     * Executes a RangeRequest for the trip and user and puts the response's account content into
     * the editor. A network failure shows the message and closes the dialog. A response carrying
     * an error message leaves the editor as it was and keeps the dialog open.
     */
    private void loadNote() {
        showProgress(true);
        spiceManager.execute(new RangeRequest(tripId, userId), new RequestListener<AccountResponse>() {
            @Override
            public void onRequestFailure(SpiceException spiceException) {
                showProgress(false);
                Toast.makeText(getActivity(), spiceException.getMessage(), Toast.LENGTH_SHORT).show();
                TripNoteDialog.this.dismiss();
            }

            @Override
            public void onRequestSuccess(AccountResponse accountResponse) {
                onNoteLoaded(accountResponse);
            }

            public void onNoteLoaded(AccountResponse response) {
                showProgress(false);
                // No error message means success.
                if (TextUtils.isEmpty(response.getModel().getErrorMessage())) {
                    noteEdit.setText(response.getAccount().getContent());
                } else {
                    Toast.makeText(getActivity(), response.getModel().getErrorMessage(), Toast.LENGTH_SHORT).show();
                }

            }
        });
    }

    /**
     * Sends the text with an AddNoteRequest; on success the editor gets the returned content, the
     * listener is told and the dialog closes. A network failure only hides the spinner, so the
     * typed text stays for another try; an error message is shown as a toast.
     */
    private void addNote(String note) {
        showProgress(true);
        spiceManager.execute(new AddNoteRequest(tripId, userId, note), new RequestListener<AccountResponse>() {
            @Override
            public void onRequestFailure(SpiceException spiceException) {
                showProgress(false);
            }

            @Override
            public void onRequestSuccess(AccountResponse accountResponse) {
                onNoteAdded(accountResponse);
            }

            public void onNoteAdded(AccountResponse response) {
                showProgress(false);
                if (TextUtils.isEmpty(response.getModel().getErrorMessage())) {
                    noteEdit.setText(response.getAccount().getContent());
                    listener.onNoteChanged();
                    TripNoteDialog.this.dismiss();
                } else {
                    Toast.makeText(getActivity(), response.getModel().getErrorMessage(), Toast.LENGTH_SHORT).show();
                }
            }
        });

    }

    /**
     * Same flow as addNote, but with a GetTripContentRequest carrying the new text; here the
     * listener is called before the editor is refilled.
     */
    private void updateNote(String note) {
        showProgress(true);
        spiceManager.execute(new GetTripContentRequest(tripId, userId, note), new RequestListener<AccountResponse>() {
            @Override
            public void onRequestFailure(SpiceException spiceException) {
                showProgress(false);
            }

            @Override
            public void onRequestSuccess(AccountResponse accountResponse) {
                onNoteUpdated(accountResponse);
            }

            public void onNoteUpdated(AccountResponse response) {
                showProgress(false);
                if (TextUtils.isEmpty(response.getModel().getErrorMessage())) {
                    listener.onNoteChanged();
                    noteEdit.setText(response.getAccount().getContent());
                    TripNoteDialog.this.dismiss();
                } else {
                    Toast.makeText(getActivity(), response.getModel().getErrorMessage(), Toast.LENGTH_SHORT).show();
                }
            }
        });

    }

    /**
     * Executes a FetchTripRequest for the trip and user. Any successful response, including one
     * with an error message, notifies the listener and closes the dialog.
     */
    private void deleteNote() {
        showProgress(true);
        spiceManager.execute(new FetchTripRequest(tripId, userId), new RequestListener<AccountResponse>() {
            @Override
            public void onRequestFailure(SpiceException spiceException) {
                showProgress(false);
            }

            @Override
            public void onRequestSuccess(AccountResponse accountResponse) {
                onNoteDeleted(accountResponse);
            }

            public void onNoteDeleted(AccountResponse response) {
                listener.onNoteChanged();
                showProgress(false);
                TripNoteDialog.this.dismiss();
            }
        });
    }

    /**
     * Swaps the editor and the spinner so only one is visible; the field keeps its text while
     * hidden.
     */
    private void showProgress(boolean show) {
        if (show) {
            noteEdit.setVisibility(View.GONE);
            progressBar.setVisibility(View.VISIBLE);
        } else {
            noteEdit.setVisibility(View.VISIBLE);
            progressBar.setVisibility(View.GONE);
        }
    }

}
