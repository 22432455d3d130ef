/*
 * Reaches the process-wide WorkManager to enqueue or cancel one-off unique work by name.
 */
package unnamed;

import android.content.Context;

import androidx.work.ExistingWorkPolicy;
import androidx.work.WorkManager;
import androidx.work.impl.WorkManagerImpl;

public final class WorkScheduler {
  final WorkManagerImpl workManager;

  private WorkScheduler(WorkManagerImpl workManager) {
    this.workManager = workManager;
  }

  public static WorkScheduler getInstance(Context context) {
    // Each call creates a new wrapper, but every wrapper shares the same WorkManager instance,
    // which the cast requires to be the default implementation.
    return new WorkScheduler((WorkManagerImpl) WorkManager.getInstance(context));
  }

  public void enqueueUnique(String name, ExistingPolicy policy, OneTimeRequest request) {
    // The policy is matched to ExistingWorkPolicy by constant name.
    workManager.enqueueUniqueWork(name, ExistingWorkPolicy.valueOf(policy.name()), request.request);
  }

  public void cancelUniqueWork(String name) {
    workManager.cancelUniqueWork(name);
  }
}
