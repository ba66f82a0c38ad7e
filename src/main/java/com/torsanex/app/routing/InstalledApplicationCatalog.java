/*
 * Lists launcher-visible applications and tags each with the reason, if any, it cannot be chosen.
 * Package queries go through an InspectionSource, which the public constructor backs with
 * PackageManager and the package-private constructor takes from the caller. load reads launcher
 * entries and browser handlers first. It then classifies each package as VPN or not, dropping
 * packages that vanished or could not be classified, and finally checks that each remaining UID
 * still maps to its package. If either of the first two queries fails, the result is an
 * unavailable snapshot instead of a partial list; otherwise entries are sorted by label under the
 * default locale.
 */
package com.torsanex.app.routing;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.net.Uri;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/** Discovery using only public Android package APIs. */
public final class InstalledApplicationCatalog {
  /**
   * A package that is always blocked from selection by its name.
   */
  private static final String CHATGPT_PACKAGE = "com.openai.chatgpt";

  /**
   * Lets load run against any implementation; load catches runtime exceptions from these methods.
   */
  interface InspectionSource {
    Map<String, RawApplication> launchableApplications();
    Set<String> browserPackages();
    VpnClassification classifyVpn(String packageName);
    String[] packagesForUid(int uid);
  }

  /**
   * DISAPPEARED and UNAVAILABLE both make load drop the package, while only VPN marks it as
   * blocked.
   */
  enum VpnClassification { VPN, NOT_VPN, DISAPPEARED, UNAVAILABLE }

  static final class RawApplication {
    private final String label;
    private final String packageName;
    private final int uid;

    RawApplication(String label, String packageName, int uid) {
      this.label = label;
      this.packageName = packageName;
      this.uid = uid;
    }
  }

  /**
   * When classificationAvailable is false, no list could be built; an available snapshot holds an
   * unmodifiable copy of the list it was given.
   */
  public static final class Snapshot {
    private final boolean classificationAvailable;
    private final List<LaunchableApplication> applications;

    private Snapshot(boolean classificationAvailable, List<LaunchableApplication> applications) {
      this.classificationAvailable = classificationAvailable;
      this.applications = applications;
    }

    public static Snapshot available(List<LaunchableApplication> applications) {
      return new Snapshot(true, Collections.unmodifiableList(new ArrayList<>(applications)));
    }

    public static Snapshot unavailable() {
      return new Snapshot(false, Collections.emptyList());
    }

    public boolean isClassificationAvailable() { return classificationAvailable; }
    public List<LaunchableApplication> getApplications() { return applications; }
  }

  private final String ownPackage;
  private final InspectionSource source;

  public InstalledApplicationCatalog(Context context) {
    Context applicationContext = context.getApplicationContext();
    this.ownPackage = applicationContext.getPackageName();
    this.source = new AndroidInspectionSource(applicationContext.getPackageManager());
  }

  InstalledApplicationCatalog(String ownPackage, InspectionSource source) {
    this.ownPackage = ownPackage;
    this.source = source;
  }

  public Snapshot load() {
    final Map<String, RawApplication> launchable;
    final Set<String> browsers;
    try {
      // The copy into a LinkedHashMap lets entries be removed during classification without
      // touching the source's map, and it keeps insertion order.
      launchable = new LinkedHashMap<>(source.launchableApplications());
      browsers = source.browserPackages();
      // A null browser set means browsers cannot be excluded, so no list is offered at all.
      if (browsers == null) {
        return Snapshot.unavailable();
      }
    } catch (RuntimeException e) {
      return Snapshot.unavailable();
    }
    Set<String> vpnPackages = new HashSet<>();
    Iterator<Map.Entry<String, RawApplication>> vpnIterator = launchable.entrySet().iterator();
    while (vpnIterator.hasNext()) {
      Map.Entry<String, RawApplication> entry = vpnIterator.next();
      final VpnClassification classification;
      try {
        classification = source.classifyVpn(entry.getKey());
      } catch (RuntimeException e) {
        // A package whose VPN status cannot be determined is removed, so it never appears as
        // selectable.
        vpnIterator.remove();
        continue;
      }
      if (classification == null || classification == VpnClassification.UNAVAILABLE
          || classification == VpnClassification.DISAPPEARED) {
        vpnIterator.remove();
      } else if (classification == VpnClassification.VPN) {
        vpnPackages.add(entry.getKey());
      }
    }

    List<LaunchableApplication> result = new ArrayList<>();
    for (RawApplication raw : launchable.values()) {
      // The block reason is computed first. The entry is then dropped if the UID query throws, or
      // if the UID's package list no longer contains this package.
      LaunchableApplication.BlockReason reason = directBlockReason(raw.packageName, browsers, vpnPackages);
      final String[] packages;
      try {
        packages = source.packagesForUid(raw.uid);
      } catch (RuntimeException e) {
        // The UID may disappear between public PackageManager calls.
        continue;
      }
      if (packages == null || packages.length == 0 || !Arrays.asList(packages).contains(raw.packageName)) {
        continue;
      }
      // SHARED_UID only replaces NONE, so a browser that shares a UID still reports BROWSER.
      if (reason == LaunchableApplication.BlockReason.NONE && packages.length > 1) {
        reason = LaunchableApplication.BlockReason.SHARED_UID;
      }
      result.add(new LaunchableApplication(raw.label, raw.packageName, raw.uid, reason));
    }

    // Equal labels fall back to package-name order, so the sort result does not depend on input
    // order.
    final Collator collator = Collator.getInstance(Locale.getDefault());
    result.sort((left, right) -> {
      int byLabel = collator.compare(left.getLabel(), right.getLabel());
      return byLabel != 0 ? byLabel : left.getPackageName().compareTo(right.getPackageName());
    });
    return Snapshot.available(result);
  }

  private LaunchableApplication.BlockReason directBlockReason(
      String packageName,
      Collection<String> browsers,
      Collection<String> vpnPackages
  ) {
    // Checks run in this order, so a package that fits several categories reports the first one
    // that matches.
    if (ownPackage.equals(packageName)) return LaunchableApplication.BlockReason.OWN_APP;
    if (CHATGPT_PACKAGE.equals(packageName)) return LaunchableApplication.BlockReason.CHATGPT;
    if (browsers.contains(packageName)) return LaunchableApplication.BlockReason.BROWSER;
    if (vpnPackages.contains(packageName)) return LaunchableApplication.BlockReason.VPN;
    return LaunchableApplication.BlockReason.NONE;
  }

  private static final class AndroidInspectionSource implements InspectionSource {
    private final PackageManager packageManager;

    AndroidInspectionSource(PackageManager packageManager) {
      this.packageManager = packageManager;
    }

    @Override
    public Map<String, RawApplication> launchableApplications() {
      // Finds activities shown in a launcher. Failures become IllegalStateException, which load
      // turns into an unavailable snapshot.
      Intent launcher = new Intent(Intent.ACTION_MAIN);
      launcher.addCategory(Intent.CATEGORY_LAUNCHER);
      final List<ResolveInfo> resolved;
      try {
        resolved = packageManager.queryIntentActivities(launcher, 0);
      } catch (RuntimeException e) {
        throw new IllegalStateException("Launcher classification unavailable");
      }
      if (resolved == null) {
        throw new IllegalStateException("Launcher classification unavailable");
      }
      Map<String, RawApplication> launchable = new LinkedHashMap<>();
      for (ResolveInfo info : resolved) {
        if (info == null
            || info.activityInfo == null
            || info.activityInfo.applicationInfo == null) {
          // Entries without activity or application info, or with an invalid package name, are
          // skipped.
          continue;
        }
        String packageName = info.activityInfo.packageName;
        if (!RoutingSettings.isValidPackageName(packageName)) {
          continue;
        }
        CharSequence loadedLabel;
        try {
          loadedLabel = info.loadLabel(packageManager);
        } catch (RuntimeException e) {
          // Fall back to the package name when the label cannot be loaded.
          loadedLabel = packageName;
        }
        String label = loadedLabel == null ? packageName : loadedLabel.toString();
        // putIfAbsent keeps the label and uid of the first activity when a package has several
        // launcher activities.
        launchable.putIfAbsent(packageName, new RawApplication(label, packageName, info.activityInfo.applicationInfo.uid));
      }
      return launchable;
    }

    @Override
    public Set<String> browserPackages() {
      // Resolves the default handlers for a browsable https link; the link only serves to find
      // those handlers.
      Intent browser = new Intent(Intent.ACTION_VIEW, Uri.parse("https://example.invalid/"));
      browser.addCategory(Intent.CATEGORY_BROWSABLE);
      Set<String> result = new HashSet<>();
      // Unlike the launcher query, an exception here propagates directly, and load catches it.
      List<ResolveInfo> resolved = packageManager.queryIntentActivities(browser, PackageManager.MATCH_DEFAULT_ONLY);
      if (resolved == null) {
        throw new IllegalStateException("Browser classification unavailable");
      }
      for (ResolveInfo info : resolved) {
        if (info == null
            || info.activityInfo == null
            || !RoutingSettings.isValidPackageName(info.activityInfo.packageName)) {
          continue;
        }
        result.add(info.activityInfo.packageName);
      }
      return result;
    }

    @Override
    public VpnClassification classifyVpn(String packageName) {
      final PackageInfo info;
      try {
        // A package counts as VPN when any declared service requires BIND_VPN_SERVICE; a null
        // services array means it declares none.
        info = packageManager.getPackageInfo(packageName, PackageManager.GET_SERVICES);
        if (info.services == null) {
          return VpnClassification.NOT_VPN;
        }
        for (ServiceInfo service : info.services) {
          if (service != null
              && android.Manifest.permission.BIND_VPN_SERVICE.equals(service.permission)) {
            return VpnClassification.VPN;
          }
        }
        return VpnClassification.NOT_VPN;
      } catch (PackageManager.NameNotFoundException e) {
        // The package was removed after the launcher query.
        return VpnClassification.DISAPPEARED;
      } catch (RuntimeException e) {
        return VpnClassification.UNAVAILABLE;
      }
    }

    @Override
    public String[] packagesForUid(int uid) {
      // May return null for an unknown UID.
      return packageManager.getPackagesForUid(uid);
    }
  }
}
