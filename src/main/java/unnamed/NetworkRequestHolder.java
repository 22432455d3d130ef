/*
 * Wraps WorkManager's NetworkRequestCompat so that WorkConstraints can pass it into Constraints.
 */
package unnamed;

import androidx.work.impl.utils.NetworkRequestCompat;

public final class NetworkRequestHolder {
  final NetworkRequestCompat compat;

  // The request is an android.net.NetworkRequest, or null for none.
  public NetworkRequestHolder(Object networkRequest) {
    compat = new NetworkRequestCompat(networkRequest);
  }
}
