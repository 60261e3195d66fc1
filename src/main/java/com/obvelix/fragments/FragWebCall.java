package com.obvelix.fragments;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Base64;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.obvelix.R;
import com.obvelix.activities.MainActivity;
import com.obvelix.others.Internet;
import com.obvelix.utils.ObvelixSession;
import com.obvelix.utils.WebService;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.RequestConfiguration;

import java.io.IOException;
import java.io.InputStream;
import java.net.URLEncoder;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONObject;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class FragWebCall extends Fragment {
    private WebView mWebView;
    private MainActivity mMainActivity;
    private SwipeRefreshLayout mRefreshLayout;
    private AdView mAdView;
    private ProgressBar progbar;
    /**
     * Drives the one-minute reload loop; onDestroy clears its queue so no reload runs after the
     * fragment is gone.
     */
    private final Handler handler = new Handler();

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host must be a MainActivity, or this cast throws; the fragment takes its toolbar
        // buttons from that activity.
        mMainActivity = (MainActivity) context;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Removes the self-reposting reload Runnable before the toolbar buttons are hidden again.
        handler.removeCallbacksAndMessages(null);
        mMainActivity.setLeftBarImage(View.GONE);
        mMainActivity.setRightBarImage(View.GONE);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.webview, container, false);

        // MainActivity returns the toolbar button it made visible; the left one steps back in
        // WebView history and the right one triggers a manual reload.
        ImageButton buttonLeft = mMainActivity.setLeftBarImage(View.VISIBLE);
        buttonLeft.setImageResource(R.mipmap.ic_action_previous_item);

        ImageButton btnRefresh = mMainActivity.setRightBarImage(View.VISIBLE);
        btnRefresh.setImageResource(R.mipmap.ic_action_refresh);

        mRefreshLayout = view.findViewById(R.id.swipe_refresh_layout);
        mWebView = view.findViewById(R.id.webView1);
        progbar = view.findViewById(R.id.progressBar1);

        // JavaScript must stay enabled, because onPageFinished injects a script and calls linkify
        // through javascript: URLs.
        mWebView.setWebViewClient(new MyWebViewClient());
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.getSettings().setAllowContentAccess(true);
        mWebView.getSettings().setLoadWithOverviewMode(true);
        mWebView.getSettings().setDomStorageEnabled(true);

        Bundle bundle = getArguments();
        ObvelixSession.getInstance(mMainActivity);

        // Only a Type of "calls" loads at once; any other value leaves the view empty until the
        // first timer tick a minute later.
        if (bundle != null) {
            if(bundle.get("Type").toString().equals("calls"))
            {
                reload();
            }
        }

        // The Runnable posts itself again after each reload, which gives one reload every 60000 ms
        // until onDestroy clears the handler.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                reload();

                handler.postDelayed( this, 1000 * 60 /* 1min delay */);
            }
        }, 1000 * 60);

        btnRefresh.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                reload();
            }
        });

        buttonLeft.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (mWebView.canGoBack()) {
                    mWebView.goBack();
                }
            }
        });


        mRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {

            @Override
            public void onRefresh() {
                // The spinner is turned off in onPageFinished, or in runUI when the fetch returns
                // no HTML.
                mRefreshLayout.setRefreshing(true);
                reload();
            }

        });

        // Registers the listed id as a test device before the first ad request, so ads on that
        // device are served as test ads.
        RequestConfiguration configuration =
                new RequestConfiguration.Builder()
                        .setTestDeviceIds(Arrays.asList("B13A44D215681073931E278DEC57E27E"))
                        .build();
        MobileAds.setRequestConfiguration(configuration);

        mAdView = view.findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        mAdView.loadAd(adRequest);

        // Every callback is empty, so ad events never change the fragment's state.
        mAdView.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded(){
            }

            @Override
            public void onAdFailedToLoad(LoadAdError adError) {
            }

            @Override
            public void onAdOpened() {
            }

            @Override
            public void onAdClicked() {
            }

            @Override
            public void onAdClosed() {
            }
        });

        return view;
    }

    private void reload()
    {
        // When offline, reload returns without a fetch, a progress bar or a message.
        boolean isInternetAvailable = Internet.getInstance().internetConnectivity(mMainActivity);

        if (!isInternetAvailable)
            return;

            progbar.setVisibility(View.VISIBLE);
            // Each call starts a new task, so a timer tick and a button press can overlap, and
            // each finished task reloads the WebView.
            new JsoupAsyncTask().execute();


    }

    private class MyWebViewClient extends WebViewClient {

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon)
        {
            super.onPageStarted(view, url, favicon);
            progbar.setVisibility(View.VISIBLE);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Set when the link was handled by the app; the calls page is then reloaded
            boolean reloadWebView = false;

            if (url.startsWith("wtai:") || url.startsWith("tel:")) {
                String strTel = url.replace("wtai://wp/mc;", "tel:");
                strTel = strTel.replace("tel:", "");

                // A number that fails Patterns.PHONE is dropped, and no navigation happens because
                // the method still returns true.
                if (Patterns.PHONE.matcher(strTel).matches()) {

                    strTel = "tel:" + strTel;
                    if (!mMainActivity.getPackageManager().hasSystemFeature(
                            PackageManager.FEATURE_TELEPHONY)) {
                        Toast.makeText(mMainActivity,
                                "Call facility not available on Your Device",
                                Toast.LENGTH_SHORT).show();
                    } else {
                        // ACTION_DIAL only opens the dialer with the number filled in; the user
                        // still has to place the call.
                        Intent intent = new Intent(Intent.ACTION_DIAL);
                        intent.setData(Uri.parse(strTel));
                        startActivity(intent);
                        reloadWebView = true;
                    }
                }
            }
            else if (url.contains("hello://")) {
                reloadWebView = true;
                String address = url.replace("hello://", "");
                showMapAlert(address);
            }
            else if (url.equalsIgnoreCase("https://dispatch.example/opencalls/default.asp") ) {
                reloadWebView = true;
                reload();
            } else {
                // Any other URL loads in this same WebView, so navigation never leaves the app's
                // browser.
                view.loadUrl(url);
            }

            if (reloadWebView)
            {
                reload();
            }
            // Returning true tells the WebView the URL is handled here, so it does not load the
            // URL itself as well.
            return true;
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            // After every page load, the page's first link is removed when its href equals the
            // given download link.
            view.loadUrl("javascript:var link = document.links[0]; var x = link.href;if(x == 'http://sip.example/calls/OpenCalls.jad'){link.parentNode.removeChild(link);}");
            injectJS();
            // Calls linkify after 500 ms, after the script injected just above has been appended
            // to the head.
            view.loadUrl("javascript:setTimeout(linkify, 500)");
            progbar.setVisibility(View.GONE);
            // Stops the swipe spinner started in onRefresh, now that a page has finished loading.
            mRefreshLayout.setRefreshing(false);
        }

        private void injectJS()
        {
            try {
                InputStream inputStream = mMainActivity.getAssets().open("jscript.js");
                // The asset is read into a buffer sized by available() with a single read call.
                byte[] buffer = new byte[inputStream.available()];
                inputStream.read(buffer);
                inputStream.close();
                // NO_WRAP keeps the Base64 text on one line, so quotes or newlines in the script
                // cannot break the single-quoted string in the javascript: URL; atob decodes it in
                // the page.
                String encoded = Base64.encodeToString(buffer, Base64.NO_WRAP);
                mWebView.loadUrl("javascript:(function() {" +
                            "var parent = document.getElementsByTagName('head').item(0);" +
                            "var script = document.createElement('script');" +
                            "script.type = 'text/javascript';" +
                    // Tell the browser to BASE64-decode the string into the script
                            "script.innerHTML = window.atob('" + encoded + "');" +
                            "parent.appendChild(script)" +
                            "})()");
            } catch (Exception e) {
                // A failure to read the asset is only logged, and the page stays without the
                // script.
                e.printStackTrace();
            }
        }
    }

    private void openGoogleMap(String latitude, String longitude)
    {
        // The coordinates are used both as the map centre and as the query, so the map shows a pin
        // at that point; setClassName sends the intent straight to the Google Maps activity.
        Intent intent = new Intent(Intent.ACTION_VIEW,
                Uri.parse("geo:" +latitude+","+longitude+"?q="+latitude+","+longitude));
        intent.setClassName("com.google.android.apps.maps", "com.google.android.maps.MapsActivity");
        startActivity(intent);
    }
    private void openWazeMap(String latitude, String longitude)
    {
        try
        {
            // The Waze deep link is tried first; on ActivityNotFoundException the Play Store
            // listing for Waze opens instead.
            String url = "waze://?ll=" + latitude + "," + longitude;

            Intent intent = new Intent( Intent.ACTION_VIEW, Uri.parse( url ) );
            startActivity(intent);
        }
        catch ( ActivityNotFoundException ex  )
        {
            Intent intent =
                    new Intent( Intent.ACTION_VIEW, Uri.parse( "market://details?id=com.waze" ) );
            startActivity(intent);
        }
    }

    private void getAddressDetail(String address, final int type)
    {
        try {
            // Form-encodes the address, so "A B, C" becomes "A+B%2C+C" in the query string.
            String encodedValue = URLEncoder.encode(address, "utf-8");
            String googleURL = "https://maps.google.com/maps/api/geocode/json?" + "address=" + encodedValue + "&sensor=false&region=US&key=" + "YOUR_GOOGLE_MAPS_API_KEY";

            WebService webService = new WebService(googleURL, null, 0);
            webService.result(new WebService.WebServiceInterface<String, String>() {
                @Override
                public void success(String s) {
                    try{
                        // Only the first result is used: its geometry.location lat and lng are
                        // read as strings, and an empty results array makes getJSONObject(0)
                        // throw, which shows the "Error" toast.
                        JSONArray results = new JSONObject(s).getJSONArray("results");
                        if (results != null)
                        {
                            JSONObject objRes = results.getJSONObject(0);
                            JSONObject objGeom = (JSONObject) objRes.get("geometry");
                            JSONObject objLocation = (JSONObject) objGeom.get("location");

                            String lat = objLocation.optString("lat");
                            String lng = objLocation.optString("lng");
                            // The map intent is started through runOnUiThread.
                            mMainActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // Type 0 comes from the "Google Map" button; any other value
                                    // opens Waze.
                                    if (type == 0)
                                    {
                                        openGoogleMap(lat, lng);
                                    }
                                    else{
                                        openWazeMap(lat, lng);
                                    }
                                }
                            });
                        }
                    }catch (Exception e){
                        Toast.makeText(mMainActivity, "Error", Toast.LENGTH_SHORT).show();
                    }
                    // The raw response is printed whether or not parsing succeeded.
                    System.out.println(s);
                }

                // Failed geocoding requests are ignored, so the user gets no message.
                @Override
                public void error(String s) {
                }
            });
            webService.execute();
        }catch (Exception e){}
    }

    /**
     * The positive button passes type 0 to getAddressDetail and the negative button passes type 1.
     */
    private void showMapAlert(final String address)
    {
        ObvelixSession.getInstance(mMainActivity);

        AlertDialog.Builder builder = new AlertDialog.Builder(mMainActivity);

        builder.setTitle("Select any Map");
        builder.setCancelable(true);
        builder.setPositiveButton("Google Map", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                getAddressDetail(address, 0);
            }
        });
        builder.setNegativeButton("Waze Map", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                getAddressDetail(address, 1);
            }
        });

        builder.show();
    }

    /**
     * Runs on the UI thread from onPostExecute; a null or empty html means the fetch failed,
     * because an IOException leaves htmlString null.
     */
    private void runUI(String html)
    {
        progbar.setVisibility(View.GONE);
        if (html != null && html.length() > 0) {
            ObvelixSession session = ObvelixSession.getInstance(mMainActivity);
            // The fetched page URL is used as the base URL, so relative links in the HTML resolve
            // against the open-calls site.
            String url = "https://dispatch.example/opencalls/opencalls.asp?Unit=" + session.getUserName() + "&Password=" + session.getPassword() + "&Submit1=Submit";
            mWebView.loadDataWithBaseURL(url, html, "text/html; charset=UTF-8", null,  null);
        } else {
            // onPageFinished will not run on this path, so the swipe spinner has to be stopped
            // here.
            mRefreshLayout.setRefreshing(false);
            Toast.makeText(mMainActivity, R.string.Internet_Error, Toast.LENGTH_SHORT).show();
        }
    }

    private class JsoupAsyncTask extends AsyncTask<Void, Void, Void>
    {
        /**
         * Each task keeps its own document and HTML string, so overlapping fetches do not share
         * state.
         */
        private Document document;
        private String htmlString;
        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();
        }
        @Override
        protected Void doInBackground(Void... params) {

            ObvelixSession session = ObvelixSession.getInstance(mMainActivity);

            // Session credentials are passed through Uri.encode before they go into the query
            // string.
            String url = "https://dispatch.example/opencalls/opencalls.asp?Unit=" + Uri.encode(session.getUserName()) + "&Password=" + Uri.encode(session.getPassword()) + "&Submit1=Submit";
            try {
                document =  Jsoup.connect(url).get();
                 // Every rewrite below is a plain text replacement on this serialized HTML, not on
                 // the DOM.
                 htmlString = document.html();

                // Turn the addresses of recent calls into hello:// links that open a map
                Elements cells = document.select("td");
                // The flag is set once a cell reads exactly the recent-calls heading, and it stays
                // set, so only that cell and the cells after it in document order are parsed.
                boolean isRecentCallsFound = false;
                for (Element cell: cells
                     ) {
                    String strText = cell.text();
                    if (strText.equalsIgnoreCase("RECENT CALLS (Last 15 minutes)")) {
                        isRecentCallsFound = true;
                    }
                    // The address is cut out of the cell text: "T @ A B (C) - D" keeps what
                    // follows "@" and drops "@ " to give "A B (C) - D", is cut at "-" to give "A B
                    // (C) ", and is cut at "(" and trimmed to give "A B".
                    if (strText.contains("@")  && isRecentCallsFound) {
                        int index = strText.indexOf("@");
                        String newString = strText.substring(index);
                        newString = newString.replace("@ ", "");
                        // Cells with no "-" after the "@" are skipped, because the address end
                        // cannot be found.
                        if (!newString.contains("-") )
                        {
                            continue;
                        }
                        int index1 = newString.indexOf("-");
                        newString = newString.substring(0, index1);
                        // When a "[" comes before the "-", the text is cut there; this branch only
                        // tells the M: marker apart and uses the default suffix for everything
                        // else.
                        if (newString.contains("[") )
                        {
                            int index2 = newString.indexOf("[");
                            newString = newString.substring(0, index2);

                            if (newString.contains("(") )
                            {
                                int index3 = newString.indexOf("(");
                                newString = newString.substring(0, index3);
                                // The possessive pattern removes any trailing whitespace left
                                // before the cut point.
                                newString = newString.replaceFirst("\\s++$", "");
                            }

                            if (strText.contains("M:"))
                                htmlString = htmlString.replace(newString, "<a href='hello://" + newString + ", Manhattan, New York'>" + newString + "</a>");
                            else  htmlString = htmlString.replace(newString, "<a href='hello://" + newString + ", Brooklyn, New York'>" + newString + "</a>");

                            // Skips the marker chain below, which already ran its own suffix
                            // choice for this cell.
                            continue;
                        }
                        if (newString.contains("(") )
                        {
                            int index2 = newString.indexOf("(");
                            newString = newString.substring(0, index2);
                            newString = newString.replaceFirst("\\s++$", "");
                        }

                        // The area suffix comes from the first marker found in the order M:, C:,
                        // B:, W:, F:; F: and cells with no marker get the same suffix.
                        if (strText.contains("M:"))
                            htmlString = htmlString.replace(newString, "<a href='hello://" + newString + ", Manhattan, New York'>" + newString + "</a>");
                        else if (strText.contains("C:"))
                            htmlString = htmlString.replace(newString, "<a href='hello://" + newString + ", Catskills, New York'>" + newString + "</a>");
                                else if (strText.contains("B:"))
                            htmlString = htmlString.replace(newString, "<a href='hello://" + newString + ", Borough, New York'>" + newString + "</a>");
                               else if (strText.contains("W:"))
                            htmlString = htmlString.replace(newString, "<a href='hello://" + newString + ", Williamsburg, New York'>" + newString + "</a>");
                              else if (strText.contains("F:"))
                            htmlString = htmlString.replace(newString, "<a href='hello://" + newString + ", Brooklyn, New York'>" + newString + "</a>");
                        else  htmlString = htmlString.replace(newString, "<a href='hello://" + newString + ", Brooklyn, New York'>" + newString + "</a>");

                    }
                }
            } catch (IOException e) {
                // The error is only logged; if connect failed, htmlString is still null, and runUI
                // shows the internet-error toast.
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // Runs on the UI thread, where runUI can touch the views.
            runUI(htmlString);

        }
    }
}
