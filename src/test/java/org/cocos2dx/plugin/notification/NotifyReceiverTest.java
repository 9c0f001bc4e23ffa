/*
 * Tests NotifyReceiver's broadcast actions against rows written straight into NotifyAdapter's
 * SQLite table. CHANGE schedules an RTC_WAKEUP alarm at the earliest positive time and saves that
 * row's id. SHOW posts the saved row as a notification, with a custom view when a collapsed banner
 * is set, deletes the row, sends a notifyOffline log and schedules the next row. STOP cancels the
 * posted notifications and the pending alarm. deliver idles the main looper after each broadcast
 * so the receiver has finished before any assertion.
 */
package org.cocos2dx.plugin.notification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.zaltatia.platform.R;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNotificationManager;

import standin.Servers;
import standin.TrackerLogServer;

@RunWith(RobolectricTestRunner.class)
public class NotifyReceiverTest {
    private Application app;
    private TrackerLogServer server;
    /**
     * Fixed once per test instance; every row time is an offset from it, so expected trigger times
     * are exact.
     */
    private final long now = System.currentTimeMillis();

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Clears requests left by earlier tests and points the tracker.server property at the log
        // server.
        server = Servers.logServer();
        // Opening the adapter creates the database file, which insert needs because it opens with
        // OPEN_READWRITE and no create flag.
        new NotifyAdapter(app).open().close();
    }

    /** Stores a row as the game's JS does, and returns its id. */
    private long insert(long time, String title, String color, String collapsedBanner) {
        try (SQLiteDatabase db = SQLiteDatabase.openDatabase(app.getDatabasePath(NotifyAdapter.DATABASE_NAME).getPath(),
                null, SQLiteDatabase.OPEN_READWRITE)) {
            android.content.ContentValues values = new android.content.ContentValues();
            values.put(NotifyAdapter.KEY_TIME, time);
            values.put(NotifyAdapter.KEY_TITLE, title);
            values.put(NotifyAdapter.KEY_TEXT, title + " text");
            values.put(NotifyAdapter.KEY_COLOR, color);
            values.put(NotifyAdapter.KEY_COLLAPSED_BANNER, collapsedBanner);
            values.put(NotifyAdapter.KEY_EXPANDED_BANNER, "");
            // These four values come back as extras on the notification's tap intent.
            values.put(NotifyAdapter.KEY_EXTRA_DATA, "gift=1");
            values.put(NotifyAdapter.KEY_GAME_ID, "g7");
            values.put(NotifyAdapter.KEY_COUNTRY_ID, "vn");
            values.put(NotifyAdapter.KEY_NOTI_LABEL, "daily");
            // SQLiteDatabase.insert returns the new row id, or -1 on failure.
            return db.insert(NotifyAdapter.TABLE_NOTIFY, null, values);
        }
    }

    private void deliver(String action) {
        app.sendBroadcast(new Intent(app, NotifyReceiver.class).setAction(action));
        // Idling runs the queued broadcast and whatever it posts to the main looper.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private ShadowAlarmManager alarms() {
        return shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
    }

    private ShadowNotificationManager notifications() {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
    }

    private boolean exists(long id) {
        NotifyAdapter adapter = new NotifyAdapter(app).open();
        try {
            return adapter.getAlarmById(id) != null;
        } finally {
            adapter.close();
        }
    }

    @Test
    public void changeSchedulesTheEarliestPositiveTime() {
        insert(now + 9000, "later", "", "");
        long earliest = insert(now + 3000, "soon", "", "");
        // A time of 0 is the smallest but is skipped, so the alarm goes to the row at now + 3000.
        insert(0, "unset", "", "");
        deliver(NotifyReceiver.ACTION_CHANGE_NOTIFICATION);
        ShadowAlarmManager.ScheduledAlarm alarm = alarms().getNextScheduledAlarm();
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.getType());
        assertEquals(now + 3000, alarm.getTriggerAtMs());
        assertEquals(earliest, new NotifyAdapter(app).loadNextAlarmPref(app));
    }

    @Test
    public void showPostsPlainNotificationDeletesRowAndSchedulesNext() {
        long first = insert(now + 1000, "Gift", "#00FF00", "");
        long next = insert(now + 5000, "Later", "", "");
        deliver(NotifyReceiver.ACTION_CHANGE_NOTIFICATION);
        deliver(NotifyReceiver.ACTION_SHOW_NOTIFICATION);

        // The notification id is the row id cast to int.
        Notification shown = notifications().getNotification((int) first);
        assertEquals("Gift", shown.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Gift text", shown.extras.getString(Notification.EXTRA_TEXT));
        // "#00FF00" parses to the same value as Color.GREEN.
        assertEquals(Color.GREEN, shown.color);
        Intent open = shadowOf(shown.contentIntent).getSavedIntent();
        assertEquals("com.zaltatia.platform.AppActivity", open.getComponent().getClassName());
        assertEquals(1, open.getIntExtra("fromNotification", 0));
        assertEquals("gift=1", open.getStringExtra("extraDataNotification"));
        assertEquals("g7", open.getStringExtra("gameIdNotification"));
        assertEquals("vn", open.getStringExtra("countryIdNotification"));
        assertEquals("daily", open.getStringExtra("notiLabelNotification"));

        assertTrue(!exists(first));
        // After SHOW deletes the first row, the next earliest row is scheduled and its id saved.
        assertEquals(now + 5000, alarms().getNextScheduledAlarm().getTriggerAtMs());
        assertEquals(next, new NotifyAdapter(app).loadNextAlarmPref(app));
        TrackerLogServer.Request log = Servers.await(r -> "notifyOffline".equals(r.get("action")));
        // The param ends with SHOW, then the row's game, country and label, each after a $.
        assertTrue(log.get("param").endsWith("$SHOW$g7$vn$daily"));
    }

    @Test
    public void showWithCollapsedBannerPostsCustomNotification() throws Exception {
        File banner = new File(app.getFilesDir(), "banner.png");
        // An odd 40 by 20 size lets the test check that the banner file was decoded at its own
        // dimensions.
        Bitmap image = Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888);
        try (FileOutputStream out = new FileOutputStream(banner)) {
            image.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        long id = insert(now + 1000, "Banner", "", banner.getPath());
        deliver(NotifyReceiver.ACTION_CHANGE_NOTIFICATION);
        deliver(NotifyReceiver.ACTION_SHOW_NOTIFICATION);

        Notification shown = notifications().getNotification((int) id);
        assertNotNull(shown.contentView);
        FrameLayout parent = new FrameLayout(app);
        // Inflating the RemoteViews into a throwaway parent makes the ImageView readable.
        ImageView background = shown.contentView.apply(app, parent).findViewById(R.id.collapsedBG);
        Bitmap drawn = ((BitmapDrawable) background.getDrawable()).getBitmap();
        assertEquals(40, drawn.getWidth());
        assertEquals(20, drawn.getHeight());
        assertTrue(!exists(id));
    }

    @Test
    public void showWithoutSavedIdOrWithBadColourDoesNotCrash() {
        long bad = insert(now + 2000, "Bad", "not-a-colour", "");
        // No CHANGE ran first, so there is no saved id. The asserts show that nothing is posted
        // but the earliest row is still saved and scheduled.
        deliver(NotifyReceiver.ACTION_SHOW_NOTIFICATION);
        assertEquals(0, notifications().size());
        assertEquals(bad, new NotifyAdapter(app).loadNextAlarmPref(app));
        assertEquals(now + 2000, alarms().getNextScheduledAlarm().getTriggerAtMs());

        // Emptying the list means the next check sees only what the second SHOW schedules.
        alarms().getScheduledAlarms().clear();
        // The saved row's colour cannot be parsed. The asserts show that nothing is posted, the
        // row is kept and no alarm is set.
        deliver(NotifyReceiver.ACTION_SHOW_NOTIFICATION);
        assertEquals(0, notifications().size());
        assertTrue(exists(bad));
        assertNull(alarms().getNextScheduledAlarm());
    }

    @Test
    public void stopCancelsNotificationsAndThePendingAlarm() {
        insert(now + 1000, "First", "", "");
        insert(now + 4000, "Second", "", "");
        deliver(NotifyReceiver.ACTION_CHANGE_NOTIFICATION);
        deliver(NotifyReceiver.ACTION_SHOW_NOTIFICATION);
        assertEquals(1, notifications().size());
        assertNotNull(alarms().peekNextScheduledAlarm());

        // The earlier SHOW left one notification and an alarm for the second row; STOP must remove
        // both.
        deliver(NotifyReceiver.ACTION_STOP_NOTIFICATION);
        assertEquals(0, notifications().size());
        assertNull(alarms().getNextScheduledAlarm());
    }
}
