/*
 * Downloads a vehicle's limits and stores part or all of them, depending on the sync type. Every
 * sync type requests the same address, so syncType matters only in saveLocations, where it chooses
 * which part of the LimitResponse is written to the database. parseStream builds that response
 * from the body, and the onSuccess override passes it to saveLocations.
 */
package com.obromex.dd.networking.request;

import android.text.TextUtils;

import com.obromex.dd.UBIApplication;
import com.obromex.dd.networking.ApiUrls;
import com.obromex.dd.networking.responses.BaseResponse;
import com.obromex.dd.networking.responses.LimitResponse;
import com.obromex.ubi.database.UbiDatabase;

import java.io.InputStream;

import javax.net.ssl.HttpsURLConnection;

public class LocationRequest2 extends HttpsGetRequest {

    private final long vehicleId;
    /**
     * Must not be null: both url() and saveLocations switch on it, and a switch on a null enum
     * throws NullPointerException.
     */
    private final SyncType syncType;
    private String cachedUrl = "";

    @Override
    BaseResponse parseStream(InputStream stream) throws Exception {
        return parseResponse(stream);
    }

    @Override
    protected void onSuccess(BaseResponse response) {
        saveLocations((LimitResponse) response);
    }

    public LocationRequest2(long vehicleId, SyncType syncType) {
        super(LimitResponse.class);
        this.vehicleId = vehicleId;
        this.syncType = syncType;
    }

    @Override
    String url() {
        // The cases fall through, and the combined limits URL is used in the end either way
        switch (syncType) {
            case DRIVING:
                cachedUrl = ApiUrls.speedLimitsUrl(vehicleId);
            case BOUNDARIES:
                cachedUrl = ApiUrls.boundaryLimitsUrl(vehicleId);
            case DESTINATIONS:
                cachedUrl = ApiUrls.destinationLimitsUrl(vehicleId);
            case ALL:
                cachedUrl = ApiUrls.limitsUrl(vehicleId);
        }
        // Example: for BOUNDARIES the switch sets three URLs in turn, and this line sets the
        // limits URL once more.
        cachedUrl = ApiUrls.limitsUrl(vehicleId);
        return cachedUrl;
    }

    @Override
    void configure(HttpsURLConnection conn) {
    }

    LimitResponse parseResponse(InputStream is) throws Exception {
        String responseString = readText(is);
        LimitResponse response = new LimitResponse();
        response.parse(responseString);
        return response;
    }

    protected void saveLocations(LimitResponse response) {
        // TextUtils.isEmpty treats a null message and an empty one alike, so a reply with any
        // error text stores nothing.
        if (TextUtils.isEmpty(response.getModel().getErrorMessage())) {
            UbiDatabase database = UBIApplication.getDatabase();
            switch (syncType) {
                case DRIVING:
                    // DRIVING writes the full limits, but only when isComplete() holds.
                    if (response.getLimits().isComplete()) {
                        database.saveLimits(vehicleId, response.getLimits());
                    }
                    break;
                case BOUNDARIES:
                    if (response.getLimits().getBoundaries() != null) {
                        database.saveBoundaries(vehicleId, response.getLimits().getBoundaries());
                    }
                    break;
                case DESTINATIONS:
                    if (response.getLimits().getDestinations() != null) {
                        database.saveDestinationItems(vehicleId, response.getLimits().getDestinations());
                    }
                    break;
                case ALL:
                    // ALL writes the full limits whenever they are not empty, without the
                    // completeness check used for DRIVING.
                    if (!response.getLimits().isEmpty()) {
                        database.saveLimits(vehicleId, response.getLimits());
                    }
                    break;
                // All four current SyncType constants have their own case; this branch treats any
                // other constant like ALL.
                default:
                    if (!response.getLimits().isEmpty()) {
                        database.saveLimits(vehicleId, response.getLimits());
                    }
            }
        }
    }

    public static enum SyncType {
        DRIVING, BOUNDARIES, DESTINATIONS, ALL
    }

}
