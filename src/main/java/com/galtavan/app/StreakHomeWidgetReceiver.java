/*
 * Provides a home-screen widget that, when first enabled, reloads stored update times from private
 * preferences, keeps only those still in the future, and either reschedules them or cancels the
 * schedule. onUpdate hands the widget ids to UpdateWidgetAction through
 * CoroutineUtils.runBlocking. buildStreakData builds a "|"-separated string from three parts: a
 * fixed first field, the device's language tags, and the streak values stored in
 * HomeWidgetPreferences.
 */
package com.galtavan.app;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.LocaleList;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;

import unnamed.CollectionUtils;
import unnamed.CoroutineUtils;
import unnamed.HomeWidgetHelper;
import unnamed.ListUtils;
import unnamed.Lists;
import unnamed.LocaleListHolder;
import unnamed.PlatformLocaleList;
import unnamed.UpdateWidgetAction;
import unnamed.WidgetScheduler;

public final class StreakHomeWidgetReceiver extends AppWidgetProvider {

   public final HomeWidgetHelper helper = new HomeWidgetHelper();

   @Override
   public final void onEnabled(Context context) {
      super.onEnabled(context);
      String className = StreakHomeWidgetReceiver.class.getName();
      // The key includes the class name, so each receiver class keeps its own schedule list in the
      // shared internal preferences file.
      final String key = "scheduledUpdates." + className;

      SharedPreferences prefs = context.getSharedPreferences(
            "InternalHomeWidgetPreferences", Context.MODE_PRIVATE);
      // Null when nothing was stored, which leaves times as Lists.EMPTY.
      String json = prefs.getString(key, null);

      Iterable times = Lists.EMPTY;
      if (json != null) {
         try {
            JSONArray array = new JSONArray(json);
            List<Long> result = new ArrayList<>();

            // A non-numeric entry makes getLong throw JSONException, and the catch then discards
            // the whole list, not just that entry.
            for (int i = 0; i < array.length(); i++) {
               result.add(array.getLong(i));
            }

            times = CollectionUtils.toList(result);
         } catch (JSONException ignored) {
            // Malformed stored data: keep the empty list
         }
      }

      long now = System.currentTimeMillis();
      List filtered = new ArrayList<>();
      Iterator iterator = times.iterator();

      while (iterator.hasNext()) {
         Object element = iterator.next();
         // Only times strictly after now are kept. For example, stored [1000, 5000] with now =
         // 3000 keeps [5000], and a time equal to now is dropped.
         if (((Number) element).longValue() > now) {
            filtered.add(element);
         }
      }

      // When times remain, the pruned list is written back so expired entries are not reloaded
      // later, and alarms are set for what remains.
      if (filtered.isEmpty()) {
         WidgetScheduler.cancel(context, className);
      } else {
         WidgetScheduler.saveScheduled(context, className, filtered);
         WidgetScheduler.scheduleAlarms(context, className, filtered);
      }
   }

   @Override
   public final void onUpdate(Context context,
                              AppWidgetManager appWidgetManager,
                              int[] appWidgetIds) {
      super.onUpdate(context, appWidgetManager, appWidgetIds);
      CoroutineUtils.runBlocking(new UpdateWidgetAction(appWidgetIds, context, this, null));
   }

   /**
    * Returns the string built from the three parts. With streakDays stored as 5 and no label, the
    * third field is "StreakData(streakDays=5, streakLabel=day streak)".
    */
   public final String buildStreakData(Context context) {
      LocaleList locales = context.getResources().getConfiguration().getLocales();
      LocaleListHolder localeListHolder = new LocaleListHolder(new PlatformLocaleList(locales));
      List<String> languages = new ArrayList<>();
      // The loop bound is read from the platform list, while each element is read through the
      // holder that wraps that same list.
      int size = locales.size();
      for (int i = 0; i < size; i++) {
         Locale locale = localeListHolder.impl.localeList.get(i);
         if (locale != null) {
            String tag = locale.toLanguageTag();
            // Empty tags and "und", which toLanguageTag returns for a locale with no language, are
            // skipped.
            if (tag.length() > 0 && !tag.equals("und")) {
               languages.add(tag);
            }
         }
      }
      // Fall back to the default locale when no usable tag was found
      if (languages.isEmpty()) {
         // The default locale passes the same filter, so languages can still end up empty.
         String tag = Locale.getDefault().toLanguageTag();
         if (tag.length() > 0 && !tag.equals("und")) {
            languages.add(tag);
         }
      }

      SharedPreferences sharedPreferences =
            context.getSharedPreferences("HomeWidgetPreferences", Context.MODE_PRIVATE);

      // Stays 0 when the key is absent.
      long streakDays = 0L;
      if (sharedPreferences.contains("home_widget.Streak.streakDays")) {
         // The value may have been stored either as an int or as a long
         try {
            // getInt throws ClassCastException when the stored value is a long, so the catch falls
            // back to getLong.
            streakDays = sharedPreferences.getInt("home_widget.Streak.streakDays", 0);
         } catch (ClassCastException e) {
            streakDays = sharedPreferences.getLong("home_widget.Streak.streakDays", 0L);
         }
      }

      // Fields: fixed tag, comma-separated language tags, stored streak data
      String[] parts = new String[3];
      parts[0] = "1ca763f0";
      String streakLabel =
            sharedPreferences.getString("home_widget.Streak.streakLabel", "day streak");
      parts[1] = CollectionUtils.joinToString(
            languages,
            ",",
            null, null, null,
            62
      );
      parts[2] = "StreakData(streakDays=" + streakDays + ", streakLabel=" + streakLabel + ")";

      return CollectionUtils.joinToString(ListUtils.listOf(parts), "|", null, null, null, 62);
   }
}
