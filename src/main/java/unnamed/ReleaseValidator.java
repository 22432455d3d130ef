/*
 * Checks the release and the running app before an update may proceed.
 */
package unnamed;

import java.net.URI;
import java.net.URISyntaxException;

public final class ReleaseValidator {
  // A release must be this app's, newer than the installed build, installable on this SDK and
  // downloaded over https.
  public static void validate(ReleaseInfo release, long installedBuild, int sdkInt, String packageName)
    throws URISyntaxException {
    // Any single failing check throws IllegalArgumentException. Build 11 against installed build
    // 10 passes, while an equal build fails. A url without a scheme gives a null scheme and fails
    // the check, and a malformed url throws URISyntaxException instead.
    if (!packageName.equals("com.galtavan.app")
      || release.build <= installedBuild
      || release.minSdk > sdkInt
      || !"https".equals(new URI(release.url).getScheme())) {
      Failures.illegalArgument("Failed requirement.");
    }
  }
}
