/*
 * The constructor copies every column of the cursor's current row into a ContentValues map, so the
 * item remains usable after the cursor moves or closes. Getters read from that map with defaults:
 * a missing text column gives "" and a missing number gives 0. The small icon is not stored at all
 * and always comes from the app's resources.
 */
package org.cocos2dx.plugin.notification;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;

import com.zaltatia.platform.R;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * One stored notification: the values of the cursor's current row, read when it is made.
 */
public class NotifyItem {
    public static final int ITEM_DEFAULT = 0;

    private final int itemType;
    private final ContentValues values = new ContentValues();

    public NotifyItem(int itemType, Cursor cursor) {
        this.itemType = itemType;
        // The cursor must already be positioned on a row, since only that row is copied.
        DatabaseUtils.cursorRowToContentValues(cursor, values);
    }

    public int getInt(String column) {
        // getAsInteger converts a stored number or numeric string, and a null or unconvertible
        // value comes back as null, which becomes 0 here.
        Integer value = values.getAsInteger(column);
        return value == null ? 0 : value;
    }

    private String getString(String column) {
        String value = values.getAsString(column);
        return value == null ? "" : value;
    }

    /** Wall-clock time to show it, in ms. */
    public long getTime() {
        // A missing or unparseable time gives 0, the epoch start.
        Long value = values.getAsLong(NotifyAdapter.KEY_TIME);
        return value == null ? 0 : value;
    }

    public String getTimeString() {
        // Formats in the device's default time zone, and Locale.US keeps the digits ASCII whatever
        // the device language.
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date(getTime()));
    }

    public String getContentTitle() {
        return getString(NotifyAdapter.KEY_TITLE);
    }

    public String getContentText() {
        return getString(NotifyAdapter.KEY_TEXT);
    }

    public String getSubText() {
        return getString(NotifyAdapter.KEY_SUB_TEXT);
    }

    public String getTicker() {
        return getString(NotifyAdapter.KEY_TICKER);
    }

    public int getSmallIcon() {
        // Every item gets the same resource, independent of its row.
        return R.mipmap.ic_notification;
    }

    public String getLargeIcon() {
        return getString(NotifyAdapter.KEY_LARGE_ICON);
    }

    public String getBigPicture() {
        return getString(NotifyAdapter.KEY_BIG_PICTURE);
    }

    public String getSound() {
        return getString(NotifyAdapter.KEY_SOUND);
    }

    public String getColor() {
        return getString(NotifyAdapter.KEY_COLOR);
    }

    public boolean isAutoCancel() {
        // Any non-zero stored value counts as on, and the table default is 1.
        return getInt(NotifyAdapter.KEY_AUTO_CANCEL) != 0;
    }

    public boolean isUseVibration() {
        // The table default is 0, so vibration stays off unless the row sets it.
        return getInt(NotifyAdapter.KEY_VIBRATION) != 0;
    }

    public String getCollapsedBanner() {
        return getString(NotifyAdapter.KEY_COLLAPSED_BANNER);
    }

    public String getExpandedBanner() {
        return getString(NotifyAdapter.KEY_EXPANDED_BANNER);
    }

    public String getExtraData() {
        return getString(NotifyAdapter.KEY_EXTRA_DATA);
    }

    public String getGameId() {
        return getString(NotifyAdapter.KEY_GAME_ID);
    }

    public String getCountryID() {
        return getString(NotifyAdapter.KEY_COUNTRY_ID);
    }

    public String getNotiLabel() {
        return getString(NotifyAdapter.KEY_NOTI_LABEL);
    }
}
