/*
 * Builds the streak text through the receiver and renders it into the given widgets through the
 * receiver's helper.
 */
package unnamed;

import android.content.Context;

import com.galtavan.app.StreakHomeWidgetReceiver;

/** Renders the streak text into each given widget. It never suspends, so it takes no continuation. */
public final class UpdateWidgetAction implements Runnable {
  private final int[] appWidgetIds;
  private final Context context;
  private final StreakHomeWidgetReceiver receiver;

  public UpdateWidgetAction(int[] appWidgetIds, Context context, StreakHomeWidgetReceiver receiver, Object continuation) {
    this.appWidgetIds = appWidgetIds;
    this.context = context;
    this.receiver = receiver;
  }

  @Override
  public void run() {
    // The text is rebuilt on every run, so each render shows the current data rather than a value
    // captured when the action was made.
    receiver.helper.render(context, appWidgetIds, receiver.buildStreakData(context));
  }
}
