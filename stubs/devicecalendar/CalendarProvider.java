/*
 * Serves calendars and events to the app without checking READ_CALENDAR, unlike the platform
 * provider, which enforces that permission.
 */
package devicecalendar;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;

/*
Stand-in for the device's calendar provider (authority com.android.calendar), which Robolectric lacks.
Holds calendars and events in an in-memory SQLite database; a calendar app inserts into Calendars and Events,
the app queries Calendars and Instances/<begin>/<end> (the events that overlap that window).
 */

public class CalendarProvider extends ContentProvider {

    private static final int CALENDARS = 1;
    private static final int EVENTS = 2;
    private static final int INSTANCES = 3;
    private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        MATCHER.addURI("com.android.calendar", "calendars", CALENDARS);
        MATCHER.addURI("com.android.calendar", "events", EVENTS);
        MATCHER.addURI("com.android.calendar", "instances/when/#/#", INSTANCES);
    }

    private SQLiteOpenHelper helper;

    @Override
    public boolean onCreate() {
        helper = new SQLiteOpenHelper(getContext(), null, null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                db.execSQL("CREATE TABLE Calendars (_id INTEGER PRIMARY KEY, account_name TEXT, account_type TEXT,"
                        + " calendar_displayName TEXT, ownerAccount TEXT)");
                db.execSQL("CREATE TABLE Events (_id INTEGER PRIMARY KEY, calendar_id INTEGER, title TEXT,"
                        + " eventLocation TEXT, dtstart INTEGER, dtend INTEGER, allDay INTEGER DEFAULT 0)");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
        return true;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        String table = MATCHER.match(uri) == CALENDARS ? "Calendars" : "Events";
        return ContentUris.withAppendedId(uri, helper.getWritableDatabase().insertOrThrow(table, null, values));
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
        String[] args = selectionArgs == null ? new String[0] : selectionArgs;
        if (MATCHER.match(uri) == INSTANCES) {
            builder.setTables("(SELECT _id AS event_id, calendar_id, title, eventLocation, dtstart AS begin,"
                    + " dtend AS end, allDay FROM Events WHERE dtstart < ? AND dtend > ?)");
            String[] window = {uri.getPathSegments().get(3), uri.getPathSegments().get(2)};
            String[] all = new String[window.length + args.length];
            System.arraycopy(window, 0, all, 0, window.length);
            System.arraycopy(args, 0, all, window.length, args.length);
            args = all;
        } else {
            // Any URI other than instances, the events URI included, reads the Calendars table,
            // unlike the platform, which returns events there.
            builder.setTables("Calendars");
        }
        String sql = builder.buildQuery(projection, selection, null, null, sortOrder, null);
        return helper.getReadableDatabase().rawQuery(sql, args);
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        // Nothing is deleted in this stub, unlike the platform provider, which removes matching
        // rows.
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        // Nothing is updated in this stub, unlike the platform provider.
        return 0;
    }
}
