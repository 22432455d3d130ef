/*
 * Thin wrapper over the system NotificationManager. A notification is identified by its tag and id
 * together, so cancel must pass the same pair given to notify. Posting again with the same pair
 * replaces the notification, and a null tag is a valid part of the key.
 */
package unnamed;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

public final class NotificationHelper {
  public final NotificationManager notificationManager;

  public NotificationHelper(Context context) {
    notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
  }

  public void cancel(String tag, int id) {
    notificationManager.cancel(tag, id);
  }

  public void notify(String tag, int id, Notification notification) {
    notificationManager.notify(tag, id, notification);
  }
}
