/*
 * Parses alerts for one user and context: a list first, with a single alert as a fallback.
 */
package com.obromex.dd.networking.responses;

import android.content.Context;

import com.obromex.dd.networking.model.AlertsSpec;

import java.util.ArrayList;

public class AlertsResponse extends BaseResponse {

    private ArrayList<AlertsSpec> alerts;
    private AlertsSpec alert;
    private String userId;
    private Context context;

    public AlertsResponse(String userId, Context context) {
        this.userId = userId;
        this.context = context;
    }

    /**
     * The single alert is parsed only when the list comes back empty. If the list has entries,
     * alert stays at its earlier value, which is null on a new instance.
     */
    public void parse(String json) throws Exception {
        alerts = AlertsSpec.parseAlerts(json, userId, context);
        if (alerts.isEmpty()) {
            alert = AlertsSpec.parseAlert(json, userId, context);
        }
    }

    public ArrayList<AlertsSpec> getAlerts() {
        return alerts;
    }

    public AlertsSpec getAlert() {
        return alert;
    }
}
