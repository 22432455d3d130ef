/*
 * Mirrors WorkManager's NetworkType by constant name, because WorkConstraints converts it with
 * valueOf(name()).
 */
package unnamed;

public enum NetworkRequirement {
  CONNECTED
}
