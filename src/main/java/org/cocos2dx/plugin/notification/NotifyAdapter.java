/*
 * Wraps a single SQLite database holding the notifications table, whose autoincrement _id also
 * serves as the id handed to NotificationManager.cancel, plus a shared-preferences entry for the
 * next alarm id. open must run before any query or delete, because it creates the helper and the
 * writable handle those methods use, and close releases them. Single rows are read back as
 * NotifyItem objects built from the cursor's current row.
 */
package org.cocos2dx.plugin.notification;

import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The table of scheduled local notifications, one row each, and the id of the next alarm.
 */
public class NotifyAdapter {
    public static final String DATABASE_NAME = "notify.db";
    public static final String TABLE_NOTIFY = "notifications";
    /**
     * Raising this triggers onUpgrade, which drops every stored notification.
     */
    private static final int DATABASE_VERSION = 1;

    public static final String KEY_ROWID = "_id";
    public static final String KEY_TIME = "time";
    public static final String KEY_TITLE = "title";
    public static final String KEY_TEXT = "text";
    public static final String KEY_SUB_TEXT = "subText";
    public static final String KEY_TICKER = "ticker";
    public static final String KEY_LARGE_ICON = "largeIcon";
    public static final String KEY_BIG_PICTURE = "bigPicture";
    public static final String KEY_SOUND = "sound";
    public static final String KEY_COLOR = "color";
    public static final String KEY_AUTO_CANCEL = "autoCancel";
    public static final String KEY_VIBRATION = "vibration";
    public static final String KEY_COLLAPSED_BANNER = "collapsedBanner";
    public static final String KEY_EXPANDED_BANNER = "expandedBanner";
    public static final String KEY_EXTRA_DATA = "extraData";
    public static final String KEY_GAME_ID = "gameId";
    public static final String KEY_COUNTRY_ID = "countryId";
    public static final String KEY_NOTI_LABEL = "notiLabel";

    private static final String PREFS_NAME = "notify_prefs";
    private static final String KEY_NEXT_ALARM = "next_alarm_id";

    /**
     * AUTOINCREMENT stops SQLite from reusing ids after deletes, so a new row never takes a
     * removed notification's id. An insert that omits autoCancel gets 1 (on), and one that omits
     * vibration gets 0 (off).
     */
    private static final String DATABASE_CREATE = "CREATE TABLE " + TABLE_NOTIFY + " ("
            + KEY_ROWID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
            + KEY_TIME + " INTEGER NOT NULL, "
            + KEY_TITLE + " TEXT, " + KEY_TEXT + " TEXT, " + KEY_SUB_TEXT + " TEXT, "
            + KEY_TICKER + " TEXT, " + KEY_LARGE_ICON + " TEXT, " + KEY_BIG_PICTURE + " TEXT, "
            + KEY_SOUND + " TEXT, " + KEY_COLOR + " TEXT, "
            + KEY_AUTO_CANCEL + " INTEGER DEFAULT 1, " + KEY_VIBRATION + " INTEGER DEFAULT 0, "
            + KEY_COLLAPSED_BANNER + " TEXT, " + KEY_EXPANDED_BANNER + " TEXT, "
            + KEY_EXTRA_DATA + " TEXT, " + KEY_GAME_ID + " TEXT, " + KEY_COUNTRY_ID + " TEXT, "
            + KEY_NOTI_LABEL + " TEXT)";

    private static class DatabaseHelper extends SQLiteOpenHelper {
        DatabaseHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL(DATABASE_CREATE);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // There is no migration step, so rows from the old schema are discarded.
            db.execSQL("DROP TABLE IF EXISTS " + TABLE_NOTIFY);
            onCreate(db);
        }
    }

    private final Context context;
    private DatabaseHelper dbHelper;
    private SQLiteDatabase db;

    public NotifyAdapter(Context context) {
        this.context = context;
    }

    public NotifyAdapter open() {
        dbHelper = new DatabaseHelper(context);
        // On first use getWritableDatabase creates the file and runs onCreate.
        db = dbHelper.getWritableDatabase();
        return this;
    }

    public void close() {
        // Closing the helper also closes db; open must have run first, because dbHelper is null
        // until it does.
        dbHelper.close();
    }

    public Cursor fetchAllNotifications() {
        // Returns every row in ascending _id order, and the caller owns the cursor and must close
        // it.
        return db.query(TABLE_NOTIFY, null, null, null, null, null, KEY_ROWID);
    }

    public NotifyItem getAlarmById(long id) {
        // id is a long inserted into the WHERE clause, so it can only be a number; the cursor is
        // closed here once the first row has been copied into the item.
        Cursor c = db.query(TABLE_NOTIFY, null, KEY_ROWID + "=" + id, null, null, null, null);
        try {
            return c.moveToFirst() ? new NotifyItem(NotifyItem.ITEM_DEFAULT, c) : null;
        } finally {
            c.close();
        }
    }

    /**
     * Deletes the row; with cancelShown, the notification it posted is taken down as well.
     */
    public boolean deleteNotification(long id, boolean cancelShown) {
        if (cancelShown) {
            NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            // The notification id is the row id narrowed to int, so row 5 cancels notification 5.
            manager.cancel((int) id);
        }
        // Returns true only when a row was removed; a missing id returns false, although with
        // cancelShown the cancel above has already run.
        return db.delete(TABLE_NOTIFY, KEY_ROWID + "=" + id, null) > 0;
    }

    public long loadNextAlarmPref(Context context) {
        // Returns 0 until an id has been saved.
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getLong(KEY_NEXT_ALARM, 0);
    }

    public static void saveNextNotificationPref(Context context, long id) {
        SharedPreferences.Editor editor = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit();
        editor.putLong(KEY_NEXT_ALARM, id);
        // commit writes synchronously, so the id is stored by the time this returns.
        editor.commit();
    }
}
