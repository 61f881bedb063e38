package phonecalendar;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Stand-in for the phone's calendar provider (authority com.android.calendar), which Robolectric
 * lacks: calendars and events in SQLite, with the instances/when/begin/end query, holding only the
 * columns the app's CalendarSync reads and writes. Deleting a calendar deletes its events. Each
 * event has one instance. Register it with Robolectric.setupContentProvider.
 */
public final class CalendarProviderStub extends ContentProvider {
    private static final int CALENDARS = 1, CALENDAR_ID = 2, EVENTS = 3, EVENT_ID = 4, INSTANCES = 5;
    private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        MATCHER.addURI("com.android.calendar", "calendars", CALENDARS);
        MATCHER.addURI("com.android.calendar", "calendars/#", CALENDAR_ID);
        MATCHER.addURI("com.android.calendar", "events", EVENTS);
        MATCHER.addURI("com.android.calendar", "events/#", EVENT_ID);
        MATCHER.addURI("com.android.calendar", "instances/when/#/#", INSTANCES);
    }

    private SQLiteOpenHelper helper;

    @Override
    public boolean onCreate() {
        helper = new SQLiteOpenHelper(getContext(), null, null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                db.execSQL("CREATE TABLE Calendars (_id INTEGER PRIMARY KEY AUTOINCREMENT, account_name TEXT, "
                        + "account_type TEXT, name TEXT, calendar_displayName TEXT, calendar_color INTEGER, "
                        + "calendar_access_level INTEGER, ownerAccount TEXT, sync_events INTEGER, "
                        + "visible INTEGER NOT NULL DEFAULT 1, calendar_timezone TEXT)");
                db.execSQL("CREATE TABLE Events (_id INTEGER PRIMARY KEY AUTOINCREMENT, calendar_id INTEGER NOT NULL, "
                        + "_sync_id TEXT, title TEXT, description TEXT, eventLocation TEXT, dtstart INTEGER, "
                        + "dtend INTEGER, allDay INTEGER NOT NULL DEFAULT 0, eventTimezone TEXT, "
                        + "eventStatus INTEGER NOT NULL DEFAULT 0, hasAlarm INTEGER NOT NULL DEFAULT 0, "
                        + "availability INTEGER NOT NULL DEFAULT 0, selfAttendeeStatus INTEGER NOT NULL DEFAULT 0)");
                db.execSQL("CREATE VIEW Instances AS SELECT e._id AS event_id, e.title AS title, "
                        + "e.dtstart AS \"begin\", e.dtend AS \"end\", e.allDay AS allDay, e.eventLocation AS eventLocation, "
                        + "e.calendar_id AS calendar_id, c.calendar_displayName AS calendar_displayName, "
                        + "e.availability AS availability, e.selfAttendeeStatus AS selfAttendeeStatus, "
                        + "c.visible AS visible, e.eventStatus AS eventStatus "
                        + "FROM Events e JOIN Calendars c ON c._id = e.calendar_id");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
        return true;
    }

    private static String table(int match) {
        switch (match) {
            case CALENDARS:
            case CALENDAR_ID:
                return "Calendars";
            case EVENTS:
            case EVENT_ID:
                return "Events";
            case INSTANCES:
                return "Instances";
            default:
                throw new IllegalArgumentException("Unknown calendar URI");
        }
    }

    /** Adds "_id = ?" for an item URI, or the time window for instances, to the caller's selection. */
    private static String where(Uri uri, int match, String selection, List<String> args) {
        String extra = null;
        List<String> segments = uri.getPathSegments();
        if (match == CALENDAR_ID || match == EVENT_ID) {
            extra = "_id = ?";
            args.add(segments.get(1));
        } else if (match == INSTANCES) {
            extra = "\"begin\" < ? AND \"end\" > ?";
            args.add(segments.get(3));
            args.add(segments.get(2));
        }
        if (extra == null) {
            return selection;
        }
        return selection == null ? extra : "(" + selection + ") AND " + extra;
    }

    private static List<String> args(String[] selectionArgs) {
        return new ArrayList<>(selectionArgs == null ? List.of() : Arrays.asList(selectionArgs));
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        int match = MATCHER.match(uri);
        List<String> args = args(selectionArgs);
        String sql = where(uri, match, selection, args);
        return helper.getReadableDatabase().query(table(match), projection, sql, args.toArray(new String[0]), null, null, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // Any values are inserted as given, unlike the Android calendar provider, which rejects an
        // event insert that lacks a start time, a time zone, or an end or duration.
        long id = helper.getWritableDatabase().insert(table(MATCHER.match(uri)), null, values);
        return id < 0 ? null : ContentUris.withAppendedId(uri, id);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int match = MATCHER.match(uri);
        List<String> args = args(selectionArgs);
        String sql = where(uri, match, selection, args);
        return helper.getWritableDatabase().update(table(match), values, sql, args.toArray(new String[0]));
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int match = MATCHER.match(uri);
        List<String> args = args(selectionArgs);
        String sql = where(uri, match, selection, args);
        SQLiteDatabase db = helper.getWritableDatabase();
        if (match == CALENDARS || match == CALENDAR_ID) {
            try (Cursor cursor = db.query("Calendars", new String[]{"_id"}, sql, args.toArray(new String[0]), null, null, null)) {
                while (cursor.moveToNext()) {
                    db.delete("Events", "calendar_id = ?", new String[]{cursor.getString(0)});
                }
            }
        }
        return db.delete(table(match), sql, args.toArray(new String[0]));
    }

    @Override
    public String getType(Uri uri) {
        // Gives null for every URI, unlike the Android calendar provider, which returns a MIME
        // type for event URIs.
        return null;
    }
}
