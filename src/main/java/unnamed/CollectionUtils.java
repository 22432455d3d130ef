/*
 * Small collection helpers that copy or join iterables and keep their iteration order throughout.
 */
package unnamed;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Function;

public final class CollectionUtils {
  public static boolean contains(Collection<?> items, Object item) {
    return items.contains(item);
  }

  /**
   * A LinkedHashSet keeps the first-seen order and drops duplicates, so [b, a, b] gives [b, a].
   */
  public static <T> Set<T> toSet(Collection<? extends T> items) {
    return new LinkedHashSet<>(items);
  }

  public static <T> List<T> toList(Iterable<? extends T> items) {
    List<T> list = new ArrayList<>();
    for (T item : items) list.add(item);
    return list;
  }

  // A null prefix, postfix or transform means none; mask only marks which arguments were left out.
  public static <T> String joinToString(
    Iterable<T> items,
    CharSequence separator,
    CharSequence prefix,
    CharSequence postfix,
    Function<? super T, ? extends CharSequence> transform,
    int mask
  ) {
    // An empty iterable yields just prefix plus postfix.
    StringBuilder builder = new StringBuilder(prefix == null ? "" : prefix);
    boolean first = true;
    for (T item : items) {
      // The separator goes before every item except the first. So [1, 2, 3] with ", ", "[" and "]"
      // gives "[1, 2, 3]".
      if (!first) builder.append(separator);
      first = false;
      // Without a transform, a null item is written as "null".
      builder.append(transform == null ? String.valueOf(item) : transform.apply(item));
    }
    if (postfix != null) builder.append(postfix);
    return builder.toString();
  }
}
