/*
 * Turns a CustomNotification into intent extras and back, using NotificationProperties names as
 * keys. It also writes a NotificationDependency's fields under DependencyProperties keys. The
 * configure and convert methods work as a pair: the first writes the fields and the second reads
 * them back. Unknown priority names fall back to DEFAULT.
 */
package com.galvenor.notifications.common;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

public class CustomNotificationFactory
{
    public static CustomNotification convertNotificationFromIntent(Intent intent)
    {           
        // Missing numeric extras default to 0 or false, and missing strings come back as null.
        int id = intent.getIntExtra(NotificationProperties.ID.toString() , 0);

        String name = intent.getStringExtra(NotificationProperties.NAME.toString() );
        String title = intent.getStringExtra(NotificationProperties.TITLE.toString() );
        String message = intent.getStringExtra(NotificationProperties.MESSAGE.toString() );
        String ticker = intent.getStringExtra(NotificationProperties.TICKER.toString() );

        boolean exactTime = intent.getBooleanExtra(NotificationProperties.EXACT_TIME.toString(), false);
        long time = intent.getLongExtra(NotificationProperties.TIME.toString(), 0);

        // The priority travels as a string; null leaves it at DEFAULT.
        String prior = intent.getStringExtra(NotificationProperties.PRIORITY.toString());
        int repeat = intent.getIntExtra(NotificationProperties.REPEAT.toString(), 0);
        long repeatTime = intent.getLongExtra(NotificationProperties.REPEAT_TIME.toString(), 0);
        String icon = intent.getStringExtra(NotificationProperties.ICON_NAME.toString());
        String sound = intent.getStringExtra(NotificationProperties.SOUND_NAME.toString());

        long[] vibration = intent.getLongArrayExtra(NotificationProperties.VIBRATION_PATTERN.toString());
        int color = intent.getIntExtra(NotificationProperties.COLOR.toString(), 0);

        NotificationsPriority priorityInt = NotificationsPriority.DEFAULT;
        if (prior!= null) {
            try {
                // valueOf throws on a name that matches no constant, and the catch turns that into
                // DEFAULT.
                priorityInt = NotificationsPriority.valueOf(prior);
            }catch (Exception ex){
                priorityInt = NotificationsPriority.DEFAULT;
            }
        }

        // Uses the enum constructor, so a null or empty icon is stored as "-".
        CustomNotification cm = new CustomNotification(name, title, message, ticker, exactTime, time, priorityInt, repeat, repeatTime, icon, sound, vibration, color);

        cm.setId(id);

        if (sound != null) {
            cm.setSoundName(sound);
        }

        if (vibration != null){
            cm.setVibrationPattern(vibration);
        }

        // Only writes error logs; it leaves the notification unchanged.
        checkForWrongConfiguration(cm);

        return cm;
    }

    public static Intent createIntentForNotification(Activity activity, Class receiver, CustomNotification cm)
    {
        Intent intent = new Intent(activity, receiver);
        configureIntentWithNotification(intent, cm);

        return intent;
    }

    public static Intent createIntentForNotification(CustomNotification cm, Intent intent)
    {
        configureIntentWithNotification(intent, cm);

        return intent;
    }
    
    private static void checkForWrongConfiguration(CustomNotification notification) {
		// Covers every priority other than MAX and HIGH. The non-short-circuit & evaluates both
		// comparisons, which gives the same result here.
		if (notification.getPriority() != NotificationsPriority.MAX & notification.getPriority() != NotificationsPriority.HIGH){
			if (notification.getVibrationPattern() != null){
				Log.e("Notification", "The vibration pattern will not reproduce within the notification because the priority is not set as high!");
			}
			
			if (notification.getSoundName() != null){
				Log.e("Notification", "The sound will not reproduce within the notification because the priority is not set as high!");
			}
		}
	}

    public static void copyIntentExtras(Intent from, Intent to)
    {
    	
    	// Copies every extra into the target intent, replacing values that share a key.
    	to.putExtras(from.getExtras());
    }

    /**
     * Writes the fields that convertNotificationFromIntent reads. Active, scheduled, the showed
     * counter and the last-shown time are not written, so a notification rebuilt from the intent
     * starts active with zero counters.
     */
    private static void configureIntentWithNotification(Intent intent, CustomNotification cm)
    {
        intent.putExtra(NotificationProperties.ID.toString(), cm.getId());
        intent.putExtra(NotificationProperties.TITLE.toString(), cm.getTitle());
        intent.putExtra(NotificationProperties.MESSAGE.toString(), cm.getMessage());
        intent.putExtra(NotificationProperties.TICKER.toString(), cm.getTickerText());

        intent.putExtra(NotificationProperties.EXACT_TIME.toString(), cm.isExactTime());
        intent.putExtra(NotificationProperties.TIME.toString(), cm.getTime());

        // Written as a string so the convert method can parse it back with valueOf.
        intent.putExtra(NotificationProperties.PRIORITY.toString(), cm.getPriorityString());
        intent.putExtra(NotificationProperties.REPEAT.toString(), cm.getRepeats());
        intent.putExtra(NotificationProperties.REPEAT_TIME.toString(), cm.getRepeatTime());
        intent.putExtra(NotificationProperties.ICON_NAME.toString(), cm.getIconName());

        intent.putExtra(NotificationProperties.NAME.toString(), cm.getName());
        intent.putExtra(NotificationProperties.COLOR.toString(), cm.getColor());

        // The sound key is left out when the sound is null, and reading it back then gives null
        // again.
        if (cm.getSoundName() != null){
            intent.putExtra(NotificationProperties.SOUND_NAME.toString(), cm.getSoundName());
        }

        // A null pattern is still written as a null extra, and getLongArrayExtra then returns
        // null.
        intent.putExtra(NotificationProperties.VIBRATION_PATTERN.toString(), cm.getVibrationPattern());
    }

    /**
     * Writes the name ids and wait time, but no id, so a dependency read back from this intent
     * gets id 0.
     */
    public static Intent createIntentForDependency(NotificationDependency nd, Intent intent) {
        intent.putExtra(DependencyProperties.NAME.toString(), nd.getNotificationNameID());
        intent.putExtra(DependencyProperties.DEPENDENCY.toString(), nd.getDependsOnNameID());
        intent.putExtra(DependencyProperties.TIME.toString(), nd.getTimeBetween());

        return intent;
    }
}
