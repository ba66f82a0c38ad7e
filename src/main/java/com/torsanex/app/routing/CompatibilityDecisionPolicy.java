/*
 * Decides whether an application may be routed outside the VPN in AUTO_APPS mode, first through a
 * fixed chain of gating checks and then by weighing recent direct-connection samples. Sample and
 * Context hold validated identifiers. evaluate keeps only samples whose context equals the current
 * one and that are no older than MAX_AGE_MS. It fails on any non-verified outcome and needs at
 * least REQUIRED_SAMPLES that span MIN_SPAN_MS. The returned Decision carries a reason, plus an
 * expiry that is nonzero only for a direct candidate.
 */
package com.torsanex.app.routing;

import java.util.Collection;
import java.util.HashSet;
import java.util.Objects;
import java.util.Set;

/** Pure decision logic; it grants no permission by itself. */
public final class CompatibilityDecisionPolicy {
  /**
   * Evidence needs three verified samples inside a ten-minute window, with the earliest and latest
   * at least 30 seconds apart; a call with more than 32 samples counts as invalid evidence.
   */
  public static final int REQUIRED_SAMPLES = 3;
  public static final long MIN_SPAN_MS = 30L * 1000L;
  public static final long MAX_AGE_MS = 10L * 60L * 1000L;
  public static final int MAX_SAMPLES = 32;

  public enum Outcome {
    VERIFIED_SUCCESS,
    SERVICE_UNAVAILABLE,
    UNKNOWN,
    UNSAFE_RESPONSE
  }

  public enum Reason {
    FULL_VPN,
    MANUAL_MODE,
    PROTECTED,
    USER_KEEP_VPN,
    MIXED_SERVICE_REQUIRES_VPN,
    NOT_IN_REVIEWED_CATALOG,
    INVALID_EVIDENCE,
    INSUFFICIENT_EVIDENCE,
    UNSAFE_RESPONSE,
    DIRECT_NOT_VERIFIED,
    DIRECT_CANDIDATE
  }

  public static final class Sample {
    private final String attemptId;
    private final Context context;
    private final long directAtMs;
    private final Outcome direct;

    public Sample(String attemptId, Context context, long directAtMs, Outcome direct) {
      this.attemptId = id(attemptId);
      this.context = Objects.requireNonNull(context, "context");
      this.directAtMs = directAtMs;
      this.direct = Objects.requireNonNull(direct, "direct");
    }
  }

  public static final class Context {
    private final String packageName;
    private final String networkId;
    private final String appVersion;
    private final String policyVersion;
    private final String serviceId;

    public Context(String packageName, String networkId, String appVersion, String policyVersion, String serviceId) {
      if (!RoutingSettings.isValidPackageName(packageName)) {
        throw new IllegalArgumentException("Invalid package name");
      }
      this.packageName = packageName;
      this.networkId = id(networkId);
      this.appVersion = id(appVersion);
      this.policyVersion = id(policyVersion);
      this.serviceId = id(serviceId);
    }

    /**
     * All five fields must be equal, so evidence gathered for another network, app version, policy
     * version or service does not count for the current context.
     */
    private boolean matches(Context other) {
      return other != null
          && packageName.equals(other.packageName)
          && networkId.equals(other.networkId)
          && appVersion.equals(other.appVersion)
          && policyVersion.equals(other.policyVersion)
          && serviceId.equals(other.serviceId);
    }
  }

  public static final class Decision {
    private final Reason reason;
    private final long expiresAtMs;

    private Decision(Reason reason, long expiresAtMs) {
      this.reason = reason;
      this.expiresAtMs = expiresAtMs;
    }

    public Reason getReason() { return reason; }
    public long getExpiresAtMs() { return expiresAtMs; }
    public boolean isDirectCandidate() { return reason == Reason.DIRECT_CANDIDATE; }
  }

  private CompatibilityDecisionPolicy() {}

  public static Decision evaluate(
      RoutingMode mode,
      LaunchableApplication application,
      boolean userKeepsVpn,
      boolean wholeAppSafe,
      Context current,
      long nowMs,
      Collection<Sample> samples
  ) {
    Objects.requireNonNull(mode, "mode");
    Objects.requireNonNull(application, "application");
    Objects.requireNonNull(current, "current");
    Objects.requireNonNull(samples, "samples");
    if (mode == RoutingMode.FULL) {
      return reject(Reason.FULL_VPN);
    }
    if (mode != RoutingMode.AUTO_APPS) {
      return reject(Reason.MANUAL_MODE);
    }
    if (!application.isSelectable()) {
      return reject(Reason.PROTECTED);
    }
    if (userKeepsVpn) {
      return reject(Reason.USER_KEEP_VPN);
    }
    if (!wholeAppSafe) {
      return reject(Reason.MIXED_SERVICE_REQUIRES_VPN);
    }
    if (ReviewedApplicationCatalog.find(application.getPackageName()) == null) {
      return reject(Reason.NOT_IN_REVIEWED_CATALOG);
    }
    // Capping nowMs at Long.MAX_VALUE - MAX_AGE_MS means first + MAX_AGE_MS cannot overflow later,
    // since every counted sample is at or before nowMs.
    if (!application.getPackageName().equals(current.packageName)
        || nowMs < 0
        || nowMs > Long.MAX_VALUE - MAX_AGE_MS
        || samples.size() > MAX_SAMPLES) {
      return reject(Reason.INVALID_EVIDENCE);
    }

    Set<String> attempts = new HashSet<>();
    long first = Long.MAX_VALUE;
    long last = -1L;
    int valid = 0;
    for (Sample sample : samples) {
      if (sample == null) {
        return reject(Reason.INVALID_EVIDENCE);
      }
      // Samples for another context are skipped without failing. A matching sample stamped in the
      // future or below zero invalidates the whole evaluation.
      if (!current.matches(sample.context)) {
        continue;
      }
      if (sample.directAtMs < 0L || sample.directAtMs > nowMs) {
        return reject(Reason.INVALID_EVIDENCE);
      }
      // Stale samples are skipped before the duplicate check, so a repeated attempt id fails only
      // when both copies are fresh.
      if (nowMs - sample.directAtMs > MAX_AGE_MS) {
        continue;
      }
      if (!attempts.add(sample.attemptId)) {
        return reject(Reason.INVALID_EVIDENCE);
      }
      // A single fresh UNSAFE_RESPONSE, or any other fresh outcome that is not VERIFIED_SUCCESS,
      // rejects at once, however many successes came before.
      if (sample.direct == Outcome.UNSAFE_RESPONSE) {
        return reject(Reason.UNSAFE_RESPONSE);
      }
      if (sample.direct != Outcome.VERIFIED_SUCCESS) {
        return reject(Reason.DIRECT_NOT_VERIFIED);
      }
      first = Math.min(first, sample.directAtMs);
      last = Math.max(last, sample.directAtMs);
      valid++;
    }

    // Example with nowMs = 700000: samples at 100000, 200000 and 650000 give valid = 3 and a span
    // of 550000, but 100000 + 600000 <= 700000, so the result is INSUFFICIENT_EVIDENCE. Samples at
    // 150000, 200000 and 650000 pass and expire at 750000.
    if (valid < REQUIRED_SAMPLES
        || last - first < MIN_SPAN_MS
        || first + MAX_AGE_MS <= nowMs) {
      return reject(Reason.INSUFFICIENT_EVIDENCE);
    }
    // The expiry is the moment the oldest counted sample leaves the window.
    return new Decision(Reason.DIRECT_CANDIDATE, first + MAX_AGE_MS);
  }

  /**
   * Rejections always carry an expiry of 0.
   */
  private static Decision reject(Reason reason) {
    return new Decision(reason, 0L);
  }

  /**
   * Identifiers must be 1 to 128 letters, digits, underscores, dots or hyphens; null or anything
   * else throws.
   */
  private static String id(String value) {
    if (value == null || !value.matches("[A-Za-z0-9_.-]{1,128}")) {
      throw new IllegalArgumentException("Expected bounded opaque identifier");
    }
    return value;
  }
}
