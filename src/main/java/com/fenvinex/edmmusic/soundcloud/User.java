package com.fenvinex.edmmusic.soundcloud;

import org.json.JSONObject;

/**
 * A track's author, read from the "user" object of the API's track JSON.
 */
public class User {
    private String userName;

    public User(JSONObject json) {
        userName = json.optString("username");
    }

    public String getUserName() {
        return userName;
    }
}
