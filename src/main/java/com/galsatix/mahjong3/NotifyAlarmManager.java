/*
 * Schedules local reminder notifications with AlarmManager and posts them when the alarm broadcast
 * arrives at this receiver. setNotifyAlarm arms a one-shot alarm a number of seconds ahead.
 * setNotifyAlarmSequence arms a chain in which each firing reaches onReceive, which advances the
 * index and reschedules from a comma-separated list of cumulative day offsets. Every alarm's
 * PendingIntent uses the caller's id as its request code, so scheduling or cancelling with the
 * same id replaces the earlier alarm. getDayTime shifts fire times that fall outside daytime
 * hours, and notify builds the posted notification on the channel that setChannel ensures exists.
 */
package com.galsatix.mahjong3;

import android.app.AlarmManager;
import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.PowerManager;
import android.util.Log;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;

import com.galsatix.mahjong3.google.free.R;

import java.util.Calendar;
import java.util.Locale;

public class NotifyAlarmManager extends BroadcastReceiver {
    static String TAG = "MVNotifyAlarm";

    private static final String NAME_TEXT = "text";
    private static final String NAME_ICON = "icon";
    private static final String NAME_SEQUENCE = "sequence";
    private static final String NAME_INDEX = "index";
    /**
     * Extra keys that notify also puts on the intent that launches the Mahjong3 activity when the
     * notification is tapped.
     */
    public static final String NAME_ID = "id";
    public static final String NAME_NOTIFICATION_FLAG = "isNotification";

    /**
     * Channel used by every notification built in notify, and created by setChannel on first use.
     */
    static final String channel_id = "default";
    static final String channel_title = "Default Channel";

    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            Log.i(TAG, "notification receive");
            // A notification is posted only when no main activity instance is set, but the
            // sequence below still advances either way.
            if (Mahjong3.mainActivity == null) {
                notify(context, intent);
            }
            // Alarms from setNotifyAlarm carry an empty, non-null sequence. Splitting it yields
            // one element, so with a stored index of 0 the advanced index 1 fails the length check
            // and nothing is rescheduled.
            if (intent.getStringExtra(NAME_SEQUENCE) != null) {
                setNotifyAlarmSequence(context, intent.getStringExtra(NAME_SEQUENCE), intent.getIntExtra(NAME_ICON, R.drawable.notify), intent.getIntExtra(NAME_INDEX, 0) + 1, intent.getIntExtra(NAME_ID, 0), intent.getStringExtra(NAME_TEXT));
            }
        } catch (Exception e) {
            // Catching here keeps a malformed sequence entry (NumberFormatException) from escaping
            // the broadcast callback.
            Log.e(TAG, "notification receive failed", e);
        }
    }

    public static void setNotifyAlarm(Context context, int seconds, int icon, int sequence_index, int id, String message) {
        Intent intent = new Intent(context, NotifyAlarmManager.class);
        intent.putExtra(NAME_TEXT, message);
        intent.putExtra(NAME_ICON, icon);
        intent.putExtra(NAME_INDEX, sequence_index);
        intent.putExtra(NAME_ID, id);
        intent.putExtra(NAME_SEQUENCE, "");
        intent.setAction("com.galsatix.randomaction");
        // FLAG_CANCEL_CURRENT drops any earlier PendingIntent for this id, so the new extras are
        // the ones delivered.
        PendingIntent sender = PendingIntent.getBroadcast(context, id, intent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        am.cancel(sender);
        // Zero or negative seconds leaves the alarm cancelled. RTC does not wake the device, so a
        // due alarm is delivered at the next wake-up. The 1000L keeps the millisecond product in
        // long arithmetic.
        if (seconds > 0)
            am.set(AlarmManager.RTC, getDayTime(System.currentTimeMillis() + seconds * 1000L), sender);
    }

    static void setNotifyAlarmSequence(Context context, String sequence, int iconSequence, int sequence_index, int id, String message) {
        // Entries are cumulative days from the start, and whitespace around commas is ignored. For
        // example, "1, 3, 7" fires after 1 day (index 0), then 3-1=2 days (index 1), then 7-3=4
        // days (index 2). At index 3 the length check ends the chain.
        String[] days = sequence.split("\\s*,\\s*");
        for (int i = 0; i < days.length; i++) {
            Log.i(TAG, "sequence:" + days[i]);
        }

        // The index is past the last entry, so the chain is finished.
        if (days.length < sequence_index + 1) return;

        Intent intent = new Intent(context, NotifyAlarmManager.class);
        intent.putExtra(NAME_TEXT, message);
        intent.putExtra(NAME_ICON, iconSequence);
        intent.putExtra(NAME_INDEX, sequence_index);
        intent.putExtra(NAME_ID, id);
        intent.putExtra(NAME_SEQUENCE, sequence);
        intent.setAction("com.galsatix.randomaction");
        PendingIntent sender = PendingIntent.getBroadcast(context, id, intent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // The pending alarm for this id is removed before rescheduling, so a stopped chain leaves
        // no alarm behind.
        am.cancel(sender);

        int previousDay = 0;
        if (sequence_index > 0) {
            previousDay = Integer.parseInt(days[sequence_index - 1]);
        }
        int nextDay = Integer.parseInt(days[sequence_index]) - previousDay;
        // A non-increasing list, such as "3, 3", stops the chain here instead of firing
        // immediately.
        if (nextDay <= 0) return;

        // RTC_WAKEUP wakes the device for sequence steps, unlike the RTC one-shot in
        // setNotifyAlarm.
        am.set(AlarmManager.RTC_WAKEUP, getDayTime(System.currentTimeMillis() + nextDay * 24 * 60 * 60 * 1000L), sender);
    }

    // Times outside 10:00-22:00 are moved forward by 12 hours
    static long getDayTime(long time) {
        // Worked example: a time at 23:00 becomes 11:00 the next day, a time at 03:00 becomes
        // 15:00, and 14:00 is returned unchanged.
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(time);
        if (cal.get(Calendar.HOUR_OF_DAY) >= 10 && cal.get(Calendar.HOUR_OF_DAY) < 22) {
            return time;
        } else {
            return time + 12 * 60 * 60 * 1000;
        }
    }

    /**
     * The alarm is matched by component, action and request code id, with extras ignored, so this
     * removes alarms set by either scheduling method with the same id.
     */
    static void cancelNotifyAlarm(Context context, int id) {
        Intent intent = new Intent(context, NotifyAlarmManager.class);
        intent.setAction("com.galsatix.randomaction");
        PendingIntent sender = PendingIntent.getBroadcast(context, id, intent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        am.cancel(sender);
    }

    /**
     * Returns true when the device is unlocked, the screen is interactive, or the id falls in its
     * hour window. For example, id 3 at 15:00 returns true even on a locked, dark screen.
     */
    static boolean notifyCanShowOnLockedScreen(Context context, Intent intent) {
        KeyguardManager manager = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
        boolean isScreenLocked = manager.inKeyguardRestrictedInputMode();

        PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        boolean isScreenOn = powerManager.isInteractive();

        // not locked, or locked but screen is on
        boolean canShowOnLockedScreen = !isScreenLocked || isScreenOn;

        int id = intent.getIntExtra(NotifyAlarmManager.NAME_ID, 0);
        int hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
        boolean notShowNotificationID = id == 1 && hour >= 20 && hour < 22
                || id == 2 && hour >= 17 && hour < 22
                || id == 3 && (hour >= 12 && hour < 23)
                || ((id == 4 || id == 5) && hour >= 20 && hour < 22);

        return notShowNotificationID || canShowOnLockedScreen;
    }

    static void notify(Context context, Intent intent) {
        final String TITLE = context.getString(R.string.app_name);
        final String TEXT = intent.getStringExtra(NAME_TEXT);

        // The channel is created before building, because on Android O and later a notification
        // needs an existing channel to be shown.
        setChannel(context);

        NotificationCompat.Builder builder;
        RemoteViews collapsedState;
        RemoteViews fullState;

        Intent appIntent = new Intent(context, Mahjong3.class);
        // SINGLE_TOP delivers the tap to an existing top instance of the activity instead of
        // stacking a new one.
        appIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        appIntent.putExtra(NAME_NOTIFICATION_FLAG, true);
        appIntent.putExtra(NAME_ID, intent.getIntExtra(NAME_ID, 0));

        // An Arabic default language selects the _ar layout variants. Both variants must define
        // ntf_title and ntf_info.
        boolean arabicLocale = Locale.getDefault().getLanguage().equals((new Locale("ar")).getLanguage());

        if (arabicLocale) {
            collapsedState = new RemoteViews(context.getPackageName(), R.layout.notify_collapsed_ar);
            fullState = new RemoteViews(context.getPackageName(), R.layout.notify_expanded_ar);
        } else {
            collapsedState = new RemoteViews(context.getPackageName(), R.layout.notify_collapsed);
            fullState = new RemoteViews(context.getPackageName(), R.layout.notify_expanded);
        }

        collapsedState.setTextViewText(R.id.ntf_title, TITLE);
        collapsedState.setTextViewText(R.id.ntf_info, TEXT);

        fullState.setTextViewText(R.id.ntf_title, TITLE);
        fullState.setTextViewText(R.id.ntf_info, TEXT);

        builder = new NotificationCompat.Builder(context, channel_id);

        builder.setCustomContentView(collapsedState);
        builder.setCustomBigContentView(fullState);

        builder.setSmallIcon(intent.getIntExtra(NAME_ICON, R.drawable.notify))
                .setAutoCancel(true)
                .setTicker(TEXT)
                .setContentIntent(PendingIntent.getActivity(context, intent.getIntExtra(NAME_ID, 0), appIntent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE))
                .setWhen(System.currentTimeMillis())
                .setDefaults(Notification.DEFAULT_ALL);

        Notification notification = builder.build();
        ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).notify(intent.getIntExtra(NAME_ID, 0), notification);
    }

    public static void cancelNotificationID(Context context, int id) {
        NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        mNotificationManager.cancel(id);
    }

    public static void cancelAllNotifications(Context context) {
        NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        mNotificationManager.cancelAll();
    }

    static void setChannel(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            // The channel is created only when absent, so changes to these settings don't apply to
            // a channel that already exists on the device.
            if (notificationManager.getNotificationChannel(channel_id) == null) {
                NotificationChannel channel = new NotificationChannel(channel_id, channel_title, NotificationManager.IMPORTANCE_HIGH);
                channel.enableVibration(true);
                channel.enableLights(true);
                channel.setLightColor(Color.GREEN);
                channel.setVibrationPattern(new long[]{100, 200, 300, 400, 500, 400, 300, 200, 400});
                notificationManager.createNotificationChannel(channel);
            }
        }
    }
}
