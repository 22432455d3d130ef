/*
 * The constructor overload decides between one-time and periodic work, and the value passed is
 * ignored. For example, new WorkerRequestBuilder(cls, 0) is periodic, and passing true gives
 * one-off work.
 */
package unnamed;

import androidx.work.ListenableWorker;

public final class WorkerRequestBuilder extends WorkRequestBuilder {
  // The second argument only picks the kind: a boolean gives one-off work, an int periodic work.
  public WorkerRequestBuilder(Class<? extends ListenableWorker> workerClass, boolean oneTime) {
    super(workerClass, false);
  }

  public WorkerRequestBuilder(Class<? extends ListenableWorker> workerClass, int periodic) {
    super(workerClass, true);
  }
}
