/*
 * Callers fill the public fields directly. Only build applies them to the framework builder, in
 * one chain, so values set after build have no effect on that notification. Actions are the
 * exception: addAction passes them to the framework builder at once.
 */
package unnamed;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;

/** Collects what UpdateManager sets and hands it on to the framework's Notification.Builder. */
public final class NotificationBuilder {
  /**
   * 5 * 1024 = 5120 characters.
   */
  private static final int MAX_CHARSEQUENCE_LENGTH = 5 * 1024;

  // Holds the icon and flags until build.
  public final Notification notification = new Notification();
  public CharSequence contentTitle;
  public CharSequence contentText;
  public int progressMax;
  public int progress;
  public boolean progressIndeterminate;
  public PendingIntent contentIntent;
  private final Notification.Builder builder;

  public NotificationBuilder(Context context, String channelId) {
    builder = new Notification.Builder(context, channelId);
  }

  /**
   * A 6000-character text is cut to its first 5120 characters. Null or shorter text is returned
   * unchanged.
   */
  public static CharSequence limitCharSequenceLength(CharSequence text) {
    if (text != null && text.length() > MAX_CHARSEQUENCE_LENGTH) {
      return text.subSequence(0, MAX_CHARSEQUENCE_LENGTH);
    }
    return text;
  }

  /**
   * Sets or clears only the given bits. For example, flags 0b101 with flag 0b001 and false gives
   * 0b100.
   */
  public void setFlag(int flag, boolean value) {
    if (value) {
      notification.flags |= flag;
    } else {
      notification.flags &= ~flag;
    }
  }

  @SuppressWarnings("deprecation")
  public void addAction(int icon, PendingIntent intent, CharSequence title) {
    // The framework method takes the title before the intent, so the arguments are reordered here.
    builder.addAction(icon, title, intent);
  }

  public Notification build() {
    // The icon comes from notification.icon and is 0 if never set. The progress values default to
    // 0 and false.
    Notification built = builder
      .setSmallIcon(notification.icon)
      .setContentTitle(contentTitle)
      .setContentText(contentText)
      .setContentIntent(contentIntent)
      .setProgress(progressMax, progress, progressIndeterminate)
      .build();
    // The OR adds the collected flags on top of any the framework builder set, so a bit cleared
    // through setFlag is not removed from the result.
    built.flags |= notification.flags;
    return built;
  }
}
