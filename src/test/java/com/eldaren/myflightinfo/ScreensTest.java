/*
 * Checks the settings and information screens and the error handling shared by all three screens.
 * The settings page receives the calendars and current settings by POST, seen through
 * PostingWebView, and writes changes back through console messages. Load errors in the main frame
 * give a toast and an error page, and errors in a page's parts are ignored.
 */
package com.eldaren.myflightinfo;

import static android.Manifest.permission.READ_CALENDAR;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Proxy;

public class ScreensTest extends AppTest {

    // The title, and a back arrow that returns to the main screen
    private static void assertTitleAndBackArrow(String title, AppCompatActivity activity) {
        // Both screens are expected to use a support action bar with up navigation.
        ActionBar actionBar = activity.getSupportActionBar();
        assertEquals(title, actionBar.getTitle());
        assertTrue((actionBar.getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);
        assertTrue(shadowOf(activity).clickMenuItem(android.R.id.home)); // Robolectric doesn't carry out navigateUpTo
        assertEquals(MainActivity.class.getName(), activity.getSupportParentActivityIntent().getComponent().getClassName());
    }

    @Test
    public void settingsPostsTheCalendarsAndTheSettings() {
        Device.addCalendar(2, "Work");
        Device.grantCalendar();
        pref.edit().putLong("cal", 2).putBoolean("weather", false).putInt("pushtime", 60).apply();
        SettingsActivity activity = Robolectric.setupActivity(SettingsActivity.class);
        assertTitleAndBackArrow("Settings", activity);
        // Shadow.extract gives the PostingWebView shadow, which keeps what postUrl sent.
        PostingWebView webView = Shadow.extract(activity.findViewById(R.id.activity_settings_webview));
        assertEquals(B + "/settings.php?" + v(), webView.postedUrl);
        // Names and ids are listed in the same order, each followed by a comma, and the chosen
        // calendar and the settings come after them.
        assertEquals("calendars=Personal,Work,&ids=1,2,&timedisplay=1&cal=2&weather=0&push=1&pushtime=60", webView.postedData);
    }

    @Test
    public void settingsWithoutTheCalendarPostsNoCalendars() {
        SettingsActivity activity = Robolectric.setupActivity(SettingsActivity.class);
        PostingWebView webView = Shadow.extract(activity.findViewById(R.id.activity_settings_webview));
        // Without the permission nothing is posted until the permission result arrives.
        assertEquals(null, webView.postedUrl);
        activity.onRequestPermissionsResult(0, new String[]{READ_CALENDAR}, new int[]{PackageManager.PERMISSION_DENIED});
        // After a denial the lists are empty and every setting shows its default, cal 1 and
        // pushtime 5400 among them.
        assertEquals("calendars=&ids=&timedisplay=1&cal=1&weather=1&push=1&pushtime=5400", webView.postedData);
    }

    @Test
    public void settingsFromThePageAreKept() {
        SettingsActivity activity = Robolectric.setupActivity(SettingsActivity.class);
        WebChromeClient page = shadowOf((WebView) activity.findViewById(R.id.activity_settings_webview)).getWebChromeClient();
        // Each "key=value" message sets one preference, and "calendar" is kept under the key
        // "cal". The JavaScript error in between must neither break the loop nor change a value.
        for (String message : new String[]{"calendar=3", "pushtime=120", "Uncaught TypeError: x is null", "weather=0", "push=1"}) {
            page.onConsoleMessage(new ConsoleMessage(message, "", 1, ConsoleMessage.MessageLevel.LOG));
        }
        assertEquals(3, pref.getLong("cal", 0));
        assertEquals(120, pref.getInt("pushtime", 0));
        assertFalse(pref.getBoolean("weather", true));
        assertTrue(pref.getBoolean("push", false));
    }

    @Test
    public void infoLoadsTheInformationPage() {
        InfoActivity activity = Robolectric.setupActivity(InfoActivity.class);
        assertTitleAndBackArrow("Information", activity);
        WebView webView = activity.findViewById(R.id.activity_info_webview);
        assertEquals(B + "/info.php?versionname=1.5.8", shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void eachScreenShowsItsLoadError() {
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        WebView mainWebView = main.findViewById(R.id.activity_main_webview);
        shadowOf(mainWebView).getWebViewClient().onReceivedError(mainWebView, request(false), null); // an image of the page fails
        assertNull(ShadowToast.getLatestToast());
        // An error in an image only leaves the page as it is: no toast and no error HTML.
        assertNull(shadowOf(mainWebView).getLastLoadData());
        assertLoadError(main, R.id.activity_main_webview, "Unable to load info.");
        assertLoadError(Robolectric.setupActivity(SettingsActivity.class), R.id.activity_settings_webview, "Unable to load settings.");
        assertLoadError(Robolectric.setupActivity(InfoActivity.class), R.id.activity_info_webview, "Unable to load info.");
    }

    private static void assertLoadError(Activity activity, int webViewId, String text) {
        WebView webView = activity.findViewById(webViewId);
        ShadowToast.reset();
        shadowOf(webView).getWebViewClient().onReceivedError(webView, request(true), null);
        // All three screens show the same toast text; only the error page's text differs.
        assertEquals("Error loading info", ShadowToast.getTextOfLatestToast());
        assertTrue(shadowOf(webView).getLastLoadData().data.contains(text));
    }

    // A request of a page: its main frame, or a part such as an image
    private static WebResourceRequest request(boolean mainFrame) {
        // Every method of the proxy returns the boolean, so only boolean methods such as
        // isForMainFrame may be called on it.
        return (WebResourceRequest) Proxy.newProxyInstance(WebResourceRequest.class.getClassLoader(),
                new Class<?>[]{WebResourceRequest.class}, (proxy, method, args) -> mainFrame);
    }
}
