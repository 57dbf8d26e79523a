package com.eldaren.myflightinfo;

import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.provider.CalendarContract.Calendars;
import android.provider.CalendarContract.Events;

import com.google.firebase.FirebaseApp;
import com.google.firebase.provider.FirebaseInitProvider;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import devicecalendar.CalendarProvider;

/*
The device's part, which Robolectric doesn't do: starts the manifest's FirebaseInitProvider and the calendar
stand-in, fills the calendar as a calendar app would, and grants READ_CALENDAR as the user would.
 */

final class Device {

    static void start() {
        FirebaseApp.clearInstancesForTest();
        Robolectric.setupContentProvider(FirebaseInitProvider.class, "com.eldaren.myflightinfo.firebaseinitprovider");
        Robolectric.setupContentProvider(CalendarProvider.class, "com.android.calendar");
        addCalendar(1, "Personal");
    }

    static void addCalendar(long id, String name) {
        ContentValues calendar = new ContentValues();
        calendar.put(Calendars._ID, id);
        calendar.put(Calendars.CALENDAR_DISPLAY_NAME, name);
        calendar.put(Calendars.ACCOUNT_NAME, "user@example.com");
        RuntimeEnvironment.getApplication().getContentResolver().insert(Calendars.CONTENT_URI, calendar);
    }

    // An event of four hours, in calendar 1 unless another is given
    static void addEvent(String title, long begin, long... calendar) {
        ContentValues event = new ContentValues();
        event.put(Events.CALENDAR_ID, calendar.length > 0 ? calendar[0] : 1);
        event.put(Events.TITLE, title);
        event.put(Events.DTSTART, begin);
        event.put(Events.DTEND, begin + 4 * 3600000L);
        RuntimeEnvironment.getApplication().getContentResolver().insert(Events.CONTENT_URI, event);
    }

    static void grantCalendar() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.READ_CALENDAR);
    }
}
