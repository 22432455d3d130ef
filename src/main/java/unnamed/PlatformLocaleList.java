/*
 * Holds the platform LocaleList for LocaleListHolder and adds no behaviour of its own.
 */
package unnamed;

import android.os.LocaleList;

public final class PlatformLocaleList {
  public final LocaleList localeList;

  public PlatformLocaleList(LocaleList localeList) {
    this.localeList = localeList;
  }
}
