/*
 * Builds the map written as a user's record: the email comes from the Firebase user given to the
 * constructor, the names are set afterwards, and the three notification flags are written as false
 * whatever else was set.
 */
package com.dortafen.snappetize.datamodels;

import com.google.firebase.auth.FirebaseUser;

import java.util.HashMap;
import java.util.Map;

/**
 * The users/<uid> record. A new record starts with every notification flag off.
 */
public class SnapUser {

    private String email;
    private String firstName;
    private String lastName;

    public SnapUser(FirebaseUser firebaseUser) {
        email = firebaseUser.getEmail();
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    /**
     * A name not set before this call goes into the map as null.
     */
    public Map<String, Object> toMapUser() {
        Map<String, Object> map = new HashMap<>();
        map.put("email", email);
        map.put("first_name", firstName);
        map.put("last_name", lastName);
        map.put("has_email_notif", false);
        map.put("has_sms_notif", false);
        map.put("has_push_notif", false);
        return map;
    }
}
