/*
 * Builds a map that keeps insertion order. A repeated key keeps its first position but takes the
 * last value.
 */
package unnamed;

import java.util.LinkedHashMap;
import java.util.Map;

public final class MapUtils {
  public static Map<String, Object> mapOf(KeyValuePair[] pairs) {
    Map<String, Object> map = new LinkedHashMap<>();
    for (KeyValuePair pair : pairs) map.put(pair.key, pair.value);
    return map;
  }
}
