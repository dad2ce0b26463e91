/*
 * Drives UnityEnergyApp and UnityNotificationManager inside a Robolectric activity, checking the
 * energy file, the repeating alarm and the notification that a fill can post. Before each test,
 * startActivity builds a fresh DrataTecActivity and takes shadows of its alarm and notification
 * managers. Energy is written to the private file "e.dat" and read back by loadEnergy into values
 * exposed through static getters, so a test reloads after any step that writes the file. fireWith
 * runs the whole alarm path in a fixed order: save, schedule, fire the alarm's pending intent,
 * drain the main looper so the delivery runs, then reload what it stored.
 */
package com.dratatec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.dratatec.android.DrataTecActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNotificationManager;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class UnityEnergyAppTest {
    private static final String ACTIVITY = DrataTecActivity.class.getName();
    /**
     * Timer interval in seconds; the alarm test expects the alarm to repeat every INTERVAL * 1000
     * ms, and the energy tests count elapsed time in these seconds.
     */
    private static final int INTERVAL = 1200;

    private Activity activity;
    private ShadowAlarmManager alarms;
    private ShadowNotificationManager notifications;

    @Before
    public void startActivity() {
        activity = Robolectric.buildActivity(DrataTecActivity.class).setup().get();
        alarms = shadowOf((AlarmManager) activity.getSystemService(Context.ALARM_SERVICE));
        notifications = shadowOf(
                (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE));
    }

    /**
     * Seconds since the epoch, the unit that lastIncrementTime is compared in.
     */
    private static long now() {
        return System.currentTimeMillis() / 1000;
    }

    /**
     * Overwrites "e.dat" with raw text so that load can be tried on files that saveEnergy would
     * never write.
     */
    private void writeEnergyFile(String text) throws Exception {
        try (FileOutputStream out = activity.openFileOutput("e.dat", Context.MODE_PRIVATE)) {
            out.write(text.getBytes());
        }
    }

    /** Saves the energy, starts the timer and fires its alarm once, as the system does. */
    private void fireWith(int count, long lastIncrementTime) throws Exception {
        // The last argument is the pool maximum, so a count of 10 here means the pool is already
        // full.
        UnityEnergyApp.saveEnergy(activity, count, lastIncrementTime, 10);
        UnityEnergyApp.startTimer(ACTIVITY, 0, INTERVAL, 1, "Energy full", "Play again", "", null);
        // Sending the pending intent only queues its delivery; the looper idle on the next line
        // runs it, and the reload after that picks up whatever the delivery saved.
        alarms.peekNextScheduledAlarm().operation.send();
        shadowOf(Looper.getMainLooper()).idle();
        UnityEnergyApp.loadEnergy(activity);
    }

    @Test
    public void saveWritesTheFileThatLoadReads() throws Exception {
        UnityEnergyApp.saveEnergy(activity, 3, 5000, 12);
        File file = new File(activity.getFilesDir(), "e.dat");
        // The file holds count, time and maximum joined by '#', in that order.
        assertEquals("3#5000#12", new String(Files.readAllBytes(file.toPath())));
        UnityEnergyApp.loadEnergy(activity);
        assertEquals(3, UnityEnergyApp.getEnergy());
        assertEquals(5000, UnityEnergyApp.getLastIncrementTime());
        assertEquals(12, UnityEnergyApp.getMaxPoolEnergy());
    }

    @Test
    public void loadOfTwoFieldsBadNumbersCutFileOrNoFile() throws Exception {
        // With only two fields the test expects the count to load and the maximum to fall back to
        // 10.
        writeEnergyFile("4#100");
        UnityEnergyApp.loadEnergy(activity);
        assertEquals(4, UnityEnergyApp.getEnergy());
        assertEquals(10, UnityEnergyApp.getMaxPoolEnergy());

        for (String bad : new String[] {"x#1#5", "", "5"}) {
            // Saving and loading 7, 100 and 12 first makes the reset to 0 visible, and shows that
            // a bad file keeps the maximum loaded before it (12) rather than resetting it.
            UnityEnergyApp.saveEnergy(activity, 7, 100, 12);
            UnityEnergyApp.loadEnergy(activity);
            writeEnergyFile(bad);
            UnityEnergyApp.loadEnergy(activity);
            assertEquals(0, UnityEnergyApp.getEnergy());
            assertEquals(0, UnityEnergyApp.getLastIncrementTime());
            assertEquals(12, UnityEnergyApp.getMaxPoolEnergy());
        }

        UnityEnergyApp.saveEnergy(activity, 7, 100, 15);
        UnityEnergyApp.loadEnergy(activity);
        // A missing file is treated like a bad one: count and time become 0 and the maximum stays
        // at the 15 loaded just before.
        assertTrue(new File(activity.getFilesDir(), "e.dat").delete());
        UnityEnergyApp.loadEnergy(activity);
        assertEquals(0, UnityEnergyApp.getEnergy());
        assertEquals(0, UnityEnergyApp.getLastIncrementTime());
        assertEquals(15, UnityEnergyApp.getMaxPoolEnergy());
    }

    @Test
    public void startTimerSchedulesOneRepeatingAlarmPerIdUntilStopped() {
        UnityEnergyApp.startTimer(ACTIVITY, 5, INTERVAL, 3, "Energy full", "Play again", "", null);
        // Starting the same id twice must leave a single alarm, so the second schedule replaces
        // the first.
        UnityEnergyApp.startTimer(ACTIVITY, 5, INTERVAL, 3, "Energy full", "Play again", "", null);
        assertEquals(1, alarms.getScheduledAlarms().size());
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.type);
        assertEquals(INTERVAL * 1000L, alarm.interval);
        Intent intent = shadowOf(alarm.operation).getSavedIntent();
        assertEquals(UnityEnergyApp.class.getName(), intent.getComponent().getClassName());
        assertEquals(ACTIVITY, intent.getStringExtra("unityClass"));
        assertEquals(INTERVAL, intent.getIntExtra("interval", 0));

        // The id passed to stopTimer is the fourth startTimer argument (3), which cancels that
        // alarm.
        UnityEnergyApp.stopTimer(3);
        assertEquals(0, alarms.getScheduledAlarms().size());
    }

    @Test
    public void firingAddsAPointPerIntervalKeepsTheRestAndNotifiesWhenThePoolFills()
            throws Exception {
        long start = now();
        // 3700 s have passed: three whole intervals take the count from 7 to 10, which fills the
        // pool, and the time moves forward by 3 * 1200, leaving the spare 100 s counted, so it
        // ends at start - 100.
        fireWith(7, start - 3 * INTERVAL - 100);
        assertEquals(10, UnityEnergyApp.getEnergy());
        assertEquals(start - 100, UnityEnergyApp.getLastIncrementTime());
        assertEquals(1, notifications.getAllNotifications().size());
    }

    @Test
    public void firingBeforeTheIntervalWithTimeZeroOrWithAFullPool() throws Exception {
        long start = now();
        // Only 10 s have passed, less than one interval, so nothing changes.
        fireWith(3, start - 10);
        assertEquals(3, UnityEnergyApp.getEnergy());
        assertEquals(start - 10, UnityEnergyApp.getLastIncrementTime());

        // A time of 0 adds nothing and stays 0.
        fireWith(3, 0);
        assertEquals(3, UnityEnergyApp.getEnergy());
        assertEquals(0, UnityEnergyApp.getLastIncrementTime());

        // A full pool gains nothing, but its time is reset to now, and no notification is posted
        // because the pool did not just fill.
        fireWith(10, start - 2 * INTERVAL);
        assertEquals(10, UnityEnergyApp.getEnergy());
        assertTrue(UnityEnergyApp.getLastIncrementTime() >= start);
        assertEquals(0, notifications.getAllNotifications().size());
    }

    @Test
    public void notifyPostsANotificationThatOpensTheActivityNamed() {
        UnityNotificationManager.notify(activity, ACTIVITY, 7, "Energy full", "Play again", "Full!",
                null, true);
        Notification notification = notifications.getNotification(7);
        assertEquals("Energy full", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Play again", notification.extras.getString(Notification.EXTRA_TEXT));
        assertEquals("Full!", notification.tickerText);
        int appIcon = activity.getResources().getIdentifier("app_icon", "drawable", "com.dratatec");
        assertNotEquals(0, appIcon);
        assertEquals(appIcon, notification.icon);
        assertNotNull(notification.sound);
        // Masking isolates FLAG_AUTO_CANCEL, so other flags set on the notification do not affect
        // the check.
        assertEquals(Notification.FLAG_AUTO_CANCEL, notification.flags & Notification.FLAG_AUTO_CANCEL);
        Intent opens = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(ACTIVITY, opens.getComponent().getClassName());
    }

    @Test
    public void notifyWithEmptyNamesAndNoSound() {
        // Empty strings still give the app_icon drawable, and an empty ticker becomes no ticker at
        // all; false gives a notification without sound.
        UnityNotificationManager.notify(activity, ACTIVITY, 8, "Energy full", "Play again", "", "",
                false);
        Notification notification = notifications.getNotification(8);
        assertEquals(activity.getResources().getIdentifier("app_icon", "drawable", "com.dratatec"),
                notification.icon);
        assertNull(notification.tickerText);
        assertNull(notification.sound);
    }
}
