/*
 * Pushes one line of text into every given home widget through the streak_widget layout.
 */
package unnamed;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.widget.RemoteViews;

import com.galtavan.app.R;

public final class HomeWidgetHelper {
  // Shows the text in the widget layout of every given id.
  public void render(Context context, int[] appWidgetIds, CharSequence text) {
    // A single RemoteViews is shared by all ids, so every widget shows the same text. An empty id
    // array updates nothing.
    RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.streak_widget);
    views.setTextViewText(R.id.streak_text, text);
    AppWidgetManager manager = AppWidgetManager.getInstance(context);
    for (int appWidgetId : appWidgetIds) manager.updateAppWidget(appWidgetId, views);
  }
}
