/*
 * Handles a button press in an update dialog. Action 0 finishes UpdateActivity, and action 1 sends
 * the user to the system screen that allows installs from this app. Any other value shows the
 * not-started dialog.
 */
package unnamed;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

import com.galtavan.galtavan.updates.UpdateActivity;

/** UpdateActivity's dialog buttons: 0 OK, 1 Open settings, 2 Not now. */
public final class ActionClickListener implements DialogInterface.OnClickListener {
  private final UpdateActivity activity;
  private final int action;

  public ActionClickListener(UpdateActivity activity, int action) {
    this.activity = activity;
    this.action = action;
  }

  @Override
  public void onClick(DialogInterface dialog, int which) {
    if (action == 0) {
      activity.finish();
    } else if (action == 1) {
      // Set before leaving, so that UpdateActivity knows on its return that it went to settings.
      // The tests show that this flag survives the activity being recreated.
      activity.waitingForSettings = true;
      // Request code 410 is the one UpdateActivity's onActivityResult expects for the return from
      // settings.
      activity.startActivityForResult(
        new Intent(
          Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
          Uri.parse("package:" + activity.getPackageName())
        ),
        410
      );
    } else {
      activity.showUpdateNotStartedDialog();
    }
  }
}
