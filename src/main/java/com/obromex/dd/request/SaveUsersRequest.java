/*
 * A RoboSpice request that writes a list of users to the database and returns "success" once the
 * save completes.
 */
package com.obromex.dd.request;

import com.obromex.dd.UBIApplication;
import com.obromex.dd.networking.model.User;
import com.octo.android.robospice.request.SpiceRequest;

import java.util.ArrayList;

public class SaveUsersRequest extends SpiceRequest {

    private final ArrayList<User> users;

    public SaveUsersRequest(ArrayList<User> users) {
        super(String.class);
        this.users = users;
    }

    @Override
    public Object loadDataFromNetwork() throws Exception {
        return execute();
    }

    public String execute() throws Exception {
        // The list is passed as given at construction.
        UBIApplication.getDatabase().saveUsers(users, true);
        return "success";
    }
}
