/*
 * Stores the signed-in unit's name and password, radius, type, device token, default map app and
 * notification flag in one private preferences file named obvelix. Every getter reads the file
 * directly rather than a cached copy. clear removes every key at once.
 */
package com.obvelix.utils;

import android.content.Context;
import android.content.SharedPreferences;

/** The signed-in unit and its settings, kept in SharedPreferences. */
public class ObvelixSession {

    private final SharedPreferences prefs;

    private ObvelixSession(Context context) {
        // The application context is used, so an instance never holds on to the activity it was
        // created from.
        prefs = context.getApplicationContext().getSharedPreferences("obvelix", Context.MODE_PRIVATE);
    }

    /** Every instance reads and writes the same preferences of the application. */
    public static ObvelixSession getInstance(Context context) {
        return new ObvelixSession(context);
    }

    private String get(String key) {
        // A missing key reads as the empty string, never null, which is why callers can test the
        // value with length() > 0.
        return prefs.getString(key, "");
    }

    private void set(String key, String value) {
        // apply updates memory at once and writes to disk in the background, so a get right after
        // a set already sees the new value.
        prefs.edit().putString(key, value).apply();
    }

    public String getUserName() { return get("username"); }
    public void setUserName(String value) { set("username", value); }

    public String getPassword() { return get("password"); }
    public void setPassword(String value) { set("password", value); }

    public String getRadius() { return get("radius"); }
    public void setRadius(String value) { set("radius", value); }

    public String getType() { return get("type"); }
    public void setType(String value) { set("type", value); }

    public String getDeviceToken() { return get("devicetoken"); }
    public void setDeviceToken(String value) { set("devicetoken", value); }

    public String getDefaultMap() { return get("defaultmap"); }
    public void setDefaultMap(String value) { set("defaultmap", value); }

    /**
     * Notifications count as on until a value has been stored.
     */
    public boolean getNotification() { return prefs.getBoolean("notification", true); }
    public void setNotification(boolean value) { prefs.edit().putBoolean("notification", value).apply(); }

    public void clear() {
        prefs.edit().clear().apply();
    }
}
