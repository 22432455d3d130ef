/*
 * Formats each byte with %02x, so a negative byte prints as its unsigned value: -1 gives ff and 10
 * gives 0a.
 */
package unnamed;

import java.util.function.Function;

/** Writes a byte as two lowercase hex digits, whichever id it is made with. */
public final class ByteTransform implements Function<Byte, CharSequence> {
  public ByteTransform(int id) {
  }

  @Override
  public CharSequence apply(Byte value) {
    return String.format("%02x", value);
  }
}
