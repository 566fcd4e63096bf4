/*
 * Builds a HealthAlertSpec from the raw body text with HealthAlertSpec.fromJson. It can also be
 * set directly through the setter.
 */
package com.obromex.dd.networking.responses;

import com.obromex.dd.networking.model.HealthAlertSpec;

public class HealthAlertResponse extends BaseResponse {

    private HealthAlertSpec healthAlert;

    public void parse(String json) throws Exception {
        healthAlert = HealthAlertSpec.fromJson(json);
    }

    public HealthAlertSpec getHealthAlert() {
        return healthAlert;
    }

    public void setHealthAlert(HealthAlertSpec healthAlert) {
        this.healthAlert = healthAlert;
    }
}
