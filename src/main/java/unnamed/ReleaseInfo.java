/*
 * An immutable description of an offered release. In the tests, sha256 is lowercase hex of the
 * file's digest and size is its length in bytes. Verification compares both against the downloaded
 * file, and build against the installed build.
 */
package unnamed;

public final class ReleaseInfo {
  public final String version;
  public final long build;
  public final String url;
  public final String sha256;
  public final long size;
  public final int minSdk;
  public final String notes;

  public ReleaseInfo(String version, long build, String url, String sha256, long size, int minSdk, String notes) {
    this.version = version;
    this.build = build;
    this.url = url;
    this.sha256 = sha256;
    this.size = size;
    this.minSdk = minSdk;
    this.notes = notes;
  }
}
