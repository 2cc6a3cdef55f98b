/*
 * Persists notifications and dependencies in two SQLite tables and rebuilds CustomNotification and
 * NotificationDependency objects from their rows. Writers build ContentValues through valuesOf or
 * sentData and, except setNotificationsActive, match rows by name. Readers all go through
 * queryNotifications or queryDependencies, which order by id and close their cursor. The show-now,
 * show-later and canBeShowedFinally queries append DEPENDENCIES_MET, so a row only comes back when
 * every dependency naming it points at a notification whose showed_counter is above zero. Each
 * instance owns one SQLiteOpenHelper, which dispose closes.
 */
package com.galvenor.notifications.storage;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.galvenor.notifications.common.CustomNotification;
import com.galvenor.notifications.common.NotificationDependency;
import com.galvenor.notifications.common.NotificationsPriority;

import java.util.Vector;

/**
 * Keeps every notification and dependency in the app's SQLite database, so that what is stored
 * outlives the service that wrote it and the process.
 */
public class NotificationsManager {
    /**
     * Table names for the Android insert, update and query calls; the raw SQL in DEPENDENCIES_MET
     * and onCreate spells them out again, so a rename has to touch both places.
     */
    private static final String NOTIFICATIONS = "notifications";
    private static final String DEPENDENCIES = "dependencies";
    /**
     * A dependency is met once the notification it depends on has been shown at least once.
     */
    private static final String DEPENDENCIES_MET = " AND NOT EXISTS (SELECT 1 FROM dependencies d WHERE d.name = notifications.name"
            + " AND NOT EXISTS (SELECT 1 FROM notifications shown WHERE shown.name = d.depends_on AND shown.showed_counter > 0))";

    /**
     * Reached through getWritableDatabase or getReadableDatabase on every call, so no method here
     * keeps its own database reference.
     */
    private final SQLiteOpenHelper helper;

    /**
     * Only builds the helper; the notifications.db file and its two tables are created by onCreate
     * on the first database access.
     */
    public NotificationsManager(Context context) {
        // Schema version 1; onCreate runs only when the file does not exist yet, so an existing
        // file keeps whatever tables it already has.
        helper = new SQLiteOpenHelper(context, "notifications.db", null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                // Ids start at 1: buildFrom treats 0 as "not yet assigned".
                db.execSQL("CREATE TABLE notifications (id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT UNIQUE, title TEXT, message TEXT, ticker TEXT,"
                        + " exact_time INTEGER, time INTEGER, timestamp INTEGER, priority TEXT, repeats INTEGER, repeat_time INTEGER, icon TEXT, sound TEXT,"
                        + " vibration TEXT, color INTEGER, active INTEGER, last_showed_time INTEGER, scheduled INTEGER, showed_counter INTEGER)");
                // The UNIQUE (name, depends_on) constraint is what lets addNotificationDependency
                // replace an existing pair through CONFLICT_REPLACE instead of adding a second
                // row.
                db.execSQL("CREATE TABLE dependencies (id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT, depends_on TEXT, time INTEGER, UNIQUE (name, depends_on))");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
    }

    /**
     * Closes the connection the helper holds; callers open a manager, read or write, then call
     * this.
     */
    public void dispose() {
        helper.close();
    }

    /**
     * The stored id of the notification with that name, or -1.
     */
    public int contains(CustomNotification notification) {
        // Looks up by name only, so a notification with the same name but different fields still
        // counts, and the id returned is the stored row's, not the argument's.
        CustomNotification stored = getNotification(notification.getName());
        return stored == null ? -1 : stored.getId();
    }

    /**
     * Stores a new notification; its time is counted from now.
     */
    public void addNotification(CustomNotification notification) {
        ContentValues values = valuesOf(notification);
        // Overwrites the timestamp that valuesOf copied from the object.
        values.put("timestamp", System.currentTimeMillis());
        // The name column is UNIQUE, so inserting a name that is already stored makes insert
        // return -1 and leaves the old row unchanged.
        helper.getWritableDatabase().insert(NOTIFICATIONS, null, values);
    }

    /**
     * Writes every field of the stored notification with that name. One rebuilt from a command
     * carries no timestamp, so its time is counted from now again.
     */
    public void updateNotification(CustomNotification notification) {
        ContentValues values = valuesOf(notification);
        // A timestamp of 0 means the object was not read back from storage, because
        // queryNotifications always sets it from the row; for example, an update with time 20000
        // sent at now = 1000 gets timestamp 1000, and its 20000 ms are counted from there.
        if (notification.getTimestamp() == 0) {
            values.put("timestamp", System.currentTimeMillis());
        }
        // When no row has this name, nothing is written and nothing signals it.
        update(values, notification.getName());
    }

    public void updateNotificationId(String name, int id) {
        ContentValues values = new ContentValues();
        // Replaces the AUTOINCREMENT primary key that the row was given on insert.
        values.put("id", id);
        update(values, name);
    }

    public void setNotificationsActive(int id, boolean active) {
        ContentValues values = new ContentValues();
        // Keyed by id, unlike the other writers, which match rows by name.
        values.put("active", active);
        helper.getWritableDatabase().update(NOTIFICATIONS, values, "id = ?", new String[]{String.valueOf(id)});
    }

    public void updateNotificationSentData(String name, boolean scheduled, boolean active) {
        update(sentData(scheduled, active), name);
    }

    /**
     * Also writes repeats and time; every other column keeps its stored value.
     */
    public void updateNotificationSentData(String name, boolean scheduled, boolean active, int repeats, long time) {
        ContentValues values = sentData(scheduled, active);
        values.put("repeats", repeats);
        values.put("time", time);
        update(values, name);
    }

    /**
     * Names are UNIQUE, so at most one row matches; returns null when none does. The id lookup
     * below works the same way on the primary key.
     */
    public CustomNotification getNotification(String name) {
        Vector<CustomNotification> found = queryNotifications("name = ?", name);
        return found.isEmpty() ? null : found.get(0);
    }

    public CustomNotification getNotification(int id) {
        Vector<CustomNotification> found = queryNotifications("id = ?", String.valueOf(id));
        return found.isEmpty() ? null : found.get(0);
    }

    /**
     * Every row, in id order.
     */
    public Vector<CustomNotification> getNotifications() {
        return queryNotifications(null);
    }

    /**
     * Rows whose timer is marked as set, whatever their active flag is.
     */
    public Vector<CustomNotification> getScheduledNotifications() {
        return queryNotifications("scheduled = 1");
    }

    /**
     * Active rows with no timer set, exact-time only, and all dependencies met; the show-later
     * query differs only in exact_time = 0.
     */
    public Vector<CustomNotification> getNotificationsToShowNow() {
        return queryNotifications("active = 1 AND scheduled = 0 AND exact_time = 1" + DEPENDENCIES_MET);
    }

    public Vector<CustomNotification> getNotificationsToShowLater() {
        return queryNotifications("active = 1 AND scheduled = 0 AND exact_time = 0" + DEPENDENCIES_MET);
    }

    /**
     * Whether the notification is stored, active and all its dependencies are met.
     */
    public boolean canBeShowedFinally(String name) {
        // Unlike the two passes above, this ignores the scheduled flag, so a notification whose
        // timer is set still passes.
        return !queryNotifications("name = ? AND active = 1" + DEPENDENCIES_MET, name).isEmpty();
    }

    /**
     * After a reboot or a shutdown the timers are gone: what was scheduled is stored as not
     * scheduled, so that the next pass arms it again.
     */
    public void rescheduleNotifications() {
        // Only the scheduled flag changes; active, time, timestamp and the show counters stay as
        // stored.
        ContentValues values = new ContentValues();
        values.put("scheduled", false);
        helper.getWritableDatabase().update(NOTIFICATIONS, values, "scheduled = 1", null);
    }

    /**
     * One dependency per name and dependsOn pair: adding the pair again replaces it.
     */
    public void addNotificationDependency(NotificationDependency dependency) {
        ContentValues values = new ContentValues();
        values.put("name", dependency.getNotificationNameID());
        values.put("depends_on", dependency.getDependsOnNameID());
        // The minimum wait is stored here, but DEPENDENCIES_MET does not read it; it only checks
        // showed_counter.
        values.put("time", dependency.getTimeBetween());
        helper.getWritableDatabase().insertWithOnConflict(DEPENDENCIES, null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    public void removeNotificationDependency(NotificationDependency dependency) {
        // Matches the exact pair; removing a pair that is not stored deletes nothing.
        helper.getWritableDatabase().delete(DEPENDENCIES, "name = ? AND depends_on = ?",
                new String[]{dependency.getNotificationNameID(), dependency.getDependsOnNameID()});
    }

    /**
     * The dependencies that wait for the notification with that name.
     */
    public Vector<NotificationDependency> getUnlockedNotificationsBy(String name) {
        return queryDependencies("depends_on = ?", name);
    }

    public Vector<NotificationDependency> getDependencies() {
        return queryDependencies(null);
    }

    /**
     * Every name-keyed writer ends here.
     */
    private void update(ContentValues values, String name) {
        helper.getWritableDatabase().update(NOTIFICATIONS, values, "name = ?", new String[]{name});
    }

    /**
     * ContentValues stores Boolean true and false as 1 and 0, which is what the "= 1" filters in
     * the queries test.
     */
    private static ContentValues sentData(boolean scheduled, boolean active) {
        ContentValues values = new ContentValues();
        values.put("scheduled", scheduled);
        values.put("active", active);
        return values;
    }

    /**
     * Maps every column except id, so insert lets AUTOINCREMENT choose the id and an update never
     * moves it.
     */
    private static ContentValues valuesOf(CustomNotification notification) {
        ContentValues values = new ContentValues();
        values.put("name", notification.getName());
        values.put("title", notification.getTitle());
        values.put("message", notification.getMessage());
        values.put("ticker", notification.getTickerText());
        values.put("exact_time", notification.isExactTime());
        values.put("time", notification.getTime());
        values.put("timestamp", notification.getTimestamp());
        // Stored as the constant's name, which queryNotifications turns back with
        // NotificationsPriority.valueOf.
        values.put("priority", notification.getPriorityString());
        values.put("repeats", notification.getRepeats());
        values.put("repeat_time", notification.getRepeatTime());
        values.put("icon", notification.getIconName());
        values.put("sound", notification.getSoundName());
        // For example, {0, 200, 100} is stored as "0#200#100".
        values.put("vibration", patternToString(notification.getVibrationPattern()));
        values.put("color", notification.getColor());
        values.put("active", notification.isActive());
        values.put("last_showed_time", notification.getLastShowedTime());
        values.put("scheduled", notification.isScheduled());
        values.put("showed_counter", notification.getShowedCounter());
        return values;
    }

    private Vector<CustomNotification> queryNotifications(String where, String... args) {
        Vector<CustomNotification> notifications = new Vector<>();
        // A null column list selects every column. Ordering by id keeps insertion order, so "one"
        // added before "two" is listed first.
        Cursor cursor = helper.getReadableDatabase().query(NOTIFICATIONS, null, where, args, null, null, "id");
        try {
            while (cursor.moveToNext()) {
                // NotificationsPriority.valueOf throws on a null priority or one that is not a
                // constant name; stringToPattern throws on a malformed vibration text.
                CustomNotification notification = new CustomNotification(text(cursor, "name"), text(cursor, "title"), text(cursor, "message"),
                        text(cursor, "ticker"), number(cursor, "exact_time") != 0, number(cursor, "time"),
                        NotificationsPriority.valueOf(text(cursor, "priority")), (int) number(cursor, "repeats"), number(cursor, "repeat_time"),
                        text(cursor, "icon"), text(cursor, "sound"), stringToPattern(text(cursor, "vibration")), (int) number(cursor, "color"),
                        number(cursor, "active") != 0, number(cursor, "last_showed_time"), number(cursor, "scheduled") != 0,
                        (int) number(cursor, "showed_counter"));
                // Id and timestamp are not constructor arguments, so they are set afterwards; the
                // nonzero timestamp is what makes updateNotification keep it.
                notification.setId((int) number(cursor, "id"));
                notification.setTimestamp(number(cursor, "timestamp"));
                notifications.add(notification);
            }
        } finally {
            // Closed in finally, so a row that fails to parse does not leak the cursor.
            cursor.close();
        }
        return notifications;
    }

    private Vector<NotificationDependency> queryDependencies(String where, String... args) {
        Vector<NotificationDependency> dependencies = new Vector<>();
        Cursor cursor = helper.getReadableDatabase().query(DEPENDENCIES, null, where, args, null, null, "id");
        try {
            while (cursor.moveToNext()) {
                // Always built as active, because the dependencies table has no active column.
                NotificationDependency dependency = new NotificationDependency(text(cursor, "name"), text(cursor, "depends_on"), number(cursor, "time"), true);
                dependency.setId((int) number(cursor, "id"));
                dependencies.add(dependency);
            }
        } finally {
            cursor.close();
        }
        return dependencies;
    }

    /**
     * getColumnIndexOrThrow throws IllegalArgumentException on a misspelled column instead of
     * reading index -1.
     */
    private static String text(Cursor cursor, String column) {
        return cursor.getString(cursor.getColumnIndexOrThrow(column));
    }

    private static long number(Cursor cursor, String column) {
        return cursor.getLong(cursor.getColumnIndexOrThrow(column));
    }

    /**
     * The vibration pattern is stored as its numbers joined by '#'; null stays null.
     */
    private static String patternToString(long[] pattern) {
        if (pattern == null) {
            return null;
        }
        // For example, {5, 10} becomes "5#10", and an empty array becomes "".
        StringBuilder text = new StringBuilder();
        for (long item : pattern) {
            if (text.length() > 0) {
                text.append('#');
            }
            text.append(item);
        }
        return text.toString();
    }

    /**
     * Reverses patternToString. An empty text gives an empty array, not null, because
     * "".split("#") yields one empty piece that parseLong would reject.
     */
    private static long[] stringToPattern(String text) {
        if (text == null) {
            return null;
        }
        String[] items = text.isEmpty() ? new String[0] : text.split("#");
        long[] pattern = new long[items.length];
        for (int i = 0; i < items.length; i++) {
            // Any piece that is not a number throws NumberFormatException; for example, "100##200"
            // splits into "100", "", "200".
            pattern[i] = Long.parseLong(items[i]);
        }
        return pattern;
    }
}
