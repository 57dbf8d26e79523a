/*
 * Starts the app from the command line with calendar events given as a system property and prints
 * the main screen's toolbar title, plane icon, menu titles and loaded page. It sets up the device,
 * fills calendar 1, grants READ_CALENDAR, then launches MainActivity and runs the main looper so
 * that the menu exists.
 */
package com.eldaren.myflightinfo;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.time.LocalDateTime;
import java.time.ZoneId;

/*
The app's start (not a test; it asserts nothing): mvn test -Dtest=Start -Devents="KL1791 Amsterdam@2026-12-20T09:30;Dentist@2026-12-19T10:00"
Does the device's part, then launches MainActivity and prints what its screen shows.
 */

@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() {
        ShadowLog.stream = System.out;
        Device.start();
        // With no property the split gives one empty string, which has no "@" and is skipped.
        for (String event : System.getProperty("events", "").split(";")) {
            String[] titleAndTime = event.split("@");
            // An entry needs exactly one "@"; anything else is skipped without a message.
            if (titleAndTime.length == 2) {
                // The time is read as local date-time in the system zone, so "2026-12-20T09:30"
                // becomes that local moment in milliseconds.
                Device.addEvent(titleAndTime[0], LocalDateTime.parse(titleAndTime[1].trim())
                        .atZone(ZoneId.systemDefault()).toInstant().toEpochMilli());
            }
        }
        Device.grantCalendar();

        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        Toolbar toolbar = activity.findViewById(R.id.my_toolbar);
        System.out.println("== Main screen");
        System.out.println("Toolbar: " + toolbar.getTitle() + (toolbar.getNavigationIcon() != null ? ", with the plane icon" : ""));
        Menu menu = toolbar.getMenu();
        for (int i = 0; i < menu.size(); i++) {
            System.out.println("Menu: " + menu.getItem(i).getTitle());
        }
        WebView webView = activity.findViewById(R.id.activity_main_webview);
        System.out.println("Web view loads: " + shadowOf(webView).getLastLoadedUrl());
    }
}
