/*
 * Moves a NotificationDependency to and from intent extras under DependencyProperties keys. The
 * configure method writes the four fields that the convert method reads back, so a round trip
 * restores the id, both names and the time.
 */
package com.galvenor.notifications.common;

import android.app.Activity;
import android.content.Intent;

public class NotificationDependencyFactory
{
    public static NotificationDependency convertNotificationFromIntent(Intent intent)
    {
        // A missing id or time defaults to 0, and missing names come back as null.
        int id = intent.getIntExtra(DependencyProperties.ID.toString() , 0);

        String name = intent.getStringExtra(DependencyProperties.NAME.toString() );
        String depends = intent.getStringExtra(DependencyProperties.DEPENDENCY.toString() );
        long time = intent.getLongExtra(DependencyProperties.TIME.toString(), 0);

        // The fourth constructor argument is always true for dependencies rebuilt from an intent.
        NotificationDependency cm = new NotificationDependency(name, depends, time, true);

        cm.setId(id);

        return cm;
    }

    public static Intent createIntentForNotification(Activity activity, Class receiver, NotificationDependency cm)
    {
        Intent intent = new Intent(activity, receiver);
        configureIntentWithNotification(intent, cm);

        return intent;
    }

    public static Intent createIntentForNotification(NotificationDependency cm, Intent intent)
    {
        configureIntentWithNotification(intent, cm);

        return intent;
    }


    public static void copyIntentExtras(Intent from, Intent to)
    {

        // Copies every extra into the target intent, replacing values that share a key.
        to.putExtras(from.getExtras());
    }

    private static void configureIntentWithNotification(Intent intent, NotificationDependency cm)
    {
        // The id is written along with the other fields, unlike
        // CustomNotificationFactory.createIntentForDependency, which leaves it out.
        intent.putExtra(DependencyProperties.ID.toString(), cm.getId());
        intent.putExtra(DependencyProperties.TIME.toString(), cm.getTimeBetween());

        intent.putExtra(DependencyProperties.NAME.toString(), cm.getNotificationNameID());
        intent.putExtra(DependencyProperties.DEPENDENCY.toString(), cm.getDependsOnNameID());
    }

}
