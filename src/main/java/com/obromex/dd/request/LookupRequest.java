package com.obromex.dd.request;

import com.obromex.dd.UBIApplication;
import com.octo.android.robospice.request.SpiceRequest;

/**
 * Returns the education body stored for the type, straight from the local database.
 */
public class LookupRequest extends SpiceRequest {

    private final String type;

    public LookupRequest(String type) {
        super(String.class);
        this.type = type;

    }

    @Override
    public Object loadDataFromNetwork() throws Exception {
        return execute();
    }

    public String execute() throws Exception {
        return UBIApplication.getDatabase().getEducationBody(type);
    }
}
