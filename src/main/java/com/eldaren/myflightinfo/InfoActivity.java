/*
 * Shows an information page in a WebView below a toolbar that has an up arrow. A local
 * "Loading..." page is shown first, and then the remote page is requested with the version string
 * as its query. If the main page fails to load, a toast appears and an inline message replaces it,
 * keeping the black background and light text.
 */
package com.eldaren.myflightinfo;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

/*
Shows app information loaded in a webview
 */

public class InfoActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_info_layout);

        // Set Toolbar
        Toolbar myToolbar = findViewById(R.id.my_info_toolbar);
        setSupportActionBar(myToolbar);
        myToolbar.setTitle("Information");

        // Set back arrow
        ActionBar actionBar = getSupportActionBar();
        // Non-null here only because the toolbar was installed as the action bar earlier.
        actionBar.setDisplayHomeAsUpEnabled(true);

        String versionCode = "versionname=1.5.8";
        WebView mWebView = findViewById(R.id.activity_info_webview);
        // Show error to user if webpage can't be loaded
        mWebView.setWebViewClient(new WebViewClient() {
            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                if (!request.isForMainFrame()) { //only an error of the page itself, not of an image or script in it
                    return;
                }
                Toast msg = Toast.makeText(getApplicationContext(), "Error loading info", Toast.LENGTH_LONG);
                msg.show();
                String summary = "<html><body style=\"background-color: black;color: #f0f0f0;\">Unable to load info. Do you have an internet connection?</body></html>";
                view.loadData(summary, "text/html", null);
            }
        });
        // Keeps the view black before any HTML is rendered, matching the inline pages.
        mWebView.setBackgroundColor(Color.BLACK);
        String summary = "<html><body style=\"background-color: black;color: #f0f0f0;\">Loading...</body></html>";
        mWebView.loadData(summary, "text/html", null);

        // The loaded page replaces the placeholder once it arrives; on failure the client above
        // swaps in the error text.
        mWebView.loadUrl("https://flightinfo.example/myflightinfo/info.php?" + versionCode);
    }
}
