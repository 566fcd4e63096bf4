/*
 * Despite its name, loads categories for a user key from the app database and returns them in a
 * CategoriesResponse through RoboSpice.
 */
package com.obromex.dd.request;

import com.obromex.dd.UBIApplication;
import com.obromex.dd.networking.responses.CategoriesResponse;
import com.octo.android.robospice.request.SpiceRequest;

public class UserRequest extends SpiceRequest<CategoriesResponse> {

    /**
     * Key forwarded unchanged to getCategories, with no null or empty check made here.
     */
    private final String userKey;

    public UserRequest(String userKey) {
        super(CategoriesResponse.class);
        this.userKey = userKey;
    }

    @Override
    public CategoriesResponse loadDataFromNetwork() throws Exception {

        CategoriesResponse categoriesResponse = new CategoriesResponse();
        categoriesResponse.setCategories(UBIApplication.getDatabase().getCategories(userKey));

        return categoriesResponse;
    }


}
