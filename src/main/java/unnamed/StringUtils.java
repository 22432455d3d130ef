/*
 * String equality that accepts null, like ObjectUtils.same.
 */
package unnamed;

import java.util.Objects;

public final class StringUtils {
  public static boolean equals(String first, String second) {
    return Objects.equals(first, second);
  }
}
