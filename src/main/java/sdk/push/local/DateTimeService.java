/*
 * Keeps a file-backed list of scheduled local notifications and shows them through a single alarm.
 * Callers add or remove entries through the singleton. Each change rewrites a file in the cache
 * directory and re-arms the one alarm for the earliest entry time. When the alarm fires, the
 * receiver posts the first due entry, then drops it or moves it forward by its delay to repeat it.
 * All access to the set and map locks on the singleton, and the set is loaded lazily from the file
 * on first use.
 */
package sdk.push.local;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Build;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.util.Date;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import sdk.MyApplication;

public class DateTimeService {

    public final static String TAG = "[Unity]";
    private final static String CHANNEL_ID = "CHANNEL_ID_000";

    /**
     * Created on first use by getInstance; the receiver reaches the same object through it.
     */
    private static DateTimeService _instance;
    /**
     * Both collections are null until loadSetFromFile runs and are always replaced together, so a
     * null pushInfoSet means nothing has been loaded yet; IDintoObj finds an entry by id so it can
     * be removed from the set.
     */
    private Set<PushInfo> pushInfoSet = null;
    private Map<Integer, PushInfo> IDintoObj = null;

    public void addInfoSet(PushInfo pushInfo, Context context) {
        synchronized (this) {
            if (pushInfoSet == null)
                loadSetFromFile(context);
            // An id already stored is ignored, so a second add with the same id keeps the first
            // schedule and writes nothing.
            if (!IDintoObj.containsKey(pushInfo.id)) {
                IDintoObj.put(pushInfo.id, pushInfo);
                pushInfoSet.add(pushInfo);
                writeSetInFile(context);
            }
        }
    }


    public void delInfoSet(int ID, Context context) {
        synchronized (this) {
            if (pushInfoSet == null)
                loadSetFromFile(context);

            // An unknown id does nothing: the file is not rewritten and the alarm is not touched.
            if (IDintoObj.containsKey(ID)) {
                pushInfoSet.remove(IDintoObj.get(ID));
                IDintoObj.remove(ID);
                writeSetInFile(context);
            }
        }
    }


    public void loadSetFromFile(Context context) {
        synchronized (this) {
            // Only the first call per instance does work; later calls return at once, even if the
            // file has changed since. A missing file leaves both collections empty.
            if (pushInfoSet == null) {
                IDintoObj = new TreeMap<>();
                pushInfoSet = new TreeSet<>();
                String path = context.getCacheDir() + "/setFile.dat";

                if ((new File(path)).exists()) {
                    BufferedReader reader = null;
                    try {
                        reader = new BufferedReader(new FileReader(path));

                        // The first line holds the entry count, followed by eight lines per entry
                        // in the order writeSetInFile uses. A short file makes readLine return
                        // null, parseInt throw, and the loop stop.
                        int count = Integer.parseInt(reader.readLine());
                        for (int i = 0; i < count; i++) {
                            PushInfo pushInfo = new PushInfo();
                            pushInfo.time = Long.parseLong(reader.readLine());
                            pushInfo.title = reader.readLine();
                            pushInfo.description = reader.readLine();
                            pushInfo.icon = reader.readLine();
                            pushInfo.iconBig = reader.readLine();
                            pushInfo.id = Integer.parseInt(reader.readLine());
                            pushInfo.delay = Long.parseLong(reader.readLine());
                            pushInfo.countLeft = Integer.parseInt(reader.readLine());
                            IDintoObj.put(pushInfo.id, pushInfo);
                            pushInfoSet.add(pushInfo);
                        }

                    } catch (Exception ex) {
                        // a damaged file keeps whatever was read before the error
                    } finally {
                        try {
                            if (reader != null)
                                reader.close();
                        } catch (Exception ignored) {
                        }


                    }
                }
                // Arms the alarm from the freshly loaded entries, so a new process gets its alarm
                // without another call.
                createNextNotification(context);
            }
        }
    }

    /**
     * Every change to the set ends here: the whole file is rebuilt from pushInfoSet, and then the
     * alarm is re-armed.
     */
    private void writeSetInFile(Context context) {
        synchronized (this) {
            String path = context.getCacheDir() + "/setFile.dat";
            BufferedWriter writer = null;
            try {
                (new File(path)).delete();
                writer = new BufferedWriter(new FileWriter(path));

                // count line, then eight lines per entry
                StringBuilder b = new StringBuilder();
                b.append(pushInfoSet.size());
                b.append("\n");

                // Each field takes exactly one line, so a line break inside a title or description
                // is stored as a space.
                for (PushInfo pushInfo : pushInfoSet) {
                    b.append(pushInfo.time);
                    b.append("\n");
                    // String.valueOf writes a null title or description as the text "null".
                    b.append(String.valueOf(pushInfo.title).replaceAll("[\r\n]+", " "));
                    b.append("\n");
                    b.append(String.valueOf(pushInfo.description).replaceAll("[\r\n]+", " "));
                    b.append("\n");
                    b.append(pushInfo.icon);
                    b.append("\n");
                    b.append(pushInfo.iconBig);
                    b.append("\n");
                    b.append(pushInfo.id);
                    b.append("\n");
                    b.append(pushInfo.delay);
                    b.append("\n");
                    b.append(pushInfo.countLeft);
                    b.append("\n");
                }
                writer.write(b.toString());


            } catch (Exception ex) {
                // write errors are ignored
            } finally {
                try {
                    if (writer != null)
                        writer.close();
                } catch (Exception ignored) {
                }

            }
            // Scheduling runs even if the write failed, because it uses the in-memory set.
            createNextNotification(context);
        }

    }

    /**
     * Picks the earliest time, so an entry already due, or due at the same time as the one just
     * shown, fires at once.
     */
    private void createNextNotification(Context context) {
        synchronized (this) {
            long min = Long.MAX_VALUE;
            PushInfo pushInfo = null;
            if ((pushInfoSet != null) && (pushInfoSet.size() > 0)) {
                for (PushInfo pushInfoTmp : pushInfoSet) {
                    // The strict comparison keeps the first of equal times in iteration order: for
                    // times 5000, 3000, 3000 the first 3000 wins.
                    if (pushInfoTmp.time < min) {
                        min = pushInfoTmp.time;
                        pushInfo = pushInfoTmp;
                    }
                }
                // An empty set leaves the pending alarm as it was.
                if (pushInfo != null) {
                    try {
                        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
                        // The fixed request code and the identical receiver intent make this
                        // PendingIntent match the one from earlier calls, so cancel and the new
                        // set replace the old alarm instead of adding another.
                        PendingIntent pi = PendingIntent.getBroadcast(context, 1488, new Intent(context, DateTimePushReceiver.class), PendingIntent.FLAG_UPDATE_CURRENT);
                        am.cancel(pi);
                        // API 23 and later use setExactAndAllowWhileIdle so the alarm fires during
                        // Doze, API 19 to 22 use setExact, and older releases use plain set.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, pushInfo.time, pi);
                        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                            am.setExact(AlarmManager.RTC_WAKEUP, pushInfo.time, pi);
                        } else {
                            am.set(AlarmManager.RTC_WAKEUP, pushInfo.time, pi);
                        }
                    } catch (Throwable ignored) {

                    }
                }
            }
        }
    }

    public void stopAll(Context context) {
        synchronized (this) {
            // Fresh empty collections are written out as a file with count 0. The receiver woken
            // by any alarm still pending then finds nothing to show.
            pushInfoSet = new TreeSet<>();
            IDintoObj = new TreeMap<>();

            writeSetInFile(context);
        }
    }

    /**
     * The method is synchronized on the class, so concurrent first calls still create one
     * instance.
     */
    public static synchronized DateTimeService getInstance() {
        if (_instance == null) {
            _instance = new DateTimeService();
        }
        return _instance;
    }

    public static class DateTimePushReceiver extends BroadcastReceiver {


        @Override
        public void onReceive(Context context, Intent intent) {
            // The game thread changes the same entries through the synchronized methods.
            synchronized (getInstance()) {

                // loadSetFromFile only acts while the set is null, as in a process just started
                // for this broadcast.
                if ((getInstance().pushInfoSet == null) || (getInstance().pushInfoSet.size() == 0))
                    getInstance().loadSetFromFile(context);

                if ((getInstance().pushInfoSet != null) && (getInstance().pushInfoSet.size() > 0)) {
                    // The set's first element in sort order is shown only if its time has come; an
                    // early wake-up changes nothing.
                    PushInfo pushInfo = getInstance().pushInfoSet.iterator().next();
                    long now = new Date().getTime();
                    if (now >= pushInfo.time) {
                        try {
                            // getIdentifier returns 0 for a name with no drawable resource.
                            int icon = context.getResources().getIdentifier(pushInfo.icon, "drawable", context.getPackageName());
                            int iconBig = context.getResources().getIdentifier(pushInfo.iconBig, "drawable", context.getPackageName());
                            if ((icon == 0) || (iconBig == 0)) {
                                // Returning here leaves the entry in the set and does not re-arm
                                // the alarm.
                                return;
                            }
                            NotificationManager notificationManager =
                                    (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

                            // Any notification already shown under this id is removed before the
                            // new one is posted under the same id.
                            notificationManager.cancel(pushInfo.id);

                            Intent notificationIntent = new Intent(context, MyApplication.getActivityClass());
                            notificationIntent.setAction(MyApplication.getActivityName());
                            notificationIntent.putExtra("PUSH_INFO", pushInfo.id);
                            notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            // The entry id as request code gives each notification its own
                            // PendingIntent and PUSH_INFO extra.
                            PendingIntent contentIntent = PendingIntent.getActivity(context, pushInfo.id, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

                            Notification.Builder builder = new Notification.Builder(context)
                                    .setSmallIcon(icon)
                                    .setLargeIcon(BitmapFactory.decodeResource(context.getResources(), iconBig))
                                    .setContentTitle(pushInfo.title)
                                    .setContentText(pushInfo.description);
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                // The channel is created once, with low importance; later calls
                                // reuse it.
                                if (notificationManager.getNotificationChannel(CHANNEL_ID) == null) {
                                    String channelName = MyApplication.getAppName(context);
                                    NotificationChannel channel = new NotificationChannel(CHANNEL_ID, channelName,
                                            NotificationManager.IMPORTANCE_LOW);

                                    channel.enableVibration(true);

                                    notificationManager.createNotificationChannel(channel);
                                }
                                builder.setChannelId(CHANNEL_ID);
                            }
                            builder.setContentIntent(contentIntent);
                            Notification notification = builder.build();

                            notificationManager.notify(pushInfo.id, notification);

                        } catch (Throwable ex) {

                        }

                        // The entry is removed after the try block, so it is dropped even if
                        // posting threw. It leaves the set and map before its fields change.
                        getInstance().pushInfoSet.remove(pushInfo);
                        getInstance().IDintoObj.remove(pushInfo.id);

                        // countLeft 1 is the last run, 0 repeats without limit. Without a delay
                        // there is no repeat, as it would fall due at once, over and over.
                        if ((pushInfo.countLeft != 1) && (pushInfo.delay > 0)) {
                            // With countLeft 3 and a delay of 3600000, the first showing moves
                            // time on by one hour and sets countLeft to 2. The second showing sets
                            // it to 1, and the third showing removes the entry. With countLeft 0
                            // the counter stays 0.
                            pushInfo.time += pushInfo.delay;

                            if (pushInfo.countLeft != 0)
                                pushInfo.countLeft--;

                            // The id was just removed from the map, so addInfoSet stores the entry
                            // again, rewrites the file and re-arms the alarm. Otherwise the entry
                            // is gone, and the rewrite re-arms the alarm for whatever remains.
                            getInstance().addInfoSet(pushInfo, context);
                        } else
                            getInstance().writeSetInFile(context);

                    }
                }
            }
        }
    }
}
