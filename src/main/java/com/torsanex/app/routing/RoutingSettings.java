package com.torsanex.app.routing;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Objects;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * Immutable per-app routing choice: a mode, manually excluded packages and reviewed packages
 * opted out of automatic exclusion. All package names are validated.
 */
public final class RoutingSettings {
    /**
     * Needs at least two dot-separated segments of ASCII letters, digits or underscores.
     * "com.example" matches; "example" and "com..example" do not.
     */
    private static final Pattern PACKAGE_NAME =
            Pattern.compile("[A-Za-z0-9_]+(?:\\.[A-Za-z0-9_]+)+");

    private final RoutingMode mode;
    private final Set<String> excludedPackages;
    private final Set<String> automaticOptOutPackages;

    /**
     * No automatic opt-outs.
     */
    public RoutingSettings(RoutingMode mode, Collection<String> excludedPackages) {
        this(mode, excludedPackages, Collections.<String>emptySet());
    }

    public RoutingSettings(
            RoutingMode mode,
            Collection<String> excludedPackages,
            Collection<String> automaticOptOutPackages
    ) {
        this.mode = Objects.requireNonNull(mode, "mode");
        this.excludedPackages = immutablePackages(excludedPackages);
        this.automaticOptOutPackages = immutablePackages(automaticOptOutPackages);
    }

    public static RoutingSettings full() {
        return new RoutingSettings(RoutingMode.FULL, Collections.<String>emptySet());
    }

    /** Automatic mode with no manual exclusions and no opt-outs. */
    public static RoutingSettings defaultAutomatic() {
        return new RoutingSettings(
                RoutingMode.AUTO_APPS,
                Collections.<String>emptySet(),
                Collections.<String>emptySet());
    }

    public RoutingMode getMode() {
        return mode;
    }

    /** Packages the user chose manually to bypass the tunnel. */
    public Set<String> getExcludedPackages() {
        return excludedPackages;
    }

    /** Reviewed catalogue packages kept inside the tunnel in automatic mode. */
    public Set<String> getAutomaticOptOutPackages() {
        return automaticOptOutPackages;
    }

    public static boolean isValidPackageName(String packageName) {
        // Null-safe. Names over 255 characters are rejected before the regex runs.
        return packageName != null
                && packageName.length() <= 255
                && PACKAGE_NAME.matcher(packageName).matches();
    }

    private static Set<String> immutablePackages(Collection<String> packages) {
        Objects.requireNonNull(packages, "packages");
        // Private insertion-ordered copy: duplicates collapse, and later changes to the caller's
        // collection do not reach this object.
        LinkedHashSet<String> copy = new LinkedHashSet<String>();
        for (String packageName : packages) {
            // A null element fails here with IllegalArgumentException. A null collection fails
            // above with NullPointerException.
            if (!isValidPackageName(packageName)) {
                throw new IllegalArgumentException("Invalid application package");
            }
            copy.add(packageName);
        }
        return Collections.unmodifiableSet(copy);
    }
}
