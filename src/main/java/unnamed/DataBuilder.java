/*
 * Collects WorkManager Data in fluent style, taking the value before the key. A repeated key keeps
 * its last value, and build wraps the result as WorkData.
 */
package unnamed;

import androidx.work.Data;

public final class DataBuilder {
  private final Data.Builder builder = new Data.Builder();

  // The size is only a hint; Data.Builder grows as needed.
  public DataBuilder(int size) {
  }

  public DataBuilder put(Object value, String key) {
    builder.put(key, value);
    return this;
  }

  public WorkData build() {
    return new WorkData(builder.build());
  }
}
