/*
 * Reads the device's last known location and posts it, with the signed-in user name, to the
 * server. When the answer is not a success, it tells the user with a toast. refresh is the only
 * entry point. It first makes sure a location permission is held, then prefers the GPS fix over
 * the network one. It hands the form-encoded values to a WebService POST, whose listener runs on
 * the main thread.
 */
package com.obvelix.activities;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;

import com.obvelix.utils.ObvelixSession;
import com.obvelix.utils.WebService;

import org.json.JSONException;
import org.json.JSONObject;

/** Sends the device's last known location for the signed-in unit to the app's server. */
public class BackgroundService {

    /**
     * Serves as the Context for permissions, system services, dialogs and toasts, so it must be a
     * live activity both when refresh runs and when the request's callbacks arrive.
     */
    private final Activity activity;

    public BackgroundService(Activity activity) {
        this.activity = activity;
    }

    public void refresh() {
        // Either permission is enough, and both are requested only when both are missing. In that
        // case this call sends nothing, so refresh has to be called again once the user grants
        // one.
        if (ActivityCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(activity, new String[]{
                    Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION}, 1);
            return;
        }
        LocationManager manager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        // GPS is tried first, and the network provider only when GPS has no cached fix; neither
        // call waits for a new fix.
        Location location = manager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
        if (location == null) {
            location = manager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
        }
        // When neither provider has a cached fix, the user is told and no request is made.
        if (location == null) {
            new AlertDialog.Builder(activity)
                    .setTitle("Location")
                    .setMessage("Your location is not known yet. Turn on location and try again.")
                    .setPositiveButton("Ok", null)
                    .show();
            return;
        }

        // The user name is percent-encoded, while latitude and longitude use the default double
        // text, e.g. 40.7484 and -73.9857 give lat=40.7484&lng=-73.9857.
        String params = "username=" + Uri.encode(ObvelixSession.getInstance(activity).getUserName())
                + "&lat=" + location.getLatitude() + "&lng=" + location.getLongitude();
        WebService webService = new WebService("http://api.example/updateuserlocation_android.php", params, 1);
        webService.result(new WebService.WebServiceInterface<String, String>() {
            @Override
            public void success(String response) {
                try {
                    // Only a JSON body whose success field is the string "1" counts as success. A
                    // missing field reads as "" through optString and an unparsable body ends in
                    // the catch; both show Error.
                    if (!new JSONObject(response).optString("success").equals("1")) {
                        Toast.makeText(activity, "Error", Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    Toast.makeText(activity, "Error", Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void error(String error) {
                Toast.makeText(activity, "Error", Toast.LENGTH_SHORT).show();
            }
        });
        // Method 1 makes this a form POST; the request runs off the main thread, so refresh
        // returns at once.
        webService.execute();
    }
}
