/*
 * Holds a built PeriodicWorkRequest that WorkChain unwraps. It is created only within this
 * package.
 */
package unnamed;

import androidx.work.PeriodicWorkRequest;

public final class PeriodicRequest {
  final PeriodicWorkRequest request;

  PeriodicRequest(PeriodicWorkRequest request) {
    this.request = request;
  }
}
