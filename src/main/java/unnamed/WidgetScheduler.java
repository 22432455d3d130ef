/*
 * Persists a widget receiver's update times and arms an alarm for each one, and cancel undoes
 * both. Alarm i always uses request code i. That lets cancel find each alarm again by walking
 * codes 0, 1, 2 and so on, so the two must agree on that scheme. Each alarm fires an
 * ACTION_APPWIDGET_UPDATE broadcast at the named receiver class.
 */
package unnamed;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.util.List;

import org.json.JSONArray;

/** Stores a widget receiver's future update times and sets one alarm per time. */
public final class WidgetScheduler {
  /**
   * The same file the widget tests read to check what is stored.
   */
  private static final String PREFS = "InternalHomeWidgetPreferences";

  /**
   * Times are stored as a JSON array string under a key for each receiver class. For example,
   * [1000, 2000] becomes "[1000,2000]".
   */
  public static void saveScheduled(Context context, String className, List<?> times) {
    preferences(context).edit().putString("scheduledUpdates." + className, new JSONArray(times).toString()).apply();
  }

  public static void scheduleAlarms(Context context, String className, List<?> times) {
    AlarmManager alarmManager = context.getSystemService(AlarmManager.class);
    for (int i = 0; i < times.size(); i++) {
      // Each time must be a Number, otherwise the cast throws.
      long time = ((Number) times.get(i)).longValue();
      // RTC uses wall-clock time and does not wake the device. Because request code i is reused, a
      // later call replaces alarm i and refreshes its widget ids through FLAG_UPDATE_CURRENT.
      alarmManager.set(AlarmManager.RTC, time, updateIntent(context, className, i, PendingIntent.FLAG_UPDATE_CURRENT));
    }
  }

  public static void cancel(Context context, String className) {
    AlarmManager alarmManager = context.getSystemService(AlarmManager.class);
    PendingIntent pending;
    // With FLAG_NO_CREATE, the lookup returns null once no pending intent exists for index i. The
    // loop therefore stops at the first missing index. Extras are not part of intent matching, so
    // the widget ids need not match the ones stored.
    for (int i = 0; (pending = updateIntent(context, className, i, PendingIntent.FLAG_NO_CREATE)) != null; i++) {
      alarmManager.cancel(pending);
      // Cancelling the PendingIntent as well as the alarm ensures that later FLAG_NO_CREATE
      // lookups no longer find it.
      pending.cancel();
    }
    // The stored list is removed even when no alarm was found.
    preferences(context).edit().remove("scheduledUpdates." + className).apply();
  }

  private static SharedPreferences preferences(Context context) {
    return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
  }

  // The broadcast that asks the receiver class to update all of its widgets.
  private static PendingIntent updateIntent(Context context, String className, int requestCode, int flags) {
    // The widget ids are read at the time the intent is built, so widgets added later join in at
    // the next schedule.
    ComponentName receiver = new ComponentName(context.getPackageName(), className);
    Intent intent = new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE)
      .setComponent(receiver)
      .putExtra(
        AppWidgetManager.EXTRA_APPWIDGET_IDS,
        AppWidgetManager.getInstance(context).getAppWidgetIds(receiver)
      );
    // FLAG_IMMUTABLE is added to every call, since recent Android versions require each
    // PendingIntent to declare its mutability.
    return PendingIntent.getBroadcast(context, requestCode, intent, flags | PendingIntent.FLAG_IMMUTABLE);
  }
}
