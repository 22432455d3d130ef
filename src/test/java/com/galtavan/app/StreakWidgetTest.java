/*
 * Robolectric tests of the streak home widget receiver. One test stores a streak in its
 * preferences, creates a widget and reads back the text rendered into it. The others store a list
 * of update times, send the enabled broadcast, and check which alarms are then armed and which
 * list stays stored.
 */
package com.galtavan.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.widget.TextView;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

@RunWith(RobolectricTestRunner.class)
public class StreakWidgetTest {
  /**
   * Matches the key WidgetScheduler uses for this receiver class.
   */
  private static final String KEY = "scheduledUpdates." + StreakHomeWidgetReceiver.class.getName();
  private Application app;
  private SharedPreferences scheduled;

  @Before
  public void setUp() {
    app = RuntimeEnvironment.getApplication();
    // The same file as WidgetScheduler's preferences. Mode 0 is MODE_PRIVATE.
    scheduled = app.getSharedPreferences("InternalHomeWidgetPreferences", 0);
  }

  private String streakText(SharedPreferences.Editor streak) {
    // commit writes synchronously, so the receiver already sees the value when the widget is
    // created.
    streak.commit();
    AppWidgetManager widgets = AppWidgetManager.getInstance(app);
    // Creating a widget makes the shadow call the receiver's update for the new id, so the view
    // read next holds what the receiver rendered.
    int id = shadowOf(widgets).createWidget(StreakHomeWidgetReceiver.class, R.layout.streak_widget);
    return ((TextView) shadowOf(widgets).getViewFor(id).findViewById(R.id.streak_text)).getText().toString();
  }

  private List<ScheduledAlarm> enable(String stored) {
    scheduled.edit().putString(KEY, stored).commit();
    // The explicit component makes only the streak receiver get the broadcast. Idling then
    // delivers it before the alarms are read.
    app.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_ENABLED)
      .setComponent(new ComponentName(app, StreakHomeWidgetReceiver.class)));
    shadowOf(Looper.getMainLooper()).idle();
    return shadowOf(app.getSystemService(AlarmManager.class)).getScheduledAlarms();
  }

  @Test
  public void aNewWidgetShowsTheStreak() {
    SharedPreferences streak = app.getSharedPreferences("HomeWidgetPreferences", 0);
    String locales = app.getResources().getConfiguration().getLocales().toLanguageTags();
    // The text is a fixed leading token, then the configuration's locale tags, then the streak
    // data. Five days gives the label "day streak".
    assertEquals("1ca763f0|" + locales + "|StreakData(streakDays=5, streakLabel=day streak)",
      streakText(streak.edit().putInt("home_widget.Streak.streakDays", 5)));
    // The same count stored as a long must render the same data. Only the part after the locale
    // tags is compared.
    assertTrue(streakText(streak.edit().putLong("home_widget.Streak.streakDays", 5L))
      .endsWith("|StreakData(streakDays=5, streakLabel=day streak)"));
  }

  @Test
  public void enablingReArmsTheFutureUpdateTimes() {
    long now = System.currentTimeMillis();
    // One time is already past and two lie ahead. The expectation is that the past time is
    // dropped, one alarm is armed for each future time, and the shorter list is stored back.
    List<ScheduledAlarm> alarms = enable("[" + (now - 1000) + "," + (now + 60_000) + "," + (now + 120_000) + "]");
    assertEquals(2, alarms.size());
    assertEquals(now + 60_000, alarms.get(0).getTriggerAtMs());
    Intent update = shadowOf(alarms.get(0).operation).getSavedIntent();
    assertEquals(AppWidgetManager.ACTION_APPWIDGET_UPDATE, update.getAction());
    assertEquals(StreakHomeWidgetReceiver.class.getName(), update.getComponent().getClassName());
    assertEquals("[" + (now + 60_000) + "," + (now + 120_000) + "]", scheduled.getString(KEY, null));
  }

  @Test
  public void enablingWithNothingAheadCancels() {
    long now = System.currentTimeMillis();
    // A single future time arms one alarm.
    assertEquals(1, enable("[" + (now + 60_000) + "]").size());
    // The alarm from the previous call is gone too, so enabling with nothing ahead cancels
    // existing alarms and removes the stored key.
    assertEquals(0, enable("[" + (now - 1000) + "]").size());
    assertNull(scheduled.getString(KEY, null));
    // A list that does not parse leads to the same result as a list with nothing ahead.
    assertEquals(0, enable("[1,").size());
    assertNull(scheduled.getString(KEY, null));
  }
}
