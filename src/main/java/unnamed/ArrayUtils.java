/*
 * Boxes each byte into a list, keeping their order. It then joins them through CollectionUtils
 * with no prefix or postfix. With a ByteTransform and separator ":", the bytes {1, -1} give
 * "01:ff".
 */
package unnamed;

import java.util.ArrayList;
import java.util.List;

public final class ArrayUtils {
  public static String joinToString(byte[] bytes, CharSequence separator, ByteTransform transform, int mask) {
    List<Byte> list = new ArrayList<>(bytes.length);
    for (byte value : bytes) list.add(value);
    return CollectionUtils.joinToString(list, separator, null, null, transform, mask);
  }
}
