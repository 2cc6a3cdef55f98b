/*
 * Checks CustomNotification's repeat bookkeeping and its priority mapping directly, with no
 * Android runtime: one test walks a notification through successive showings, and the other
 * round-trips every priority level between the enum and its integer.
 */
package com.galvenor.notifications.common;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class CustomNotificationTest {

    @Test
    public void eachShowingConsumesARepeatAndTheLastOneDeactivates() {
        // With one repeat and a 5000 ms interval, the first showing spends the repeat and makes
        // the interval the new time, so the notification stays active.
        CustomNotification notification = new CustomNotification("n", "T", "M", "", true, 60000, 0, 1, 5000, null, null, null, 0);
        notification.setShowed(true);
        assertEquals(0, notification.getRepeats());
        assertEquals(5000, notification.getTime());
        assertTrue(notification.isActive());

        // With no repeats left, this showing deactivates it; setShowed(false) below clears only
        // the flag, so the counter stays at 2.
        notification.setShowed(true);
        assertFalse(notification.isActive());
        assertEquals(2, notification.getShowedCounter());
        assertTrue(notification.wasShowed());

        notification.setShowed(false);
        assertFalse(notification.wasShowed());
        assertEquals(2, notification.getShowedCounter());
    }

    @Test
    public void prioritiesMapToMinusTwoToTwoAndBack() {
        int[] numbers = {-2, -1, 0, 1, 2};
        NotificationsPriority[] priorities = {NotificationsPriority.MIN, NotificationsPriority.LOW, NotificationsPriority.DEFAULT, NotificationsPriority.HIGH, NotificationsPriority.MAX};
        for (int i = 0; i < numbers.length; i++) {
            assertEquals(numbers[i], CustomNotification.getPriorityInt(priorities[i]));
            assertEquals(priorities[i], CustomNotification.getPriorityFromInt(numbers[i]));
            assertEquals(numbers[i], new CustomNotification("n", "T", "M", "", true, 0, numbers[i], 0, 0, null, null, null, 0).getPriorityInt());
        }
        // An integer outside -2 to 2 falls back to DEFAULT.
        assertEquals(NotificationsPriority.DEFAULT, CustomNotification.getPriorityFromInt(5));
    }
}
