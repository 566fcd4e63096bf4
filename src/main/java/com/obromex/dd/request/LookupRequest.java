package com.obromex.dd.request;

import com.obromex.dd.UBIApplication;
import com.octo.android.robospice.request.SpiceRequest;

/**
 * Returns the education body stored under the key, straight from the local database.
 */
public class LookupRequest extends SpiceRequest {

    private final String key;

    public LookupRequest(String key) {
        super(String.class);
        this.key = key;

    }

    @Override
    public Object loadDataFromNetwork() throws Exception {
        return execute();
    }

    public String execute() throws Exception {
        return UBIApplication.getDatabase().getEducationBody(key);
    }
}
