/*
 * Keeps a store of custom notifications, reached through NotificationsManager, in step with system
 * alarms and the status bar. Each intent reaching onHandleIntent is routed by its action in
 * receiveCommands. An action may add, update, remove or deactivate a notification or dependency,
 * switch the active flag kept in default shared preferences, or pick the alarm clock type; most
 * actions then send the stored notifications due now and later. Sending builds a Notification,
 * then either sets a broadcast alarm to NotificationPublisher keyed by the notification id or
 * posts it at once. Posting marks the record shown and reschedules the notifications that depend
 * on it, while static flags are shared across service instances and the inner AsyncTask.
 */
package com.galvenor.notifications.service;

import android.app.AlarmManager;
import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.service.notification.StatusBarNotification;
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
import com.galvenor.notifications.common.intent.StartServiceAfterReboot;
import com.galvenor.notifications.common.receivers.ConfigurationsProperties;
import com.galvenor.notifications.common.receivers.NotificationPublisher;
import com.galvenor.notifications.storage.NotificationsManager;
import com.galvenor.notifications.wrapper.AbstractNotificationsWrapper;

import java.util.Random;
import java.util.Vector;

/**
 * Intents are handled one at a time on the IntentService worker thread; manager and the two alarm
 * flags belong to the instance and start over when the service is recreated.
 */
public class NotificationsService extends IntentService {

    private static final String NOTIFICATION_SERVICE_ACTIVE_KEY ="NOTIFICATION_SERVICE_ACTIVE" ;
  
    /**
     * A random integer from 0 to 99999 turned into text, chosen once when the class is loaded, so
     * it can differ between process runs.
     */
    public static final String CHANNEL_ID = String.valueOf(getRandomNumber());
    public static final String CHANNEL_NAME = "ANDROID CHANNEL";
    public static final String TAG = "Notifications";
    private static final int JOB_ID = 1;
    private static final int ONE_MIN = 1000*60;
    /**
     * Set by the first onStartCommand and cleared in onDestroy; the wait task reads it to decide
     * whether it must dispose the store or restart the service.
     */
    private static boolean started = false;
    /**
     * True while a WaitToProgramExit task is pending; onDestroy then leaves manager open so the
     * task can still send notifications.
     */
    private static boolean startedSchedule = false;
    /**
     * Mirrors the stored preference: loaded in onCreate, changed by setServiceActive, and checked
     * before any send.
     */
    private static boolean serviceActive = false;
    private static int sendNotificationID = 1;
    /**
     * Poll interval for WaitToProgramExit; the value is multiplied by 1000, so 5 gives a 5000 ms
     * sleep between checks.
     */
    private static long secondsToFindGameState = 5;
    private static WaitToProgramExit task = null;

    private NotificationsManager manager = null;
    /**
     * Both flags default to false, which makes scheduleNotification use the wall clock without
     * waking the device until CONFIGURE_SERVICE_ACTION changes them.
     */
    private boolean wakeUpAlarm = false;
    private boolean realTimeAlarm = false;

    public NotificationsService(){
        super(TAG);
    }


    @Override
    public void onCreate() {
        super.onCreate();
        // manager is null in every new instance, so this opens the store and reloads serviceActive
        // from preferences each time the service is created.
        if(manager == null) {
            Logger.log(TAG, "On Create. Library Version: " + BuildConfig.VERSION_NAME + " (" + BuildConfig.VERSION_CODE + ")");
            manager = new NotificationsManager(getApplicationContext());
            serviceActive = isServiceActive(getApplicationContext());
        }
        // Runs after manager is set, because it reads the scheduled notifications from the store.
        recoveryFromCrash();
    }

    @Override
    public int onStartCommand( Intent intent, int flags, int startId ) {
        // The super call queues the intent for onHandleIntent on the worker thread.
        super.onStartCommand( intent, flags, startId );

        if(!started) {
            started = true;
            Logger.log(TAG, "service starting");
        }else{

            Logger.log(TAG, "service started before!");
        }
            // START_STICKY asks the system to recreate the service after it is killed; the restart
            // may deliver a null intent, which onHandleIntent ignores.
            return START_STICKY;
    }

    @Override
    public void onDestroy() {
        // While the wait task is pending the store stays open for its SendInexactNotifications
        // call; otherwise it is disposed here.
        if(!startedSchedule){
            manager.dispose();
            manager = null;
        }
        started = false;
        Logger.log(TAG, "service done");
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent( Intent intent ) {
        if(!started) {
            Logger.log(TAG, "Initializing service...");
        }else{
            Logger.log(TAG, "The service is currently running, receiving new intent..");
        }
        if(intent!=null) {
            try {
                receiveCommands(intent);
            } catch (RuntimeException re) {
                // A notification that cannot be built ends the handling of this intent only.
                Logger.log(TAG, "RuntimeException: " + re.getMessage());
            }
        }
    }


    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);
        Log.w(TAG, " service going to " + level);
    }


    /**
     * Every notification the store lists as scheduled is checked for a live alarm PendingIntent,
     * and any without one is scheduled again; the log reports false when at least one had to be
     * re-registered.
     */
    private void recoveryFromCrash(){
        Vector<CustomNotification> notifications = manager.getScheduledNotifications();
        boolean everythingisfine = true;
        for(int i = 0; i < notifications.size(); i++){
            if(!isAlarmWorking(notifications.get(i))){
                scheduleNotification(notifications.get(i));
                everythingisfine = false;
            }
        }
        Logger.log(TAG, "Everything is fine?: "+everythingisfine);
    }


    private void receiveCommands(Intent intent) {
        String action = intent.getAction();
        Logger.log(TAG, "Action: "+action);
        if (action != null) {
            Logger.log(TAG, "Action service arrived: " + action);
            // DEACTIVATE_SERVICE_ACTION and SHOW_NOW_DELAYED_NOTIFICATION_ACTION return early and
            // skip the sends below; every other action, including an unknown one, falls through to
            // them.
            switch (action) {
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
            }

            // Due-now notifications go first and the later list second; both calls do nothing
            // while serviceActive is false.
            sendNotificationsWaitingToSendNow();
            SendInexactNotifications();
        }
    }

    private void configureService(Intent intent) {
        // A missing extra resets its flag to false, so each configure intent must carry both
        // values it wants set.
        wakeUpAlarm = intent.getBooleanExtra(ConfigurationsProperties.WAKEUP.toString(), false);
        realTimeAlarm = intent.getBooleanExtra(ConfigurationsProperties.REAL_TIME.toString(), false);
    }

    private void sendNotificationsWaitingToSendNow() {
        if (serviceActive) {
            // Null entries are skipped, and an extra time of 0 lets the stored delay alone decide
            // between scheduling and showing at once.
            Vector<CustomNotification> cml = manager.getNotificationsToShowNow();
            for (int i = 0; i < cml.size(); i++) {
                CustomNotification not = cml.get(i);
                if (not != null) {
                    SendExactTimeNotification(not, 0);
                }
            }
        }
    }

    /**
     * Used by dependency rescheduling to pass the dependency's time gap as the minimum delay.
     */
    private void sendNow(CustomNotification not, long extraTimeDifference){
        if (serviceActive && not!=null) {
            SendExactTimeNotification(not, extraTimeDifference);
        }
    }

    @Deprecated
    private void showInexactNotificationsAsync() {
        // Keeps at most one WaitToProgramExit: a finished task is dropped, and one whose isWorking
        // is false is cancelled and replaced; a running task is left alone.
        if (!startedSchedule) {
            startedSchedule = true;
            if (task != null && task.getStatus().equals(AsyncTask.Status.FINISHED)){
                task = null;
            }
            if (task == null) {
                task = new WaitToProgramExit(NotificationsService.this);
                task.execute("", "");


            }else if (!task.isWorking()) {
                task.cancel(true);
                task = null;
                task = new WaitToProgramExit(NotificationsService.this);
                task.execute("", "");
            }}
    }

    /**
     * FLAG_NO_CREATE returns null instead of creating a PendingIntent, so a non-null result means
     * a broadcast PendingIntent already exists for this id as request code and an equal intent.
     */
    public boolean isAlarmWorking(CustomNotification cm){
        Intent notificationIntent = new Intent(this, NotificationPublisher.class);
        notificationIntent = CustomNotificationFactory.createIntentForNotification(cm, notificationIntent);

        PendingIntent intent = PendingIntent.getBroadcast(this, cm.getId(), notificationIntent,
                PendingIntent.FLAG_NO_CREATE);

        boolean isWorking = (intent != null);

        Logger.log(TAG, "alarm is " + (isWorking ? "" : "not") + " working...");


        return  isWorking;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
       Logger.log(TAG, "Task Removed!");
        try{
            // When the app task is removed, a one-shot service start of StartServiceAfterReboot is
            // set on the elapsed clock one second ahead, without waking the device, using request
            // code 999; any failure is only logged.
            Intent restartServiceTask = new StartServiceAfterReboot(getApplicationContext());
            restartServiceTask.setPackage(getPackageName());
            PendingIntent restartPendingIntent = PendingIntent.getService(getApplicationContext(),999,restartServiceTask, PendingIntent.FLAG_ONE_SHOT);
            AlarmManager myAlarmService = (AlarmManager) getApplicationContext().getSystemService(Context.ALARM_SERVICE);
            myAlarmService.set(
                    AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() +
                            1000, restartPendingIntent);
        }
        catch (Exception e) {
            Log.e("TAG", e.getMessage());
        }
        super.onTaskRemoved(rootIntent);

    }

    /**
     * Each later-list entry goes through SendExactTimeNotification with no extra time, so it is
     * scheduled for its remaining delay or shown now; unlike the due-now list, entries are not
     * checked for null.
     */
    public void SendInexactNotifications() {
        if (serviceActive) {
            Vector<CustomNotification> cml = manager.getNotificationsToShowLater();
            if(cml.isEmpty()){
                Logger.log(TAG, "No scheduled notifications to show");
            }else {
                for (int i = 0; i < cml.size(); i++) {
                    CustomNotification not = cml.get(i);
                    SendExactTimeNotification(not, 0);
                    Logger.log(TAG, "showInexactNotificationsAsync " + not.getName());
                }
            }
        }
    }

    /**
     * An existing notification with the same identity keeps its stored id and is updated. Its
     * alarm is cancelled first only when that id is positive. A new notification is added instead.
     * A malformed one makes buildFrom throw before anything is stored, so the stored one stays.
     */
    private void addNotification(Intent intent){
        CustomNotification cmn = CustomNotificationFactory.convertNotificationFromIntent(intent);
        // The built Notification is dropped; the call validates the fields and, for an id of 0,
        // also looks up and stores the id by name.
        buildFrom(cmn);
            // contains yields the stored id, or -1 when no stored notification matches.
            int id = manager.contains(cmn);
            if (id != -1) {
                cmn.setId(id);
                if(id>0) {
                stopScheduledNotification(cmn);
                }
                manager.updateNotification(cmn);
            } else {
                manager.addNotification(cmn);
            }


    }

    private void removeNotification(Intent intent){
        CustomNotification cmn = CustomNotificationFactory.convertNotificationFromIntent(intent);
        // An unknown notification gets -1 here, and that value becomes the request code of the
        // alarm being cancelled.
        cmn.setId(manager.contains(cmn));
        stopScheduledNotification(cmn);
        cmn.setActive(false);
        // The stored record is found by name and written with both flags false.
        manager.updateNotificationSentData(cmn.getName(), false, false);

    }


    private void addNotificationDependency(Intent intent){
        NotificationDependency nd =  NotificationDependencyFactory.convertNotificationFromIntent(intent);

        manager.addNotificationDependency(nd);
    }


    private void removeNotificationDependency(Intent intent){
        NotificationDependency nd =  NotificationDependencyFactory.convertNotificationFromIntent(intent);

        manager.removeNotificationDependency(nd);
    }

    private void deactivateNotification(Intent intent){
        CustomNotification cmn = CustomNotificationFactory.convertNotificationFromIntent(intent);
        // Like removal, the alarm is cancelled under the stored id, but the record is then marked
        // inactive by id rather than by name.
        cmn.setId(manager.contains(cmn));
        stopScheduledNotification(cmn);
        manager.setNotificationsActive(cmn.getId(),false);
    }

    private void updateNotification(Intent intent){
        // Shares the add path, so updating a notification the store does not hold adds it.
        addNotification(intent);
    }

    /**
     * Builds the Notification first, so one with a missing icon, title or message is skipped
     * before anything is scheduled or shown. A positive wait restarts the delay from now;
     * otherwise the notification is shown at once.
     */
    public void SendExactTimeNotification(CustomNotification notification, long extraTimeDifference) {
        Notification noti;
        try {
            noti = buildFrom(notification);
        } catch (RuntimeException re) {
            Logger.log(TAG, notification.getName() + ": " + re.getMessage());
            return;
        }

        // Example: time 60000, timestamp T, now T+20000 and extra 0 give 40000, so it is scheduled
        // 40 s out.
        long timeToShow = getTimeToShowNotification(notification,extraTimeDifference);
        if(timeToShow>0) {
            // Storing the remaining delay with the current time keeps timestamp plus time equal to
            // the due instant, which the wall clock branch of scheduleNotification uses.
            notification.setTime(timeToShow);
            notification.setTimestamp(System.currentTimeMillis());
            scheduleNotification(notification);
            Logger.log(TAG, "Scheduled notification to show in " + (timeToShow / 1000) + "s");
        }else{
            showNotification(notification,noti);
        }
    }

    public long getTimeToShowNotification(CustomNotification cm, long extraTime) {
        long now = System.currentTimeMillis();
        // The result is the remaining delay, raised to extraTime if smaller. Example: time 60000,
        // timestamp T, now T+90000 gives -30000; with extra 10000 the result is 10000, while with
        // extra 0 it stays negative and the caller shows it at once.
        long timeToShow = Math.max(extraTime, ((cm.getTime() + cm.getTimestamp()) - now));
        Logger.log(TAG,"rescheduleDependencyNotification for:" + cm.getName() + " | now: " + now + " | ExtraTime: " + extraTime + " | TimeToShow: " + timeToShow / 1000 + "s | oldTimestamp: " + cm.getTimestamp());
        return timeToShow;
    }

    @SuppressWarnings("deprecation")
    private Notification buildFrom(CustomNotification notification) {
        // A null, empty or "-" icon name falls back to ic_launcher_round.
        String iconName = "ic_launcher_round";
        if (notification.getIconName() != null && !notification.getIconName().isEmpty() && !notification.getIconName().equals("-")) {
            iconName = notification.getIconName();
        }

        int icon;
        try {
            // getIdentifier returns 0 for a name it cannot find rather than throwing, so an
            // unknown name reaches the requirements check as 0.
            icon = getResources().getIdentifier(iconName, "drawable", getPackageName());
        } catch (Exception e) {
            icon = getResources().getIdentifier("app_icon", "drawable", getPackageName());
        }

        // Throws when the icon resolves to 0 or the title or message is null or empty.
        // SendExactTimeNotification skips such a notification; elsewhere onHandleIntent catches
        // this, so one malformed notification ends the handling of the current intent.
        if(!checkRequirementsSatisfiedForNotification(icon, notification)){
            throw new RuntimeException("Required resources missing for notifications!!");
        }

        CharSequence tickerText = notification.getTickerText();
        CharSequence contentTitle = notification.getTitle();
        CharSequence contentText = notification.getMessage();

        // The tap opens the app's launch activity with the notification name as an extra.
        Intent notificationIntent = getPackageManager().getLaunchIntentForPackage(this.getPackageName());
        // An id of 0 counts as unassigned: the stored id is looked up and saved by name before it
        // becomes the request code below.
        if (notification.getId() == 0) {
            notification.setId(manager.contains(notification));
            manager.updateNotificationId(notification.getName(), notification.getId());
        }
        notificationIntent.setType("text/plain");
        notificationIntent.putExtra(AbstractNotificationsWrapper.OnStartActivityNotificationNameArgument, notification.getName());
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

        // The notification id is the request code, so each id keeps its own content PendingIntent,
        // and FLAG_UPDATE_CURRENT refreshes its extras on reuse.
        PendingIntent contentIntent = PendingIntent.getActivity(this, notification.getId(), notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        int priority = notification.getPriorityInt();

        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this)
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

        if(icon != 0) {
            mBuilder.setSmallIcon(icon);
        }

        // A raw resource found by name becomes the sound and its URI is stored on the
        // notification; an unknown name clears the stored URI, while a null name leaves it as it
        // was.
        if (notification.getSoundName() != null) {
            int i = getResources().getIdentifier(notification.getSoundName(), "raw", getPackageName());
            if (i != 0) {
                Uri alarmSound = Uri.parse("android.resource://" + getPackageName() + "/" + i);
                notification.setSoundUri(alarmSound);
                mBuilder.setSound(alarmSound);
            } else {
                notification.setSoundUri(null);
            }
        }



        // With no sound URI, one default mask is applied when no vibration pattern is set and
        // another when one is; a notification with a sound URI gets no defaults.
        if (notification.getSoundUri() == null && notification.getVibrationPattern() == null) {
            int defaults = 23;
            mBuilder.setDefaults(defaults);
        } else if(notification.getSoundUri() == null){
            int  defaults = 21;
            mBuilder.setDefaults(defaults);
        }

        return mBuilder.build();
    }

    private boolean checkRequirementsSatisfiedForNotification(int icon, CustomNotification notification) {
        // Requires a resolved icon and a title and message that are each non-null and non-empty.
        return  icon != 0 &&
                notification.getTitle() != null &&
                !notification.getTitle().isEmpty() &&
                !notification.getTitle().equals("") &&
                notification.getMessage() != null &&
                !notification.getMessage().isEmpty() &&
                !notification.getMessage().equals("");
    }

    public void showNotification(Intent intent) {
        // Reads the preference directly instead of the static flag, so it reflects the latest
        // stored value.
        if(isServiceActive(getApplicationContext())) {
            CustomNotification notif = CustomNotificationFactory.convertNotificationFromIntent(intent);
            CustomNotification notif2 = manager.getNotification(notif.getName());
            // The copy from the intent must match the stored record by name and id; an alarm
            // carrying an out-of-date id is ignored.
            if (notif2 != null && notif2.getId() == notif.getId()) {
                // A notification that was already shown for the last time (stored inactive) has
                // its alarm cancelled instead of being shown again.
                if (notif2.isActive() || !notif2.wasShowed()) {
                    // When the store says the notification may not be shown, it is only marked
                    // unscheduled and persisted, and nothing is posted.
                    if (canBeShowedFinally(notif2.getName())) {
                        // Built from the intent copy but posted with the stored record, so the
                        // stored state is what gets updated.
                        Notification notification = buildFrom(notif);
                        showNotification(notif2, notification);
                    }else{
                        notif2.setScheduled(false);
                        manager.updateNotificationSentData(notif2.getName(), notif2.isScheduled(), notif2.isActive(), notif2.getRepeats(), notif2.getTime());
                    }
                } else {
                    stopScheduledNotification(notif2);
                }
            }
        }
    }

    /**
     * True when the name appears in either the show-later or the show-now list.
     */
    public boolean canBeShowed(String name){
        boolean ret = false;
        Vector<CustomNotification> cml = manager.getNotificationsToShowLater();
        Vector<CustomNotification> cml2 = manager.getNotificationsToShowNow();
        for(int i = 0; i < cml.size(); i++){
            if (cml.get(i).getName().equals(name)){
                ret = true;
                break;
            }
        }
        for(int j = 0; j < cml2.size(); j++){
            if (cml2.get(j).getName().equals(name)){
                ret = true;
                break;
            }
        }
        Logger.log(TAG, "canBeShowed "+name+" "+ret);
        return ret;
    }

    public boolean canBeShowedFinally(String name){
       boolean ret = manager.canBeShowedFinally(name);
        Logger.log(TAG, "canBeShowed "+name+" "+ret);
        return ret;
    }



    public void showNotification(CustomNotification notif, Notification notification) {
        NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        Logger.log(TAG, "Displaying notification " + notif.getName() + " ID:" + notif.getId());
        // The name is the tag and the id the number, so posting the same pair again replaces the
        // visible notification.
        mNotificationManager.notify(notif.getName(), notif.getId(), notification);
        // Persisting it as unscheduled and shown means recoveryFromCrash will not re-arm it, and
        // dependents see it as shown.
        notif.setScheduled(false);
        notif.setShowed(true);
        manager.updateNotification(notif);
        // An inactive notification also has its alarm cancelled here.
        if (!notif.isActive()) {
            stopScheduledNotification(notif);
        }
        rescheduleDependencyNotification(notif);
    }

    private void rescheduleDependencyNotification(CustomNotification notification){
        // Only active, not yet shown dependents are handled. An unscheduled exact one is sent with
        // the dependency gap as its minimum delay when canBeShowed finds it, an unscheduled
        // inexact one triggers the whole later list, and a scheduled one is cancelled and
        // scheduled again.
        Vector<NotificationDependency> unlockedNotif = manager.getUnlockedNotificationsBy(notification.getName());
        if (!unlockedNotif.isEmpty()){
            for(int i = 0; i < unlockedNotif.size(); i++){
                CustomNotification cm = manager.getNotification(unlockedNotif.get(i).getNotificationNameID());
                if(cm!=null && cm.isActive() && !cm.wasShowed()) {
                    if(!cm.isScheduled()){
                        if(cm.isExactTime()){
                            if(canBeShowed(cm.getName())){
                                sendNow(cm,unlockedNotif.get(i).getTimeBetween());
                            }
                        }else{
                            SendInexactNotifications();
                        }
                    } else {
                        if (cm.isScheduled()) {
                            stopScheduledNotification(cm);
                           Log.w(TAG, "rescheduleDependencyNotification");
                            long timeToShow = getTimeToShowNotification(cm, unlockedNotif.get(i).getTimeBetween());
                            if(timeToShow>0) {
                                cm.setTime(timeToShow);
                                cm.setTimestamp(System.currentTimeMillis());
                                scheduleNotification(cm);
                                Logger.log(TAG, "Scheduled notification to show in " + (timeToShow / 1000) + "s");
                            }else{
                                // Showing a dependent here runs this method again for its own
                                // dependents, so chains are followed recursively.
                                showNotification(cm,buildFrom(cm));
                            }
                        }
                    }
                }
            }
        }
    }

    private void checkStatus(Intent intent) {
        // Both flags are written outside this class; either one being true makes the store
        // reschedule its notifications.
        boolean rebooted = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getBoolean("BootCompleted", false);
        boolean shutdown = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getBoolean("ShutDownReceived", false);
        Logger.log(TAG, "checkStatus: Rebooted: " + rebooted + " Shutdown: " + shutdown);
        if (rebooted || shutdown) {
            rescheduleNotifications();
        }
        // Both flags are cleared afterwards with an asynchronous apply, so a later restart intent
        // does nothing unless they are set again.
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit();
        editor.putBoolean("BootCompleted", false);
        editor.putBoolean("ShutDownReceived", false);
        editor.apply();
    }


    //RESCHEDULE NOTIFICATIONS
    private void rescheduleNotifications(){
        manager.rescheduleNotifications();
        Logger.log(TAG, "rescheduled Notifications");
    }


    //ACTIVE NOTIFICATIONS
    public Vector<CustomNotification> getActiveNotifications(String packagenamefilter){
        Vector<CustomNotification> activeNotifications = new Vector<>();
        // Status bar queries need API 23 or later; below that the returned vector is empty.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            StatusBarNotification[] onStatusBarNotifications = mNotificationManager.getActiveNotifications();
            for (int i = 0 ; i< onStatusBarNotifications.length; i++) {
                // With a null filter every status bar notification is included; otherwise only
                // those from the given package, each mapped to the stored record by its
                // notification id.
                if(packagenamefilter == null || (packagenamefilter !=null && onStatusBarNotifications[i].getPackageName().equals(packagenamefilter))){
                   activeNotifications.add(manager.getNotification(onStatusBarNotifications[i].getId()));
                }
            }
        }
        return activeNotifications;
    }


    private void scheduleNotification(CustomNotification cm) {
        Logger.log(TAG, "scheduleNotification: "+ cm.getName()+"ID: "+cm.getId());
        Intent notificationIntent = new Intent(this, NotificationPublisher.class);
        notificationIntent = CustomNotificationFactory.createIntentForNotification(cm, notificationIntent);

        // The id is the request code, and setting an alarm with the same PendingIntent replaces
        // the earlier one.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(this, cm.getId(), notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        // Used only by the elapsed clock branches. Example: time 40000 gives
        // elapsedRealtime()+40000, whereas the wall clock branches use timestamp+40000.
        long futureInMillis = SystemClock.elapsedRealtime() + cm.getTime();
        AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);

        // realTimeAlarm picks the elapsed clock over the wall clock and wakeUpAlarm picks the
        // waking variant; a positive repeat count makes an inexact repeating alarm with
        // getRepeatTime as the interval.
        if (realTimeAlarm && !wakeUpAlarm) {
            if(cm.getRepeats()>0){
            alarmManager.setInexactRepeating(AlarmManager.ELAPSED_REALTIME, futureInMillis, cm.getRepeatTime(), pendingIntent);
            }else{
            alarmManager.set(AlarmManager.ELAPSED_REALTIME, futureInMillis, pendingIntent);}
        } else if (realTimeAlarm && wakeUpAlarm){
            if(cm.getRepeats()>0){
            alarmManager.setInexactRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, futureInMillis, cm.getRepeatTime(), pendingIntent);
            }else{
                alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, futureInMillis, pendingIntent);}
        } else if (!realTimeAlarm && !wakeUpAlarm) {
            if(cm.getRepeats()>0){
            alarmManager.setInexactRepeating(AlarmManager.RTC,cm.getTimestamp() + cm.getTime(), cm.getRepeatTime(), pendingIntent);
            }else {
                alarmManager.set(AlarmManager.RTC, cm.getTimestamp() + cm.getTime(), pendingIntent);
            }
        } else if (!realTimeAlarm && wakeUpAlarm){
            if(cm.getRepeats()>0){
            alarmManager.setInexactRepeating(AlarmManager.RTC_WAKEUP,cm.getTimestamp() + cm.getTime(), cm.getRepeatTime(), pendingIntent);
            }else {
                alarmManager.set(AlarmManager.RTC_WAKEUP, cm.getTimestamp() + cm.getTime(), pendingIntent);
            }
        }
        // Marking it scheduled in the store is what recoveryFromCrash later reads to check that
        // the alarm still exists.
        cm.setScheduled(true);
        manager.updateNotification(cm);
    }

    private void stopScheduledNotification(CustomNotification cm) {
        Logger.log(TAG, "stopScheduledNotification: "+ cm.getName());
        Intent notificationIntent = new Intent(this, NotificationPublisher.class);
        // The PendingIntent is rebuilt from a bare publisher intent with the notification id as
        // request code to look up the alarm to cancel.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(this, cm.getId(), notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(pendingIntent);
    }

    //SERVICE RELATED INFORMATION
    private void setServiceActive(boolean active){
        // The static flag changes at once; the preference write is asynchronous, and turning the
        // service off cancels every scheduled alarm.
        serviceActive = active;
        PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit()
                .putBoolean(NOTIFICATION_SERVICE_ACTIVE_KEY, serviceActive).apply();
        if(!serviceActive){
            stopSchedulingNotifications();
        }
    }

    public static boolean isServiceActive(Context c){
        // Defaults to false, so nothing is sent until ACTIVATE_SERVICE_ACTION has been received.
        return PreferenceManager.getDefaultSharedPreferences(c).getBoolean(NOTIFICATION_SERVICE_ACTIVE_KEY, false);
    }

    public void stopSchedulingNotifications(){
        Vector<CustomNotification> nots = manager.getScheduledNotifications();
        // Each alarm is cancelled and its record saved as unscheduled, keeping its active flag,
        // repeat count and time.
        for(CustomNotification c : nots){
            stopScheduledNotification(c);
            c.setScheduled(false);
            manager.updateNotificationSentData(c.getName(), c.isScheduled(), c.isActive(), c.getRepeats(), c.getTime());
        }
    }

    public static int getRandomNumber(){
        final Random random = new Random();
        // Returns a value from 0 to 99999 inclusive.
        return random.nextInt(100000);
    }

    /**
     * Polls Tools.isAppRunning on the AsyncTask background thread every secondsToFindGameState
     * seconds, then sends the show-later notifications once that check returns false.
     */
    public class WaitToProgramExit extends AsyncTask<String, Void, String> {
        private String result;
        private Context context;
        private boolean isWorking = false;

        public boolean isWorking() {
            return isWorking;
        }

        public WaitToProgramExit(Context c) {
            context = c;
        }


        @Override
        protected void onCancelled(String s) {
            super.onCancelled(s);
            // When the service is no longer started, the cancelled task disposes the store and
            // clears the reference.
            if(!started && manager!=null){
                manager.dispose();
                manager = null;
            }
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            if(!started && manager!=null){
                manager.dispose();
                manager = null;
            }
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            // After a normal finish the store is disposed if the service is not started.
            if(!started && manager!=null){
                manager.dispose();
            }
        }

        @Override
        protected String doInBackground(String... params) {
            Logger.log(TAG, "showInexactNotificationsAsync");
            try {
                // Set before the polling loop, so showInexactNotificationsAsync will not replace a
                // task that is already waiting.
                isWorking = true;
                while (Tools.isAppRunning(context)) {
                    Thread.sleep(secondsToFindGameState * 1000);
                }
                Logger.log(TAG, "APP closed.");
                SendInexactNotifications();
                Logger.log(TAG, "showInexactNotificationsAsync task closed");
                result = "Executed";
            } catch (InterruptedException e) {
                // Reached when cancel(true) interrupts the sleep.
                startedSchedule = false;
                isWorking = false;
                Logger.log(TAG, "showInexactNotificationsAsync task interrupted!! " + e.getMessage());
                result = "Interrupted";
            }catch (IllegalStateException ie) {
                Logger.log(TAG, "IllegalStateException: "+ie.getMessage());
                result = "Interrupted";
            }catch (RuntimeException re) {
                Logger.log(TAG, "RuntimeException: "+re.getMessage());
                result = "Interrupted";
            }
            finally {
                startedSchedule = false;
                isWorking = false;
                // Any result other than "Executed" while the service is not started leads to a
                // restart: on Android O and later through Util.scheduleJob, and before that
                // through startService.
                if(!result.equals("Executed") && !started){
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        Log.i("JobScheduler","NotificationsService - scheduleJob");
                        Util.scheduleJob(context, new StartServiceAfterReboot(context));
                    } else {
                        Log.i("JobScheduler","NotificationsService - startService");
                        startService(new StartServiceAfterReboot(context));
                    }
                }
                // Any other throwable is swallowed and the current result returned
                return result;
            }
        }
    }
}
