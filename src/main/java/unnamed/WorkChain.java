/*
 * Enqueues a list of periodic requests as one unique work under a name. It unwraps each
 * PeriodicRequest and hands them to WorkManager's continuation together with the unique name and
 * policy.
 */
package unnamed;

import androidx.work.ExistingWorkPolicy;
import androidx.work.WorkRequest;
import androidx.work.impl.WorkContinuationImpl;

import java.util.ArrayList;
import java.util.List;

/** Unique work of one or more periodic requests, handed on to WorkManager's continuation. */
public final class WorkChain {
  private final WorkScheduler scheduler;
  private final String name;
  private final ExistingPolicy policy;
  private final List<? extends PeriodicRequest> requests;

  // The last argument marks arguments left to their defaults; none is.
  public WorkChain(
    WorkScheduler scheduler,
    String name,
    ExistingPolicy policy,
    List<? extends PeriodicRequest> requests,
    int mask
  ) {
    this.scheduler = scheduler;
    this.name = name;
    this.policy = policy;
    this.requests = requests;
  }

  public void enqueue() {
    List<WorkRequest> workRequests = new ArrayList<>();
    // The unwrapping keeps the order of the list.
    for (PeriodicRequest request : requests) workRequests.add(request.request);
    // With KEEP, unfinished work already enqueued under the same name stays, and this enqueue adds
    // nothing.
    new WorkContinuationImpl(
      scheduler.workManager,
      name,
      ExistingWorkPolicy.valueOf(policy.name()),
      workRequests
    ).enqueue();
  }
}
