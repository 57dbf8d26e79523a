package com.eldaren.myflightinfo;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.provider.CalendarContract;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.CookieManager;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.Toast;

import com.google.firebase.iid.FirebaseInstanceId;

import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/*
The main activity, loads the main webpage, finds the next flight with airlines numbers in its name and sends the flightnumber to the webpage
 */

public class MainActivity extends AppCompatActivity {

    private final int REQUEST_PERMISSION_CALENDAR = 0;

    private WebView mWebView;
    private Menu menu_main; //Referece to menu object to enable animation of refresh button
    String versionCode;

    public SharedPreferences pref;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // Get a reference to the shared preferences object
        pref = getApplicationContext().getSharedPreferences("myflightinfo", Context.MODE_PRIVATE);

        // Set Toolbar
        Toolbar myToolbar = findViewById(R.id.my_toolbar);
        setSupportActionBar(myToolbar);

        // Custom icon on navigation drawer menu
        myToolbar.setNavigationIcon(R.drawable.icon_plane);

        //Version code and instance id are sent to the remote server
        String iid = FirebaseInstanceId.getInstance().getId();
        versionCode = "&version=" + String.valueOf(158) + "&userID=" + iid;
        Log.d("versie", "version " + versionCode);

        mWebView = findViewById(R.id.activity_main_webview);
        mWebView.setWebViewClient(new WebViewClient() { //Modified webviewclient, responds to webpage loading
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                try { //try-catch because the menu may not exist yet
                    LayoutInflater inflater = (LayoutInflater) getSystemService
                            (Context.LAYOUT_INFLATER_SERVICE);
                    ImageView iv = (ImageView) inflater.inflate(R.layout.refresh_action_view, null);

                    Animation rotation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.clockwise_rotation);
                    rotation.setRepeatCount(Animation.INFINITE);
                    iv.startAnimation(rotation);

                    MenuItem refreshItem = menu_main.findItem(R.id.menu_refresh);
                    if (refreshItem.getActionView() == null) {
                        refreshItem.setActionView(iv);
                    }
                } catch (NullPointerException e) {

                }
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                //On finished remove the animation from the refresh button, to indicate loading is finished
                try { //try-catch because the menu may not exist yet
                    MenuItem refItem = menu_main.findItem(R.id.menu_refresh);
                    if (refItem.getActionView() != null) {
                        refItem.getActionView().clearAnimation();
                    }
                    refItem.setActionView(null);
                } catch (NullPointerException e) {

                }
                if (view.getUrl().contains("flightnumber=&")) {
                    findFlightnumber();
                }
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                //handle error
                if (!request.isForMainFrame()) { //only an error of the page itself, not of an image or script in it
                    return;
                }
                Toast msg = Toast.makeText(getApplicationContext(), "Error loading info", Toast.LENGTH_LONG);
                msg.show();
                String summary = "<html><body style=\"background-color: black;color: #f0f0f0;\">Unable to load info. Do you have an internet connection?</body></html>";
                mWebView.loadData(summary, "text/html", null); //Show errormessage and maintain black background
            }
        });
        mWebView.setBackgroundColor(Color.BLACK);
        WebSettings webSettings = mWebView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);
        // Fix 3rd party cookies rejection
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.setAcceptThirdPartyCookies(mWebView, true);

        // Load default settings from resources
        Resources res = getResources();
        boolean lt = pref.getBoolean("LT", res.getBoolean(R.bool.lt_setting));
        boolean weather = pref.getBoolean("weather", res.getBoolean(R.bool.weather_setting));
        boolean radar = pref.getBoolean("radar", res.getBoolean(R.bool.radar_setting));

        // Load first page with the current settings
        mWebView.loadUrl("https://flightinfo.example/myflightinfo/?"
                + "timedisplay=" + ((lt)? 1:0)
                + "&weather=" + ((weather)? 1:0)
                + "&radar=" + ((radar)? 1:0)
                + versionCode);

        // Check if new flights need uploading
        findFlightnumber();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.mainmenu, menu);  //Load menu
        menu_main = menu; //get a reference to the object for later editing
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        //Determine what happens when an item from menu is clicked
        boolean handled = false;
        int id = item.getItemId();

        if (id == R.id.menu_refresh) {
            handled = true;
            findFlightnumber();
        }
        else if (id == R.id.menu_settings) {
            handled = true;
            Intent intent = new Intent(this, SettingsActivity.class);
            startActivity(intent);
        }
        else if (id == R.id.menu_info) {
            handled = true;
            Intent intent = new Intent(this, InfoActivity.class);
            startActivity(intent);
        } else {
            handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    @Override
    public void onResume() {
        super.onResume();
        if (menu_main != null) {
            findFlightnumber();
        }
    }

    public void findFlightnumber() {
        Log.d("TEST", mWebView.getUrl());
        //Check if this webpage contains a flightnumber
        Pattern pattern = Pattern.compile("flightnumber=[0-9]{3,4}"); //Pattern airline flightnumbers are 3-4 digits long
        Matcher matcher = pattern.matcher(mWebView.getUrl());

        //Action depends on if this webpage contains a flightnumber and if we have permission to read the calendar
        if ((!(mWebView.getUrl().contains("timestamp=1"))) && (matcher.find())) { //If webpage contains a flightnumber and no timestamp, load flightnumber page
            // Load correct settings from preferences, or ressource if no shared preferences are found
            Resources res = getResources(); //To load defaults from resource
            boolean lt = pref.getBoolean("LT", res.getBoolean(R.bool.lt_setting));
            boolean weather = pref.getBoolean("weather", res.getBoolean(R.bool.weather_setting));
            boolean radar = pref.getBoolean("radar", res.getBoolean(R.bool.radar_setting));

            mWebView.loadUrl("https://flightinfo.example/myflightinfo?" + matcher.group(0) //add found flightnumber
                    + versionCode
                    + "&timedisplay=" + ((lt)? 1:0)
                    + "&weather=" + ((weather)? 1:0)
                    + "&radar=" + ((radar)? 1:0));
        }
        else {
            if (checkSelfPermission(android.Manifest.permission.READ_CALENDAR) != PackageManager.PERMISSION_GRANTED && per < 2) {
                requestPermissions(new String[]{android.Manifest.permission.READ_CALENDAR}, REQUEST_PERMISSION_CALENDAR);
            } else {
                if(checkSelfPermission(android.Manifest.permission.READ_CALENDAR) == PackageManager.PERMISSION_GRANTED) {
                    per = 1;
                    Log.d("Permissions", "With permission");
                    ContentResolver cr = getContentResolver();
                    Uri.Builder eventsUriBuilder = CalendarContract.Instances.CONTENT_URI
                            .buildUpon();

                    //ID of calendar in settings
                    long saved = pref.getLong("cal", 1);

                    //Check for events starting 3 hours ago, and 4 weeks (28 days) in future
                    long beginTime = System.currentTimeMillis() - 10800000;
                    long endTime = System.currentTimeMillis() + 1209600000L * 2;

                    //Time frame to check for events
                    ContentUris.appendId(eventsUriBuilder, beginTime);
                    ContentUris.appendId(eventsUriBuilder, endTime);

                    Uri eventUri = eventsUriBuilder.build();
                    String selection = "((calendar_id = ?))";
                    String[] selectionArgs = new String[]{""+saved};

                    Log.d("test", String.valueOf(saved));

                    Cursor cur = cr.query(eventUri, EVENT_PROJECTION, selection, selectionArgs, "begin ASC");
                    //Pattern airline flightnumbers are 3-4 digits long and preceded by airline code KL
                    Pattern p = Pattern.compile("KL[0-9]{3,4}");

                    while (cur.moveToNext()) {
                        String titel = cur.isNull(0) ? "" : cur.getString(0); //an event may have no title
                        Log.d("test", titel);

                        //Check next flights for a flightnumber (ex. "KL1791")
                        nextFlightStart = cur.getLong(2);
                        if(nextFlightStart >= beginTime) {
                            Matcher m = p.matcher(titel);
                            if (m.find()) {
                                //If event contains an airline number opens it and stops to loop through events
                                nextFlight = m.group(0).substring(2); //Get part with flightnumber
                                Log.d("deze", "Titel: " + nextFlight + " Start: " + nextFlightStart);
                                Resources res = getResources(); //To load defaults from resource
                                boolean lt = pref.getBoolean("LT", res.getBoolean(R.bool.lt_setting));
                                boolean weather = pref.getBoolean("weather", res.getBoolean(R.bool.weather_setting));
                                boolean radar = pref.getBoolean("radar", res.getBoolean(R.bool.radar_setting));
                                String url = "https://flightinfo.example/myflightinfo?flightnumber=" + nextFlight
                                        + "&timestamp=" + nextFlightStart/1000
                                        + versionCode
                                        + "&timedisplay=" + ((lt)? 1:0)
                                        + "&weather=" + ((weather)? 1:0)
                                        + "&radar=" + ((radar)? 1:0);
                                mWebView.loadUrl(url); //Open next flight
                                break;
                            }
                        }
                    }
                    cur.close();
                }
                else {
                    Log.d("Permissions", "No permission");
                }

                //Push Token update, if needed
                boolean pushData = pref.getBoolean("push", true);
                if(pushData){
                    //Get current push token and renew if neccessary
                    String registration_id = pref.getString("pushToken", "");
                    if(registration_id.equals("")){
                        String refreshedToken = FirebaseInstanceId.getInstance().getToken();
                        if(refreshedToken != null) {
                            Log.d("push", "Refreshed token received");
                            SharedPreferences.Editor editor = pref.edit();
                            editor.putString("pushToken", refreshedToken);
                            editor.apply();
                        }
                    }
                    if(!pref.getString("pushToken", "").equals("")) {

                        // get a connectivity manager to check connection
                        ConnectivityManager connMgr =
                                (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);

                        // get network information for the active connection
                        NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();

                        // check whether there is a network connection to use
                        if (networkInfo != null && networkInfo.isConnected()) {
                            UploadFlights uploader = new UploadFlights();
                            uploader.execute(getApplicationContext());
                        } // if (networkInfo != null && networkInfo.isConnected()) {
                    }
                } else { //Als push notis geweigerd is maar wel push token bestaat, verwijder push token
                    String registration_id = pref.getString("pushToken", "");
                    if (!registration_id.equals("")) {

                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    FirebaseInstanceId.getInstance().deleteInstanceId();
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                            }
                        }).start();

                        SharedPreferences.Editor editor = pref.edit();
                        editor.putString("pushToken", "");
                        editor.apply();
                    }
                }
            }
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
                findFlightnumber();
            }

        }
    }

    private int per = 0;
    String[] EVENT_PROJECTION = new String[] {
            CalendarContract.Instances.TITLE,
            CalendarContract.Instances.EVENT_LOCATION,
            CalendarContract.Instances.BEGIN,
            CalendarContract.Instances.END,
            CalendarContract.Instances.ALL_DAY,
    };

    String nextFlight = "";
    Long nextFlightStart = Long.valueOf(0);

}
