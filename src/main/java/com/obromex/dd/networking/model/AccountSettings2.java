/*
 * Holds four account options read from a JSON object and can copy them into the app's default
 * shared preferences. fromJson and saveToPreferences use the same key strings, so a value read
 * from "trip_deletion" is stored under "trip_deletion" too. The object keeps no link to the
 * preferences; the copy happens only when saveToPreferences is called.
 */
package com.obromex.dd.networking.model;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.obromex.dd.UBIApplication;

import java.io.Serializable;

import org.json.JSONObject;

public class AccountSettings2 implements Serializable {

    private boolean accountOrderCreate;
    private boolean tripNotesEnabled;
    private boolean tripDeletion;
    private String accountOrderCreateLink;

    public AccountSettings2(boolean accountOrderCreate,
                            boolean tripNotesEnabled,
                            boolean tripDeletion,
                            String accountOrderCreateLink) {
        this.accountOrderCreate = accountOrderCreate;
        this.tripNotesEnabled = tripNotesEnabled;
        this.tripDeletion = tripDeletion;
        this.accountOrderCreateLink = accountOrderCreateLink;
    }

    public boolean isAccountOrderCreate() {
        return accountOrderCreate;
    }

    public boolean isTripNotesEnabled() {
        return tripNotesEnabled;
    }

    public boolean isTripDeletion() {
        return tripDeletion;
    }

    public String getAccountOrderCreateLink() {
        return accountOrderCreateLink;
    }

    /**
     * Missing keys give defaults rather than exceptions: optBoolean yields false for an absent or
     * non-boolean value and optString yields an empty string, so {} produces all false and an
     * empty link.
     */
    public static AccountSettings2 fromJson(JSONObject jObj) {
        return new AccountSettings2(jObj.optBoolean("account_order_create"),
                jObj.optBoolean("trip_notes_enabled"),
                jObj.optBoolean("trip_deletion"),
                jObj.optString("account_order_create_link"));
    }

    /**
     * Reads the four getters and writes them through one editor; apply() commits asynchronously,
     * so the values are visible in memory at once but not necessarily on disk when this returns.
     */
    public static void saveToPreferences(AccountSettings2 accountSettings2) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(UBIApplication.getAppContext()).edit();
        editor.putBoolean("account_order_create", accountSettings2.isAccountOrderCreate());
        editor.putBoolean("trip_notes_enabled", accountSettings2.isTripNotesEnabled());
        editor.putBoolean("trip_deletion", accountSettings2.isTripDeletion());
        editor.putString("account_order_create_link", accountSettings2.getAccountOrderCreateLink());
        editor.apply();
    }
}
