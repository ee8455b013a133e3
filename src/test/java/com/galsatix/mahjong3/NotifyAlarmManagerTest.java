/*
 * Robolectric tests of NotifyAlarmManager's reminders: one alarm per id, moving alarm times into a
 * daytime window, the notification posted when an alarm fires, sequences over several days, and
 * cancelling. Alarms are fired by hand through ShadowAlarmManager, and the posted notification is
 * read back by id from the shadow NotificationManager. Mahjong3.mainActivity is cleared before
 * each test because a fired alarm posts nothing while it is set. The default locale is restored
 * after each test because it decides which layouts the notification uses.
 */
package com.galsatix.mahjong3;

import static com.galsatix.mahjong3.Mahjong3Test.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.galsatix.mahjong3.google.free.R;

import java.lang.ref.WeakReference;
import java.util.Calendar;
import java.util.Locale;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

@RunWith(RobolectricTestRunner.class)
public class NotifyAlarmManagerTest {
  /**
   * One day in milliseconds, 86,400,000, the unit for the sequence alarm checks.
   */
  static final long DAY = 24 * 60 * 60 * 1000L;
  Context context = RuntimeEnvironment.getApplication();
  ShadowAlarmManager alarms = shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));
  NotificationManager notifications = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
  /**
   * Captured when the test object is built, so restoreLocale can undo a Locale.setDefault made by
   * a test.
   */
  Locale locale = Locale.getDefault();

  /** The game is not running. */
  @Before
  public void gameNotRunning() {
    // The field is static and noReminderWhileTheGameRuns sets it, so every test resets it to null,
    // meaning the game is not running.
    Mahjong3.mainActivity = null;
  }

  @After
  public void restoreLocale() {
    Locale.setDefault(locale);
  }

  /**
   * The extras checked here, such as text and index, live in the intent saved inside the alarm's
   * PendingIntent.
   */
  static Intent intentOf(ScheduledAlarm alarm) {
    return shadowOf(alarm.operation).getSavedIntent();
  }

  /**
   * Fires the earliest scheduled alarm, idles so the receiver's work runs, and returns the
   * notification posted under id, or null if none was posted.
   */
  Notification fire(int id) {
    alarms.fireAlarm(alarms.peekNextScheduledAlarm());
    idle();
    return shadowOf(notifications).getNotification(id);
  }

  static String text(View view, int id) {
    return ((TextView) view.findViewById(id)).getText().toString();
  }

  @Test
  public void oneAlarmPerIdAndZeroSecondsOnlyCancels() {
    // A second call with the same id replaces the first alarm, and 0 seconds for id 6 cancels it
    // without scheduling, which leaves only id 5 with the text second.
    NotifyAlarmManager.setNotifyAlarm(context, 3600, R.drawable.notify, 0, 5, "first");
    NotifyAlarmManager.setNotifyAlarm(context, 7200, R.drawable.notify, 0, 5, "second");
    NotifyAlarmManager.setNotifyAlarm(context, 60, R.drawable.notify, 0, 6, "other");
    assertEquals(2, alarms.getScheduledAlarms().size());

    NotifyAlarmManager.setNotifyAlarm(context, 0, R.drawable.notify, 0, 6, "");
    assertEquals(1, alarms.getScheduledAlarms().size());
    assertEquals("second", intentOf(alarms.peekNextScheduledAlarm()).getStringExtra("text"));
  }

  /**
   * Asks for an alarm at hour:30 today, or tomorrow if that time has passed, using the hour as the
   * id so that each call keeps its own alarm, then returns the hour of the alarm last in the
   * scheduled list.
   */
  int hourOfAlarmFor(int hour) {
    Calendar at = Calendar.getInstance();
    at.set(Calendar.HOUR_OF_DAY, hour);
    at.set(Calendar.MINUTE, 30);
    if (at.getTimeInMillis() < System.currentTimeMillis()) at.add(Calendar.DATE, 1);
    int seconds = (int) ((at.getTimeInMillis() - System.currentTimeMillis()) / 1000);
    NotifyAlarmManager.setNotifyAlarm(context, seconds, R.drawable.notify, 0, hour, "");
    Calendar alarm = Calendar.getInstance();
    alarm.setTimeInMillis(alarms.getScheduledAlarms().get(alarms.getScheduledAlarms().size() - 1).triggerAtTime);
    return alarm.get(Calendar.HOUR_OF_DAY);
  }

  @Test
  public void aTimeOutsideTenToTwentyTwoMovesTwelveHoursOn() {
    // An alarm at 21:30 stays; one at 22:30 moves twelve hours on to 10:30, and one at 9:30 moves
    // to 21:30.
    assertEquals(21, hourOfAlarmFor(21));
    assertEquals(10, hourOfAlarmFor(22));
    assertEquals(21, hourOfAlarmFor(9));
  }

  @Test
  public void aFiredAlarmPostsTheReminderThatOpensTheGame() {
    NotifyAlarmManager.setNotifyAlarm(context, 60, R.drawable.notify, 0, 5, "Come back!");
    Notification reminder = fire(5);

    // The collapsed and expanded views use custom layouts, and tapping opens Mahjong3 with the
    // notification flag and the alarm's id as extras.
    assertEquals(R.layout.notify_collapsed, reminder.contentView.getLayoutId());
    assertEquals(R.layout.notify_expanded, reminder.bigContentView.getLayoutId());
    View collapsed = reminder.contentView.apply(context, null);
    assertEquals("Mahjong 3", text(collapsed, R.id.ntf_title));
    assertEquals("Come back!", text(collapsed, R.id.ntf_info));
    assertEquals(R.drawable.notify, reminder.getSmallIcon().getResId());
    Intent open = shadowOf(reminder.contentIntent).getSavedIntent();
    assertEquals(Mahjong3.class.getName(), open.getComponent().getClassName());
    assertTrue(open.getBooleanExtra(NotifyAlarmManager.NAME_NOTIFICATION_FLAG, false));
    assertEquals(5, open.getIntExtra(NotifyAlarmManager.NAME_ID, 0));

    // With an Arabic default locale the _ar layouts are chosen instead.
    Locale.setDefault(new Locale("ar"));
    NotifyAlarmManager.setNotifyAlarm(context, 60, R.drawable.notify, 0, 7, "ar");
    Notification arabic = fire(7);
    assertEquals(R.layout.notify_collapsed_ar, arabic.contentView.getLayoutId());
    assertEquals(R.layout.notify_expanded_ar, arabic.bigContentView.getLayoutId());
  }

  @Test
  public void noReminderWhileTheGameRuns() {
    // A WeakReference holding null still counts as running: the reference itself stops the
    // reminder, not the activity inside it.
    Mahjong3.mainActivity = new WeakReference<>(null);
    NotifyAlarmManager.setNotifyAlarm(context, 60, R.drawable.notify, 0, 5, "Come back!");
    assertNull(fire(5));
  }

  @Test
  public void aSequenceSchedulesItsNextDayAndStopsAfterTheLast() {
    // The days 1, 3 and 7 count from the start, so after each alarm fires the next one is due 1, 2
    // and then 4 days later; index counts from 0.
    NotifyAlarmManager.setNotifyAlarmSequence(context, "1, 3, 7", R.drawable.notify, 0, 9, "day");
    long[] daysToNext = {1, 2, 4};
    for (int index = 0; index < 3; index++) {
      ScheduledAlarm next = alarms.peekNextScheduledAlarm();
      assertEquals(index, intentOf(next).getIntExtra("index", -1));
      long wait = next.triggerAtTime - System.currentTimeMillis();
      // Each wait may be up to a minute short of the whole days or up to half a day more.
      assertTrue(wait > daysToNext[index] * DAY - 60000 && wait <= daysToNext[index] * DAY + DAY / 2);
      assertEquals("day", fire(9).tickerText.toString());
    }
    // After the third alarm fires, nothing is scheduled again.
    assertNull(alarms.peekNextScheduledAlarm());
  }

  @Test
  public void cancellingOneReminderAndAll() {
    NotifyAlarmManager.setNotifyAlarm(context, 60, R.drawable.notify, 0, 1, "one");
    fire(1);
    NotifyAlarmManager.setNotifyAlarm(context, 60, R.drawable.notify, 0, 2, "two");
    fire(2);
    assertEquals(2, shadowOf(notifications).size());

    // cancelNotificationID removes only that id, and cancelAllNotifications removes the rest.
    NotifyAlarmManager.cancelNotificationID(context, 1);
    assertNull(shadowOf(notifications).getNotification(1));
    assertEquals(1, shadowOf(notifications).size());
    NotifyAlarmManager.cancelAllNotifications(context);
    assertEquals(0, shadowOf(notifications).size());
  }
}
