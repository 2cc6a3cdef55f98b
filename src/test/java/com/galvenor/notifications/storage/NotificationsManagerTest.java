/*
 * Tests NotificationsManager under Robolectric against the application context. The first test
 * checks that notifications, vibration patterns and sent data written by one manager are read back
 * by a fresh one, and that rescheduling empties the scheduled list. The second test checks how
 * dependencies decide which notifications come back to show now or later. JUnit builds a new
 * manager for each test and disposes it afterwards.
 */
package com.galvenor.notifications.storage;

import com.galvenor.notifications.common.CustomNotification;
import com.galvenor.notifications.common.NotificationDependency;
import com.galvenor.notifications.common.NotificationsPriority;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Vector;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class NotificationsManagerTest {
    /**
     * JUnit creates a new test instance per test method, so every test starts from its own
     * manager.
     */
    private NotificationsManager manager = new NotificationsManager(RuntimeEnvironment.getApplication());

    @After
    public void dispose() {
        // In the first test the field is reassigned, so this disposes the second manager built
        // there.
        manager.dispose();
    }

    /**
     * Only name, exact-time flag and vibration vary; the other arguments are what the combined
     * assertion in the first test expects back.
     */
    private static CustomNotification notification(String name, boolean exactTime, long[] vibration) {
        return new CustomNotification(name, "Title", "Text", "Ticker", exactTime, 1000, NotificationsPriority.MAX, 2, 500, "icon", "sound", vibration, 7);
    }

    /**
     * Each name is followed by a space, so an empty vector yields "" and a single entry yields
     * "plain ".
     */
    private static String names(Vector<CustomNotification> notifications) {
        StringBuilder text = new StringBuilder();
        for (CustomNotification notification : notifications) {
            text.append(notification.getName()).append(' ');
        }
        return text.toString();
    }

    @Test
    public void whatOneManagerStoresANewOneReadsBack() {
        manager.addNotification(notification("patterned", true, new long[]{0, 200, 100}));
        manager.addNotification(notification("plain", true, null));
        // The assertions below expect this to leave "plain" scheduled, inactive and with time 250.
        manager.updateNotificationSentData("plain", true, false, 1, 250);
        // Disposing and recreating makes every read below go through a fresh manager instance.
        manager.dispose();
        manager = new NotificationsManager(RuntimeEnvironment.getApplication());

        CustomNotification patterned = manager.getNotification("patterned");
        assertTrue(patterned.getId() > 0);
        // A notification with the same name but different flags and no pattern still yields the
        // stored id, while an unknown name yields -1.
        assertEquals(patterned.getId(), manager.contains(notification("patterned", false, null)));
        assertEquals(-1, manager.contains(new CustomNotification("missing")));
        assertEquals(System.currentTimeMillis(), patterned.getTimestamp(), 5000);
        assertArrayEquals(new long[]{0, 200, 100}, patterned.getVibrationPattern());
        assertEquals("Title Text Ticker MAX 2 500 icon sound 7", patterned.getTitle() + " " + patterned.getMessage() + " " + patterned.getTickerText() + " "
                + patterned.getPriorityString() + " " + patterned.getRepeats() + " " + patterned.getRepeatTime() + " " + patterned.getIconName() + " "
                + patterned.getSoundName() + " " + patterned.getColor());

        CustomNotification plain = manager.getNotification("plain");
        assertNull(plain.getVibrationPattern());
        assertTrue(plain.isScheduled());
        assertFalse(plain.isActive());
        assertEquals(250, plain.getTime());
        assertEquals("plain", manager.getNotification(plain.getId()).getName());
        assertEquals("plain ", names(manager.getScheduledNotifications()));

        // After rescheduling, no notification is reported as scheduled.
        manager.rescheduleNotifications();
        assertEquals("", names(manager.getScheduledNotifications()));
    }

    @Test
    public void aDependencyIsMetOnceTheOneItDependsOnWasShown() {
        manager.addNotification(notification("first", true, null));
        manager.addNotification(notification("second", true, null));
        manager.addNotification(notification("later", false, null));
        // Two dependencies with the same pair and different times are added, so the count checked
        // below shows how duplicates are handled.
        manager.addNotificationDependency(new NotificationDependency("second", "first", 100, true));
        manager.addNotificationDependency(new NotificationDependency("second", "first", 300, true));
        manager.addNotificationDependency(new NotificationDependency("later", "first", 0, true));

        assertEquals("first ", names(manager.getNotificationsToShowNow()));
        assertEquals("", names(manager.getNotificationsToShowLater()));
        assertFalse(manager.canBeShowedFinally("second"));
        // The count is two, not three, and the first entry carries 300, so re-adding the
        // "second"/"first" pair replaced the 100 entry.
        assertEquals(2, manager.getUnlockedNotificationsBy("first").size());
        assertEquals(300, manager.getUnlockedNotificationsBy("first").get(0).getTimeBetween());

        CustomNotification first = manager.getNotification("first");
        // Marking "first" shown and saving it unlocks its dependents: "second" joins the show-now
        // list and the non-exact "later" moves to show-later.
        first.setShowed(true);
        manager.updateNotification(first);
        assertEquals("first second ", names(manager.getNotificationsToShowNow()));
        assertEquals("later ", names(manager.getNotificationsToShowLater()));
        assertTrue(manager.canBeShowedFinally("second"));
        assertFalse(manager.canBeShowedFinally("unknown"));

        // With its dependency met, deactivating "second" is still enough to make it not showable.
        manager.setNotificationsActive(manager.getNotification("second").getId(), false);
        assertFalse(manager.canBeShowedFinally("second"));

        // Removal matches on the dependency's fields, leaving only the "second" entry.
        manager.removeNotificationDependency(new NotificationDependency("later", "first", 0, true));
        assertEquals("second", manager.getUnlockedNotificationsBy("first").get(0).getNotificationNameID());
        assertEquals(1, manager.getDependencies().size());
    }
}
