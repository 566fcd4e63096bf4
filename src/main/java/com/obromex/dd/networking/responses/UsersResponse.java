/*
 * Accepts either a "users" list or a single "user" object.
 */
package com.obromex.dd.networking.responses;

import com.obromex.dd.networking.JsonPayload;
import com.obromex.dd.networking.model.User;

import java.util.ArrayList;

import org.json.JSONObject;

public class UsersResponse extends BaseResponse {

    private User user;
    private ArrayList<User> users = new ArrayList<>();

    /**
     * Without "users", get("user") throws a JSONException if that key is also missing. The object
     * is turned back into text for User.fromJsonString. The list starts empty, so getUsers returns
     * a list until it is replaced.
     */
    public void parse(String json) throws Exception {
        JSONObject jsonObject = new JsonPayload(json);
        if (jsonObject.has("users")) {
            users = User.parseUsers(json);
        } else {
            user = User.fromJsonString(jsonObject.get("user").toString());
        }
    }

    public ArrayList<User> getUsers() {
        return users;
    }

    public User getUser() {
        return user;
    }

    public void setUsers(ArrayList<User> users) {
        this.users = users;
    }
}
