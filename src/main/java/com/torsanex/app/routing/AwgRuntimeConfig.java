/*
 * Produces a new tunnel Config from a stored full-tunnel profile by turning its interface section
 * into text lines, optionally adding a sorted ExcludedApplications line, and parsing the lines
 * again. Peers are carried over unchanged from the source. A stored profile that already has
 * application rules is rejected, so the only exclusions come from the caller's list.
 */
package com.torsanex.app.routing;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

import org.amnezia.awg.config.BadConfigException;
import org.amnezia.awg.config.Config;
import org.amnezia.awg.config.Interface;

/** Builds the runtime AmneziaWG config with application exclusions applied. */
public final class AwgRuntimeConfig {
  private AwgRuntimeConfig() {}

  public static Config copyWithRouting(
      Config trustedFullTunnel,
      RoutingMode mode,
      Collection<String> excludedPackages
  ) throws BadConfigException {
    Objects.requireNonNull(trustedFullTunnel, "trustedFullTunnel");
    Objects.requireNonNull(mode, "mode");
    Objects.requireNonNull(excludedPackages, "excludedPackages");

    Interface source = trustedFullTunnel.getInterface();
    // Rejecting existing include or exclude rules keeps the added line from conflicting with, or
    // doubling, rules already in the profile.
    if (!source.getIncludedApplications().isEmpty() || !source.getExcludedApplications().isEmpty()) {
      throw new IllegalArgumentException("Stored profile must not contain application rules");
    }

    List<String> interfaceLines = new ArrayList<>();
    // Splitting on an optional CR before LF handles both line-ending styles, and blank lines are
    // dropped before the lines are parsed again.
    Collections.addAll(interfaceLines, source.toAwgQuickString().split("\\r?\\n"));
    interfaceLines.removeIf(String::isEmpty);

    // In FULL mode, or with an empty list, the interface is parsed again unchanged. Sorting makes
    // the output independent of the collection's iteration order: {b.app, a.app} gives
    // "ExcludedApplications = a.app, b.app".
    if (mode != RoutingMode.FULL && !excludedPackages.isEmpty()) {
      List<String> sortedPackages = new ArrayList<>();
      for (String packageName : excludedPackages) {
        if (!RoutingSettings.isValidPackageName(packageName)) {
          throw new IllegalArgumentException("Invalid application package");
        }
        sortedPackages.add(packageName);
      }
      Collections.sort(sortedPackages);
      interfaceLines.add("ExcludedApplications = " + String.join(", ", sortedPackages));
    }

    Interface runtimeInterface = Interface.parse(interfaceLines);
    return new Config.Builder()
        .setInterface(runtimeInterface)
        .addPeers(trustedFullTunnel.getPeers())
        .build();
  }
}
