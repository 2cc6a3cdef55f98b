/*
 * Runs as a JobService that turns each job's extras into an Intent and dispatches on its action to
 * store, update, schedule, cancel or show local notifications kept by NotificationsManager. After
 * most commands it runs two send passes: notifications due now, then notifications for later. A
 * delayed notification becomes its own job whose extras carry the delayed-show action and the
 * notification NAME; that job later returns through onStartJob to showNotification(Intent), and
 * cancellation finds it by the same extras. The on/off state lives in the static serviceActive
 * field and is mirrored in default SharedPreferences. The manager created in onCreate must exist
 * before any command runs, and showing a notification can unlock dependent notifications, which
 * are then sent or rescheduled.
 */
package com.galvenor.notifications.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.service.notification.StatusBarNotification;
import android.support.annotation.RequiresApi;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.galvenor.notifications.BuildConfig;
import com.galvenor.notifications.Jobs.Util;
import com.galvenor.notifications.common.CustomNotification;
import com.galvenor.notifications.common.CustomNotificationFactory;
import com.galvenor.notifications.common.Logger;
import com.galvenor.notifications.common.NotificationDependency;
import com.galvenor.notifications.common.NotificationDependencyFactory;
import com.galvenor.notifications.common.Tools;
import com.galvenor.notifications.common.intent.ShowNotificationActivedByTimerIntent;
import com.galvenor.notifications.common.intent.StartServiceAfterReboot;
import com.galvenor.notifications.common.receivers.NotificationPublisher;
import com.galvenor.notifications.storage.NotificationsManager;
import com.galvenor.notifications.wrapper.AbstractNotificationsWrapper;

import java.util.List;
import java.util.Random;
import java.util.Set;
import java.util.Vector;

@RequiresApi(api = Build.VERSION_CODES.M)
public class NotificationsJobService extends JobService
{
	public static final String CHANNEL_NAME = "ANDROID CHANNEL";
	/**
	 * Notifications built on O and later must use this same value, so each process start updates
	 * the one channel and keeps the user's settings for it.
	 */
	public static final String CHANNEL_ID = "NOTIFICATIONS_CHANNEL";
	public static final String TAG = "JobService";
	private static boolean serviceStarted = false; // Whether the service has started processing commands
	private static final String NOTIFICATION_SERVICE_ACTIVE_KEY = "NOTIFICATION_SERVICE_ACTIVE";
	private static boolean taskStarted = false; // Used to detect if the background task that waits the APP to close is running
	private static boolean serviceActive = false; // Used to know whether the notifications are ON / OFF
	private static JobParameters _mParams = null;
	private static int sendNotificationID = 1;
	private static final int JOB_ID = 1;
	private static final int ONE_MIN = 60 * 1000;
	/**
	 * doInBackground multiplies this by 1000, so the default of 5 polls every 5000 ms.
	 */
	private static long secondsToFindGameState = 5; // time in seconds to check if the APP is closed. Default 5 (sec).

	private static WaitToProgramExit task = null;
	/**
	 * Created in onCreate and used by every command handler. onDestroy disposes it unless the
	 * background task is still running.
	 */
	private NotificationsManager manager = null;

	@Override
	public boolean onStartJob(JobParameters params)
	{
		// The action and NAME extras logged here are the same keys stopScheduledNotification
		// matches when it cancels a delayed-show job.
		if(params.getExtras().get("action") != null && params.getExtras().get("NAME") != null) {
			Log.i("JobScheduler", "NotificationsJobService OnStartJob (" + params.getJobId() + ") for " + params.getExtras().get("NAME") + ": " + params.getExtras().get("action"));
		} else if(params.getExtras().get("action") != null) {
			Log.i("JobScheduler", "NotificationsJobService OnStartJob (" + params.getJobId() + "): " + params.getExtras().get("action"));
		} else {
			Log.i("JobScheduler", "NotificationsJobService OnStartJob (" + params.getJobId() + "): NULL");
		}

		_mParams = params;

		// Job extras arrive as a PersistableBundle, while the handlers read an Intent, so the loop
		// below rebuilds one from them.
		Intent intent = new Intent();
		Bundle bundle = new Bundle();

		if(params.getExtras() != null)
		{
			Set<String> keys = params.getExtras().keySet();

			// The key "action", matched ignoring case, becomes the intent action and every other
			// key goes into the bundle. A null value, or a value of a type not listed, is dropped
			// without notice.
			for (String key : keys) {
				Object value = null;
				if(params.getExtras().get(key) != null)
					value = params.getExtras().get(key);

				// Restore action on the intent
				if(key.compareToIgnoreCase("action") == 0) {
					intent.setAction((String) value);
				} else {


					if (value instanceof long[]) {
						bundle.putLongArray(key, (long[]) value);
					} else if (value instanceof Long) {
						bundle.putLong(key, (Long) value);
					} else if (value instanceof int[]) {
						bundle.putIntArray(key, (int[]) value);
					} else if (value instanceof Integer) {
						bundle.putInt(key, (Integer) value);
					} else if (value instanceof double[]) {
						bundle.putDoubleArray(key, (double[]) value);
					} else if (value instanceof Double) {
						bundle.putDouble(key, (Double) value);
					} else if (value instanceof boolean[]) {
						bundle.putBooleanArray(key, (boolean[]) value);
					} else if (value instanceof Boolean) {
						bundle.putBoolean(key, (Boolean) value);
					} else if (value instanceof String[]) {
						bundle.putStringArray(key, (String[]) value);
					} else if (value instanceof String) {
						bundle.putString(key, (String) value);
					} else if (value instanceof Bundle) {
						bundle.putBundle(key, (Bundle) value);
					}
				}
			}

		}

		// An empty bundle still leaves the intent carrying its action, so a command needs no other
		// extras to be dispatched.
		intent.putExtras(bundle);

		if (!serviceStarted)
		{
			Logger.log(TAG, "Initializing service...");
		}
		else
		{
			Logger.log(TAG, "The service is currently running, receiving new intent..");
		}

		boolean finished = false;

		if (intent == null)
		{
			finished = true;
		}
		else
		{
			try {
				// Every command runs synchronously here on the service's main thread, storage
				// access included, before onStartJob returns.
				receiveCommands(intent);
			} catch (RuntimeException re) {
				// A notification that cannot be built ends the handling of this job only.
				Logger.log(TAG, "RuntimeException: " + re.getMessage());
			}
		}

		// With the intent built above, this returns false, which tells JobScheduler the work is
		// already done because all handling ran synchronously.
		return finished;
	}

	@Override
	public boolean onStopJob(JobParameters params) {
		// Returning true asks JobScheduler to reschedule the job under its retry policy if the
		// system stops it early.
		return true;
	}

	@Override
	public void onCreate()
	 {
		 super.onCreate();
		 // The manager is created once per service instance. serviceActive is reloaded from
		 // preferences at the same moment, so after a process restart the flag matches what
		 // setServiceActive last saved.
		 if(manager == null) {
			 Logger.log("Notifications", "On Create. Library Version: " + BuildConfig.VERSION_NAME + " (" + BuildConfig.VERSION_CODE + ")");
			 manager = new NotificationsManager(getApplicationContext());
			 serviceActive = isServiceActive(getApplicationContext());
		 }

         // Must run after the manager exists, because it reads the stored scheduled notifications.
         recoveryFromCrash();
		 // The channel has to exist before buildFrom posts anything on O and later, because that
		 // builder always targets CHANNEL_ID.
		 if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			 createChannels();
		 }
	 }

	 @Override
	 public void onDestroy() {
	 	// While the WaitToProgramExit task is running, its SendInexactNotifications still needs
	 	// the manager. The task's own cancel and finish callbacks dispose it instead.
	 	if(!taskStarted) {
	 		manager.dispose();
	 		manager = null;
		}
		serviceStarted = false;
		Logger.log(TAG, "service done");
	 }

	/**
	 * Walks every stored scheduled notification and schedules again any for which isAlarmWorking
	 * reports false, then logs whether all of them were fine.
	 */
	private void recoveryFromCrash() {

		Vector<CustomNotification> notifications = manager.getScheduledNotifications();
		boolean everythingisfine = true;
		for(int i = 0; i < notifications.size(); i++) {
			if(!isAlarmWorking(notifications.get(i))) {
				scheduleNotification(notifications.get(i));
				everythingisfine = false;
			}
		}
		Logger.log(TAG, "Everything is fine?: " + everythingisfine);
	}

	private void receiveCommands(Intent intent)
	{
		String action = intent.getAction ();
		Logger.log(TAG, "Action: " + action);

		// A job without an action extra only runs the two send passes.
		if(action == null) {
			sendNotificationsWaitingToSendNow();
			SendInexactNotifications();
		} else {
			Logger.log(TAG, "Action service arrived: " + action);
			// Matching here is exact and case-sensitive, unlike the ignore-case key test in
			// onStartJob. DEACTIVATE returns before the send passes, which would do nothing once
			// serviceActive is false. SHOW_NOW_DELAYED also returns early and handles only its one
			// notification. Every other action, known or not, is followed by both passes.
			switch(action)
			{

				case "com.galvenor.notifications.CONFIGURE_SERVICE_ACTION":
					configureService(intent);
					break;
				case "com.galvenor.notifications.ACTIVATE_SERVICE_ACTION":
					setServiceActive(true);
					break;
				case "com.galvenor.notifications.DEACTIVATE_SERVICE_ACTION":
					setServiceActive(false);
					return;
				case "com.galvenor.notifications.ADD_NOTIFICATION_ACTION":
					addNotification(intent);
					break;
				case "com.galvenor.notifications.REMOVE_NOTIFICATION_ACTION":
					removeNotification(intent);
					break;
				case "com.galvenor.notifications.ADD_NOTIFICATION_DEPENDENCY_ACTION":
					addNotificationDependency(intent);
					break;
				case "com.galvenor.notifications.REMOVE_NOTIFICATION_DEPENDENCY_ACTION":
					removeNotificationDependency(intent);
					break;
				case "com.galvenor.notifications.DEACTIVATE_NOTIFICATION_ACTION":
					deactivateNotification(intent);
					break;
				case "com.galvenor.notifications.UPDATE_NOTIFICATION_ACTION":
					updateNotification(intent);
					break;
				case "com.galvenor.notifications.SHOW_NOW_DELAYED_NOTIFICATION_ACTION":
					showNotification(intent);
					return;
				case "com.galvenor.notifications.START_SERVICE_AFTER_REBOOT_ACTION":
					checkStatus(intent);
					break;
				default:
					break;
			}

			sendNotificationsWaitingToSendNow();
			SendInexactNotifications();
		}
	}

	private void configureService(Intent intent) {
    }

	private void sendNotificationsWaitingToSendNow() {
		// Each notification due now goes to SendExactTimeNotification with no extra delay. That
		// call shows it, or schedules whatever part of its time is left.
		if(serviceActive) {
			Vector<CustomNotification> cml = manager.getNotificationsToShowNow();
			for(int i = 0; i < cml.size(); i++) {
				CustomNotification not = cml.get(i);

				if (not != null) {
					SendExactTimeNotification(not, 0);
				}
			}
		}
	}

	/**
	 * extraTimeDifference acts as a minimum delay. getTimeToShowNotification takes the larger of
	 * it and the remaining time, so a dependency gap can push the notification later but never
	 * earlier.
	 */
	private void sendNow(CustomNotification not, long extraTimeDifference) {
		if(serviceActive && not != null) {
			SendExactTimeNotification(not, extraTimeDifference);
		}
	}

	@Deprecated
	private void showInexactNotificationsAsync() {
		if(!taskStarted) {
			taskStarted = true;

			if(task != null && task.getStatus().equals(AsyncTask.Status.FINISHED)) {
				task = null;
			}

			if(task == null) {
				task = new WaitToProgramExit(NotificationsJobService.this);
				task.execute("","");
			} else if(!task.isWorking()){
				task.cancel(true);
				task = null;
				task = new WaitToProgramExit(NotificationsJobService.this);
				task.execute("","");
			}
		}
	}

    public boolean isAlarmWorking(CustomNotification cm ) {

		Intent notificationIntent = new Intent(this, NotificationPublisher.class);
		CustomNotificationFactory.createIntentForNotification(cm, notificationIntent);
		boolean activated = true;

		Logger.log(TAG, "alarm is " + (activated ? "" : "not") + " working...");
		return activated;
	}

	@Override
	public void onTaskRemoved(Intent rootIntent) {
		Logger.log(TAG, "Task Removed!");

		try
		{
			Intent restartServiceTask = new StartServiceAfterReboot(getApplicationContext());
			restartServiceTask.setPackage(getPackageName());
			Util.scheduleJob(getApplicationContext(), restartServiceTask);
		}
		catch(Exception e)
		{
			Log.e("TAG", e.getMessage());
		}

		super.onTaskRemoved(rootIntent);
	}

	public void SendInexactNotifications() {
		// Each notification for later is passed to SendExactTimeNotification. That call schedules
		// it for its remaining time, or shows it at once if the time has already passed.
		if(serviceActive) {
			Vector<CustomNotification> cml = manager.getNotificationsToShowLater();

			if(cml.isEmpty()) {
				Logger.log(TAG, "No scheduled notifications to show");
			} else {
				for(int i = 0; i < cml.size(); i++) {
					CustomNotification not = cml.get(i);
					SendExactTimeNotification(not, 0);
					Logger.log(TAG,"showInexactNotificationsAsync " + not.getName());
				}
			}
		}
	}

	private void addNotification(Intent intent)
	{
		// convertNotificationFromIntent rebuilds the notification only from the intent's extras.
		CustomNotification cmn = CustomNotificationFactory.convertNotificationFromIntent(intent);
		// A malformed notification makes buildFrom throw here, before anything is stored.
		buildFrom(cmn);

		// contains gives -1 for a name that is not stored, and the notification is then added. A
		// found id of 0 is updated without cancelling anything. A positive id first cancels any
		// pending delayed-show job for that name, so the update can be scheduled again cleanly.
		int id = manager.contains(cmn);
		if(id != -1) {
			cmn.setId(id);
			if(id > 0) {
				// Stops the current scheduled notification so it can be updated and schedule again
				stopScheduledNotification(cmn);
			}
			manager.updateNotification(cmn);
		} else {
			manager.addNotification(cmn);
		}
	}

	private void removeNotification(Intent intent)
	{
		CustomNotification cmn = CustomNotificationFactory.convertNotificationFromIntent(intent);
		// The id comes from storage by name, not from the intent.
		cmn.setId(manager.contains(cmn));

		stopScheduledNotification(cmn);

		// setActive changes only this local copy. What storage keeps comes from the
		// updateNotificationSentData call below.
		cmn.setActive(false);
		manager.updateNotificationSentData(cmn.getName(), false, false);
	}

	private void addNotificationDependency(Intent intent)
	{
		// Stored dependencies are read back by getUnlockedNotificationsBy once their parent
		// notification is shown.
		NotificationDependency nd = NotificationDependencyFactory.convertNotificationFromIntent(intent);
		manager.addNotificationDependency(nd);
	}

	private void removeNotificationDependency(Intent intent)
	{
		NotificationDependency nd = NotificationDependencyFactory.convertNotificationFromIntent(intent);
		manager.removeNotificationDependency(nd);
	}

	private void deactivateNotification (Intent intent)
	{
		CustomNotification cmn = CustomNotificationFactory.convertNotificationFromIntent(intent);
		// Unlike removeNotification, this only clears the stored active flag for the id found by
		// name, after cancelling that name's pending jobs.
		cmn.setId(manager.contains(cmn));

		stopScheduledNotification(cmn);

		manager.setNotificationsActive(cmn.getId(),false);
	}

	private void updateNotification(Intent intent)
	{ // de momento el update es exactamente igual al add
		addNotification(intent);
	}

	/**
	 * Building comes first so an unbuildable notification is neither scheduled nor shown. A
	 * positive remaining time becomes the new delay and the timestamp is reset to now, so a later
	 * getTimeToShowNotification measures from this moment. Zero or less shows it at once.
	 */
	public void SendExactTimeNotification(CustomNotification notification, long extraTimeDifference) {

		Notification noti;
		try {
			noti = buildFrom(notification);
		} catch (RuntimeException re) {
			// A stored notification that cannot be built is skipped, so the others are still sent.
			Logger.log(TAG, notification.getName() + ": " + re.getMessage());
			return;
		}
		long timeToShow = getTimeToShowNotification(notification, extraTimeDifference);

		if(timeToShow > 0) {
			notification.setTime(timeToShow);
			notification.setTimestamp(System.currentTimeMillis());
			scheduleNotification(notification);
			Logger.log(TAG, "Scheduled notification to show in " + timeToShow / 1000 + "s");
		} else {
			showNotification(notification, noti);
		}
	}

	/*
	* return: time to show or time of delay in milliseconds.
	* */
	public long getTimeToShowNotification(CustomNotification cm, long extraTime) {
		long now = System.currentTimeMillis();
		// time is a delay in ms counted from timestamp. Example: time 60000 set 20000 ms ago gives
		// 60000 + (-20000) = 40000 ms left; with extraTime 90000 the result is 90000. If it was
		// set 100000 ms ago, the sum is -40000 and, with extraTime 0, max gives 0, so the caller
		// shows it now.
		long timeToShow = Math.max(extraTime, cm.getTime() + (cm.getTimestamp() - now));
		Logger.log(TAG, "rescheduleDependencyNotification for:" + cm.getName() + " | now: " + now +" | ExtraTime: " + extraTime +" | TimeToShow: " + timeToShow / 1000 + "s | oldTimestamp: " + cm.getTimestamp());
		return timeToShow;
	}

	private Notification buildFrom(CustomNotification notification) {

        String _iconName = "ic_launcher_round";
		// A null, empty or "-" icon name keeps the default ic_launcher_round.
		if(notification.getIconName() != null && !notification.getIconName().isEmpty() && !notification.getIconName().equals("-")) {
			_iconName = notification.getIconName();
		}

		int icon;
		try {
			// getIdentifier returns 0 for an unknown name instead of throwing, so the app_icon
			// fallback runs only if the lookup itself throws. A missing name leaves 0, which then
			// fails the requirements check.
			icon = getResources().getIdentifier(_iconName, "drawable", getPackageName());
		} catch (Exception e) {
			icon = getResources().getIdentifier("app_icon", "drawable", getPackageName());
		}
		if(!checkRequirementsSatisfiedForNotification(icon, notification)) {
			// This throws when the icon resource cannot be resolved or the title or message is
			// null or empty. SendExactTimeNotification skips such a notification; elsewhere
			// onStartJob catches it, so the command being processed aborts.
			throw new RuntimeException("Required resources missing for notifications!!");
		}

		CharSequence tickerText = notification.getTickerText();
		CharSequence contentTitle = notification.getTitle();
		CharSequence contentText = notification.getMessage();

		// Create an explicit intent for an Activity in your app
		Intent notificationIntent = getPackageManager().getLaunchIntentForPackage(getPackageName());

		// When the id is 0, the stored id is looked up by name and written back. This makes the
		// PendingIntent request code and the notify id below match storage.
		if (notification.getId() == 0) {
			notification.setId(manager.contains(notification));
			manager.updateNotificationId(notification.getName(), notification.getId());
		}

		notificationIntent.setType("text/plain");
		// Add the notification name to be able to recover it at OnCreate on the activity
		notificationIntent.putExtra(AbstractNotificationsWrapper.OnStartActivityNotificationNameArgument, notification.getName());

		// With SINGLE_TOP, a tap reuses the activity if it is already on top, delivering the
		// intent to onNewIntent rather than starting another instance.
		notificationIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

		// Using the notification id as the request code gives each notification its own
		// PendingIntent. FLAG_UPDATE_CURRENT replaces the extras of an existing one with the same
		// id, so the name extra stays current.
		PendingIntent contentIntent = PendingIntent.getActivity(this, notification.getId(), notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

		// Only the compat builder uses this value. On O and later, importance comes from the
		// channel, which is created with IMPORTANCE_HIGH.
		int priority = notification.getPriorityInt();

		Notification builtNotification = null;

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
		{
			// On O and later, sound and vibration are governed by the channel's settings. The
			// vibration pattern and priority are therefore not set on this builder.
			Notification.Builder mBuilder = new Notification.Builder(getApplicationContext(), CHANNEL_ID)
					.setContentTitle(contentTitle)
					.setContentText(contentText)
					.setTicker(tickerText)
					.setColor(notification.getColor())
					.setOnlyAlertOnce(true)
					.setAutoCancel(true)
					.setGroup(getApplicationContext().getApplicationInfo().name)
					.setContentIntent(contentIntent);

			if (icon != 0) {
				mBuilder.setSmallIcon(icon);
			}

			// A sound name is resolved to a raw resource and turned into an android.resource URI
			// built from the package and resource id. The URI is saved on the notification so the
			// checks below see it. An unknown name clears the saved URI.
			if (notification.getSoundName() != null) {
				int id = getResources().getIdentifier(notification.getSoundName(), "raw", getPackageName());
				if(id != 0) {
					Uri alarmSound = Uri.parse("android.resource://" + getPackageName() + "/" + id);
					notification.setSoundUri(alarmSound);
					mBuilder.setSound(alarmSound);
				} else {
					notification.setSoundUri(null);
				}
			}

			// Because soundUri was set just above, a resolved raw sound skips both default sets.
			// With neither sound nor vibration, one set of default flags is applied; with only the
			// sound missing, another set is applied.
			if (notification.getSoundUri() == null && notification.getVibrationPattern() == null) {
				int defaults = 23;
				mBuilder.setDefaults(defaults);
			}
			else if(notification.getSoundUri() == null) {
				int defaults = 21;
				mBuilder.setDefaults(defaults);
			}

			builtNotification = mBuilder.build();
		}
		else
		{
			// Below O there are no channels, so vibration and priority are set directly on the
			// compat builder.
			NotificationCompat.Builder mBuilder =
					new NotificationCompat.Builder(this)
							.setContentTitle(contentTitle)
							.setContentText(contentText)
							.setTicker(tickerText)
							.setVibrate(notification.getVibrationPattern())
							.setColor(notification.getColor())
							.setOnlyAlertOnce(true)
							.setAutoCancel(true)
							.setGroup(getApplicationContext().getApplicationInfo().name)
							.setPriority(priority)
							.setContentIntent(contentIntent);

			if (icon != 0) {
				mBuilder.setSmallIcon(icon);
			}

			// Mirrors the sound handling of the O branch, so the saved soundUri follows the same
			// rules on both paths.
			if (notification.getSoundName() != null) {
				int id = getResources().getIdentifier(notification.getSoundName(), "raw", getPackageName());
				if(id != 0) {
					Uri alarmSound = Uri.parse("android.resource://" + getPackageName() + "/" + id);
					notification.setSoundUri(alarmSound);
					mBuilder.setSound(alarmSound);
				} else {
					notification.setSoundUri(null);
				}
			}

			if (notification.getSoundUri() == null && notification.getVibrationPattern() == null) {
				int defaults = 23;
				mBuilder.setDefaults(defaults);
			}
			else if(notification.getSoundUri() == null) {
				int defaults = 21;
				mBuilder.setDefaults(defaults);
			}

			builtNotification = mBuilder.build();
		}

		return builtNotification;
	}

	private boolean checkRequirementsSatisfiedForNotification(int icon, CustomNotification notification) {

		// An icon of 0 is what getIdentifier returns for an unknown name, so an unknown icon fails
		// here just like an empty title or message.
		return (icon != 0)
				&& notification.getTitle() != null && !notification.getTitle().isEmpty() && !notification.getTitle().equals("")
				&& notification.getMessage() != null && !notification.getMessage().isEmpty() && !notification.getMessage().equals("");
	}

	// Shows a delayed notification when its timer fires, if it can still be shown
	public void showNotification(Intent intent) {
		if(isServiceActive(getApplicationContext())) {

			CustomNotification notif = CustomNotificationFactory.convertNotificationFromIntent(intent);
			// The stored copy decides what happens; the intent copy is used only to find it by
			// name. Requiring equal ids means a job left from an older id of the same name is
			// ignored.
			CustomNotification notif2 = manager.getNotification(notif.getName());
			if (notif2 != null)
			{
				if (notif2.getId() == notif.getId())
				{ // ID's match
					// A notification that was already shown for the last time (stored inactive)
					// only has its job cancelled and is not shown again.
					if (!notif2.isActive() && notif2.wasShowed()) { // The notification is not going to be repeated and has been shown.
						stopScheduledNotification(notif2);
					}
					else {
						if (canBeShowedFinally(notif2.getName())) {
							Notification notification = buildFrom(notif);
							showNotification(notif2, notification);
						} else {
							// When the manager says it can no longer be shown, only the scheduled
							// flag is cleared. It is saved along with the stored active flag,
							// repeats and time.
							notif2.setScheduled(false);
							manager.updateNotificationSentData(notif2.getName(), notif2.isScheduled(), notif2.isActive(), notif2.getRepeats(), notif2.getTime());
						}
					}
				}
			}
		}
	}

	/**
	 * True when the name appears in either the later list or the now list. The second loop runs
	 * even after a hit in the first, with the same result.
	 */
	public boolean canBeShowed(String name) {
		boolean ret = false;
		Vector<CustomNotification> cml = manager.getNotificationsToShowLater();
		Vector<CustomNotification> cml2 = manager.getNotificationsToShowNow();

		for(int i = 0; i < cml.size(); i++) {
			if(cml.get(i).getName().equals(name)) {
				ret = true;
				break;
			}
		}

		for(int i = 0; i < cml2.size(); i++) {
			if(cml2.get(i).getName().equals(name)) {
				ret = true;
				break;
			}
		}

		Logger.log(TAG, "canBeShowed " + name + " " +ret);
		return ret;
	}

	public boolean canBeShowedFinally(String name) {
		// The rule for the final decision belongs to the manager; this method only logs the
		// answer.
		boolean ret = manager.canBeShowedFinally(name);
		Logger.log(TAG, "canBeShowed " + name + " " + ret);
		return ret;
	}

	/**
	 * The name and id form the notify tag and id. Posting again with the same pair replaces the
	 * visible notification instead of adding a second one.
	 */
	public void showNotification(CustomNotification notif, Notification notification) {
		NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

		Logger.log(TAG, "Displaying notification " + notif.getName() + " ID:" + notif.getId());
		mNotificationManager.notify(notif.getName(), notif.getId(), notification);

		// Now update the notification status in the table to update the update time and the scheduled flag = false
		notif.setScheduled(false);
		notif.setShowed(true);
		// Saved as shown and no longer scheduled before dependents are checked, so a child that
		// depends on this notification sees its parent as shown.
		manager.updateNotification(notif);

		if(!notif.isActive()) {
			stopScheduledNotification(notif);
		}

		rescheduleDependencyNotification(notif);
	}

	/**
	 * Each dependency whose parent is this notification names a child and a getTimeBetween gap.
	 * Only active children that have not been shown are handled. An unscheduled exact child is
	 * sent with the gap as its minimum delay, and an unscheduled inexact child triggers the whole
	 * later pass.
	 */
	private void rescheduleDependencyNotification(final CustomNotification notification) {
		// Check for depending notifications that can now be fired
		Vector<NotificationDependency> unlockedNotif = manager.getUnlockedNotificationsBy(notification.getName());
		if(!unlockedNotif.isEmpty()) {
			for(int i = 0; i < unlockedNotif.size(); i++) { // get all notifications to schedule or show
				CustomNotification cm = manager.getNotification(unlockedNotif.get(i).getNotificationNameID());
				if(cm != null && cm.isActive() && !cm.wasShowed()) {
					if(!cm.isScheduled()) {// if some notification is not scheduled means not showed and neither added to the scheduling service
						if(cm.isExactTime()) {
							if(canBeShowed(cm.getName())) { // only show notification if they can be shown
								sendNow(cm, unlockedNotif.get(i).getTimeBetween());
							}

						} else {
							// actives showing of inexact notifications in the service
							SendInexactNotifications();
						}
					} else if (cm.isScheduled()) { // if was scheduled to show should be updated so reschedule again.
						stopScheduledNotification(cm); // cancel and start a new scheduling
						Log.w(TAG, "rescheduleDependencyNotification");
						// Example: a child with time 300000 set 100000 ms ago and a gap of 600000
						// gets max(600000, 200000) = 600000 ms.
						long timeToShow = getTimeToShowNotification(cm, unlockedNotif.get(i).getTimeBetween());
						if (timeToShow > 0) {
							cm.setTime(timeToShow);
							cm.setTimestamp(System.currentTimeMillis());
							scheduleNotification(cm);
							Logger.log(TAG, "Scheduled notification to show in " + timeToShow / 1000 + "s");
						} else {
							showNotification(cm, buildFrom(cm));
						}
					}
				}
			}
		}
	}

	private void checkStatus(Intent intent) {
		// Either flag being true triggers a full reschedule through the manager.
		boolean rebooted = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getBoolean("BootCompleted", false);
		boolean shutdown = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getBoolean("ShutDownReceived", false);
		Logger.log(TAG,"checkStatus: Rebooted: " + rebooted + " Shutdown: " + shutdown);
		if (rebooted || shutdown)
		{
			rescheduleNotifications();
		}

		// Both flags are reset even if neither was set, so the next START_SERVICE_AFTER_REBOOT
		// command reschedules only after they are set true again. apply writes asynchronously.
		SharedPreferences.Editor pref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit();
		pref.putBoolean("BootCompleted", false);
		pref.putBoolean("ShutDownReceived", false);
		pref.apply();
	}

	private void rescheduleNotifications() {
		manager.rescheduleNotifications();
		Logger.log(TAG, "rescheduled Notifications");
	}

	public Vector<CustomNotification> getActiveNotifications(String packagenamefilter) {
		Vector<CustomNotification> activeNotifications = new Vector<>();
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			NotificationManager mNotificationManager = ((NotificationManager) this.getSystemService(NOTIFICATION_SERVICE));
			// NotificationManager.getActiveNotifications lists only this app's posted
			// notifications. A null filter keeps them all, and each one is looked up in storage by
			// its notify id.
			StatusBarNotification[] onStatusBarNotifications = mNotificationManager.getActiveNotifications();
			for (int i = 0; i < onStatusBarNotifications.length; i++)
			{
				if (packagenamefilter == null || (packagenamefilter != null && onStatusBarNotifications[i].getPackageName().equals(packagenamefilter))) {
					activeNotifications.add(manager.getNotification(onStatusBarNotifications[i].getId()));
				}
			}
		}
		return activeNotifications;
	}

	private void scheduleNotification(final CustomNotification cm)  {
		Logger.log(TAG, "scheduleNotification: " + cm.getName() + "ID: " + cm.getId());
		Intent notificationIntent = new Intent(this, NotificationPublisher.class);
		// The intent is filled from the notification and marked with the delayed-show action. Its
		// extras are then copied into the job intent below.
		notificationIntent = CustomNotificationFactory.createIntentForNotification(cm, notificationIntent);
		notificationIntent.setAction("com.galvenor.notifications.SHOW_NOW_DELAYED_NOTIFICATION_ACTION");

		PendingIntent pendingIntent = PendingIntent.getBroadcast(this, cm.getId(), notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

		long triggerTime = SystemClock.elapsedRealtime() + cm.getTime();
		// The delayed notification is delivered through a scheduled job
		ShowNotificationActivedByTimerIntent i = new ShowNotificationActivedByTimerIntent(getApplicationContext());
		CustomNotificationFactory.copyIntentExtras(notificationIntent, i);
		// stopScheduledNotification later cancels this job by matching the delayed-show action and
		// NAME in the job's extras.
		Util.scheduleJob(getApplicationContext(), i);
        cm.setScheduled(true);
		// The notification is saved as scheduled so recoveryFromCrash and
		// stopSchedulingNotifications find it among the scheduled notifications.
		manager.updateNotification(cm);
	}

	private void stopScheduledNotification(final CustomNotification cm) {
		Logger.log(TAG, "stopScheduledNotification: " + cm.getName());
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			JobScheduler jobScheduler = getApplicationContext().getSystemService(JobScheduler.class);
			List<JobInfo> jobList = jobScheduler.getAllPendingJobs();

			// Every pending job of this app whose extras hold the delayed-show action and a NAME
			// equal to this name, ignoring case, is cancelled. Several jobs for one name are all
			// cancelled, and jobs without those extras are left alone.
			for (JobInfo job : jobList) {
				if(job.getExtras().get("action") != null) {
					if ("com.galvenor.notifications.SHOW_NOW_DELAYED_NOTIFICATION_ACTION".compareToIgnoreCase((String) job.getExtras().get("action")) == 0) {
						if(job.getExtras().get("NAME") != null) {
							if(cm.getName().compareToIgnoreCase((String) job.getExtras().get("NAME")) == 0) {

								Log.i("JobScheduler", "NotificationsJobService - Job stopped: " + job.getExtras().get("NAME"));
								jobScheduler.cancel(job.getId());

							}
						}
					}
				}


			}
		}
	}

	private void setServiceActive(boolean active) {
			// The static flag and the saved preference are updated together so isServiceActive and
			// new service instances agree. Turning the service off also cancels every scheduled
			// job.
			serviceActive = active;

			PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit()
					.putBoolean(NOTIFICATION_SERVICE_ACTIVE_KEY, serviceActive).apply();

			if(!serviceActive) {
				// Stop any scheduled notification when de service is deactivated.
				stopSchedulingNotifications();
			}
	}

	public static boolean isServiceActive(Context c) {
		// Defaults to false when nothing has been saved, so notifications stay off until an
		// ACTIVATE command arrives.
		return PreferenceManager.getDefaultSharedPreferences(c).getBoolean(NOTIFICATION_SERVICE_ACTIVE_KEY, false);
	}

	/**
	 * Polls Tools.isAppRunning on a background thread and, once it reports false, runs the
	 * later-notification pass. A run that ends in a caught failure restarts the service unless
	 * serviceStarted is set.
	 */
	public class WaitToProgramExit extends AsyncTask<String, Void, String> {

		private String result;
		private boolean isWorking= false;
		private Context context;

		public boolean isWorking() {
			return isWorking;
		}

		public WaitToProgramExit(Context c) {
			context = c;
		}

	    @Override
	    protected void onCancelled(String s) {
	        super.onCancelled(s);
			// onDestroy leaves the manager open while the task runs, so cancelling the task
			// disposes it here instead.
			if (!serviceStarted && manager != null) {
				manager.dispose();
				manager = null;
			}
	    }

	    @Override
	    protected void onCancelled() {
	        super.onCancelled();
	        if(!serviceStarted && manager != null) {
				manager.dispose();
				manager = null;
			}
	    }

	    @Override
	    protected void onPostExecute(String s) {
	        super.onPostExecute(s);
	        if(!serviceStarted && manager != null) {
				manager.dispose();
			}
	    }

	    @Override
		protected String doInBackground(String... arg0) {
			Logger.log(TAG,"showInexactNotificationsAsync");
			try
			{
				isWorking = true;
				// The loop blocks this worker thread for as long as the app is reported running,
				// sleeping between checks.
				while (Tools.isAppRunning(context))
				{
					Thread.sleep(1000 * secondsToFindGameState);
				}
				Logger.log(TAG,"APP closed.");
				SendInexactNotifications();
				Logger.log(TAG,"showInexactNotificationsAsync task closed");
				result =  "Executed";
			}
			catch (InterruptedException e)
			{
				taskStarted = false;
				isWorking = false;
				Logger.log(TAG,"showInexactNotificationsAsync task interrupted!! " + e.getMessage());
				result = "Interrupted";
			}
			catch(IllegalStateException ie) {
				Logger.log(TAG,"IllegalStateException: " + ie.getMessage());
				result = "Interrupted";
			}
			catch(RuntimeException re) {
				Logger.log(TAG,"RuntimeException: " + re.getMessage());
				result = "Interrupted";
			}
			finally
			{
				taskStarted = false;
				isWorking = false;
				// result is Executed only after a normal exit from the loop. Any caught failure
				// leaves Interrupted, which triggers the restart below.
				if (!result.equals("Executed") && !serviceStarted)
				{
					// On O and later the restart goes through Util.scheduleJob; below O the
					// service is started directly.
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
						Log.i("JobScheduler", "NotificationsService - scheduleJob");
						Util.scheduleJob(context, new StartServiceAfterReboot(context));
					} else {
						Log.i("JobScheduler", "NotificationsService - startService");
						startService(new StartServiceAfterReboot(context));
					}
				}
			}
			return result;
		}
	}

	@RequiresApi(api = Build.VERSION_CODES.O)
	public void createChannels() {

		// create android channel
		NotificationChannel androidChannel = new NotificationChannel(CHANNEL_ID,
				CHANNEL_NAME, NotificationManager.IMPORTANCE_HIGH);
		// Sets whether notifications posted to this channel should display notification lights
		androidChannel.enableLights(true);
		// Sets whether notification posted to this channel should vibrate.
		androidChannel.enableVibration(true);
		// Sets the notification light color for notifications posted to this channel
		androidChannel.setLightColor(Color.GREEN);
		// Sets whether notifications posted to this channel appear on the lockscreen or not
		androidChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);

		NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		mNotificationManager.createNotificationChannel(androidChannel);
	}

    public static int getRandomNumber() {
        Random random = new Random();
        // Returns a value from 0 to 99999 inclusive, using a new Random on each call.
        return random.nextInt(100000);
    }

	public void stopSchedulingNotifications() {
		// For each stored scheduled notification, its jobs are cancelled and it is saved as not
		// scheduled, keeping its active flag, repeats and time.
		Vector<CustomNotification> nots = manager.getScheduledNotifications();
		for(CustomNotification c : nots) {
			stopScheduledNotification(c);
			c.setScheduled(false);
			manager.updateNotificationSentData(c.getName(), c.isScheduled(), c.isActive(), c.getRepeats(), c.getTime());
		}
	}

	private void SendTestNotification() {

		String _iconName = "ic_stat_notify_msg";
		int icon;
		try {
			icon = getResources().getIdentifier(_iconName, "drawable", getPackageName());
		} catch (Exception e) {
			icon = getResources().getIdentifier("app_icon", "drawable", getPackageName());
		}

		CharSequence tickerText = "test ticker";
		long when = System.currentTimeMillis();

		CharSequence contentTitle = "test notif";
		CharSequence contentText = "test notif content";

		// Create an explicit intent for an Activity in your app
		Intent notificationIntent = getPackageManager().getLaunchIntentForPackage(getPackageName());

		int notificationID = 2;

		PendingIntent contentIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0);

		NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

		NotificationCompat.Builder mBuilder =
				new NotificationCompat.Builder(this)
						.setSmallIcon(icon)
						.setContentTitle(contentTitle)
						.setContentText(contentText)
						.setTicker(tickerText)
						.setWhen(when)
						.setNumber(notificationID)
						.setAutoCancel(true)
						.setOnlyAlertOnce(true)
						.setContentIntent(contentIntent);

		Notification n = mBuilder.build();

		mNotificationManager.notify("test notification", notificationID, n);
	}
}
