/*
 * Mirrors WorkManager's ExistingWorkPolicy by constant name, because callers convert it with
 * valueOf(name()).
 */
package unnamed;

public enum ExistingPolicy {
  KEEP
}
