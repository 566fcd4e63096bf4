/*
 * Shows the terms of service during the welcome flow, lets the user accept them or send them as an
 * HTML file, and moves the flow on after acceptance. onCreate takes the SpiceManager from the host
 * WelcomeActivity and the user id from default preferences, and onCreateView wires the buttons and
 * calls loadTerms. loadTerms fetches settings and ends in showTerms or showError, and each sets
 * hasError. The accept button reads that flag to choose between submitting acceptance and
 * reloading. When the server answers true, the acceptance is recorded in preferences before the
 * activity's next page is shown.
 */
package com.obromex.ubi;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.content.FileProvider;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.obromex.dd.networking.request.ConfigRequest;
import com.obromex.dd.networking.request.SetDriverStatusRequest;
import com.obromex.dd.networking.responses.SettingsResponse;
import com.obromex.dd.networking.model.TermsDocument;
import com.obromex.ubi.utils.DialogHelper;
import com.obromex.ubi.utils.FileUtils;
import com.obromex.ubi.utils.ViewAnimations;
import com.octo.android.robospice.SpiceManager;
import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.listener.RequestListener;
import com.selective.drive.R;

import java.io.File;
import java.util.Date;

public class WelcomeTosFragment extends Fragment {
    private TextView tosText;
    private Button acceptButton, emailButton;
    private ProgressBar progressBar;
    /**
     * Set only by showTerms and showError, so it is false before the first response arrives.
     */
    private boolean hasError;
    /**
     * Null until a load succeeds; it then holds the content plus a version paragraph and is used
     * both for display and for the emailed file.
     */
    private String termsHtml;

    private SharedPreferences preferences;
    private SpiceManager spiceManager;
    /**
     * Holds -1 when preferences have no id; that value is sent unchanged in the acceptance
     * request.
     */
    private long userId;

    /**
     * Kept between the chooser launch and onActivityResult so the written file can be deleted
     * afterwards.
     */
    private File termsFile;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getActivity() != null) {
            spiceManager = ((WelcomeActivity) getActivity()).spiceManager;
        }
        preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        userId = preferences.getLong("id", -1);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_welcome_tos, container, false);

        progressBar = v.findViewById(R.id.progressBar);
        tosText = v.findViewById(R.id.tvText);
        acceptButton = v.findViewById(R.id.btnOk);
        emailButton = v.findViewById(R.id.btnEmail);
        ImageView bgImageVIew = v.findViewById(R.id.imageBg);

        DisplayImageOptions options = new DisplayImageOptions.Builder()
                .cacheInMemory(true).cacheOnDisk(true).build();
        // Loads the background image from the URL stored under login_bg_image and caches it in
        // memory and on disk.
        ImageLoader.getInstance().displayImage(preferences.getString("login_bg_image", ""), bgImageVIew, options);

        // Needed so links inside the HTML terms respond to taps.
        tosText.setMovementMethod(LinkMovementMethod.getInstance());

        acceptButton.setOnClickListener(v1 -> {
            DialogHelper.showTitledDialog(getFragmentManager(), (dialog, which) -> {
                // Both branches start with the spinner shown and the button hidden. Each error
                // path, and showTerms or showError after a reload, brings the button back, while a
                // true acceptance leaves it hidden as the page changes.
                ViewAnimations.fadeInAndShow(progressBar);
                ViewAnimations.fadeOutAndHide(acceptButton);

                if (!hasError) {
                    spiceManager.execute(new SetDriverStatusRequest(userId), new RequestListener<Boolean>() {
                        @Override
                        public void onRequestSuccess(Boolean aBoolean) {
                            handleAccept(aBoolean);
                        }

                        @Override
                        public void onRequestFailure(SpiceException spiceException) {
                            Toast.makeText(getActivity(), getString(R.string.welcome_TOS_accept_error), Toast.LENGTH_SHORT).show();
                            ViewAnimations.fadeOutAndHide(progressBar);
                            ViewAnimations.fadeInAndShow(acceptButton);
                        }

                        // Receives the server's answer; false is handled exactly like a request
                        // failure.
                        public void handleAccept(Boolean accepted) {
                            if (accepted) {
                                // Two separate edits, each applied asynchronously: tosEnabled is
                                // cleared and tosAcceptedAt gets the current epoch milliseconds as
                                // a decimal string.
                                preferences.edit().putBoolean("tosEnabled", false).apply();
                                preferences.edit().putString("tosAcceptedAt", "" + new Date().getTime()).apply();
                                // The response may arrive after the fragment has left its
                                // activity, and in that case the page change is skipped.
                                if (getActivity() != null) {
                                    ((WelcomeActivity) getActivity()).nextPage();
                                }
                            } else {
                                Toast.makeText(getActivity(), getString(R.string.welcome_TOS_accept_error), Toast.LENGTH_SHORT).show();
                                ViewAnimations.fadeOutAndHide(progressBar);
                                ViewAnimations.fadeInAndShow(acceptButton);
                            }
                        }
                    });
                } else {
                    // The terms failed to load, so the button retries loading them
                    loadTerms();
                }
            }, getResources().getString(R.string.welcome_TOS_header), getResources().getString(R.string.Welcome_agree),
                    getContext(), getResources().getString(R.string.welcome_agree_to_terms));
        });

        emailButton.setOnClickListener(v1 -> {
            try {
                String SUBJECT = getResources().getString(R.string.welcome_terms_of_service);

                // Wraps the loaded terms in a minimal UTF-8 page so the attachment can be opened
                // on its own.
                String html = "<html>" +
                        "<head>" +
                        "<meta charset=\"utf-8\">" +
                        "<title>Terms of Service</title>" +
                        "</head>" +
                        "<body>" +
                        "<table border=\"0\" align=\"center\" style=\"font-family: Arial, Helvetica, sans-serif;\"><div>" + termsHtml + "</div></table>" +
                        "</body>" +
                        "</html>";

                // Written under a fixed file name; the returned File is kept so onActivityResult
                // can delete it.
                termsFile = FileUtils.writeFileToDownloads("Acme_Terms_of_Service.html", html);

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("application/octet-stream");
                intent.putExtra(Intent.EXTRA_SUBJECT, SUBJECT);
                intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.email_body));
                // The authority string must match a FileProvider declared for the app, and the
                // file must lie under its configured paths; otherwise getUriForFile throws and the
                // catch below reports it.
                Uri uri = FileProvider.getUriForFile(getActivity(), "com.obromex.ubi.utils", termsFile);
                intent.putExtra(Intent.EXTRA_STREAM, uri);
                // onActivityResult checks for request code 123 before it deletes the file.
                startActivityForResult(Intent.createChooser(intent, getString(R.string.email_sending_progress)), 123);
            } catch (Throwable e) {
                Toast.makeText(getContext(), getString(R.string.request_failed_notification) + e.toString(), Toast.LENGTH_LONG).show();
            }
        });

        // INVISIBLE keeps the space these views take in the layout; the result of loadTerms fades
        // the button in again.
        acceptButton.setVisibility(View.INVISIBLE);
        progressBar.setVisibility(View.INVISIBLE);

        loadTerms();

        return v;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Deletes the file once the chooser returns, whatever its result code.
        if (requestCode == 123 && termsFile != null) {
            termsFile.delete();
        }
    }

    private void loadTerms() {
        // Replaces any earlier terms or error text while the request runs; hasError keeps its old
        // value until the response arrives.
        tosText.setText(getString(R.string.welcome_TOS_loading));
        spiceManager.execute(new ConfigRequest(),
                new RequestListener<SettingsResponse>() {
                    @Override
                    public void onRequestSuccess(SettingsResponse response) {
                        handleSettings(response);
                    }

                    @Override
                    public void onRequestFailure(SpiceException spiceException) {
                        showError();
                    }

                    public void handleSettings(SettingsResponse settings) {
                        // A missing terms document in an otherwise successful response is shown
                        // the same way as a failed request.
                        TermsDocument terms = settings.getSettings();
                        if (terms != null) {
                            // Example: content <p>A</p>, version 3 and details x give
                            // <p>A</p><p>Version 3<br/>x</p>.
                            termsHtml = terms.getContent() +
                                    "<p>Version " + terms.getVersion() + "<br/>" +
                                    terms.getVersionDetails() + "</p>";
                            showTerms(termsHtml);
                        } else {
                            showError();
                        }
                    }
                });
    }

    private void showTerms(String terms) {
        // Clearing the flag makes the next accept confirmation submit the acceptance instead of
        // reloading.
        hasError = false;

        tosText.setText(Html.fromHtml(terms));
        tosText.setGravity(Gravity.START);
        acceptButton.setText(getString(R.string.OK));
        emailButton.setText(getString(R.string.email));

        ViewAnimations.fadeOutAndHide(progressBar);
        ViewAnimations.fadeInAndShow(acceptButton);
    }

    private void showError() {
        // Only the button's label changes to the try-again text, and the same confirmation dialog
        // still comes first.
        hasError = true;

        // The email button stays enabled and sends whatever termsHtml last held.
        tosText.setText(getString(R.string.welcome_TOS_error));
        acceptButton.setText(getString(R.string.Device_try_again));

        ViewAnimations.fadeOutAndHide(progressBar);
        ViewAnimations.fadeInAndShow(acceptButton);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }
}
