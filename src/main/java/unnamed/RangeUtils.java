/*
 * Clamps the value, so (15, 0, 10) gives 10 and (-3, 0, 10) gives 0.
 */
package unnamed;

public final class RangeUtils {
  public static long coerceIn(long value, long minimum, long maximum) {
    return Math.max(minimum, Math.min(value, maximum));
  }
}
