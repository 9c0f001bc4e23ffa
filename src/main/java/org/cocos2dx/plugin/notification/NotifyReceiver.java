/*
 * Handles broadcasts that drive a queue of scheduled local notifications stored through
 * NotifyAdapter, keeping one pending alarm for the earliest item. A change action rescans the
 * stored items and arms an RTC_WAKEUP alarm for the earliest one. A show action reads the saved
 * next-alarm id, posts that item as a custom banner or a standard notification, deletes it and
 * rescans to arm the next. A stop action clears the posted notifications and cancels the alarm.
 * Every path builds the same broadcast PendingIntent (request code 0, show action), so cancelling
 * and re-arming act on the same alarm.
 */
package org.cocos2dx.plugin.notification;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.Icon;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.PowerManager;
import android.util.Log;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;

import com.zaltatia.platform.R;
import com.zaltatia.tracker.GSNTrackerServices;

import java.io.InputStream;
import java.net.URL;

public class NotifyReceiver extends BroadcastReceiver{
	/**
	 * Shared by channel creation and both builders; on API 26+ a notification whose channel id has
	 * no registered channel is not shown, so all three must stay in step.
	 */
	private static final String NOTI_CHANNEL_ID = "zingplay_channel";

	//operations
	public static final String ACTION_SHOW_NOTIFICATION = "show_notification";
	public static final String ACTION_STOP_NOTIFICATION = "stop_notification";
	public static final String ACTION_CHANGE_NOTIFICATION = "change_notification";

    /**
     * The partial wake lock keeps the CPU running while doAction reads the database and posts
     * notifications; it expires after 30 seconds.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
    	PowerManager powerManager = (PowerManager)context.getSystemService(Context.POWER_SERVICE);
        PowerManager.WakeLock wakeLock =  powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "NotifyReceiver");
        wakeLock.acquire(30 * 1000);
        
        doAction(context, intent);
    }
    
    /**
     * Dispatches on the intent action; a null intent or an unknown action does nothing.
     */
    private void doAction(Context context, Intent intent) {
		if(intent == null)
			return;
		
        String action = intent.getAction();
        Log.i("Notify", "doAction:" + action);

        if(ACTION_CHANGE_NOTIFICATION.equals(action)) {
        	setNextNotification(context);
        } else if(ACTION_STOP_NOTIFICATION.equals(action)) {
        	NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        	notificationManager.cancelAll();
			
    		try {
    			// Must match the intent in setNextNotification (same component, action and request
    			// code 0) so that cancel finds the armed alarm; PendingIntent matching ignores
    			// extras.
    			Intent intentAlarm = new Intent(context, NotifyReceiver.class).setAction(ACTION_SHOW_NOTIFICATION);
    			PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intentAlarm, PendingIntent.FLAG_IMMUTABLE);
    	        AlarmManager alarmMgr = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
    			alarmMgr.cancel(pendingIntent);
    		} catch (Exception e) {
    			e.printStackTrace();
    		}
        } else if(ACTION_SHOW_NOTIFICATION.equals(action)) {
        	showNotification(context);
        }
    }

    /**
     * Called before every show; re-creating a channel with an existing id only updates its name
     * and description, so repeated calls are harmless.
     */
    private void createNotificationChannel(Context context) {
        // Create the NotificationChannel, but only on API 26+
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            CharSequence name = "ZingPlay";
            String description = "ZingPlay Games";
            int importance = NotificationManager.IMPORTANCE_HIGH;
            NotificationChannel channel = new NotificationChannel(NOTI_CHANNEL_ID, name, importance);
            channel.setDescription(description);
            channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
            // Register the channel with the system. You can't change the importance
            // or other notification behaviors after this.
            NotificationManager notificationManager = context.getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(channel);
        }
    }

    /**
     * Synchronized on this receiver instance. Exceptions are caught inside, so the adapter is
     * closed on both the normal and the failing path.
     */
    synchronized private void showNotification(Context context) {
    	NotifyAdapter notifyAdapter = new NotifyAdapter(context);
    	notifyAdapter.open();

    	try {
			createNotificationChannel(context);
    		// An id of 0 means no item is pending; the method then skips straight to rescheduling.
    		long alarmId = notifyAdapter.loadNextAlarmPref(context);
    		Log.i("Notify", "showNotification alarmId: " + alarmId);

    		NotifyItem notifyItem = null;
    		if (alarmId != 0) {
    			notifyItem = notifyAdapter.getAlarmById(alarmId);
    			if(notifyItem != null) {
    				GSNTrackerServices.logClientCustom(context,"notifyOffline","SHOW", notifyItem.getGameId(), notifyItem.getCountryID(), notifyItem.getNotiLabel());
    				Log.i("Notify", "showNotification alarmId: " + alarmId + ", " + notifyItem.getContentText());

    				//get class name to re-open application
    				String packageName = context.getPackageName();
    				Intent launchIntent = context.getPackageManager().getLaunchIntentForPackage(packageName);
    				// The app's launcher activity is reopened by class, with the item's data
    				// passed as extras.
    				String className = launchIntent.getComponent().getClassName();

    				Log.i("Notify", "className: " + className);
    				Class packageClass = Class.forName(className);

    				Intent notificationIntent = new Intent(context, packageClass);
    				notificationIntent.putExtra("fromNotification",1);
					notificationIntent.putExtra("extraDataNotification",notifyItem.getExtraData());
					notificationIntent.putExtra("gameIdNotification",notifyItem.getGameId());
					notificationIntent.putExtra("countryIdNotification",notifyItem.getCountryID());
					notificationIntent.putExtra("notiLabelNotification",notifyItem.getNotiLabel());
					Log.i("notify","extraData " + notifyItem.getExtraData());
					Log.i("notify","gameIdNotification " + notifyItem.getGameId());
					Log.i("notify","countryIdNotification " + notifyItem.getCountryID());
					Log.i("notify","notiLabelNotification " + notifyItem.getNotiLabel());
					
    				// CLEAR_TOP with SINGLE_TOP brings an existing activity instance to the front,
    				// and if it is already on top the intent reaches it through onNewIntent
    				// instead of a new instance being created.
    				notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
    				notificationIntent.setAction("resume.notification");

    		        // The bit mask of the pendingIntent. Use FLAG_UPDATE_CURRENT, allows
    		        // for the Intent to carry data
    				PendingIntent pendingActivityIntent = PendingIntent.getActivity(context, (int)(alarmId + 100000), notificationIntent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

    				String _collapsedBanner =	notifyItem.getCollapsedBanner();
    				// A non-empty collapsed banner selects the custom RemoteViews layout;
    				// otherwise the standard text notification is used.
    				if ((_collapsedBanner != null) && (!_collapsedBanner.equalsIgnoreCase(""))){
    					Log.i("Notify", "_collapsedBanner: " + _collapsedBanner);
    					showCustomNotify(context,notifyItem,alarmId,pendingActivityIntent);
    				}else{
    					showNormalNotify(context,notifyItem,alarmId,pendingActivityIntent);
    				}

    				// Deleting the shown item before the rescan below matters: left in place, its
    				// past trigger time would be chosen again and the alarm would fire
    				// immediately.
    				notifyAdapter.deleteNotification(alarmId,false);
    			}
    		}
			// Runs even when no item was found, so the next alarm is always re-armed from the
			// current table.
			setNextNotification(context);
    	} catch (Exception e) {
    			e.printStackTrace();
    		}
    	notifyAdapter.close();
    }

    /**
     * Downloads a remote banner off the main thread, then on the main thread puts it into the
     * given RemoteViews and re-posts the notification under the same id, so the already shown
     * notification is updated in place. The builder is shared by the collapsed and expanded tasks,
     * so a later rebuild carries the images from any task that already finished.
     */
    private class DownloadImageTask extends AsyncTask<String, Void, Bitmap> {
		 private final Context context;
		 private final NotificationCompat.Builder notification;
		 private final RemoteViews remoteViews;
		 private final int viewId;
		 private final int notificationId;
		 public DownloadImageTask(Context _context, int _viewId, RemoteViews _remoteView, NotificationCompat.Builder _notification, int _notificationId) {
			this.context=_context;
			this.notification=_notification;
			this.remoteViews= _remoteView;
			this.viewId=_viewId;
			this.notificationId=_notificationId;
		 }
		
		 protected Bitmap doInBackground(String... urls) {
			 String urldisplay = urls[0];
			 Bitmap banner = null;
			 Log.i("notify","Update Image In Notification ! " + urldisplay );
			 // decodeStream returns null for data it cannot decode; a failed download also leaves
			 // banner null.
			 try (InputStream in = new URL(urldisplay).openStream()) {
				banner = BitmapFactory.decodeStream(in);
			} catch (Exception e) {
				Log.e("Error", e.getMessage());
				e.printStackTrace();
			}
			return banner;
		 }

		 protected void onPostExecute(Bitmap result) {
			Log.i("notify","Update Image In Notification !");
			 // A null result is passed through, which clears the image view.
			 remoteViews.setImageViewBitmap(viewId, result); 
			 this.update();
		 }
		 private void update() {
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.notify(notificationId, notification.build());
        }
	}
	    
    /**
     * Local and asset banners are decoded synchronously before posting. URL banners fail to decode
     * as files, so they appear only after DownloadImageTask finishes.
     */
    private void showCustomNotify(Context context,NotifyItem notifyItem,long alarmId, PendingIntent pendingIntent) {
    	
		RemoteViews remoteViewsCollapse = new RemoteViews(context.getPackageName(), R.layout.layout_collapsed);
    	RemoteViews remoteViewsExpand = new RemoteViews(context.getPackageName(), R.layout.layout_expanded);
        String _collapsedBanner =	notifyItem.getCollapsedBanner();
        String _expandedBanner =	notifyItem.getExpandedBanner();
        
        // iNIT IMAGE
        Bitmap collapsedImg = this.getBannerBitmap(context, _collapsedBanner);
        if(collapsedImg != null) {
        	remoteViewsCollapse.setImageViewBitmap(R.id.collapsedBG, collapsedImg);
        }
        
        Bitmap expandedImg = this.getBannerBitmap(context, _expandedBanner);
        if(expandedImg != null) {
        	remoteViewsExpand.setImageViewBitmap(R.id.expandedBg, expandedImg);
        }

        NotificationCompat.Builder notification = new NotificationCompat.Builder(context, NOTI_CHANNEL_ID )
            .setSmallIcon(notifyItem.getSmallIcon())
            .setCustomContentView(remoteViewsCollapse)
            .setCustomBigContentView(remoteViewsExpand)
            .setWhen(notifyItem.getTime())
            .setContentIntent(pendingIntent)
            .setAutoCancel(notifyItem.isAutoCancel());
            

        // Show the notification now; remote banners are filled in once downloaded
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // The id is alarmId cast to int; the download tasks reuse it so their re-post replaces
        // this notification.
        notificationManager.notify((int)alarmId, notification.build());

        // Any banner string that contains "http" is treated as a URL and fetched in the
        // background.
        if(_collapsedBanner.contains("http")){
        	Log.i("notify","download banner " + _collapsedBanner );
        	new DownloadImageTask(context,R.id.collapsedBG,remoteViewsCollapse,notification, (int)alarmId).execute(_collapsedBanner);
        }
        if(_expandedBanner.contains("http")){
        	new DownloadImageTask(context,R.id.expandedBg,remoteViewsExpand,notification, (int)alarmId).execute(_expandedBanner);
        }
    }
    
    /**
     * Example: "assets/img/banner.png" becomes "img/banner.png" after substring(7) drops the 7
     * characters of "assets/" and is opened from the APK assets. Any other string is read as a
     * file path. A missing file, a decode failure or an exception all yield null.
     */
    private Bitmap getBannerBitmap(Context context, String fileName) {
    	Bitmap retImg = null;
    	try {
    		if(fileName.contains("assets/")) {
    			try (InputStream in = context.getAssets().open(fileName.substring(7))) {
    				retImg = BitmapFactory.decodeStream(in);
    			}
    		} else {
    			retImg = BitmapFactory.decodeFile(fileName);
    		}
    	} catch (Exception e) {
			e.printStackTrace();
		}
    	
    	return retImg;
    }
    
    /**
     * Uses the framework Notification.Builder; the title, text, icon and style come from the
     * stored item, and the optional fields below are applied only when present.
     */
    private void showNormalNotify(Context context,NotifyItem notifyItem,long alarmId, PendingIntent pendingIntent) {
    	Notification.Builder builder = new Notification.Builder(context)
    	        .setContentTitle(notifyItem.getContentTitle())
    	        .setContentText(notifyItem.getContentText())
    	        .setSubText(notifyItem.getSubText())
    	        .setSmallIcon(notifyItem.getSmallIcon())
    	        .setTicker(notifyItem.getTicker())
    	        .setWhen(notifyItem.getTime())
    	        .setContentIntent(pendingIntent)
    	        .setStyle(new Notification.BigTextStyle().bigText(notifyItem.getContentText()))
    	        .setAutoCancel(notifyItem.isAutoCancel());


        builder.setVisibility(Notification.VISIBILITY_PUBLIC);
        // Default accent color, replaced below when the item supplies its own color.
        builder.setColor(Color.rgb(246, 48, 27));

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			builder.setChannelId(NOTI_CHANNEL_ID);
		}

    	//set sound, can be null if got getDefaultUri
    	String strSound = notifyItem.getSound();
    	// "default", in any case, maps to the system notification sound; any other non-empty
    	// string is parsed as a sound URI.
    	if((strSound != null) && (!strSound.equalsIgnoreCase(""))) {
    		if(strSound.equalsIgnoreCase("default")) {
	    		Uri notificationSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
	    		builder.setSound(notificationSound);
    		} else {
    			builder.setSound(Uri.parse(notifyItem.getSound()));
    		}
    	}

    	//set large icon
    	String largeIconFileName = notifyItem.getBigPicture();
    	// A big picture takes priority over a large icon. When it decodes, BigPictureStyle
    	// replaces the BigTextStyle set above, and bigLargeIcon(null) hides the large icon in the
    	// expanded view.
    	if((largeIconFileName != null) && (!largeIconFileName.isEmpty())) {
    		Bitmap bmLargeIcon = this.getBannerBitmap(context, largeIconFileName);
    		if(bmLargeIcon != null) {
    			builder.setLargeIcon(bmLargeIcon);
				Notification.BigPictureStyle bpStyle = new Notification.BigPictureStyle().bigPicture(bmLargeIcon).bigLargeIcon((Bitmap) null);
				builder.setStyle(bpStyle);
    		}
    	} else {
	    	String strIcon = notifyItem.getLargeIcon();
    		if((strIcon != null) && (!strIcon.equalsIgnoreCase(""))) {
    			Bitmap bmLargeIcon = this.getBannerBitmap(context, strIcon);
    			if(bmLargeIcon != null) {
    				builder.setLargeIcon(bmLargeIcon);
    			}
    		} else {
				try {
					// Fallback large icon: the app's "ic_launcher" mipmap, looked up by name at
					// runtime.
					Resources res = context.getPackageManager().getResourcesForApplication(context.getPackageName());
					int icon_resource_id = res.getIdentifier("ic_launcher", "mipmap", context.getPackageName());
					Icon largeIcon = Icon.createWithResource(context, icon_resource_id);
					builder.setLargeIcon(largeIcon);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
    	}
    	
    	if (notifyItem.isUseVibration()) {
	        // Array format is delay, then alternating on and off: wait 0 ms, vibrate 250, pause
	        // 250, vibrate 250, giving two short pulses.
	        long [] pattern = {0,250,250,250};
	        builder.setVibrate(pattern);
    	}
    	
    	String color = notifyItem.getColor();
    	if((color != null) && !color.isEmpty()) {
    		// Accepts forms such as "#RRGGBB" or "#AARRGGBB". An unparseable value throws, and the
    		// catch in showNotification then skips this notify as well as the deletion and
    		// rescheduling.
    		int parsedColor = Color.parseColor(color);
    		builder.setColor(parsedColor);
    	}
    	
    	NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		notificationManager.notify((int)alarmId, builder.build());
	}

    /**
     * Cancels any armed alarm, scans every stored item for the earliest positive trigger time,
     * saves its id as the next-alarm preference and arms one alarm for it.
     */
    private void setNextNotification(Context context) {
    	NotifyAdapter notifyAdapter = new NotifyAdapter(context);
    	notifyAdapter.open();

		try {
			Intent intentAlarm = new Intent(context, NotifyReceiver.class).setAction(ACTION_SHOW_NOTIFICATION);
			PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intentAlarm, PendingIntent.FLAG_IMMUTABLE);

	        AlarmManager alarmMgr = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
			alarmMgr.cancel(pendingIntent);

	        Cursor c = notifyAdapter.fetchAllNotifications();

			if (c != null) {
				try {
					// If the database is locked or the move fails, the cursor is closed and the
					// method returns with the alarm left cancelled.
					c.moveToFirst();
				} catch (android.database.sqlite.SQLiteDatabaseLockedException sldle) {
					c.close();
					return;
				} catch (Exception e) {
					c.close();
					return;
				}
				// With no rows, neither the preference nor the alarm is set, so no notification is
				// pending.
				if (!c.isAfterLast()) {
					long firstAlarmTime = 0;
					long firstAlarmId = 0;
					while (!c.isAfterLast()) {
						NotifyItem notifyItem = new NotifyItem(NotifyItem.ITEM_DEFAULT, c);
						Log.i("Notify", "setNextNotification time: " + notifyItem.getTimeString());
						// Example: times 500, 300, 0, 400 in row order. The first row gives 500.
						// Then 300 wins. 0 is skipped by the tempTime > 0 check, and 400 is not
						// below 300, so the result is the row with 300. If the first row has time
						// 0, firstAlarmTime stays 0 and the next row takes its place through this
						// branch.
						if(firstAlarmTime == 0) {
							firstAlarmTime = notifyItem.getTime();
							firstAlarmId = notifyItem.getInt(NotifyAdapter.KEY_ROWID);
						} else {
							long tempTime = notifyItem.getTime();
							if(tempTime > 0) {
								if(tempTime < firstAlarmTime) {
									firstAlarmId = notifyItem.getInt(NotifyAdapter.KEY_ROWID);
									firstAlarmTime = tempTime;
								}
							}
						}

						c.moveToNext();
					}
					// Saved before arming so that showNotification can read the id back when the
					// alarm fires.
					NotifyAdapter.saveNextNotificationPref(context, firstAlarmId);

					Log.i("Notify", "setNextNotification ID: " + firstAlarmId + "," + firstAlarmTime);
					if(firstAlarmId != 0) {
						// The trigger is wall-clock milliseconds since the epoch; RTC_WAKEUP wakes
						// the device, and on API 19+ set() may deliver the alarm inexactly.
						alarmMgr.set(AlarmManager.RTC_WAKEUP, firstAlarmTime, pendingIntent);
					}
				}
				// Closed on the non-exception path; the adapter is closed after the outer try.
				c.close();
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
    	
    	notifyAdapter.close();
    }
}
