/*
 * Holds a PlatformLocaleList, which wraps the platform LocaleList. The holder adds no logic.
 */
package unnamed;

public final class LocaleListHolder {
  public final PlatformLocaleList impl;

  public LocaleListHolder(PlatformLocaleList impl) {
    this.impl = impl;
  }
}
