/*
 * Plots current dispatch calls on a Google map. onCreateView requests the map asynchronously and,
 * when online, shows a blocking progress dialog and starts JsoupAsyncTask, which fetches a call
 * list page using the session's unit name and password and extracts street addresses from its
 * table cells. runUI geocodes each address through WebService, and updateUI adds a red or green
 * marker for it on the UI thread. Tapping a marker's info window opens the stored navigation app,
 * or asks for one when none is stored.
 */
package com.obvelix.fragments;

import android.Manifest;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;

import com.obvelix.R;
import com.obvelix.activities.MainActivity;
import com.obvelix.others.Internet;
import com.obvelix.utils.ObvelixSession;
import com.obvelix.utils.WebService;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class FragMap extends Fragment implements OnMapReadyCallback, View.OnClickListener {
    /**
     * Blocking progress dialog shown while calls load; it is hidden by the first marker added, by
     * any failure, or when nothing was found.
     */
    private ProgressDialog mBar;
    /**
     * Set in onMapReady; the marker, camera and my-location code all use it from then on.
     */
    private GoogleMap  mMap;
    private SupportMapFragment mapFragment;
    private MainActivity mMainActivity ;
    private Document mDocument ;
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The cast makes MainActivity the only valid host; any other host throws
        // ClassCastException here.
        mMainActivity = (MainActivity) context;

    }
    @Override
    public void onDestroy() {
        super.onDestroy();
        ((MainActivity)getActivity()).setRightBarImage(View.GONE);
        // Along with hiding the toolbar button made visible in onCreateView, a still-showing
        // progress dialog is cancelled.
        if(mBar.isShowing())
            mBar.cancel();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.frag_map, container, false);

        // setRightBarImage returns the host's toolbar button; its "right" tag is what onClick
        // matches.
        ImageButton right_btn = ((MainActivity)getActivity()).setRightBarImage(View.VISIBLE);
        right_btn.setImageResource(R.mipmap.ic_action_location_found);
        right_btn.setTag("right");
        right_btn.setOnClickListener(this);

        mapFragment = (SupportMapFragment)getChildFragmentManager().findFragmentById(R.id.map);
        mapFragment.getMapAsync(this);

        mBar = new ProgressDialog(getActivity());
        mBar.setMessage("Please wait...");
        // Not cancelable, so the user cannot dismiss it while the fetch and geocoding run.
        mBar.setCancelable(false);
        if (Internet.getInstance().internetConnectivity(getActivity()))
        {
            mBar.show();
            new JsoupAsyncTask().execute();
        }
        else
        {
            Toast.makeText(getActivity(), R.string.Internet_Error, Toast.LENGTH_SHORT).show();
        }
        return view;
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        mMap = googleMap;

        mMap.getUiSettings().setMyLocationButtonEnabled(true);
        mMap.getUiSettings().setZoomControlsEnabled(true);
        mMap.getUiSettings().setCompassEnabled(true);

        // My-location is turned on only when fine or coarse location is already granted; no
        // permission is requested here.
        if (ActivityCompat.checkSelfPermission(mMainActivity, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(mMainActivity, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        mMap.setMyLocationEnabled(true);
    }

    /**
     * Asks which app to use for the point and stores the answer as the default map, so later taps
     * skip this dialog. It then opens that app at lat,lng.
     */
    private void showMapAlert(final double lat, final double lng) {
        final ObvelixSession session = ObvelixSession.getInstance(getActivity());
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle("Select any Map");
        builder.setCancelable(true);
        builder.setPositiveButton("Google Map",new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {

                session.setDefaultMap("google");
                // The geo URI both centres on and queries the point, and setClassName sends it
                // straight to the Maps activity rather than through a chooser.
                String uri = "geo:" + lat + "," + lng + "?q=" + lat + "," + lng ;
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
                intent.setClassName("com.google.android.apps.maps", "com.google.android.maps.MapsActivity");
                startActivity(intent);
            }
        });

        builder.setNegativeButton("Waze Map", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                session.setDefaultMap("waze");
                try
                {
                    String url = "waze://?ll=" + lat + "," + lng;
                    Intent intent = new Intent( Intent.ACTION_VIEW, Uri.parse( url ) );
                    startActivity( intent );
                }
                catch ( ActivityNotFoundException ex  )
                {
                    Intent intent =
                            new Intent( Intent.ACTION_VIEW, Uri.parse( "market://details?id=com.waze" ) );
                    startActivity(intent);

                }

            }
        });
        builder.show();
    }



    /**
     * Scrapes the call list page off the UI thread and hands the extracted entries, each an
     * address plus "#####" plus the recent flag, to runUI.
     */
    private class JsoupAsyncTask extends AsyncTask<Void, Void, Void>
    {
        private List<String>list;
        /**
         * Set only when the page fetch throws IOException, so onPostExecute can tell a failed
         * fetch from a page with no calls.
         */
        private boolean failed;
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... params)
        {
            ObvelixSession session = ObvelixSession.getInstance(getActivity());
            list = new ArrayList<String>();
            // The credentials are URI-encoded so characters such as & or spaces in them do not
            // break the query string.
            String site = "https://dispatch.example/opencalls/opencalls.asp?Unit=" + Uri.encode(session.getUserName())
                    + "&Password=" + Uri.encode(session.getPassword()) + "&Submit1=Submit";
            try {
                mDocument = Jsoup.connect(site).get();
                Elements cells = mDocument.select("td");
                final String hash = "#####";

                // Cells after the "recent calls" header are flagged with 1
                int recent = 0;
                for (Element cell : cells) {
                    String addres = cell.text();
                    if(addres.equalsIgnoreCase("RECENT CALLS (Last 15 minutes)"))
                    {
                        // Once set, the flag stays 1 for every later cell; cells before the header
                        // keep 0.
                        recent = 1;
                    }
                    // Only cells with "@" followed later by a "-" yield an entry. For "M: FIRE @
                    // 123 Main St - Box 9" the text becomes "@ 123 Main St - Box 9", then "123
                    // Main St - Box 9", then "123 Main St " after the cut at the first "-".
                    if(addres.contains("@"))
                    {
                        addres = addres.substring(addres.indexOf("@"));
                        addres = addres.replace("@ ","");
                        if(addres.contains("-"))
                        {
                            addres = addres.substring(0,addres.indexOf("-"));

                            // A "[" before the dash is cut off too; in this branch only an "M:"
                            // code gives Manhattan, and every other code gives Brooklyn.
                            if(addres.contains("["))
                            {
                                addres = addres.substring(0,addres.indexOf("["));

                                if(cell.text().contains("M:"))
                                {
                                    addres = addres + ", Manhattan, New York";
                                    list.add(addres + hash + recent);
                                }
                                else
                                {
                                    addres = addres + ", Brooklyn, New York";
                                    list.add(addres + hash + recent);
                                }
                            }
                            else
                            {
                                // The area code is searched in the whole cell text in the order
                                // M:, C:, B:, W:, F:, so the first match in that order wins; F:
                                // and a cell with no code both map to Brooklyn. Example: "123 Main
                                // St " with M: before the header becomes "123 Main St , Manhattan,
                                // New York#####0".
                                if(cell.text().contains("M:"))
                                {
                                    addres = addres + ", Manhattan, New York";
                                    list.add(addres + hash + recent);
                                }
                                else if(cell.text().contains("C:"))
                                {
                                    addres = addres + ", Catskills, New York";
                                    list.add(addres + hash + recent);
                                }
                                else if(cell.text().contains("B:"))
                                {
                                    addres = addres + ", Borough, New York";
                                    list.add(addres + hash + recent);
                                }
                                else if(cell.text().contains("W:"))
                                {
                                    addres = addres + ", Williamsburg, New York";
                                    list.add(addres + hash + recent);
                                }

                                else if(cell.text().contains("F:"))
                                {
                                    addres = addres + ", Brooklyn, New York";
                                    list.add(addres + hash + recent);
                                }
                                else
                                {
                                    addres = addres + ", Brooklyn, New York";
                                    list.add(addres + hash + recent);
                                }
                            }

                        }

                    }


                }

            } catch (IOException e) {
                e.printStackTrace();
                // The catch covers only the fetch, so list is still empty when this flag is set.
                failed = true;
            }
            System.out.println("coun..."+list.size());
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // With entries, the dialog stays up until geocoding adds a marker or fails. With none,
            // it is hidden here, and the error toast appears only for a failed fetch, so a page
            // without calls gives no message.
            if(list.size() > 0)
            {
                runUI(list);
            }
            else
            {
                mBar.hide();
                if (failed)
                    Toast.makeText(getActivity(), R.string.Internet_Error, Toast.LENGTH_SHORT).show();
            }
        }
    }


    @Override
    public void onClick(View v) {
        // Toggles the my-location layer from the toolbar button; without a location permission the
        // tap does nothing.
        if(v.getTag().toString().equals("right"))
        {
            if (ActivityCompat.checkSelfPermission(mMainActivity, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(mMainActivity, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                return;
            }
            mMap.setMyLocationEnabled(!mMap.isMyLocationEnabled());
        }
    }

    /**
     * Adds one marker per geocoded call: red when the recent flag is "0", green otherwise. Every
     * call moves the camera to its marker and zooms to level 10, so the view ends on whichever
     * geocode response arrives last.
     */
    private void updateUI(String address,String mLat,String mLng,String recent)
    {
        if(mBar.isShowing())
            mBar.hide();
        if(recent.equalsIgnoreCase("0"))
        {
            mMap.addMarker(new MarkerOptions()
                    .position(new LatLng(Double.parseDouble(mLat), Double.parseDouble(mLng)))
                    .title(address)
                    .icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_RED)));
        }
        else
        {
            mMap.addMarker(new MarkerOptions()
                    .position(new LatLng(Double.parseDouble(mLat), Double.parseDouble(mLng)))
                    .title(address)
                    .icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_GREEN)));
        }

        mMap.moveCamera(CameraUpdateFactory.newLatLng(new LatLng(Double.parseDouble(mLat), Double.parseDouble(mLng))));
        mMap.animateCamera(CameraUpdateFactory.zoomTo(10));

        mMap.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {
            @Override
            public void onInfoWindowClick(Marker arg0) {
                // One listener serves every marker: the point is the tapped marker's, not the last added.
                String mLat = String.valueOf(arg0.getPosition().latitude);
                String mLng = String.valueOf(arg0.getPosition().longitude);
                String defaultMap = ObvelixSession.getInstance(getActivity()).getDefaultMap();
                // With no stored default (an empty string), the choice dialog is shown. "google"
                // opens Maps directly, and any other non-empty value goes to Waze with the same
                // store fallback as showMapAlert.
                if(defaultMap.length() > 0)
                {
                    if(defaultMap.equals("google"))
                    {
                        String uri = "geo:" + mLat + "," + mLng + "?q=" + mLat + "," + mLng ;
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
                        intent.setClassName("com.google.android.apps.maps", "com.google.android.maps.MapsActivity");
                        startActivity(intent);
                    }
                    else
                    {
                        try
                        {
                            String url = "waze://?ll=" + mLat + "," + mLng;
                            Intent intent = new Intent( Intent.ACTION_VIEW, Uri.parse( url ) );
                            startActivity( intent );

                        }
                        catch ( ActivityNotFoundException ex  )
                        {
                            Intent intent =
                                    new Intent( Intent.ACTION_VIEW, Uri.parse( "market://details?id=com.waze" ) );
                            startActivity(intent);
                        }
                    }
                }
                else
                {
                    showMapAlert(Double.parseDouble(mLat), Double.parseDouble(mLng));
                }
            }
        });

    }

    /**
     * Puts a space after an "e" or "E" that follows a space and precedes a digit. For example, "10
     * E42 St" becomes "10 E 42 St" in the pass for i = 4, which matches " E4". After the
     * single-digit passes, the passes for 10 to 40 find nothing left to change.
     */
    private String updateAddres(String s)
    {
        for (int i=0;i<=40;i++)
        {
            s = s.replace(" e"+i," e "+i);
            s = s.replace(" E"+i," E "+i);

        }
        return s;
    }

    /**
     * Each entry is split on "#####" into the address and the recent flag and gets its own
     * WebService request. The spaced address from updateAddres is both the text sent to the
     * geocoder and the marker title.
     */
    private void runUI(List<String>listAdds) {
        for (String s : listAdds)
        {
            try {
                final String colorIndex = s.split("#####")[1];
                s = s.split("#####")[0];
                final String newAddres = updateAddres(s);
                String url = "https://maps.google.com/maps/api/geocode/json?address=" + URLEncoder.encode(newAddres, "utf-8") + "&sensor=false&region=US&key=YOUR_API_KEY";

                WebService webservice = new WebService(url, null, 0);
                webservice.result(new WebService.WebServiceInterface<String, String>() {
                    @Override
                    public void success(String result) {
                        try {
                            JSONObject jobj = new JSONObject(result);
                            JSONArray jArray = jobj.getJSONArray("results");

                            if (jArray != null) {
                                // Only the first geocoding result is used; an empty results array
                                // makes get(0) throw, and the catch below then hides the dialog.
                                JSONObject jObjGeo = (JSONObject) ((JSONObject) jArray.get(0)).get("geometry");
                                JSONObject jObjLocation = (JSONObject) jObjGeo.get("location");

                                final String lat = jObjLocation.optString("lat");
                                final String lng = jObjLocation.optString("lng");

                                // The marker is added through runOnUiThread, since GoogleMap
                                // objects must be used from the main thread.
                                getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        updateUI(newAddres, lat, lng,colorIndex);
                                    }
                                });


                            }
                        } catch (Exception e) {
                            mBar.hide();
                        }
                        System.out.println(result);
                    }

                    @Override
                    public void error(String error) {
                        // A geocoding failure only hides the dialog; that call gets no marker and
                        // no message, and the remaining entries still proceed.
                        mBar.hide();

                    }
                });

                webservice.execute();
            } catch (Exception e)
            {
                mBar.hide();
            }
        }
    }

}
