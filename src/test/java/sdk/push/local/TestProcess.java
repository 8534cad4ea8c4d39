/*
 * Gives each test the static state of a newly started process, and reads and writes the plug-in's
 * data file, setFile.dat in the cache directory, one string per line. startGame clears static
 * state and then starts the game's activity; clear alone leaves things as a process started for a
 * broadcast, with no activity.
 */
package sdk.push.local;

import android.content.Context;

import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import org.robolectric.Robolectric;

import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;

/** A fresh process for each test: static state outlives a Robolectric test. */
final class TestProcess {

    static void clear() throws Exception {
        // _instance is private to DateTimeService, so reflection makes it writable before it is
        // set to null.
        Field instance = DateTimeService.class.getDeclaredField("_instance");
        instance.setAccessible(true);
        instance.set(null, null);
        UnityPlayer.currentActivity = null;
    }

    /** Starts the game's activity as Unity does, and answers the application context. */
    static Context startGame() throws Exception {
        clear();
        // setup runs onCreate, which sets UnityPlayer.currentActivity, so the next line can read
        // it.
        Robolectric.buildActivity(UnityPlayerActivity.class).setup();
        return UnityPlayer.currentActivity.getApplicationContext();
    }

    static Path dataFile(Context context) {
        return context.getCacheDir().toPath().resolve("setFile.dat");
    }

    static List<String> readDataFile(Context context) throws IOException {
        return Files.readAllLines(dataFile(context));
    }

    static void writeDataFile(Context context, String... lines) throws IOException {
        // Files.write creates the file or replaces its contents.
        Files.write(dataFile(context), Arrays.asList(lines));
    }
}
