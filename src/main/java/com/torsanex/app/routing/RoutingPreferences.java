/*
 * Reads and writes routing settings in a private SharedPreferences store. The mode is resolved
 * through RoutingModeMigration, and stored package sets are filtered to valid names. load writes
 * back the whole settings object whenever the compatibility version is not current or the stored
 * mode is missing, unreadable or differs from the resolved one, so damaged values are replaced on
 * the next read.
 */
package com.torsanex.app.routing;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

public final class RoutingPreferences {
  private static final String STORE = "nordval-routing-v1";
  private static final String KEY_MODE = "mode";
  private static final String KEY_EXCLUDED_PACKAGES = "excluded-packages";
  private static final String KEY_AUTOMATIC_OPT_OUT_PACKAGES = "automatic-opt-out-packages";
  private static final String KEY_AUTO_COMPATIBILITY_VERSION = "auto-compatibility-version";

  private final Context context;
  private final SharedPreferences preferences;

  public RoutingPreferences(Context context) {
    this.context = context.getApplicationContext();
    this.preferences = this.context.getSharedPreferences(STORE, Context.MODE_PRIVATE);
  }

  public RoutingSettings load() {
    boolean hasStoredMode = preferences.contains(KEY_MODE);
    String stored = null;
    try {
      stored = preferences.getString(KEY_MODE, null);
    } catch (ClassCastException ignored) {
      // A non-string mode value counts as stored but unreadable, so resolution falls back to FULL
      // and not to the fresh-install default.
      hasStoredMode = true;
    }
    int compatibilityVersion = compatibilityVersion();
    RoutingMode mode = RoutingModeMigration.resolve(
        hasStoredMode, stored, isFreshInstall(), compatibilityVersion);
    RoutingSettings settings = new RoutingSettings(
        mode,
        safePackages(KEY_EXCLUDED_PACKAGES),
        safePackages(KEY_AUTOMATIC_OPT_OUT_PACKAGES));
    // Example: an upgraded install with no stored mode and version 0 resolves to FULL and is
    // written back. After that, mode FULL and version 1 are present, and load no longer writes.
    boolean needsUpgradeWrite = compatibilityVersion
        != RoutingModeMigration.AUTO_COMPATIBILITY_VERSION
        || !hasStoredMode
        || stored == null
        || !mode.name().equals(stored);
    if (needsUpgradeWrite) {
      save(settings);
    }
    return settings;
  }

  public void save(RoutingSettings settings) {
    // Every save also stamps the current compatibility version, and apply writes asynchronously.
    preferences.edit()
        .putString(KEY_MODE, settings.getMode().name())
        .putStringSet(KEY_EXCLUDED_PACKAGES, new LinkedHashSet<>(settings.getExcludedPackages()))
        .putStringSet(
            KEY_AUTOMATIC_OPT_OUT_PACKAGES,
            new LinkedHashSet<>(settings.getAutomaticOptOutPackages()))
        .putInt(KEY_AUTO_COMPATIBILITY_VERSION, RoutingModeMigration.AUTO_COMPATIBILITY_VERSION)
        .apply();
  }

  private int compatibilityVersion() {
    if (!preferences.contains(KEY_AUTO_COMPATIBILITY_VERSION)) {
      return 0;
    }
    try {
      // The default is never used, because presence is checked above.
      return preferences.getInt(KEY_AUTO_COMPATIBILITY_VERSION, 1);
    } catch (ClassCastException ignored) {
      // Fail closed: damaged metadata resolves to the full tunnel and is rewritten.
      return -1;
    }
  }

  /**
   * Missing, mistyped or null sets yield an empty set, and invalid package names are dropped
   * without error.
   */
  private Set<String> safePackages(String key) {
    Set<String> stored;
    try {
      stored = preferences.getStringSet(key, Collections.emptySet());
    } catch (ClassCastException ignored) {
      stored = Collections.emptySet();
    }
    LinkedHashSet<String> safe = new LinkedHashSet<>();
    if (stored != null) {
      for (String packageName : stored) {
        if (RoutingSettings.isValidPackageName(packageName)) {
          safe.add(packageName);
        }
      }
    }
    return safe;
  }

  private boolean isFreshInstall() {
    try {
      PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
      // A fresh install is one whose first install time equals its last update time. Any lookup
      // failure counts as an upgrade, which resolves to FULL.
      return info.firstInstallTime > 0 && info.firstInstallTime == info.lastUpdateTime;
    } catch (PackageManager.NameNotFoundException | RuntimeException ignored) {
      return false;
    }
  }
}
