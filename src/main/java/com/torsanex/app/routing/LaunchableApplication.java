/*
 * Immutable entry for one installed application. It holds a validated package name, a label
 * cleaned for single-line display, and its block reason. The entry is selectable only when that
 * reason is NONE.
 */
package com.torsanex.app.routing;

import java.util.Objects;

public final class LaunchableApplication {
  public enum BlockReason { NONE, OWN_APP, CHATGPT, BROWSER, VPN, SHARED_UID }

  private final String label;
  private final String packageName;
  private final int uid;
  private final BlockReason blockReason;

  public LaunchableApplication(String label, String packageName, int uid, BlockReason blockReason) {
    if (!RoutingSettings.isValidPackageName(packageName)) {
      throw new IllegalArgumentException("Invalid application package");
    }
    this.label = cleanLabel(label, packageName);
    this.packageName = packageName;
    this.uid = uid;
    this.blockReason = Objects.requireNonNull(blockReason, "blockReason");
  }

  public String getLabel() { return label; }
  public String getPackageName() { return packageName; }
  public int getUid() { return uid; }
  public BlockReason getBlockReason() { return blockReason; }
  public boolean isSelectable() { return blockReason == BlockReason.NONE; }

  /**
   * Control characters become spaces, then the label is trimmed and cut to 80 characters. A null
   * or blank label falls back to the package name.
   */
  private static String cleanLabel(String label, String fallback) {
    if (label == null) return fallback;
    String clean = label.replaceAll("[\\p{Cntrl}\\r\\n\\t]", " ").trim();
    if (clean.isEmpty()) return fallback;
    return clean.length() > 80 ? clean.substring(0, 80) : clean;
  }
}
