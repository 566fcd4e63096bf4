/*
 * Shows help HTML in a WebView, first from a copy cached in the default shared preferences and
 * then from a fresh HelpBodyRequest. A successful, non-empty response replaces both the displayed
 * page and the cached copy under the help key, so a later launch can show content before the
 * network answers. Failures go to NetworkErrorHandler and leave whatever page is already shown in
 * place.
 */
package com.obromex.ubi;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.webkit.WebView;

import com.obromex.dd.networking.request.HelpBodyRequest;
import com.obromex.ubi.utils.AnalyticsTracker;
import com.obromex.ubi.utils.NetworkErrorHandler;
import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.listener.RequestListener;

public class HelpActivity extends MainActivity {

    private SharedPreferences preferences2;
    private WebView webView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setContentView(com.selective.drive.R.layout.activity_help);
        super.onCreate(savedInstanceState);
        webView = (WebView) findViewById(com.selective.drive.R.id.web_help);
        preferences2 = PreferenceManager.getDefaultSharedPreferences(this);
        // The cached HTML is shown at once, so the screen is not blank while the request runs.
        if (!TextUtils.isEmpty(preferences2.getString("help", ""))) {
            // A null base URL with text/html and UTF-8 renders the string itself as the page
            // content.
            webView.loadDataWithBaseURL(null, preferences2.getString("help", ""), "text/html", "UTF-8", null);
        }
        loadHelp();
        setTitleText(getString(com.selective.drive.R.string.title_help_activity));
    }

    private void loadHelp() {
        spiceManager.execute(new HelpBodyRequest(), new RequestListener() {
            @Override
            public void onRequestSuccess(Object o) {
                showHelpHtml((String)o);
            }

            @Override
            public void onRequestFailure(SpiceException spiceException) {
                NetworkErrorHandler.handleSpiceException(spiceException, HelpActivity.this, "");
            }

            public void showHelpHtml(String html) {
                // Empty or null bodies are ignored, so a blank response never overwrites the
                // cache.
                if (!TextUtils.isEmpty(html)) {
                    webView.loadDataWithBaseURL(null, html, "text/html", "UTF-8", null);
                    preferences2.edit().putString("help", html).apply();
                }
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        setUpButtonVisible(false);
        AnalyticsTracker.trackScreenView(this, "Help Screen");
    }
}
