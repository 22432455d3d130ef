/*
 * Runs on UpdateActivity's background executor. Task 0 starts the download; any other value builds
 * an installer intent that carries a content URI to the ready APK. The outcome then goes back to
 * the main thread, which launches the installer if there is one and finishes. Any failure on
 * either thread shows the not-started dialog instead.
 */
package unnamed;

import android.content.Intent;
import android.net.Uri;

import androidx.core.content.FileProvider;

import com.galtavan.galtavan.updates.UpdateActivity;

/** UpdateActivity's background work: 0 starts the download, 2 opens the installer. */
public final class UpdateTask implements Runnable {
  private final UpdateActivity activity;
  private final int task;

  public UpdateTask(UpdateActivity activity, int task) {
    this.activity = activity;
    this.task = task;
  }

  @Override
  public void run() {
    try {
      Intent install = null;
      if (task == 0) {
        UpdateManager.startDownload(activity);
      } else {
        // The authority must match the provider registered as the package name plus ".updates", or
        // getUriForFile throws and the catch below runs.
        Uri uri = FileProvider.getUriForFile(
          activity,
          activity.getPackageName() + ".updates",
          UpdateManager.getReadyApk(activity)
        );
        // The read grant lets the installer open the content URI without any file permission.
        install = new Intent(Intent.ACTION_VIEW)
          .setDataAndType(uri, "application/vnd.android.package-archive")
          .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
      }
      // A separate effectively-final copy is needed because the lambda below captures it.
      Intent started = install;
      // Starting activities and showing dialogs must happen on the main thread. finish runs only
      // after the installer has been started.
      activity.runOnUiThread(() -> {
        try {
          if (started != null) activity.startActivity(started);
          activity.finish();
        } catch (RuntimeException e) {
          activity.showUpdateNotStartedDialog();
        }
      });
    } catch (Exception e) {
      activity.runOnUiThread(activity::showUpdateNotStartedDialog);
    }
  }
}
