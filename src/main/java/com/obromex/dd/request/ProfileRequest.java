/*
 * Despite its name, reads one trip category by id from the app database as a RoboSpice request.
 */
package com.obromex.dd.request;

import com.obromex.dd.UBIApplication;
import com.obromex.dd.networking.model.TripCategory;
import com.octo.android.robospice.request.SpiceRequest;

public class ProfileRequest extends SpiceRequest<TripCategory> {

    private final int categoryId;

    public ProfileRequest(int categoryId) {
        super(TripCategory.class);
        this.categoryId = categoryId;
    }

    @Override
    public TripCategory loadDataFromNetwork() throws Exception {

        // The model object itself is the request's result type, with no response wrapper around
        // it.
        return UBIApplication.getDatabase().getTripCategory(categoryId);
    }


}
