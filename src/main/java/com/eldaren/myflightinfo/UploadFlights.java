/*
 * Collects KL flight numbers and start times from one device calendar, then POSTs them to the
 * app's server with the saved push token and push lead time. doInBackground reads its settings
 * from the "myflightinfo" preferences. It queries calendar instances in a window around now only
 * when READ_CALENDAR is granted. Without that permission it still sends the POST, with empty
 * flight and time lists. Nothing is returned; the outcome is only logged.
 */
package com.eldaren.myflightinfo;

import android.content.ContentUris;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.CalendarContract;
import android.util.Log;

import com.google.firebase.iid.FirebaseInstanceId;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/*
Uploads the flights in the chosen calendar with the push token, so the server can send push messages before each flight
 */

public class UploadFlights extends AsyncTask<Context, Void, Void> {

    @Override
    protected Void doInBackground(Context... contexts) {
        // Only the first context is used, so execute must be given at least one.
        Context context = contexts[0];
        SharedPreferences pref = context.getSharedPreferences("myflightinfo", Context.MODE_PRIVATE);
        String token = pref.getString("pushToken", "");
        // With no saved choice, calendar 1 is queried and the lead time defaults to 90*60 = 5400.
        long saved = pref.getLong("cal", 1);
        int pushtime = pref.getInt("pushtime", 90 * 60);

        String flights = "";
        String times = "";
        if (context.checkSelfPermission(android.Manifest.permission.READ_CALENDAR) == PackageManager.PERMISSION_GRANTED) {
            //Events starting 3 hours ago up to 4 weeks (28 days) in future, as in MainActivity
            Uri.Builder eventsUriBuilder = CalendarContract.Instances.CONTENT_URI.buildUpon();
            ContentUris.appendId(eventsUriBuilder, System.currentTimeMillis() - 10800000);
            // The L suffix matters: 1209600000 * 2 = 2419200000 is past the int range, so the
            // product is computed as a long.
            ContentUris.appendId(eventsUriBuilder, System.currentTimeMillis() + 1209600000L * 2);
            String[] projection = new String[]{CalendarContract.Instances.TITLE, CalendarContract.Instances.BEGIN};

            // Sorting by begin keeps both lists in time order, and the two lists stay paired index
            // by index.
            Cursor cur = context.getContentResolver().query(eventsUriBuilder.build(), projection,
                    "((calendar_id = ?))", new String[]{"" + saved}, "begin ASC");
            //Pattern airline flightnumbers are 3-4 digits long and preceded by airline code KL
            Pattern p = Pattern.compile("KL[0-9]{3,4}");
            while (cur.moveToNext()) {
                Matcher m = p.matcher(cur.isNull(0) ? "" : cur.getString(0)); //an event may have no title
                if (m.find()) {
                    // Only the first match in a title counts; "KL1791 Amsterdam" adds "1791,",
                    // without the KL, so each list ends with a comma.
                    flights += m.group(0).substring(2) + ",";
                    // BEGIN is in milliseconds; dividing by 1000 sends whole seconds.
                    times += cur.getLong(1) / 1000 + ",";
                }
            }
            cur.close();
        }

        String postData = "token=" + token
                + "&pushtime=" + pushtime
                + "&flights=" + flights
                + "&times=" + times;
        try {
            URL url = new URL("https://flightinfo.example/myflightinfo/push.php?version=" + String.valueOf(158)
                    + "&userID=" + FirebaseInstanceId.getInstance().getId());
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            OutputStream out = connection.getOutputStream();
            out.write(postData.getBytes());
            out.close();
            // getResponseCode completes the request and returns the status, which is only logged;
            // the reply body is never read.
            Log.d("push", "Flights uploaded: " + connection.getResponseCode());
            connection.disconnect();
        } catch (IOException e) {
            // A failed connection is logged and dropped, with no retry, and the task still ends
            // normally.
            Log.d("push", "Flights not uploaded: " + e);
        }
        return null;
    }
}
