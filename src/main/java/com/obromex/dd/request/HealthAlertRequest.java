/*
 * Fetches one stored health alert by id from the app database and returns it, converted into a
 * HealthAlertSpec, inside a HealthAlertResponse for RoboSpice callers.
 */
package com.obromex.dd.request;

import com.obromex.dd.UBIApplication;
import com.obromex.dd.networking.model.HealthAlertSpec;
import com.obromex.dd.networking.responses.HealthAlertResponse;
import com.octo.android.robospice.request.SpiceRequest;

public class HealthAlertRequest extends SpiceRequest<HealthAlertResponse> {

    private final long alertId;

    public HealthAlertRequest(long alertId) {
        super(HealthAlertResponse.class);
        this.alertId = alertId;
    }

    @Override
    public HealthAlertResponse loadDataFromNetwork() throws Exception {

        HealthAlertResponse healthAlertResponse = new HealthAlertResponse();
        // The database record is wrapped in a new HealthAlertSpec rather than set directly,
        // because setHealthAlert takes the spec type.
        healthAlertResponse.setHealthAlert(new HealthAlertSpec(UBIApplication.getDatabase().getHealthAlert(alertId)));
        return healthAlertResponse;
    }


}
