/*
 * Equality that accepts null: two nulls are equal, and null never equals a non-null value.
 */
package unnamed;

import java.util.Objects;

public final class ObjectUtils {
  public static boolean same(Object first, Object second) {
    return Objects.equals(first, second);
  }
}
