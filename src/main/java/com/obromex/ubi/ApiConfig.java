package com.obromex.ubi;

import android.preference.PreferenceManager;

import com.obromex.dd.UBIApplication;

/**
 * Base URL of the tenant's API: the server the user typed (preference "url", a host name that
 * may carry a port) on https with the API version path that ApiUrls.infoUrl uses too.
 */
public class ApiConfig {

    public static String getBaseUrl() {
        return "https://" + PreferenceManager.getDefaultSharedPreferences(UBIApplication.getAppContext()).getString("url", "") + "/api/v6/";
    }
}
