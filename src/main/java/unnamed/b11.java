package unnamed;

import android.appwidget.AppWidgetProvider;

/** The base of StreakHomeWidgetReceiver. */
public class b11 extends AppWidgetProvider {
}
