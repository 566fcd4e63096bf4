package com.obromex.dd.request;

import com.obromex.dd.UBIApplication;
import com.obromex.dd.networking.model.NewAlertsQueryResult;
import com.octo.android.robospice.request.SpiceRequest;

public class AlertsQueryRequest extends SpiceRequest {

    private final long vehicleId;
    private final String alertType;
    private final int limit;

    public AlertsQueryRequest(long vehicleId, String alertType, int limit) {
        super(NewAlertsQueryResult.class);
        // RoboSpice orders requests of equal priority as it likes: the save sent just before this
        // query reads its alerts into the database first
        setPriority(PRIORITY_LOW);
        this.vehicleId = vehicleId;
        this.alertType = alertType;
        this.limit = limit;

    }

    @Override
    public Object loadDataFromNetwork() throws Exception {
        return execute();
    }

    /**
     * The first failure is retried once. If the second attempt also fails, its unchecked exception
     * propagates even though execute() declares no exceptions.
     */
    public NewAlertsQueryResult execute(){
        NewAlertsQueryResult newAlertsQueryResult = new NewAlertsQueryResult();

        try {
            newAlertsQueryResult.setAlerts(UBIApplication.getDatabase().getAlerts(vehicleId, alertType, limit));
        } catch (Exception e) {
            // Retry the query once
            newAlertsQueryResult.setAlerts(UBIApplication.getDatabase().getAlerts(vehicleId, alertType, limit));
        }
        return newAlertsQueryResult;
    }
}
