package com.torsanex.app.routing;

/** Resolves the routing mode from stored settings. */
public final class RoutingModeMigration {
  /**
   * Version 0 means the key was never written, and any value other than 0 or 1 forces FULL.
   */
  static final int AUTO_COMPATIBILITY_VERSION = 1;

  private RoutingModeMigration() {}

  public static RoutingMode resolve(boolean hasStoredMode, String storedMode, boolean freshInstall) {
    return resolve(hasStoredMode, storedMode, freshInstall, AUTO_COMPATIBILITY_VERSION);
  }

  public static RoutingMode resolve(
      boolean hasStoredMode,
      String storedMode,
      boolean freshInstall,
      int appliedCompatibilityVersion
  ) {
    // An unknown compatibility version cannot be interpreted safely.
    if (appliedCompatibilityVersion != 0
        && appliedCompatibilityVersion != AUTO_COMPATIBILITY_VERSION) {
      return RoutingMode.FULL;
    }
    if (hasStoredMode) {
      try {
        // A stored key whose value is null throws NullPointerException here and resolves to FULL.
        return RoutingMode.valueOf(storedMode);
      } catch (IllegalArgumentException | NullPointerException ignored) {
        // An unreadable stored mode falls back to the full tunnel.
        return RoutingMode.FULL;
      }
    }
    // Without a stored mode, a fresh install defaults to automatic application routing and an
    // upgraded install stays on the full tunnel.
    return freshInstall ? RoutingMode.AUTO_APPS : RoutingMode.FULL;
  }
}
