package sdk;

import android.app.Application;
import android.content.Context;

import com.unity3d.player.UnityPlayerActivity;

public class MyApplication extends Application {

    /**
     * The game's activity, which a tap on a notification opens. Known without any live activity,
     * so it answers in a process started only for an alarm.
     */
    public static Class<?> getActivityClass() {
        return UnityPlayerActivity.class;
    }

    public static String getActivityName() {
        return getActivityClass().getName();
    }

    /**
     * The app's label from its manifest.
     */
    public static String getAppName(Context context) {
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }
}
