/*
 * A mutable bag of fields read by WorkRequestBuilder.build. Durations are in milliseconds, and
 * null fields mean WorkManager's defaults.
 */
package unnamed;

public final class WorkSpecification {
  public WorkConstraints constraints;
  public long intervalDuration;
  public long flexDuration;
  public WorkData input;
}
