package example;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Looper;

import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

import java.util.Date;

import sdk.push.local.PushManager;

/**
 * The start: does Unity's part and no more. It starts the game's activity, calls PushManager as a
 * game's script would, lets Android's alarm fire and prints what was posted.
 * Run it with: mvn -q test -Dtest=PushExample
 */
@RunWith(RobolectricTestRunner.class)
public class PushExample {

    @Test
    public void run() throws Exception {
        Robolectric.buildActivity(UnityPlayerActivity.class).setup();
        Context context = UnityPlayer.currentActivity.getApplicationContext();

        // What a game's C# script calls through AndroidJavaClass("sdk.push.local.PushManager").
        PushManager.startPush(1, 2, 3600, "Energy is full", "Come back and play!", 3);
        PushManager.startPush(2, 5, 0, "Daily gift", "Your gift is waiting", 1);
        PushManager.stopPush(2);

        ShadowAlarmManager alarms = shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));
        ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        System.out.println("alarm set for   " + new Date(alarm.triggerAtTime));

        Thread.sleep(Math.max(0, alarm.triggerAtTime - System.currentTimeMillis() + 5));
        alarms.fireAlarm(alarm);
        shadowOf(Looper.getMainLooper()).idle();

        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        for (Notification n : shadowOf(manager).getAllNotifications())
            System.out.println("posted          " + n.extras.getString(Notification.EXTRA_TITLE) + ": " + n.extras.getString(Notification.EXTRA_TEXT));
        System.out.println("next alarm for  " + new Date(alarms.peekNextScheduledAlarm().triggerAtTime));
    }
}
