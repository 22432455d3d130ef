/*
 * Holds built WorkManager Data that WorkRequestBuilder sets as a request's input.
 */
package unnamed;

import androidx.work.Data;

public final class WorkData {
  final Data data;

  WorkData(Data data) {
    this.data = data;
  }
}
