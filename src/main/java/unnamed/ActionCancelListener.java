/*
 * Handles the cancelling of an update dialog by finishing UpdateActivity when action is 0, and by
 * showing the not-started dialog for any other value.
 */
package unnamed;

import android.content.DialogInterface;

import com.galtavan.galtavan.updates.UpdateActivity;

/** UpdateActivity's dialogs cancelled: 0 finishes, 1 shows "Update not started". */
public final class ActionCancelListener implements DialogInterface.OnCancelListener {
  private final int action;
  private final UpdateActivity activity;

  public ActionCancelListener(int action, UpdateActivity activity) {
    this.action = action;
    this.activity = activity;
  }

  @Override
  public void onCancel(DialogInterface dialog) {
    if (action == 0) {
      activity.finish();
    } else {
      activity.showUpdateNotStartedDialog();
    }
  }
}
