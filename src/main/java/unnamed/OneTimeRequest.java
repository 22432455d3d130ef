/*
 * Holds a built OneTimeWorkRequest. Only this package can create one, through
 * WorkRequestBuilder.build.
 */
package unnamed;

import androidx.work.OneTimeWorkRequest;

public final class OneTimeRequest {
  final OneTimeWorkRequest request;

  OneTimeRequest(OneTimeWorkRequest request) {
    this.request = request;
  }
}
