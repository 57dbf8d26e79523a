/*
 * Checks MainActivity end to end on the simulated device: which page the web view loads, how the
 * chosen calendar and the time window pick the next KL flight, the permission request, the menu,
 * and the flight upload seen by the local server. Each test fills the calendar and the preferences
 * before start(), because the calendar is searched while the activity starts. Anything added
 * afterwards is only seen after a refresh, a resume or a finished page.
 */
package com.eldaren.myflightinfo;

import static android.Manifest.permission.READ_CALENDAR;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

public class MainActivityTest extends AppTest {

    private ActivityController<MainActivity> controller;

    private MainActivity start() {
        // setup() takes the activity through create, start and resume, so the calendar search and
        // the upload have already run when it returns.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idle(); // the menu is made
        return controller.get();
    }

    private static WebView webView(MainActivity activity) {
        return activity.findViewById(R.id.activity_main_webview);
    }

    private static String page(MainActivity activity) {
        return shadowOf(webView(activity)).getLastLoadedUrl();
    }

    private static String flightPage(String number, long begin) {
        // The timestamp is the event's begin in seconds, followed by the default settings, all 1.
        return B + "?flightnumber=" + number + "&timestamp=" + begin / 1000 + "&" + v() + "&timedisplay=1&weather=1&radar=1";
    }

    @Test
    public void startShowsThePlaneAndLoadsTheMainPageWithTheSettings() {
        // LT maps to timedisplay=0 and radar to radar=0; weather keeps its default of 1.
        pref.edit().putBoolean("LT", false).putBoolean("radar", false).apply();
        MainActivity activity = start();
        assertNotNull(((Toolbar) activity.findViewById(R.id.my_toolbar)).getNavigationIcon());
        assertEquals(B + "/?timedisplay=0&weather=1&radar=0&" + v(), page(activity));
    }

    @Test
    public void nextFlightInTheCalendarIsOpened() {
        Device.addEvent("Dentist", now + DAY);
        Device.addEvent(null, now + DAY + 3600000); // an event without a title
        Device.addEvent("KL1791 Amsterdam", now + 2 * DAY);
        Device.addEvent("KL0642 Paris", now + 3 * DAY);
        Device.grantCalendar();
        // The untitled and non-KL events are skipped, and of the two flights the earlier begin
        // wins.
        assertEquals(flightPage("1791", now + 2 * DAY), page(start()));
    }

    @Test
    public void calendarSearchKeepsToTheChosenCalendarAndTheWindow() {
        Device.addCalendar(2, "Work");
        pref.edit().putLong("cal", 2).apply();
        Device.addEvent("KL5555 Rome", now + 3600000); // another calendar
        Device.addEvent("KL0999 Oslo", now - 3 * 3600000 - 60000, 2); // began before the window, still on
        Device.addEvent("Lunch 1234", now + 7200000, 2); // no KL number
        // KL0999 overlaps the window, yet the expected page is KL123, so that earlier event must
        // not be chosen. A three-digit number still matches.
        Device.addEvent("KL123 Bergen", now + DAY, 2);
        Device.grantCalendar();
        assertEquals(flightPage("123", now + DAY), page(start()));

        // Starting the device again sets up a new calendar provider with an empty in-memory
        // database and only calendar 1.
        Device.start();
        Device.addEvent("KL7777 Lima", now + 29 * DAY); // after the window
        pref.edit().putLong("cal", 1).apply();
        // The Lima flight lies 29 days ahead, past the 28-day window, so only the main page is
        // loaded.
        assertEquals(B + "/?timedisplay=1&weather=1&radar=1&" + v(), page(start()));
    }

    @Test
    public void refusedCalendarIsAskedForOnceAndThePageStays() {
        MainActivity activity = start();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertArrayEquals(new String[]{READ_CALENDAR}, request.requestedPermissions);
        String mainPage = page(activity);

        activity.onRequestPermissionsResult(0, request.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
        shadowOf(activity).clickMenuItem(R.id.menu_refresh);
        // The same request object shows that a refresh after a denial does not ask again.
        assertSame(request, shadowOf(activity).getLastRequestedPermission());
        assertEquals(mainPage, page(activity));
    }

    @Test
    public void flightChosenInThePageIsReloadedWithTheSettings() {
        MainActivity activity = start();
        webView(activity).loadUrl(B + "?flightnumber=1791&from=page");
        shadowOf(activity).clickMenuItem(R.id.menu_refresh);
        // A flight number without a timestamp is reloaded with the user parameters and the
        // settings, and its other query parameters are dropped.
        assertEquals(B + "?flightnumber=1791&" + v() + "&timedisplay=1&weather=1&radar=1", page(activity));
    }

    @Test
    public void pageWithATimestampIsNotReloadedAndAnEmptyFlightnumberSearchesTheCalendar() {
        Device.grantCalendar();
        MainActivity activity = start();
        String withTimestamp = B + "?flightnumber=1791&timestamp=1797759000";
        webView(activity).loadUrl(withTimestamp);
        shadowOf(activity).clickMenuItem(R.id.menu_refresh);
        assertEquals(withTimestamp, page(activity));

        Device.addEvent("KL1791 Amsterdam", now + DAY);
        webView(activity).loadUrl(B + "?flightnumber=&x=1");
        // The shadow does not call the client itself, so onPageFinished is invoked by hand to
        // trigger the search.
        shadowOf(webView(activity)).getWebViewClient().onPageFinished(webView(activity), B + "?flightnumber=&x=1");
        assertEquals(flightPage("1791", now + DAY), page(activity));
    }

    @Test
    public void menuRefreshesOpensSettingsAndInfoAndComingBackSearchesAgain() {
        Device.grantCalendar();
        MainActivity activity = start();
        Device.addEvent("KL1791 Amsterdam", now + DAY);
        shadowOf(activity).clickMenuItem(R.id.menu_refresh);
        assertEquals(flightPage("1791", now + DAY), page(activity));

        shadowOf(activity).clickMenuItem(R.id.menu_settings);
        assertEquals(SettingsActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        shadowOf(activity).clickMenuItem(R.id.menu_info);
        assertEquals(InfoActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        Device.addEvent("KL0642 Paris", now + 3600000);
        // Pausing and resuming searches again, so the new event one hour ahead becomes the next
        // flight.
        controller.pause().resume();
        assertEquals(flightPage("0642", now + 3600000), page(activity));
    }

    @Test
    public void refreshItemSpinsWhileAPageLoads() {
        MainActivity activity = start();
        WebView webView = webView(activity);
        WebViewClient client = shadowOf(webView).getWebViewClient();
        MenuItem refresh = ((Toolbar) activity.findViewById(R.id.my_toolbar)).getMenu().findItem(R.id.menu_refresh);

        client.onPageStarted(webView, B, null);
        assertNotNull(refresh.getActionView().getAnimation());
        client.onPageFinished(webView, B);
        // The spinning view is shown only while a page loads; once it finishes the item has no
        // action view.
        assertNull(refresh.getActionView());
    }

    @Test
    public void keptTokenUploadsTheFlightsInTheWindow() throws Exception {
        pref.edit().putString("pushToken", "token1").apply();
        Device.addEvent("KL1791 Amsterdam", now + DAY);
        Device.addEvent("Meeting 1030", now + 2 * DAY);
        Device.addEvent(null, now + 2 * DAY + 3600000); // no title
        Device.addEvent("KL0642 Paris", now + 3 * DAY);
        Device.addEvent("KL2000 Lima", now + 29 * DAY);
        Device.grantCalendar();
        start();
        // With the default lead time 5400, only the two KL flights inside the window are sent,
        // both begins in seconds.
        assertEquals("/myflightinfo/push.php?" + v() + " token=token1&pushtime=5400&flights=1791,0642,&times="
                + (now + DAY) / 1000 + "," + (now + 3 * DAY) / 1000 + ",", server.requests.poll());
        assertNull(server.requests.poll());
    }

    @Test
    public void uploadRulesWithoutPermissionPushOffNoNetworkAndNoServer() throws Exception {
        pref.edit().putString("pushToken", "token1").putInt("pushtime", 60).apply();
        MainActivity activity = start();
        activity.onRequestPermissionsResult(0, new String[]{READ_CALENDAR}, new int[]{PackageManager.PERMISSION_DENIED});
        // Even a denied permission produces an upload, with the flight and time lists empty.
        assertEquals("/myflightinfo/push.php?" + v() + " token=token1&pushtime=60&flights=&times=", server.requests.poll());

        ConnectivityManager connectivity = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        shadowOf(connectivity).setActiveNetworkInfo(null);
        shadowOf(activity).clickMenuItem(R.id.menu_refresh);
        // Without an active network nothing is posted.
        assertNull(server.requests.poll());

        shadowOf(connectivity).setActiveNetworkInfo(network);
        server.close();
        shadowOf(activity).clickMenuItem(R.id.menu_refresh); // the upload can't connect: the app goes on

        pref.edit().putBoolean("push", false).apply();
        shadowOf(activity).clickMenuItem(R.id.menu_refresh);
        // Turning push off clears the kept token to an empty string.
        assertEquals("", pref.getString("pushToken", null));
    }
}
