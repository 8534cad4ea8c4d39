/*
 * Static entry points that use the current Unity activity's application context to turn
 * second-based schedules into DateTimeService entries, remove one by id, or clear them all.
 */
package sdk.push.local;

import com.unity3d.player.UnityPlayer;

import java.util.Date;

public abstract class PushManager {
    private static final String NOTIFY_ICON = "notify_icon";
    private static final String APP_ICON = "app_icon";

    public static void startPush(int id, long secondsStart, long secondsEvery, String title, String text, int count) {
        long time = new Date().getTime();
        // Seconds become milliseconds: at now T, secondsStart 60 and secondsEvery 3600 give a
        // first time of T+60000 and a delay of 3600000.
        DateTimeService.getInstance().addInfoSet(new PushInfo(time + (secondsStart * 1000), id, title, text, NOTIFY_ICON, APP_ICON, count, secondsEvery * 1000), UnityPlayer.currentActivity.getApplicationContext());
    }

    public static void stopAll() {
        DateTimeService.getInstance().stopAll(UnityPlayer.currentActivity.getApplicationContext());
    }

    public static void stopPush(int id) {
        DateTimeService.getInstance().delInfoSet(id, UnityPlayer.currentActivity.getApplicationContext());
    }
}
