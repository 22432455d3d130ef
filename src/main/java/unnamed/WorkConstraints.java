/*
 * Converts this package's constraint values into WorkManager Constraints, which WorkRequestBuilder
 * then attaches to a request.
 */
package unnamed;

import androidx.work.Constraints;
import androidx.work.NetworkType;

import java.util.Set;

public final class WorkConstraints {
  final Constraints constraints;

  @SuppressWarnings("unchecked")
  public WorkConstraints(
    NetworkRequestHolder networkRequest,
    NetworkRequirement networkType,
    boolean requiresCharging,
    boolean requiresDeviceIdle,
    boolean requiresBatteryNotLow,
    boolean requiresStorageNotLow,
    long contentTriggerUpdateDelayMillis,
    long contentTriggerMaxDelayMillis,
    Set<?> contentUriTriggers
  ) {
    // The values pass in order to the full Constraints constructor, with both delays in
    // milliseconds. The network type is matched by constant name. Every element of
    // contentUriTriggers must be a Constraints.ContentUriTrigger.
    constraints = new Constraints(
      networkRequest.compat,
      NetworkType.valueOf(networkType.name()),
      requiresCharging,
      requiresDeviceIdle,
      requiresBatteryNotLow,
      requiresStorageNotLow,
      contentTriggerUpdateDelayMillis,
      contentTriggerMaxDelayMillis,
      (Set<Constraints.ContentUriTrigger>) contentUriTriggers
    );
  }
}
