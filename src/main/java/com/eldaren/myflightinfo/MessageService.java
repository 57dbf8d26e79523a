package com.eldaren.myflightinfo;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

public class MessageService extends FirebaseMessagingService {
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        // Get a reference to the shared preferences object
        SharedPreferences pref = getApplicationContext().getSharedPreferences("myflightinfo", Context.MODE_PRIVATE);

        //Only act if push is enabled
        boolean pushData = pref.getBoolean("push", true);
        if (pushData) {

            //Renew token if neccessary
            if (pref.getString("pushToken", "").equals("")) {
                String refreshedToken = FirebaseInstanceId.getInstance().getToken();
                if (refreshedToken != null) {
                    Log.d("push", "Refreshed token received");
                    SharedPreferences.Editor editor = pref.edit();
                    editor.putString("pushToken", refreshedToken);
                    editor.apply();
                }
            }
            if (!pref.getString("pushToken", "").equals("")) {
                // get a connectivity manager to check connection
                ConnectivityManager connMgr =
                        (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);

                // get network information for the active connection
                NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();

                // check whether there is a network connection to use
                if (networkInfo != null && networkInfo.isConnected()) {
                    // get a handler that can be used to post to the main thread
                    Handler mainHandler = new Handler(Looper.getMainLooper());
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            UploadFlights uploader = new UploadFlights();
                            uploader.execute(getApplicationContext());
                        } // public void run() {
                    }); // mainHandler.post(new Runnable() {
                } // if (networkInfo != null && networkInfo.isConnected()) {
            }
        }
    }
}
