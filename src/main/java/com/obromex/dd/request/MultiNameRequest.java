/*
 * Looks up users for a set of names in the app database and returns them in a UsersResponse
 * through RoboSpice.
 */
package com.obromex.dd.request;

import com.obromex.dd.UBIApplication;
import com.obromex.dd.networking.responses.UsersResponse;
import com.octo.android.robospice.request.SpiceRequest;

public class MultiNameRequest extends SpiceRequest<UsersResponse> {

    /**
     * The varargs array is kept by reference, so a caller that passes an explicit array and later
     * changes it alters the query.
     */
    private final String[] names;

    public MultiNameRequest(String... names) {
        super(UsersResponse.class);
        this.names = names;
    }

    @Override
    public UsersResponse loadDataFromNetwork() throws Exception {

        UsersResponse usersResponse = new UsersResponse();
        usersResponse.setUsers(UBIApplication.getDatabase().getUsers(names));

        return usersResponse;
    }


}
