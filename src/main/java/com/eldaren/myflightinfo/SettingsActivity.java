package com.eldaren.myflightinfo;

import android.content.ContentResolver;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.provider.CalendarContract;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.webkit.ConsoleMessage;
import android.webkit.CookieManager;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.google.firebase.iid.FirebaseInstanceId;

/*
Menu for the settings page, choose which calendar to use, enable push notifications
 */

public class SettingsActivity extends AppCompatActivity {

    WebView mWebView;
    String versionCode;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.settings_activity_layout);

        // Set Toolbar
        Toolbar myToolbar = findViewById(R.id.my_settings_toolbar);
        setSupportActionBar(myToolbar);

        // Set back arrow
        ActionBar actionBar = getSupportActionBar();
        actionBar.setTitle("Settings");
        actionBar.setDisplayHomeAsUpEnabled(true);

        // Get a reference to the shared preferences object
        pref = getApplicationContext().getSharedPreferences("myflightinfo", Context.MODE_PRIVATE);

        //Version code and instance id are sent to the remote server
        String iid = FirebaseInstanceId.getInstance().getId();
        versionCode = "version=" + String.valueOf(158) + "&userID=" + iid;

        // Show webpage
        mWebView = findViewById(R.id.activity_settings_webview);
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.getSettings().setDomStorageEnabled(true);
        // Fix 3rd party cookies rejection
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.setAcceptThirdPartyCookies(mWebView, true);
        mWebView.setWebViewClient(new WebViewClient() {
            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                //handle error
                if (!request.isForMainFrame()) { //only an error of the page itself, not of an image or script in it
                    return;
                }
                Toast msg = Toast.makeText(getApplicationContext(), "Error loading info", Toast.LENGTH_LONG);
                msg.show();
                String summary = "<html><body style=\"background-color: black;color: #f0f0f0;\">Unable to load settings. Do you have an internet connection?</body></html>";
                view.loadData(summary, "text/html", null);
            }

            @Override
            public void onPageFinished(WebView view, String url) {

            }
        });

        mWebView.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onConsoleMessage(ConsoleMessage consoleMessage) { //receives settings from the webview as key=value

                Log.d("deze", consoleMessage.message());
                String[] text = consoleMessage.message().split("=");
                if (text.length < 2) { //not a setting, such as a script error
                    return true;
                }

                SharedPreferences.Editor editor = pref.edit();

                //Special case for calendar ID (takes integer)
                if (!text[0].equals("calendar")) {
                    if (text[0].equals("pushtime")) {
                        editor.putInt("pushtime", Integer.parseInt(text[1])); //save data to sharedpreferences
                    } else {
                        boolean val = false;

                        if (text[1].equals("1")) {
                            val = true;
                            Log.d("deze", text[0] + " " + text[1]);
                        }

                        editor.putBoolean(text[0], val); //save data to sharedpreferences
                    }
                } else {
                    Log.d("deze", text[0] + " " + text[1]);
                    editor.putLong("cal", Long.parseLong(text[1])); //save data to sharedpreferences
                }

                editor.apply();

                return true;
            }
        });

        mWebView.setBackgroundColor(Color.BLACK);
        String summary = "<html><body style=\"background-color: black;color: #f0f0f0;\">Loading...</body></html>";
        mWebView.loadData(summary, "text/html", null);

        loadCal();
    }

    //Get names and databse ids from all calendars on device and send to webpage
    public void loadCal() {
        if (checkSelfPermission(android.Manifest.permission.READ_CALENDAR) != PackageManager.PERMISSION_GRANTED && per < 2) {
            //ask for permission to read calendars
            requestPermissions(new String[]{android.Manifest.permission.READ_CALENDAR}, REQUEST_PERMISSION_CALENDAR);
        } else {
            if(checkSelfPermission(android.Manifest.permission.READ_CALENDAR) == PackageManager.PERMISSION_GRANTED) {
                per = 1;
                ContentResolver cr = getContentResolver();
                Uri uri = CalendarContract.Calendars.CONTENT_URI;
                String selection = "((" + CalendarContract.Calendars.ACCOUNT_TYPE + " = ?))";
                String[] selectionArgs = new String[]{"com.google"}; //account filter, not passed to the query
                Cursor cur = cr.query(uri, CALENDAR_PROJECTION, null, null, null);
                namen = new String[cur.getCount()];
                ids = new long[cur.getCount()];
                namenString = "";
                idsString = "";

                Log.d("deze", "Aantal: " + cur.getCount());

                int index = 0;

                while (cur.moveToNext()) {
                    long calID = 0;
                    String accountName = null;
                    String ownerName = null;
                    String displayName = null;

                    // Get the field values
                    calID = cur.getLong(PROJECTION_ID_INDEX);
                    displayName = cur.getString(PROJECTION_DISPLAY_NAME_INDEX);
                    accountName = cur.getString(PROJECTION_ACCOUNT_NAME_INDEX);
                    ownerName = cur.getString(PROJECTION_OWNER_ACCOUNT_INDEX);

                    namen[index] = displayName;
                    ids[index] = calID;
                    namenString += displayName + ",";
                    idsString += calID + ",";

                    index++;
                }
                cur.close();
            }

            //Load default settings from resource
            Resources res = getResources(); //To load defaults from resource
            boolean lt = pref.getBoolean("LT", res.getBoolean(R.bool.lt_setting));
            boolean weather = pref.getBoolean("weather", res.getBoolean(R.bool.weather_setting));
            boolean push = pref.getBoolean("push", res.getBoolean(R.bool.push_setting));
            int pushtime = pref.getInt("pushtime", 90 * 60);
            long saved = pref.getLong("cal", 1);

            //send calendarlist and user preferences to webpage
            String url = "https://flightinfo.example/myflightinfo/settings.php?" + versionCode;
            String postData = "calendars="
                    + Uri.encode(namenString, ",")
                    + "&ids="
                    + idsString
                    + "&timedisplay=" + ((lt)?1:0)
                    + "&cal=" + saved
                    + "&weather=" + ((weather)?1:0)
                    + "&push=" + ((push)?1:0)
                    + "&pushtime=" + pushtime;

            mWebView.postUrl(url, postData.getBytes());
        }
    }

    //on response calendar permission
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        switch (requestCode) {
            case REQUEST_PERMISSION_CALENDAR: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    per = 1;
                } else {
                    per = 2;
                }
                loadCal();
            }

        }
    }

    // Projection array. Creating indices for this array instead of doing
    // dynamic lookups improves performance.
    public static final String[] CALENDAR_PROJECTION = new String[] {
            CalendarContract.Calendars._ID,                           // 0
            CalendarContract.Calendars.ACCOUNT_NAME,                  // 1
            CalendarContract.Calendars.CALENDAR_DISPLAY_NAME,         // 2
            CalendarContract.Calendars.OWNER_ACCOUNT,                 // 3
    };

    // The indices for the projection array above.
    private static final int PROJECTION_ID_INDEX = 0;
    private static final int PROJECTION_ACCOUNT_NAME_INDEX = 1;
    private static final int PROJECTION_DISPLAY_NAME_INDEX = 2;
    private static final int PROJECTION_OWNER_ACCOUNT_INDEX = 3;

    public SharedPreferences pref;

    private String[] namen;
    private long[] ids;
    private String namenString = "";
    private String idsString = "";

    private final int REQUEST_PERMISSION_CALENDAR = 0;
    private int per = 0;
}
