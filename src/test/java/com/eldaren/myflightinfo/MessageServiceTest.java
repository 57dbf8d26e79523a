/*
 * Checks that a received push message re-uploads the flights, but only through the main looper,
 * and that push turned off or no network stops the upload. Events are placed in calendar 2 and
 * elsewhere so that the query's calendar filter and window are tested too.
 */
package com.eldaren.myflightinfo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Looper;

import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class MessageServiceTest extends AppTest {

    private void receiveMessage() {
        // The service is set up fresh for each message, and the message carries an empty bundle.
        Robolectric.setupService(MessageService.class).onMessageReceived(new RemoteMessage(new Bundle()));
    }

    @Test
    public void pushMessageUploadsTheFlightsOnTheMainThread() {
        pref.edit().putString("pushToken", "token1").putLong("cal", 2).apply();
        Device.addCalendar(2, "Work");
        Device.addEvent("KL5555 Rome", now + DAY); // another calendar
        Device.addEvent("KL1791 Amsterdam", now + DAY, 2);
        Device.addEvent("Meeting 1030", now + DAY, 2);
        Device.addEvent("KL0642 Paris", now + 2 * DAY, 2);
        Device.addEvent("KL2000 Lima", now + 29 * DAY, 2);
        Device.grantCalendar();
        receiveMessage();
        // Nothing reaches the server before the main looper runs, which shows the upload is posted
        // to the main thread and not run at once.
        assertNull(server.requests.poll());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("/myflightinfo/push.php?" + v() + " token=token1&pushtime=5400&flights=1791,0642,&times="
                + (now + DAY) / 1000 + "," + (now + 2 * DAY) / 1000 + ",", server.requests.poll());
        assertNull(server.requests.poll());
    }

    @Test
    public void pushMessageUploadsNothingWithPushOffOrWithoutNetwork() {
        pref.edit().putString("pushToken", "token1").putBoolean("push", false).apply();
        receiveMessage();
        pref.edit().putBoolean("push", true).apply();
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        receiveMessage();
        shadowOf(Looper.getMainLooper()).idle();
        // Neither message gives a request: the first has push off, the second has no active
        // network.
        assertNull(server.requests.poll());
    }
}
