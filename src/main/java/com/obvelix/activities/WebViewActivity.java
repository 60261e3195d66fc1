/*
 * Shows one of three fixed web pages in a WebView, picked by the "type" extra ("one", "two" or
 * "three"), with JavaScript on. A type that matches none of these leaves the view blank.
 * MyWebViewClient keeps link taps inside the same WebView, showing the progress bar when a link is
 * followed and hiding it when the page finishes. Tapping the back text closes the activity.
 */
package com.obvelix.activities;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.obvelix.R;

public class WebViewActivity extends Activity {

    private ProgressBar progbar;

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.web_view_activity);
        WebView webview = findViewById(R.id.webView1);

        progbar = findViewById(R.id.progressBar1);

        TextView backView = findViewById(R.id.tvBack);


        webview.setWebViewClient(new MyWebViewClient());
        webview.getSettings().setJavaScriptEnabled(true);

        Intent intent = getIntent();
        if (intent != null) {
            String type = intent.getStringExtra("type");
            if (type.equals("one")) {
                webview.loadUrl("https://www.geico.com/information/publications/newsletter/2008/jump-start-vehicle/");
            } else if (type.equals("two")) {
                webview.loadUrl("https://www.geico.com/information/publications/newsletter/2009/how-to-change-flat-tire/");
            } else if (type.equals("three")) {
                webview.loadUrl("https://www.geico.com/information/publications/newsletter/2009/check-tire-pressure/");
            }
        }

        backView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                finish();

            }
        });

    }


    private class MyWebViewClient extends WebViewClient {
        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);

        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {

            // The bar is shown only for followed links, not for the first load from onCreate;
            // onPageFinished hides it in both cases.
            progbar.setVisibility(View.VISIBLE);

            view.loadUrl(url);
            // Returning true after loading the URL itself keeps navigation inside this WebView
            // instead of handing it to a browser.
            return true;
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);

            progbar.setVisibility(View.GONE);

        }
    }


}
