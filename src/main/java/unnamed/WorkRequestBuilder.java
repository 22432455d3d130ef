/*
 * Turns workSpec into a WorkManager request. Callers fill workSpec and then call build, whose
 * result is a PeriodicRequest or a OneTimeRequest depending on the periodic flag.
 */
package unnamed;

import androidx.work.ListenableWorker;
import androidx.work.OneTimeWorkRequest;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkRequest;

import java.util.concurrent.TimeUnit;

/** Builds a OneTimeRequest, or a PeriodicRequest, from workSpec. */
public abstract class WorkRequestBuilder {
  public final WorkSpecification workSpec = new WorkSpecification();
  private final Class<? extends ListenableWorker> workerClass;
  private final boolean periodic;

  protected WorkRequestBuilder(Class<? extends ListenableWorker> workerClass, boolean periodic) {
    this.workerClass = workerClass;
    this.periodic = periodic;
  }

  public Object build() {
    // Periodic requests read the interval and flex in milliseconds. WorkManager raises an interval
    // below 15 minutes and keeps flex between 5 minutes and the interval. The launch test expects
    // 12 hours, or 43,200,000 ms.
    WorkRequest.Builder<?, ?> builder = periodic
      ? new PeriodicWorkRequest.Builder(
        workerClass,
        workSpec.intervalDuration,
        TimeUnit.MILLISECONDS,
        workSpec.flexDuration,
        TimeUnit.MILLISECONDS
      )
      : new OneTimeWorkRequest.Builder(workerClass);
    // A null constraints or input leaves WorkManager's defaults: no constraints and empty input.
    if (workSpec.constraints != null) builder.setConstraints(workSpec.constraints.constraints);
    if (workSpec.input != null) builder.setInputData(workSpec.input.data);
    WorkRequest request = builder.build();
    // The return type is Object, so callers must cast it to the type that matches the kind they
    // built.
    return periodic
      ? new PeriodicRequest((PeriodicWorkRequest) request)
      : new OneTimeRequest((OneTimeWorkRequest) request);
  }
}
