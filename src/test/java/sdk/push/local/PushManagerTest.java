/*
 * Checks PushManager's static calls through the data file and the next scheduled alarm: startPush
 * saves an entry, stopPush and stopAll remove entries, a repeated or unknown id changes nothing,
 * and the alarm follows the earliest saved entry. Each test starts from a fresh game through
 * TestProcess.
 */
package sdk.push.local;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PushManagerTest {
    private Context context;
    private ShadowAlarmManager alarms;

    @Before
    public void startGame() throws Exception {
        context = TestProcess.startGame();
        alarms = shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));
    }

    private long alarmTime() {
        return alarms.peekNextScheduledAlarm().triggerAtTime;
    }

    @Test
    public void startPushSavesTheEntryAndSetsTheAlarm() throws Exception {
        // The saved time comes from the clock during the call, so it is checked against the window
        // between these two readings.
        long before = System.currentTimeMillis();
        // Arguments in order: id, seconds until due, repeat seconds, title, text, runs; 60 s is
        // saved as a time 60000 ms on and 3600 s as 3600000.
        PushManager.startPush(7, 60, 3600, "Energy", "Full again", 3);
        long after = System.currentTimeMillis();

        List<String> file = TestProcess.readDataFile(context);
        assertEquals("1", file.get(0));
        long time = Long.parseLong(file.get(1));
        assertTrue(time >= before + 60000 && time <= after + 60000);
        assertEquals(Arrays.asList("Energy", "Full again", "notify_icon", "app_icon", "7", "3600000", "3"), file.subList(2, 9));
        assertEquals(time, alarmTime());
    }

    @Test
    public void stopPushDropsTheEntryAndMovesTheAlarm() throws Exception {
        PushManager.startPush(1, 120, 0, "Later", "b", 1);
        PushManager.startPush(2, 30, 0, "Sooner", "a", 1);
        PushManager.stopPush(2);

        List<String> file = TestProcess.readDataFile(context);
        // Nine lines are the count plus one entry of eight.
        assertEquals(9, file.size());
        assertEquals("Later", file.get(2));
        assertEquals(Long.parseLong(file.get(1)), alarmTime());
    }

    @Test
    public void stopAllLeavesACountOfZero() throws Exception {
        PushManager.startPush(1, 60, 0, "a", "a", 1);
        PushManager.startPush(2, 90, 0, "b", "b", 1);
        PushManager.stopAll();

        // Stopping every entry still writes the file, with a count of 0 and no entry lines.
        assertEquals(Arrays.asList("0"), TestProcess.readDataFile(context));
    }

    @Test
    public void aKnownIdIsNotAddedAgainAndAnUnknownIdIsNotStopped() throws Exception {
        PushManager.startPush(1, 60, 0, "First", "a", 1);
        List<String> saved = TestProcess.readDataFile(context);
        long alarm = alarmTime();

        // Id 1 is already saved, so the sooner time and new title are ignored, and the alarm stays
        // where it was.
        PushManager.startPush(1, 10, 0, "Second", "b", 1);
        PushManager.stopPush(99);

        assertEquals(saved, TestProcess.readDataFile(context));
        assertEquals(alarm, alarmTime());
    }

    @Test
    public void theAlarmGoesToTheEarliestEntryEvenAnOverdueOne() throws Exception {
        PushManager.startPush(1, 120, 0, "a", "a", 1);
        PushManager.startPush(2, 30, 0, "b", "b", 1);
        PushManager.startPush(3, 60, 0, "c", "c", 1);
        // A negative delay gives a time already past, and the entry is still saved first and gets
        // the alarm.
        PushManager.startPush(4, -10, 0, "past", "d", 1);

        List<String> file = TestProcess.readDataFile(context);
        // the file lists the entries earliest first: the past one, then id 2
        assertEquals("past", file.get(2));
        // Index 14 is 9 + 5, the id line of the second entry.
        assertEquals("2", file.get(14));
        assertEquals(Long.parseLong(file.get(1)), alarmTime());
    }
}
