/*
 * Shows a driver education page whose HTML text is fetched by a lookup key and rendered into one
 * TextView. The key comes from the saved state when the screen is recreated, or from the launching
 * intent on a fresh start. onSaveInstanceState writes it back under the same name, so it survives
 * recreation. On create, the content is requested at once and a notifications request is also
 * started; when that request succeeds, the content lookup runs again, so the view can be filled
 * twice.
 */
package com.obromex.ubi;

import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.text.Html;
import android.text.TextUtils;
import android.widget.TextView;

import com.obromex.dd.request.LookupRequest;
import com.obromex.dd.networking.request.NotificationsRequest;
import com.obromex.dd.networking.responses.EducationResponse;
import com.obromex.ubi.utils.AnalyticsTracker;
import com.obromex.ubi.utils.NetworkErrorHandler;
import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.listener.RequestListener;
import com.selective.drive.R;

public class EducationActivity extends MainActivity {

    /**
     * Lookup key for the content, passed to LookupRequest as it is; it stays null when neither the
     * saved state nor the intent holds it.
     */
    private String stringResource;
    private TextView contentView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.activity_education);
        super.onCreate(savedInstanceState);

        setTitleText(getString(R.string.title_driver_education));
        setToolbarColor(ContextCompat.getColor(this, R.color.EducationActivity_action_bar));

        // Saved state is checked first, so the intent is read only on a fresh start.
        if (savedInstanceState != null) {
            stringResource = savedInstanceState.getString("stringResource");
        } else if (getIntent() != null) {
            stringResource = getIntent().getStringExtra("stringResource");
        }

        contentView = findViewById(R.id.tvContent);
        // Runs after contentView is found, because the success callback writes into that view.
        initPreferences();

        // Once this request finishes, the content is loaded again
        RequestListener<EducationResponse> clearCacheListener = new RequestListener<EducationResponse>() {
            @Override
            public void onRequestSuccess(EducationResponse educationResponse) {
                reloadContent(educationResponse);
            }

            @Override
            public void onRequestFailure(SpiceException spiceException) {
                NetworkErrorHandler.handleSpiceException(spiceException, EducationActivity.this, spiceException.getMessage());
            }

            // The notifications response itself is not used; success only starts a second content
            // lookup.
            void reloadContent(EducationResponse educationResponse) {
                initPreferences();
            }
        };
        spiceManager.execute(new NotificationsRequest(), clearCacheListener);
    }

    private void initPreferences() {
        final RequestListener<String> contentListener = new RequestListener<String>() {
            // Failures are ignored, so the view keeps its layout text or the last content that
            // loaded.
            @Override
            public void onRequestFailure(SpiceException spiceException) {
            }

            @Override
            public void onRequestSuccess(String content) {
                showContent(content);

            }

            void showContent(String content) {
                // Null or empty content leaves the current text in place, so a blank second load
                // does not wipe a view the first load filled.
                if (!TextUtils.isEmpty(content)) {
                    contentView.setText(Html.fromHtml(content));
                }
            }
        };
        spiceManager.execute(new LookupRequest(this.stringResource), contentListener);

    }

    @Override
    protected void onResume() {
        AnalyticsTracker.trackScreenView(this, "Education Screen");
        super.onResume();
    }

    @Override
    public void navigateUp() {
        // Up simply finishes this activity and returns to whatever is below it in the task.
        finish();
    }

    @Override
    protected void applyTitleBarStyle() {
        setToolbarColor(ContextCompat.getColor(this, R.color.EducationActivity_action_bar));
        setTitleColor(Color.WHITE);
        // Each of the four icons is tinted white with SRC_ATOP, which keeps the icon's shape and
        // replaces its colour.
        ContextCompat.getDrawable(this, R.drawable.ic_arrow_left).setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP);
        ContextCompat.getDrawable(this, R.drawable.ic_menu).setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP);
        ContextCompat.getDrawable(this, R.drawable.ic_menu_close).setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP);
        ContextCompat.getDrawable(this, R.drawable.ic_map).setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        outState.putString("stringResource", this.stringResource);
        super.onSaveInstanceState(outState);
    }
}
