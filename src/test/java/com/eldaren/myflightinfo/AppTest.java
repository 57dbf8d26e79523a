package com.eldaren.myflightinfo;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.firebase.iid.FirebaseInstanceId;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/* What every test starts from: the device as the start sets it up, and the tests' own server */

@RunWith(RobolectricTestRunner.class)
@Config(shadows = PostingWebView.class)
public abstract class AppTest {

    static final String B = "https://flightinfo.example/myflightinfo";
    static final long DAY = 24 * 3600000L;

    final long now = System.currentTimeMillis();
    SharedPreferences pref;
    FlightServer server;

    @Before
    public void startDevice() throws Exception {
        Device.start();
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run); // the upload runs at once, so its POST is seen at once
        pref = RuntimeEnvironment.getApplication().getSharedPreferences("myflightinfo", Context.MODE_PRIVATE);
        server = new FlightServer();
    }

    @After
    public void stopServer() {
        server.close();
    }

    // V of the URLs
    static String v() {
        return "version=158&userID=" + FirebaseInstanceId.getInstance().getId();
    }
}
