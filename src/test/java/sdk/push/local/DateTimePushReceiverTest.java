/*
 * Checks what happens after the alarm set by PushManager goes off: a due entry is posted, repeated
 * or counted down, and the saved entries are reloaded in a process woken only by the broadcast.
 * Each test starts the game through TestProcess, then either schedules through PushManager or
 * writes the data file directly. It then either fires the next scheduled alarm once it is due, or
 * clears static state and calls the receiver's onReceive. Assertions read the posted
 * notifications, the next scheduled alarm and the data file: a count line, then eight lines per
 * entry.
 */
package sdk.push.local;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.unity3d.player.UnityPlayerActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DateTimePushReceiverTest {
    private Context context;
    private AlarmManager alarmManager;
    private ShadowAlarmManager alarms;
    private NotificationManager notifications;

    @Before
    public void startGame() throws Exception {
        context = TestProcess.startGame();
        alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarms = shadowOf(alarmManager);
        notifications = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /** Waits until the alarm is due, then lets it fire. */
    private void fireAlarm() throws Exception {
        ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        // The 5 ms margin puts the clock past the trigger time, and max keeps an overdue alarm
        // from giving Thread.sleep a negative value, which it rejects.
        Thread.sleep(Math.max(0, alarm.triggerAtTime - System.currentTimeMillis() + 5));
        alarms.fireAlarm(alarm);
        // Runs what the fired alarm queued on the main looper, so the receiver has finished before
        // the test reads its results.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The alarm's broadcast reaches a process started only for it. */
    private void receiveInFreshProcess() throws Exception {
        // Dropping DateTimeService._instance and UnityPlayer.currentActivity leaves the receiver
        // with only the data file and the context it is handed.
        TestProcess.clear();
        new DateTimeService.DateTimePushReceiver().onReceive(context, new Intent());
    }

    /**
     * Lines in the file's order: time, title, text, small icon name, large icon name, id, repeat
     * delay in ms, runs left; entry(1000, 2, 60000, 3) gives "1000", "title 2", "text 2",
     * "notify_icon", "app_icon", "2", "60000", "3".
     */
    private static String[] entry(long time, int id, long delay, int count) {
        return new String[]{"" + time, "title " + id, "text " + id, "notify_icon", "app_icon", "" + id, "" + delay, "" + count};
    }

    /**
     * With no entries the result is just ["0"], the same file that stopAll leaves.
     */
    private static String[] file(String[]... entries) {
        List<String> lines = new ArrayList<>(Arrays.asList("" + entries.length));
        for (String[] e : entries)
            lines.addAll(Arrays.asList(e));
        return lines.toArray(new String[0]);
    }

    @Test
    public void aDueAlarmPostsTheNotificationAndSchedulesTheRepeat() throws Exception {
        // Due in one second, repeating every 60 s, two runs.
        PushManager.startPush(5, 1, 60, "Energy", "Full again", 2);
        long time = Long.parseLong(TestProcess.readDataFile(context).get(1));
        fireAlarm();

        Notification n = shadowOf(notifications).getNotification(5);
        assertEquals("Energy", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Full again", n.extras.getString(Notification.EXTRA_TEXT));
        // The small icon is the drawable resource named by the saved icon line.
        assertEquals(context.getResources().getIdentifier("notify_icon", "drawable", context.getPackageName()), n.icon);
        assertNotNull(n.getLargeIcon());
        assertEquals("CHANNEL_ID_000", n.getChannelId());
        assertEquals("Local Push", notifications.getNotificationChannel("CHANNEL_ID_000").getName());
        List<String> saved = TestProcess.readDataFile(context);
        // Index 1 is the entry's time and index 8 its runs left: one run moves the time on by
        // 60000 ms and lowers the count from 2 to 1.
        assertEquals(Arrays.asList("" + (time + 60000), "1"), Arrays.asList(saved.get(1), saved.get(8)));
        assertEquals(time + 60000, alarms.peekNextScheduledAlarm().triggerAtTime);
    }

    @Test
    public void theNotificationOpensTheGameWithItsId() throws Exception {
        PushManager.startPush(8, 1, 0, "Back", "Come back", 1);
        fireAlarm();

        // The -1 default makes a missing PUSH_INFO extra fail the check.
        shadowOf(notifications).getNotification(8).contentIntent.send();
        Intent started = shadowOf((Application) context).getNextStartedActivity();
        assertEquals(UnityPlayerActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(UnityPlayerActivity.class.getName(), started.getAction());
        assertEquals(8, started.getIntExtra("PUSH_INFO", -1));
    }

    @Test
    public void aFreshProcessReloadsTheEntriesAndSetsTheAlarmAgain() throws Exception {
        PushManager.startPush(3, 60, 0, "a", "a", 1);
        long time = Long.parseLong(TestProcess.readDataFile(context).get(1));
        // With no alarm left, the one seen afterwards can only come from the receiver reloading
        // the file.
        alarmManager.cancelAll();

        receiveInFreshProcess();

        assertEquals(time, alarms.peekNextScheduledAlarm().triggerAtTime);
        // The entry is due in 60 s, so the reload schedules it without posting anything.
        assertEquals(0, shadowOf(notifications).size());
    }

    @Test
    public void eachRunCountsDownAndTheLastIsDropped() throws Exception {
        // One second in the past, so each entry is already due when the receiver runs.
        long due = System.currentTimeMillis() - 1000;
        // In each case the first entry is the file before one run and any others are the file
        // expected after it: 3 runs left with a 60000 ms delay come back 60000 ms later with 2
        // left; 1 run left is dropped; 0 left with a delay repeats and stays at 0; 0 left with no
        // delay is dropped.
        String[][][] cases = {
                {entry(due, 1, 60000, 3), entry(due + 60000, 1, 60000, 2)},
                {entry(due, 1, 60000, 1)},
                {entry(due, 1, 60000, 0), entry(due + 60000, 1, 60000, 0)},
                {entry(due, 1, 0, 0)},
        };
        for (String[][] c : cases) {
            TestProcess.writeDataFile(context, file(c[0]));
            receiveInFreshProcess();
            // For a one-entry case this is empty, so the expected file is ["0"].
            String[][] left = Arrays.copyOfRange(c, 1, c.length);
            assertEquals(Arrays.asList(file(left)), TestProcess.readDataFile(context));
        }
    }

    @Test
    public void entriesDueTogetherFireOnePerAlarmLowestIdFirst() throws Exception {
        long due = System.currentTimeMillis() - 1000;
        // Written with id 2 first, so the order posted comes from the receiver's sorting, not from
        // the file.
        TestProcess.writeDataFile(context, file(entry(due, 2, 0, 1), entry(due, 1, 0, 1)));

        receiveInFreshProcess();

        assertNotNull(shadowOf(notifications).getNotification(1));
        assertNull(shadowOf(notifications).getNotification(2));
        // Only id 1 is posted; id 2 stays saved for the next alarm.
        assertEquals(Arrays.asList(file(entry(due, 2, 0, 1))), TestProcess.readDataFile(context));

        fireAlarm();

        assertNotNull(shadowOf(notifications).getNotification(2));
        assertEquals(Arrays.asList("0"), TestProcess.readDataFile(context));
    }

    @Test
    public void aDamagedFileKeepsTheEntriesReadBeforeTheDamage() throws Exception {
        long later = System.currentTimeMillis() + 60000;
        String[] lines = file(entry(later, 1, 0, 1), entry(later - 1000, 2, 0, 1));
        // Index 14 is 9 + 5, the id line of the second entry, which is the earlier of the two.
        lines[14] = "not a number";
        TestProcess.writeDataFile(context, lines);

        receiveInFreshProcess();

        // The alarm goes to the first entry's time, so the damaged second entry was not kept.
        assertEquals(later, alarms.peekNextScheduledAlarm().triggerAtTime);
        assertEquals(0, shadowOf(notifications).size());
    }
}
