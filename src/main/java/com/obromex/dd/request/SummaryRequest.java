/*
 * Despite its name, fetches the database's AI items and returns them as the items of a
 * TripCategoriesResponse via RoboSpice.
 */
package com.obromex.dd.request;

import com.obromex.dd.UBIApplication;
import com.obromex.dd.networking.responses.TripCategoriesResponse;
import com.octo.android.robospice.request.SpiceRequest;

public class SummaryRequest extends SpiceRequest<TripCategoriesResponse> {


    /**
     * No parameters, so every execution reads the same item set.
     */
    public SummaryRequest() {
        super(TripCategoriesResponse.class);
    }

    @Override
    public TripCategoriesResponse loadDataFromNetwork() throws Exception {

        TripCategoriesResponse aiResponse = new TripCategoriesResponse();
        aiResponse.setItems(UBIApplication.getDatabase().getAiItems());

        return aiResponse;
    }


}
