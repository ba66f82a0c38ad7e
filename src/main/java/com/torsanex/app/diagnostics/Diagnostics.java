/*
 * Records app diagnostics (phase changes, errors, health samples with probes, network changes and
 * crashes) into a journal that is encrypted on disk, uploads pending events in batches, and
 * exports snapshots to a chosen URI. Public methods capture a Ticket and network context on the
 * calling thread, then hand the work to a single worker thread through submit. An event is marked
 * pending for upload only while consent is on and the consent and profile generations still match
 * what the ticket saw. A flush runs every 15 seconds; uploads and exports run on their own
 * one-thread executors, and crashes are written to a separate file and merged into the journal on
 * the next profile load.
 */
package com.torsanex.app.diagnostics;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.SystemClock;
import android.util.AtomicFile;

import com.torsanex.app.bootstrap.AutomaticEnrollment;
import com.torsanex.app.enrollment.ControlPlaneNetworks;
import com.torsanex.app.enrollment.HttpsEnrollmentTransport;
import com.torsanex.app.profile.EncryptedProfileStore;
import com.torsanex.app.profile.ProfileImporter;
import com.torsanex.app.profile.StoredProfile;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Consumer;

/** Owns crash-safe diagnostic state, background flushing, export, and status. */
public final class Diagnostics {
  /**
   * Network description passed from network() into events: type is "wifi", "cellular", "ethernet",
   * "other", "none" or "unknown", and id is a random per-network tag, or null when no single
   * network could be identified.
   */
  public static final class NetworkContext {
    final String type;
    final String id;
    NetworkContext(String type, String id) {this.type = type; this.id = id;}
  }
  /**
   * Limits that append enforces per wall-clock minute: 20 ordinary events and 10 error or crash
   * events. Events over the limit are dropped, not deferred.
   */
  private static final int APP_VERSION = com.torsanex.app.BuildConfig.VERSION_CODE, MAX_EVENTS_PER_MINUTE = 20, MAX_ERRORS_PER_MINUTE = 10;
  private final Context context;
  private final SharedPreferences preferences;
  private final EncryptedProfileStore store;
  /**
   * The only thread that reads or writes journal, lastPhase, lastNetwork, recentErrors,
   * profileSeen and the per-minute counters, so those fields need no locking.
   */
  private final ScheduledExecutorService worker = Executors.newSingleThreadScheduledExecutor();
  /**
   * One thread and a SynchronousQueue with no capacity, so execute throws
   * RejectedExecutionException while an upload is still running.
   */
  private final ThreadPoolExecutor uploader = new ThreadPoolExecutor(
      1, 1, 0L, TimeUnit.SECONDS, new SynchronousQueue<>());
  /**
   * Sized like uploader: a second export requested while one is still writing is rejected, and its
   * callback receives false.
   */
  private final ThreadPoolExecutor exporter = new ThreadPoolExecutor(
      1, 1, 0L, TimeUnit.SECONDS, new SynchronousQueue<>());
  /**
   * Caps the tasks that submit may have queued or running at 32. Further submissions are discarded
   * silently.
   */
  private final java.util.concurrent.Semaphore slots = new java.util.concurrent.Semaphore(32);
  private final AtomicBoolean uploading = new AtomicBoolean();
  private final AtomicBoolean enabled;
  /**
   * Lets setEnabled queue at most one consent task at a time. A toggle made while that task is
   * queued is handled by that task or by the next flush, because both read the latest generation.
   */
  private final AtomicBoolean consentTask = new AtomicBoolean();
  /**
   * Insertion-ordered so that network() can evict the oldest entry first. The synchronized
   * network() method guards it.
   */
  private final LinkedHashMap<android.net.Network, String> networkTags =
      new LinkedHashMap<>();
  /**
   * Written on the crashing thread and read on the worker, so every access is wrapped in
   * synchronized (crashFile).
   */
  private final AtomicFile crashFile;
  private DiagnosticJournal journal = new DiagnosticJournal();
  /**
   * Random tag that beginSession replaces. It is volatile because ticket() reads it on caller
   * threads.
   */
  private volatile String session = tag();
  private volatile int mtu;
  private String lastPhase = "UNKNOWN"; private String lastNetwork = "";
  private volatile long sessionStarted = SystemClock.elapsedRealtime();
  private final HealthEventGate healthEvents = new HealthEventGate();
  private final UploadCadence uploadCadence = new UploadCadence();
  /**
   * Incremented on each consent change; clearedConsentGeneration records the generation whose
   * pending events have already been discarded.
   */
  private final AtomicLong consentGeneration = new AtomicLong();
  private final AtomicLong clearedConsentGeneration = new AtomicLong();
  /**
   * Incremented on each profileChanged call; eligibleGeneration holds the generation whose profile
   * passed validation, or -1 while none has.
   */
  private final AtomicLong profileGeneration = new AtomicLong();
  private boolean profileSeen;
  private volatile long eligibleGeneration = -1L;
  private volatile String activeBinding = "";
  /**
   * Maps an operation, protocol and error fingerprint key to the elapsedRealtime of its last
   * recording, for one-minute deduplication in error().
   */
  private final LinkedHashMap<String, Long> recentErrors = new LinkedHashMap<>();
  private long minute; private int eventsThisMinute; private int errorsThisMinute;

  public Diagnostics(Context context) {
    this.context = context.getApplicationContext();
    preferences = context.getSharedPreferences("diagnostic-consent", Context.MODE_PRIVATE);
    // Consent is read from preferences and defaults to on when no value has been stored.
    enabled = new AtomicBoolean(preferences.getBoolean("send", true));
    store = new EncryptedProfileStore(context, "diagnostics-v1.bin");
    crashFile = new AtomicFile(new File(context.getNoBackupFilesDir(), "safe-crash-v1.bin"));
    ErrorReporting.attach(this);
    Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
    // Wraps the existing default handler only if one exists and is not already a SafeCrashHandler,
    // so a second instance adds no further wrapper. With no default handler set, crashes are not
    // captured.
    if (previous != null && !(previous instanceof SafeCrashHandler)) {
      Thread.setDefaultUncaughtExceptionHandler(
          new SafeCrashHandler(previous, this::captureCrash));
    }
    // This task is queued first on the worker, so the saved journal is loaded before any append. A
    // decode failure starts over with an empty journal.
    worker.execute(() -> {
      try {
        Optional<StoredProfile> saved = store.load();
        if (saved.isPresent()) journal = DiagnosticJournal.decode(saved.get().getConfigBytes(), now());
      } catch (Exception ignored) {
        journal = new DiagnosticJournal();
      }
      // If consent is off at startup, events left pending from an earlier run are dropped before
      // anything is appended.
      if (!enabled.get()) journal.discardPending();
      append("app", "INITIALIZING", "none", Collections.emptyMap(), network(), ticket());
    });
    // The first flush runs 10 seconds after construction and each later one 15 seconds after the
    // previous one ends.
    worker.scheduleWithFixedDelay(this::flush, 10, 15, TimeUnit.SECONDS);
  }

  public boolean isEnabled() {
    return enabled.get();
  }

  /**
   * Produces a 12-hex-digit code from the first six bytes of the SHA-256 of the identity public
   * key. The callback runs on the worker and gets null on any failure; it never runs if submit
   * drops the task.
   */
  public void supportCode(Consumer<String> completed) {
    submit(() -> {
      String code = null;
      try {
        byte[] hash = MessageDigest.getInstance("SHA-256")
            .digest(new AndroidDiagnosticsIdentity().identityPublicSpki());
        StringBuilder text = new StringBuilder();
        // Each byte becomes two lowercase hex digits, high nibble first; for example, 0xA7 yields
        // "a7".
        for (int index = 0; index < 6; index++) {
          text.append(Character.forDigit((hash[index] & 0xff) >>> 4, 16));
          text.append(Character.forDigit(hash[index] & 0xf, 16));
        }
        code = text.toString();
      } catch (Exception ignored) {
      }
      completed.accept(code);
    });
  }

  public void setEnabled(boolean value) {
    boolean previous = enabled.getAndSet(value);
    // Repeating the current value changes nothing, so the generation is not bumped and pending
    // events survive.
    if (previous == value) return;
    // Bumping the generation makes every earlier Ticket and UploadPermit stale, so events recorded
    // and uploads started under the old setting no longer count as pending.
    consentGeneration.incrementAndGet();
    preferences.edit().putBoolean("send", value).apply();
    if (!value) {
      synchronized (crashFile) {
        // The crash file is deleted at once on the calling thread, without waiting for the worker.
        crashFile.delete();
      }
    }
    if (consentTask.compareAndSet(false, true)) {
      worker.execute(() -> {
        try {
          synchronizeConsent();
        } finally {
          consentTask.set(false);
        }
      });
    }
  }

  public void profileChanged(StoredProfile profile) {
    // The generation is bumped and eligibility cleared on the calling thread right away, so events
    // ticketed before the worker validates the new profile are never pending.
    long generation = profileGeneration.incrementAndGet();
    eligibleGeneration = -1L;
    activeBinding = "";
    submit(() -> {
      boolean initial = !profileSeen;
      profileSeen = true;
      boolean eligible = false;
      if (profile != null) {
        try {
          // Skips validation when a later profileChanged call has already superseded this one.
          if (generation == profileGeneration.get()) {
            // The binding is the 64-character lowercase hex SHA-256 of the profile's interface
            // public key. flush compares it with the profile stored at upload time.
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(ProfileImporter
                .parseAndValidate(profile.getConfigBytes()).getInterface().getKeyPair()
                .getPublicKey().getBytes());
            StringBuilder text = new StringBuilder();
            for (byte value : digest) {
              text.append(Character.forDigit((value & 0xff) >>> 4, 16));
              text.append(Character.forDigit(value & 0xf, 16));
            }
            activeBinding = text.toString();
            eligible = true;
            eligibleGeneration = generation;
          }
        } catch (Exception ignored) {
          activeBinding = "";
        }
      }
      // Pending events survive only the first profile load, and only when that
      // profile is eligible for upload.
      if (!initial || !eligible) journal.discardPending();
      // Runs after eligibility is settled, so a recovered crash is judged against the new binding
      // and generation.
      recoverCrash();
      persist();
    });
  }

  public void beginSession(int selectedMtu) {
    session = tag();
    sessionStarted = SystemClock.elapsedRealtime();
    mtu = selectedMtu;
    // The health gate is reset on the worker, so samples already queued from the old session are
    // judged under the new session's fresh gate.
    submit(healthEvents::reset);
  }

  public void phase(String phase, String reason) {
    Ticket collected = ticket();
    // Elapsed time is capped at 86,400,000 ms, one day.
    long elapsed = Math.min(86_400_000L,
        SystemClock.elapsedRealtime() - sessionStarted);
    NetworkContext net = network();
    submit(() -> {
      // A repeated phase whose reason is "none" is skipped; a repeat with any other reason is
      // recorded. lastPhase also supplies the phase for error and network events.
      if (phase.equals(lastPhase) && "none".equals(reason)) return;
      lastPhase = phase;
      append("phase", phase, reason, Map.of("elapsedMs", elapsed), net, collected);
    });
  }

  /**
   * Every Throwable is swallowed, so reporting an error never throws into the caller.
   */
  public void error(SafeError.Operation operation, SafeError.Protocol protocol, Throwable error) {
    try {
      Map<String, Object> fields = SafeError.fields(operation, protocol, error);
      Ticket collected = ticket();
      NetworkContext net = network();
      submit(() -> {
        String key = operation.name() + ":" + protocol.name() + ":"
            + fields.get("errorFingerprint");
        long clock = SystemClock.elapsedRealtime();
        Long previous = recentErrors.get(key);
        // Example: a key first recorded at 10,000 ms is dropped at 65,000 ms (55,000 < 60,000) but
        // recorded again at 71,000 ms, which also resets its timestamp.
        if (previous != null && clock - previous < 60_000L) return;
        recentErrors.put(key, clock);
        // Keeps at most 64 keys by removing the earliest-inserted ones.
        while (recentErrors.size() > 64) {
          recentErrors.remove(recentErrors.keySet().iterator().next());
        }
        append("error", lastPhase, "unknown", fields, net, collected);
      });
    } catch (Throwable ignored) {
    }
  }

  /**
   * Runs on the crashing thread, so the event is built here rather than through append and the
   * worker. That means the per-minute caps do not apply to crashes.
   */
  private void captureCrash(Throwable error) {
    Ticket collected = ticket();
    Map<String, Object> event = new LinkedHashMap<>(SafeError.fields(
        SafeError.Operation.app_crash, SafeError.Protocol.unknown, error));
    event.put("eventId", java.util.UUID.randomUUID().toString().replace("-", ""));
    event.put("epochSeconds", collected.epoch);
    event.put("kind", "crash");
    event.put("phase", "ERROR");
    event.put("network", "unknown");
    event.put("session", collected.session);
    event.put("androidSdk", android.os.Build.VERSION.SDK_INT);
    event.put("appVersion", APP_VERSION);
    try {
      String binding = activeBinding;
      // Uses the same pending rule as append, checked against the generations at the moment of the
      // crash.
      boolean pending = collected.pending
          && enabled.get() && collected.consent == consentGeneration.get()
          && collected.profile == profileGeneration.get()
          && eligibleGeneration == collected.profile;
      byte[] bytes = new CrashRecord(binding, pending, event).encode();
      // AtomicFile keeps the previous record intact if the write does not complete;
      // the record is recovered into the journal on the next profile load.
      synchronized (crashFile) {
        java.io.FileOutputStream out = null;
        try {
          out = crashFile.startWrite();
          out.write(bytes);
          crashFile.finishWrite(out);
        } catch (Exception ignored) {
          if (out != null) crashFile.failWrite(out);
        }
      }
    } catch (Exception ignored) {
    }
  }

  /**
   * Runs on the worker during profileChanged and turns any saved crash record into a journal
   * event.
   */
  private void recoverCrash() {
    synchronized (crashFile) {
      if (!crashFile.getBaseFile().exists()) return;
      try (InputStream in = crashFile.openRead(); java.io.ByteArrayOutputStream data =
              new java.io.ByteArrayOutputStream()) {
        byte[] buffer = new byte[512];
        int count;
        // The read length shrinks as data grows: after eight full reads, data holds 4,096 bytes,
        // so the next read asks for at most one byte and data never exceeds 4,097 bytes.
        while ((count = in.read(buffer, 0, Math.min(buffer.length, 4097 - data.size())))
            > 0) {
          data.write(buffer, 0, count);
          if (data.size() > 4096) break;
        }
        CrashRecord crash = CrashRecord.decode(data.toByteArray());
        long epoch = ((Number) crash.event.get("epochSeconds")).longValue();
        // Deletes records older than the journal retention window or more than 300 seconds in the
        // future, without adding them.
        if (epoch <= now() - DiagnosticJournal.RETENTION_SECONDS || epoch > now() + 300L) {
          crashFile.delete();
          return;
        }
        // Pending requires both the record's own check against the current binding and consent,
        // and a validated current profile.
        boolean pending = crash.canUpload(activeBinding, enabled.get(), now())
            && eligibleGeneration == profileGeneration.get();
        journal.add(crash.event, pending, now());
        // This calls store.save directly rather than through persist, so a save failure lands in
        // the catch and the crash file is kept for a later attempt.
        store.save(new StoredProfile("diagnostics-v1", journal.encode()));
        crashFile.delete();
      } catch (Exception ignored) {
      }
    }
  }

  /**
   * Synchronized because callers and the worker both call it, and it changes networkTags.
   */
  public synchronized NetworkContext network() {
    try {
      android.net.ConnectivityManager manager = context.getSystemService(
          android.net.ConnectivityManager.class);
      if (manager == null) return new NetworkContext("unknown", null);
      android.net.Network selected = manager.getActiveNetwork();
      android.net.NetworkCapabilities capabilities = manager.getNetworkCapabilities(selected);
      // While the active network is a VPN, the method looks for a single validated non-VPN network
      // to describe instead.
      if (capabilities != null && capabilities.hasTransport(
          android.net.NetworkCapabilities.TRANSPORT_VPN)) {
        selected = null;
        List<android.net.Network> candidates = new ArrayList<>();
        for (android.net.Network candidate : manager.getAllNetworks()) {
          android.net.NetworkCapabilities value =
              manager.getNetworkCapabilities(candidate);
          if (value != null && value.hasCapability(
                  android.net.NetworkCapabilities.NET_CAPABILITY_NOT_VPN)
              && value.hasCapability(
                  android.net.NetworkCapabilities.NET_CAPABILITY_VALIDATED)) {
            candidates.add(candidate);
          }
        }
        // Behind a VPN, the underlying network is used only when exactly one
        // validated non-VPN network exists.
        if (candidates.size() != 1) return new NetworkContext("unknown", null);
        selected = candidates.get(0);
        capabilities = manager.getNetworkCapabilities(selected);
      }
      if (selected == null || capabilities == null) {
        return new NetworkContext("none", null);
      }
      // Checks the transport of the network finally chosen and reports any VPN as unknown.
      if (capabilities.hasTransport(
          android.net.NetworkCapabilities.TRANSPORT_VPN)) {
        return new NetworkContext("unknown", null);
      }
      String type;
      // Transports are tested in order: Wi-Fi, then cellular, then Ethernet, so a network with
      // several transports reports the first match.
      if (capabilities.hasTransport(android.net.NetworkCapabilities.TRANSPORT_WIFI)) {
        type = "wifi";
      } else if (capabilities.hasTransport(
          android.net.NetworkCapabilities.TRANSPORT_CELLULAR)) {
        type = "cellular";
      } else if (capabilities.hasTransport(
          android.net.NetworkCapabilities.TRANSPORT_ETHERNET)) {
        type = "ethernet";
      } else {
        type = "other";
      }
      // Network handles never leave this instance; each is mapped to a random tag,
      // and only the most recent eight mappings are kept.
      if (!networkTags.containsKey(selected)) networkTags.put(selected, tag());
      String id = networkTags.get(selected);
      // Eviction follows first-insertion order, because lookups do not reorder this map.
      while (networkTags.size() > 8) {
        networkTags.remove(networkTags.keySet().iterator().next());
      }
      return new NetworkContext(type, id);
    } catch (RuntimeException ignored) {
      return new NetworkContext("unknown", null);
    }
  }

  public void health(String phase, String reason, Map<String, Object> metrics,
      List<Map<String, Object>> probes, NetworkContext before, boolean initial) {
    NetworkContext measured = before;
    NetworkContext after = network();
    // If the network changed between the caller's before snapshot and now, the sample is
    // attributed to an unknown network and not to either one.
    if (!java.util.Objects.equals(before.id, after.id)
        || !before.type.equals(after.type)) {
      measured = new NetworkContext("unknown", null);
    }
    Ticket collected = ticket();
    NetworkContext context = measured;
    submit(() -> {
      long clock = SystemClock.elapsedRealtime();
      String protocol = String.valueOf(metrics.getOrDefault("protocol", "unknown"));
      Object rx = metrics.get("rxBytes");
      // The sample counts as received only when rxBytes is a Number greater than zero.
      boolean received = rx instanceof Number && ((Number) rx).longValue() > 0;
      String key = context.type + ":" + context.id + ":"
          + PathDiagnostics.signal(metrics);
      // HealthEventGate decides from phase, reason, protocol, the network-and-signal key, traffic,
      // and the initial flag whether this sample is recorded.
      if (!healthEvents.shouldRecord(
          phase, reason, protocol, key, received, initial, clock)) {
        return;
      }
      append("health", phase, reason, metrics, context, collected);
      // Each probe map is copied, its "reason" entry becomes the event reason, and the remaining
      // entries become event fields.
      for (Map<String, Object> probe : probes) {
        Map<String, Object> fields = new LinkedHashMap<>(probe);
        String result = (String) fields.remove("reason");
        append("probe", phase, result, fields, context, collected);
      }
    });
  }

  /**
   * The callback runs on the exporter thread, or on the worker if the exporter is busy. It
   * receives false on failure or a null stream, and never runs if submit drops the task.
   */
  public void export(Uri destination, Consumer<Boolean> completed) {
    submit(() -> {
      // The snapshot is taken on the worker; the write happens on the exporter thread.
      byte[] snapshot = journal.export(now());
      try {
        exporter.execute(() -> {
          boolean success = false;
          try (OutputStream out = context.getContentResolver().openOutputStream(
              destination, "wt")) {
            if (out != null) {
              out.write(snapshot);
              success = true;
            }
          } catch (Exception ignored) {
          }
          completed.accept(success);
        });
      } catch (RejectedExecutionException rejected) {
        completed.accept(false);
      }
    });
  }

  /**
   * Must run on the worker, because it changes the journal and the per-minute counters without
   * locking.
   */
  private void append(String kind, String phase, String reason, Map<String, Object> fields,
      NetworkContext net, Ticket collected) {
    // Windows follow wall-clock minutes: epoch second 125 falls in minute 2, and the counters
    // reset when second 180 opens minute 3.
    long currentMinute = now() / 60L;
    if (minute != currentMinute) {
      minute = currentMinute; eventsThisMinute = 0; errorsThisMinute = 0;
    }
    boolean error = "error".equals(kind) || "crash".equals(kind);
    if (error ? errorsThisMinute >= MAX_ERRORS_PER_MINUTE
        : eventsThisMinute >= MAX_EVENTS_PER_MINUTE) return;
    Map<String, Object> event = new LinkedHashMap<>();
    event.put("eventId", java.util.UUID.randomUUID().toString().replace("-", ""));
    event.put("epochSeconds", collected.epoch);
    event.put("kind", kind);
    event.put("phase", phase);
    event.put("reason", reason);
    event.put("network", net.type);
    event.put("session", collected.session);
    if (net.id != null) event.put("networkSession", net.id);
    event.put("androidSdk", android.os.Build.VERSION.SDK_INT);
    event.put("appVersion", APP_VERSION);
    // MTU is included only between 576 and 9000, so the zero value before any beginSession is left
    // out.
    if (collected.mtu >= 576 && collected.mtu <= 9000) {
      event.put("mtu", collected.mtu);
    }
    // Caller fields are added last, so they override any standard key of the same name.
    event.putAll(fields);
    boolean pending = collected.pending
        && enabled.get() && collected.consent == consentGeneration.get()
        && collected.profile == profileGeneration.get()
        && eligibleGeneration == collected.profile;
    try {
      journal.add(event, pending, now());
      if (error) errorsThisMinute++; else eventsThisMinute++;
      persist();
      // Uploadable errors are flushed right away instead of waiting for the
      // scheduled flush.
      if (error && pending) flush();
    } catch (Exception ignored) {
    }
  }

  /**
   * A save failure is swallowed; the in-memory journal stays current and the next persist writes
   * it again.
   */
  private void persist() {
    try {
      store.save(new StoredProfile("diagnostics-v1", journal.encode()));
    } catch (Exception ignored) {
    }
  }

  private void flush() {
    try {
      // The permit is taken before anything else, so a consent or profile change during flush
      // makes it stale and stops the upload.
      UploadPermit permit = new UploadPermit(enabled, consentGeneration,
          profileGeneration, clearedConsentGeneration);
      synchronizeConsent();
      NetworkContext net = network();
      String key = net.type + ":" + net.id;
      if (!lastNetwork.equals(key)) {
        lastNetwork = key;
        append("network", lastPhase, "none", Collections.emptyMap(), net, ticket());
      }
      // Expired events are pruned and the journal saved on every flush, even when nothing is
      // uploaded.
      journal.prune(now()); persist();
      // No upload happens if consent or the profile changed, the profile is unvalidated,
      // enrollment is not configured, or an upload is already running.
      if (!permit.isCurrent() || eligibleGeneration != profileGeneration.get()
          || !AutomaticEnrollment.configured()
          || uploading.get()) return;
      List<Map<String, Object>> batch = journal.pending(now());
      if (batch.isEmpty()) return;
      if (!uploadCadence.acquire(SystemClock.elapsedRealtime())) return;
      persist();
      AndroidDiagnosticsIdentity keys = new AndroidDiagnosticsIdentity();
      // Reloads the stored VPN profile and recomputes its binding, so a profile replaced since
      // profileChanged ran blocks the upload.
      Optional<StoredProfile> active = new EncryptedProfileStore(context).load();
      if (active.isEmpty()) return;
      byte[] activeHash = MessageDigest.getInstance("SHA-256").digest(ProfileImporter
          .parseAndValidate(active.get().getConfigBytes()).getInterface().getKeyPair()
          .getPublicKey().getBytes());
      StringBuilder binding = new StringBuilder();
      for (byte value : activeHash) {
        binding.append(Character.forDigit((value & 0xff) >>> 4, 16));
        binding.append(Character.forDigit(value & 0xf, 16));
      }
      if (!binding.toString().equals(activeBinding)) return;
      // The batch id is the first 16 bytes of the SHA-256 of the encoded batch.
      byte[] digest = MessageDigest.getInstance("SHA-256")
          .digest(TelemetryClient.encodeEvents(batch, now()));
      StringBuilder id = new StringBuilder();
      // The 16 bytes become a 32-character lowercase hex id.
      for (int index = 0; index < 16; index++) {
        id.append(Character.forDigit((digest[index] & 0xff) >>> 4, 16));
        id.append(Character.forDigit(digest[index] & 0xf, 16));
      }
      String batchId = id.toString();
      if (!permit.isCurrent()) return;
      // The flag is claimed only after every check has passed, so early returns never leave it
      // set.
      if (!uploading.compareAndSet(false, true)) return;
      try {
        uploader.execute(() -> {
          boolean success = false;
          try {
            // The permit is checked again on the uploader thread and before each POST, so turning
            // consent off stops an upload that is in flight.
            if (!permit.isCurrent()) return;
            keys.initialize();
            TelemetryAttempts.send(
                ControlPlaneNetworks.candidates(context),
                route -> {
                  HttpsEnrollmentTransport transport =
                      new HttpsEnrollmentTransport(
                          Collections.singletonList(
                              java.net.URI.create(com.torsanex.app.BuildConfig.ENROLLMENT_URL)),
                          url -> (javax.net.ssl.HttpsURLConnection)
                              route.openConnection(url));
                  return TelemetryClient.forInstallation(
                      keys,
                      (path, body) -> {
                        if (!permit.isCurrent()) throw new IOException("diagnostics disabled");
                        return transport.post(path, body);
                      },
                      Diagnostics::now);
                },
                batchId, batch);
            success = true;
          } catch (Exception ignored) {
          } finally {
            // The flag is cleared whether the upload succeeds or fails, so the next flush may try
            // again.
            uploading.set(false);
          }
          boolean accepted = success;
          // Acknowledgment goes back to the worker because the journal belongs to it. It is
          // skipped if consent or the profile changed during the upload.
          submit(() -> {
            if (accepted && permit.isCurrent()) { journal.acknowledge(batch); persist(); }
          });
        });
      } catch (RejectedExecutionException rejected) {
        // If the uploader rejects the task, the flag must be released here, or every later flush
        // would return early.
        uploading.set(false);
      }
    } catch (Exception ignored) {
    }
  }

  /**
   * Runs on the worker from flush and setEnabled.
   */
  private void synchronizeConsent() {
    long target = consentGeneration.get();
    // Pending events are dropped once for every consent change.
    if (clearedConsentGeneration.get() != target) {
      journal.discardPending();
      clearedConsentGeneration.set(target);
      persist();
    }
  }

  private void submit(Runnable action) {
    // Fails closed: when all 32 slots are taken the action is dropped, and its callbacks never
    // run.
    if (!slots.tryAcquire()) return;
    try {
      worker.execute(() -> {
        try {
          action.run();
        } catch (RuntimeException ignored) {
          // The journal operation is fail-closed; no telemetry failure reaches UI.
        } finally {
          slots.release();
        }
      });
    } catch (RejectedExecutionException rejected) {
      slots.release();
    }
  }

  /**
   * Wall-clock time in whole seconds, used for event timestamps, retention and the per-minute
   * windows.
   */
  private static long now() { return System.currentTimeMillis() / 1000L; }

  /**
   * Captures time, session, MTU and both generations on the calling thread. pending is true only
   * if consent is on and the current profile generation was validated at that moment.
   */
  private Ticket ticket() {
    long profile = profileGeneration.get();
    return new Ticket(now(), session, mtu, consentGeneration.get(),
        profile, enabled.get() && eligibleGeneration == profile);
  }

  private static String tag() {
    // The first 16 hex characters of a random UUID with its dashes removed.
    return java.util.UUID.randomUUID().toString().replace("-", "").substring(0, 16);
  }

  /**
   * Snapshot taken when an event occurs. append and captureCrash compare its consent and profile
   * values with the current counters to decide whether the event is pending.
   */
  private static final class Ticket {
    final long epoch;
    final String session;
    final int mtu;
    final long consent;
    final long profile;
    final boolean pending;
    Ticket(long epoch, String session, int mtu, long consent, long profile,
        boolean pending) {
      this.epoch = epoch; this.session = session; this.mtu = mtu;
      this.consent = consent; this.profile = profile; this.pending = pending;
    }
  }
}
