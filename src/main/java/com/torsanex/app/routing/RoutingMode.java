/*
 * Routing modes; FULL adds no application exclusions.
 */
package com.torsanex.app.routing;

public enum RoutingMode {
  FULL,
  EXCLUDE_APPS,
  AUTO_APPS
}
