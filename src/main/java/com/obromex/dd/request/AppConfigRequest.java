/*
 * A RoboSpice request whose result is the make/model/year catalog read from the app database, with
 * no network call.
 */
package com.obromex.dd.request;

import com.obromex.dd.UBIApplication;
import com.obromex.dd.networking.model.CategoryCollection;
import com.octo.android.robospice.request.SpiceRequest;

public class AppConfigRequest extends SpiceRequest {

    public AppConfigRequest() {
        super(CategoryCollection.class);
    }

    @Override
    public Object loadDataFromNetwork() throws Exception {
        return execute();
    }

    /**
     * Database errors propagate and RoboSpice reports them as a failed request.
     */
    public CategoryCollection execute() throws Exception {

        return UBIApplication.getDatabase().getMakeModelYearCatalog();
    }
}
