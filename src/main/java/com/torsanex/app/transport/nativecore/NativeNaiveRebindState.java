package com.torsanex.app.transport.nativecore;

/**
 * Coalesces route rebinds while one attempt is outstanding. Accepted cache versions are retained so
 * a route change recorded behind an older attempt still starts a fresh attempt right after the
 * failed work finishes.
 */
final class NativeNaiveRebindState {
  static final class Attempt {
    final long sessionToken;
    private final long serial;
    private final long cacheVersion;

    private Attempt(long sessionToken, long serial, long cacheVersion) {
      this.sessionToken = sessionToken;
      this.serial = serial;
      this.cacheVersion = cacheVersion;
    }
  }

  enum Completion {
    BOUND,
    RETRY,
    STALE
  }

  /**
   * Backoff for consecutive plain failures: the fifth failure and every later one reuse the last
   * entry, 60 s.
   */
  private static final long[] RETRY_DELAYS_MILLIS = {5_000L, 15_000L, 30_000L, 60_000L};

  private boolean active;
  private boolean bound;
  private boolean inFlight;
  private int failures;
  private long sessionToken;
  private long serial;
  private long nextAttemptMillis;
  private long cacheVersion;

  synchronized void activate(long token, boolean initiallyBound, long nowMillis) {
    requireTokenAndTime(token, nowMillis);
    sessionToken = token;
    // Bumping the serial invalidates any Attempt from an earlier activation, so its completion
    // reports STALE.
    serial = nextSerial(serial);
    // Long.MAX_VALUE means no attempt is scheduled. An already bound session waits until
    // markUnbound or a new snapshot.
    nextAttemptMillis = initiallyBound ? Long.MAX_VALUE : nowMillis;
    failures = 0;
    cacheVersion = 0;
    active = true;
    bound = initiallyBound;
    inFlight = false;
  }

  synchronized void deactivate(long token) {
    if (!active || token != sessionToken) {
      return;
    }
    serial = nextSerial(serial);
    active = false;
    bound = false;
    inFlight = false;
    failures = 0;
    nextAttemptMillis = Long.MAX_VALUE;
  }

  /**
   * Claims the next attempt when one is due and returns it with the session, serial and cache
   * version captured atomically; returns null otherwise.
   */
  synchronized Attempt begin(long token, long nowMillis) {
    requireTokenAndTime(token, nowMillis);
    if (!active
        || token != sessionToken
        || bound
        || inFlight
        || nowMillis < nextAttemptMillis) {
      return null;
    }
    inFlight = true;
    serial = nextSerial(serial);
    return new Attempt(token, serial, cacheVersion);
  }

  /**
   * Records an accepted route snapshot. The caller starts work only when no attempt is already
   * outstanding; otherwise the newer version makes the outstanding attempt retry at once if it fails.
   */
  synchronized boolean prefetched(long token, long version, long nowMillis) {
    requireTokenAndTime(token, nowMillis);
    // Versions must strictly increase. A duplicate or older snapshot is ignored and leaves the
    // schedule unchanged.
    if (!active || token != sessionToken || bound || version <= cacheVersion) {
      return false;
    }
    cacheVersion = version;
    nextAttemptMillis = nowMillis;
    // While an attempt is outstanding this returns false. The raised version makes complete()
    // retry at once if that attempt fails.
    return !inFlight;
  }

  synchronized boolean isCurrent(Attempt attempt) {
    return attempt != null
        && active
        && inFlight
        && !bound
        && attempt.sessionToken == sessionToken
        && attempt.serial == serial;
  }

  synchronized Completion complete(Attempt attempt, boolean installed, long nowMillis) {
    if (nowMillis < 0) {
      throw new IllegalArgumentException("monotonic time required");
    }
    if (!isCurrent(attempt)) {
      return Completion.STALE;
    }
    inFlight = false;
    if (installed) {
      bound = true;
      failures = 0;
      nextAttemptMillis = Long.MAX_VALUE;
      return Completion.BOUND;
    }
    // A newer snapshot arrived during the attempt. Retry now, without counting a failure or
    // growing the backoff.
    if (cacheVersion > attempt.cacheVersion) {
      nextAttemptMillis = nowMillis;
      return Completion.RETRY;
    }
    // Example: failures 0, 1, 2, 3 give delays of 5 s, 15 s, 30 s and 60 s, and 60 s from then on.
    long delay = RETRY_DELAYS_MILLIS[Math.min(failures, RETRY_DELAYS_MILLIS.length - 1)];
    failures += 1;
    // Saturating add keeps a large clock value from wrapping to a negative, immediately due time.
    nextAttemptMillis = saturatedAdd(nowMillis, delay);
    return Completion.RETRY;
  }

  /**
   * Returns the session to the unbound state with the failure backoff cleared, so the next attempt
   * may begin immediately.
   */
  synchronized void markUnbound(long token, long nowMillis) {
    requireTokenAndTime(token, nowMillis);
    if (!active || token != sessionToken) {
      return;
    }
    // Bumping the serial makes any outstanding attempt complete as STALE instead of marking the
    // session bound.
    serial = nextSerial(serial);
    bound = false;
    inFlight = false;
    failures = 0;
    nextAttemptMillis = nowMillis;
  }

  synchronized long delayUntilAttempt(long token, long nowMillis) {
    requireTokenAndTime(token, nowMillis);
    if (!active || token != sessionToken || bound || inFlight) {
      return Long.MAX_VALUE;
    }
    // An overdue attempt reports 0. A MAX_VALUE schedule stays near MAX_VALUE, and no overflow
    // occurs since nowMillis is non-negative.
    return Math.max(0L, nextAttemptMillis - nowMillis);
  }

  synchronized boolean isBound(long token) {
    return active && token == sessionToken && bound;
  }

  private static void requireTokenAndTime(long token, long nowMillis) {
    if (token <= 0 || nowMillis < 0) {
      throw new IllegalArgumentException("session generation rejected");
    }
  }

  private static long nextSerial(long value) {
    // Wraps to 1 rather than overflowing, so serials stay positive.
    return value == Long.MAX_VALUE ? 1 : value + 1;
  }

  private static long saturatedAdd(long value, long delta) {
    return value <= Long.MAX_VALUE - delta ? value + delta : Long.MAX_VALUE;
  }
}
