/*
 * Checks per-app routing choices before they are saved and works out which packages actually
 * bypass the tunnel at connect time. Both public paths build a package-name index of the
 * launchable applications and test each package for whether it is installed, selectable and not
 * this VPN app. Saving is strict for newly chosen packages but lenient for ones already in the
 * previous settings. Projection merges the reviewed catalogue (automatic mode only) with manual
 * exclusions, removes opt-outs and returns a sorted, read-only set.
 */
package com.torsanex.app.routing;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

/** Pure validation and projection of per-app routing selections. */
public final class RoutingSelection {
    private RoutingSelection() {}

    /** Strictly validates a user-authored manual selection against a full-tunnel baseline. */
    public static RoutingSettings validateForSave(
            RoutingMode mode,
            Collection<String> selectedPackages,
            String ownPackage,
            Collection<LaunchableApplication> launchableApplications
    ) {
        // Uses a full-tunnel baseline with no stored exclusions, so nothing counts as previously
        // saved: every requested package must be installed, selectable and not this app, and no
        // opt-outs are passed.
        return validateForSave(
                mode,
                selectedPackages,
                Collections.emptySet(),
                RoutingSettings.full(),
                ownPackage,
                launchableApplications);
    }

    public static RoutingSettings validateForSave(
            RoutingMode mode,
            Collection<String> selectedPackages,
            Collection<String> automaticOptOutPackages,
            RoutingSettings previousSettings,
            String ownPackage,
            Collection<LaunchableApplication> launchableApplications
    ) {
        Objects.requireNonNull(ownPackage, "ownPackage");
        Objects.requireNonNull(previousSettings, "previousSettings");
        // Building the settings first rejects a null mode or collection and any malformed package
        // name, and removes duplicates before the checks below.
        RoutingSettings requested = new RoutingSettings(mode, selectedPackages, automaticOptOutPackages);
        Map<String, LaunchableApplication> byPackage = index(launchableApplications);
        // Starts from every requested package; only the silently dropped ones are removed, so the
        // saved order follows the request.
        Set<String> safeManualPackages = new LinkedHashSet<String>(requested.getExcludedPackages());
        for (String packageName : requested.getExcludedPackages()) {
            LaunchableApplication application = byPackage.get(packageName);
            // Example: previous exclusions {a.b}; if a.b is now this app or an installed app that
            // is not selectable, it is dropped here, whereas the same package newly requested
            // would throw below.
            boolean preservedUnavailable = previousSettings.getExcludedPackages().contains(packageName)
                    && (ownPackage.equals(packageName)
                    || (application != null && !application.isSelectable()));
            if (preservedUnavailable) {
                // A previously saved package that is this app or no longer selectable is dropped
                // silently instead of rejecting the whole save.
                safeManualPackages.remove(packageName);
                continue;
            }
            if (ownPackage.equals(packageName)) {
                throw new IllegalArgumentException("The VPN application cannot bypass itself");
            }
            // A previously saved package that is no longer installed passes and stays in the saved
            // set; only new packages must be present in the index.
            if (application == null && previousSettings.getExcludedPackages().contains(packageName)) {
                continue;
            }
            if (application == null || !application.isSelectable()) {
                throw new IllegalArgumentException("Application is not selectable");
            }
        }
        // An opt-out must name a reviewed catalogue app unless it was already among the previous
        // opt-outs.
        for (String packageName : requested.getAutomaticOptOutPackages()) {
            if (ReviewedApplicationCatalog.find(packageName) == null
                    && !previousSettings.getAutomaticOptOutPackages().contains(packageName)) {
                throw new IllegalArgumentException("Application is not in the reviewed catalogue");
            }
        }
        return new RoutingSettings(
                mode,
                safeManualPackages,
                requested.getAutomaticOptOutPackages());
    }

    /**
     * Returns the sorted exclusions that apply to the given launchable, selectable applications.
     * The VPN application itself is never returned.
     */
    public static Set<String> effectiveExclusions(
            RoutingSettings settings,
            Collection<LaunchableApplication> launchableApplications,
            String ownPackage
    ) {
        Objects.requireNonNull(settings, "settings");
        Objects.requireNonNull(ownPackage, "ownPackage");
        // Full mode bypasses nothing, even when manual exclusions are still stored.
        if (settings.getMode() == RoutingMode.FULL) {
            return Collections.emptySet();
        }
        Map<String, LaunchableApplication> byPackage = index(launchableApplications);
        Set<String> candidates = new LinkedHashSet<String>();
        if (settings.getMode() == RoutingMode.AUTO_APPS) {
            // Only automatic mode adds the catalogue; other non-full modes start from the manual
            // exclusions alone.
            candidates.addAll(ReviewedApplicationCatalog.packageNames());
        }
        candidates.addAll(settings.getExcludedPackages());
        List<String> ordered = new ArrayList<String>(candidates);
        // Sorting makes the returned set iterate alphabetically, whatever order the catalogue or
        // settings use.
        Collections.sort(ordered);
        LinkedHashSet<String> result = new LinkedHashSet<String>();
        for (String packageName : ordered) {
            // Example: catalogue {x.y}, opt-outs {x.y}: with no manual exclusion x.y is skipped;
            // if x.y is also manually excluded it is still returned when installed and selectable.
            if (settings.getMode() == RoutingMode.AUTO_APPS
                    && settings.getAutomaticOptOutPackages().contains(packageName)
                    && !settings.getExcludedPackages().contains(packageName)) {
                continue;
            }
            LaunchableApplication application = byPackage.get(packageName);
            if (ownPackage.equals(packageName) || application == null || !application.isSelectable()) {
                continue;
            }
            result.add(packageName);
        }
        return Collections.unmodifiableSet(result);
    }

    /**
     * Null entries are skipped; if two entries share a package name, the later one wins.
     */
    private static Map<String, LaunchableApplication> index(
            Collection<LaunchableApplication> launchableApplications
    ) {
        Objects.requireNonNull(launchableApplications, "launchableApplications");
        Map<String, LaunchableApplication> result = new HashMap<String, LaunchableApplication>();
        for (LaunchableApplication application : launchableApplications) {
            if (application != null) {
                result.put(application.getPackageName(), application);
            }
        }
        return result;
    }
}
