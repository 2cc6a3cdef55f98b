/*
 * Holds one notification's content, timing, priority and repeat bookkeeping as mutable state.
 * Priority is stored as a NotificationsPriority enum and maps to and from integers -2 to 2.
 * setShowed moves the lifecycle forward: it records the show time and uses up a repeat, or
 * deactivates the notification once none remain. The widest constructor restores saved state
 * without running that lifecycle step.
 */
package com.galvenor.notifications.common;

import android.net.Uri;

public class CustomNotification {

    /**
     * Set to false by setShowed(true) once no repeats remain.
     */
    private boolean active = true;
    private String name = "";
    private String tickerText = "";
    private String title = "";
    private String message = "";
    /**
     * setShowed(true) replaces this with repeatTime whenever a repeat is used.
     */
    private long time = 0;
    private NotificationsPriority priority = NotificationsPriority.DEFAULT;
    /**
     * Remaining repeats. No floor is applied, so decrementRepeats can make it negative.
     */
    private int repeats = 0;
    private long repeatTime;
    private String iconName = "";
    /**
     * Stays 0 until setId is called.
     */
    private int id;
    private String soundName;
    private long[] vibrationPattern;
    private Uri soundUri;
    private int color;
    /**
     * Kept in step with showedCounter by setShowedCounter.
     */
    private boolean showed;
    private boolean exactTime;
    private long lastShowedTime;
    private boolean scheduled = false;
    private long timestamp = 0;
    private int showedCounter;

    public int getShowedCounter() {
        return showedCounter;
    }

    /**
     * Sets showed to true exactly when the counter is above zero, so restoring a counter of 0
     * clears showed.
     */
    public void setShowedCounter(int showedCounter) {
        this.showedCounter = showedCounter;
        this.showed = showedCounter > 0;
    }

    public boolean isScheduled()
    {
      return scheduled;
    }

    public void setScheduled(boolean scheduled){
      this.scheduled = scheduled;
    }

    public long getTimestamp()
    {
      return this.timestamp;
    }

    public void setTimestamp(long timestamp){
      this.timestamp = timestamp;
    }

    public CustomNotification(String name)
    {
        this.name = name;
    }

    /**
     * An integer priority is mapped through getPriorityFromInt, so values outside -2 to 2 become
     * DEFAULT. soundName and vibrationPattern may be null and are stored as given.
     */
    public CustomNotification(String nameID, String title, String message, String tickerText, boolean exactTime, long time, int priority, int repeats, long repeatTime, String iconName, String soundName, long[] vibrationPattern, int color) {
        this(nameID);

        this.repeatTime = repeatTime;
        this.soundName = soundName;
        this.vibrationPattern = vibrationPattern;
        this.color = color;
        this.exactTime = exactTime;

        setTitle(title);
        setMessage(message);
        setTime(time);
        setPriority(getPriorityFromInt(priority));
        setRepeats(repeats);
        setTickerText(tickerText);

        // A null or empty icon name is stored as "-", so getIconName never returns an empty value
        // after this constructor.
        if (iconName != null && !iconName.isEmpty()){
            setIconName(iconName);
        }else{
            setIconName("-");
        }
    }

    public CustomNotification(String nameID, String title, String message, String tickerText, boolean exactTime, long time, NotificationsPriority priority, int repeats, long repeatTime, String iconName, String soundName, long[] vibrationPattern, int color) {
        // Passes 0 as a placeholder priority and then overwrites it with the enum given.
        this(nameID, title, message, tickerText, exactTime, time, 0, repeats, repeatTime, iconName, soundName, vibrationPattern, color);
        setPriority(priority);
    }

    /**
     * Restores saved state through setShowedCounter rather than setShowed. Repeats, time and
     * active therefore keep the values passed in instead of being advanced.
     */
    public CustomNotification(String nameID, String title, String message, String tickerText, boolean exactTime, long time, NotificationsPriority priority, int repeats, long repeatTime, String iconName, String soundName, long[] vibrationPattern, int color, boolean active, long lastShowedTime, boolean scheduled, int showedCounter) {
        this(nameID, title, message, tickerText, exactTime, time, priority, repeats, repeatTime, iconName, soundName, vibrationPattern, color);
        setActive(active);
        setLastShowedTime(lastShowedTime);
        setShowedCounter(showedCounter);
        setScheduled(scheduled);
    }

    public long getRepeatTime() {
        return repeatTime;
    }

    public void setRepeatTime(long repeatTime) {
        this.repeatTime = repeatTime;
    }

    public String getSoundName() {
        return soundName;
    }

    public void setSoundName(String soundName) {
        this.soundName = soundName;
    }

    /**
     * Lowers the count directly without touching time or active, unlike setShowed.
     */
    public void decrementRepeats() {
        this.repeats--;
    }

    public String getTickerText() {
        return tickerText;
    }

    public void setTickerText(String tickerText) {
        this.tickerText = tickerText;
    }

    public String getTitle() {
        return title;
    }

    public String getMessage() {
        return message;
    }

    public long getTime() {
        return time;
    }

    /**
     * The factory writes this string into intents and reads it back with
     * NotificationsPriority.valueOf, so the two must match.
     */
    public String getPriorityString()
    {
        return priority.toString();
    }

    public NotificationsPriority getPriority() {
        return priority;
    }

    /**
     * The mapping is MIN -2, LOW -1, DEFAULT 0, HIGH 1, MAX 2. Any other constant maps to 0.
     */
    public static int getPriorityInt(NotificationsPriority priority){
        int result;

        if (priority.equals(NotificationsPriority.DEFAULT)){
            result = 0;
        } else if (priority.equals(NotificationsPriority.LOW)) {
            result = -1;
        } else if (priority.equals(NotificationsPriority.MIN)) {
            result = -2;
        } else if (priority.equals(NotificationsPriority.MAX)) {
            result = 2;
        } else if (priority.equals(NotificationsPriority.HIGH)) {
            result = 1;
        }else{
            result = 0;
        }

        return result;
    }

    /**
     * This is the inverse of getPriorityInt. For example, 1 gives HIGH, and 5 or -3 gives DEFAULT.
     */
    public static NotificationsPriority getPriorityFromInt(int priority){
        NotificationsPriority result;

        if (priority == CustomNotification.getPriorityInt(NotificationsPriority.DEFAULT)){
            result = NotificationsPriority.DEFAULT;
        } else if (priority == CustomNotification.getPriorityInt(NotificationsPriority.LOW)) {
            result = NotificationsPriority.LOW;
        } else if (priority == CustomNotification.getPriorityInt(NotificationsPriority.MIN)) {
            result = NotificationsPriority.MIN;
        } else if (priority == CustomNotification.getPriorityInt(NotificationsPriority.MAX)) {
            result = NotificationsPriority.MAX;
        } else if (priority == CustomNotification.getPriorityInt(NotificationsPriority.HIGH)) {
            result = NotificationsPriority.HIGH;
        }else{
            result = NotificationsPriority.DEFAULT;
        }

        return result;
    }

    /**
     * Same mapping as the static getPriorityInt, applied to this notification's priority.
     */
    public int getPriorityInt(){
        int result;

        if (this.priority.equals(NotificationsPriority.DEFAULT)){
            result = 0;
        } else if (this.priority.equals(NotificationsPriority.LOW)) {
            result = -1;
        } else if (this.priority.equals(NotificationsPriority.MIN)) {
            result = -2;
        } else if (this.priority.equals(NotificationsPriority.MAX)) {
            result = 2;
        } else if (this.priority.equals(NotificationsPriority.HIGH)) {
            result = 1;
        }else{
            result = 0;
        }

        return result;
    }

    public int getRepeats() {
        return repeats;
    }

    public String getIconName() {
        return iconName;
    }

    public int getId() {
        return id;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public void setId(int id) {

        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setIconName(String iconName) {
        this.iconName = iconName;
    }

    public boolean isActive() {
        return active;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setPriority(NotificationsPriority priority) {
        this.priority = priority;
    }

    public void setTime(long time) {
        this.time = time;
    }

    public void setRepeats(int repeats) {
        this.repeats = repeats;
    }

    public long[] getVibrationPattern() {
        return vibrationPattern;
    }

    public void setVibrationPattern(long[] vibrationPattern){
        this.vibrationPattern = vibrationPattern;
    }

    public Uri getSoundUri() {
        return soundUri;
    }

    public void setSoundUri(Uri soundUri) {
        this.soundUri = soundUri;
    }

    public int getColor() {
        return color;
    }

    public void setColor(int color) {
        this.color = color;
    }

    /**
     * With true, it records the current time and then uses up a repeat or deactivates. Example:
     * with repeats 2, the first two shows drop repeats to 1 and then 0 and reset time to
     * repeatTime. The third show sets active to false. The counter rises by 1 each time. With
     * false, it only clears the flag.
     */
    public void setShowed(boolean showed) {
        this.showed = showed;

        if (showed){
            lastShowedTime = System.currentTimeMillis();

            if (repeats > 0){
                repeats--;
                time = repeatTime;
            }else{
                active = false;
            }

            showedCounter++;
        }
    }

    /**
     * Reflects the last setShowed or setShowedCounter call.
     */
    public boolean wasShowed() {
        return showed;
    }

    public boolean isExactTime() {
        return exactTime;
    }

    public void setExactTime(boolean exactTime) {
        this.exactTime = exactTime;
    }

    public long getLastShowedTime() {
        return lastShowedTime;
    }

    /**
     * Also set automatically by setShowed(true).
     */
    public void setLastShowedTime(long lastShowedTime) {
        this.lastShowedTime = lastShowedTime;
    }
}
