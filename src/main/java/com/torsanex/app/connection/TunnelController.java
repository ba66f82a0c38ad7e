/*
 * Manages one VPN tunnel's lifecycle. It loads or enrolls an encrypted profile, starts and stops a
 * transport adapter, and runs repeated health checks, publishing each state as a ConnectionStatus
 * snapshot to listeners on the main thread. The plain mutable fields are written only from tasks
 * on the single-thread worker, and the command methods post their work there. Blocking backend
 * calls run on transportWorker, enrollment requests on enrollmentWorker and probes on
 * healthWorker, and each hands its result back to worker. Generation numbers let a result from a
 * superseded command be dropped. The constructor queues initialize first, so later commands see
 * the adapter and profile it sets.
 */
package com.torsanex.app.connection;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.net.VpnService;
import android.os.Handler;
import android.os.Looper;

import com.torsanex.app.BuildConfig;
import com.torsanex.app.bootstrap.AutomaticEnrollment;
import com.torsanex.app.diagnostics.Diagnostics;
import com.torsanex.app.diagnostics.SafeError;
import com.torsanex.app.enrollment.HttpsEnrollmentTransport;
import com.torsanex.app.owner.OwnerReservePolicy;
import com.torsanex.app.profile.EncryptedProfileStore;
import com.torsanex.app.profile.PilotProvisioning;
import com.torsanex.app.profile.ProfileImporter;
import com.torsanex.app.profile.ProfileValidationException;
import com.torsanex.app.profile.StoredProfile;
import com.torsanex.app.transport.Awg31TransportAdapter;
import com.torsanex.app.transport.TransportAdapter;
import com.torsanex.app.transport.TransportMetrics;
import com.torsanex.app.transport.nativecore.NativePacketTransportAdapter;
import com.torsanex.core.HealthAssessment;

import java.security.GeneralSecurityException;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.amnezia.awg.backend.BackendException;
import org.amnezia.awg.backend.Tunnel;

/** Thread-safe facade over the encrypted profile and the selected native-core transport. */
public final class TunnelController {
    /**
     * Called on the main looper, through mainHandler, with each published status snapshot.
     */
    public interface Listener { void onStatusChanged(ConnectionStatus status); }

    /**
     * Application context, so the controller does not keep a caller's Activity alive.
     */
    private final Context context;
    private final EncryptedProfileStore profileStore;
    private final Diagnostics diagnostics;
    private final TunnelHealthChecker healthChecker;
    /**
     * Delivers every listener callback, both from publish and from addListener.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Owns the non-volatile fields below: each write to them happens in a task on this thread, so
     * they need no locking.
     */
    private final ScheduledExecutorService worker = Executors.newSingleThreadScheduledExecutor();
    /**
     * Runs the blocking adapter connect and disconnect calls one at a time, in submission order,
     * so a stop queued behind a running start waits for it without blocking worker.
     */
    private final ExecutorService transportWorker = Executors.newSingleThreadExecutor();
    /**
     * Issues the generation numbers that connect and disconnect use to tell whether a backend
     * result still belongs to the latest command.
     */
    private final ConnectionCommandState commands = new ConnectionCommandState();
    /**
     * Runs health probes, which can block, off worker; healthTask holds the most recently
     * scheduled one so that it can be cancelled.
     */
    private final ScheduledExecutorService healthWorker = Executors.newSingleThreadScheduledExecutor();
    /**
     * Copy-on-write, so listeners can be added or removed from any thread while publish iterates
     * on the main thread.
     */
    private final Set<Listener> listeners = new CopyOnWriteArraySet<>();
    /**
     * Volatile because initialize sets it on worker while healthWorker and caller threads read it.
     */
    private volatile TransportAdapter adapter;
    /**
     * Returned by getStatus until initialize publishes the first real state.
     */
    private volatile ConnectionStatus status = new ConnectionStatus(
        ConnectionPhase.INITIALIZING,
        "Проверяю локальный профиль…",
        null,
        false,
        false,
        false,
        true);
    /**
     * True only after the backend has reported the tunnel active; volatile because
     * isCurrentConnection reads it on healthWorker.
     */
    private volatile boolean tunnelActive;
    /**
     * Updated by each connect and disconnect; health checks and tunnel callbacks compare their
     * captured value against it.
     */
    private volatile long connectionGeneration;
    private volatile Future<?> healthTask;
    /**
     * Set after a successful enrollment; getAndSet in consumeAutomaticConnectRequest lets only one
     * caller act on it.
     */
    private final AtomicBoolean autoConnectRequested = new AtomicBoolean();
    /**
     * One thread with a zero-capacity SynchronousQueue: a second submit while a request is still
     * running throws RejectedExecutionException instead of queueing.
     */
    private final ThreadPoolExecutor enrollmentWorker =
        new ThreadPoolExecutor(1, 1, 0, TimeUnit.SECONDS,
            new SynchronousQueue<>());

    /**
     * The fields from here down are read and written only on worker, except profile, which
     * isOwnerReservePilot also reads from the caller's thread.
     */
    private StoredProfile profile;
    private int enrollmentAttempts;
    private boolean enrolling;
    /**
     * Bumped for each attempt and by the timeout, so a reply from a timed-out or older request is
     * discarded.
     */
    private long enrollmentGeneration;
    private boolean connecting;
    private boolean disconnecting;
    /**
     * Records a connect that arrived while a stop was in progress; the stop's completion then
     * calls connect.
     */
    private boolean reconnectAfterStop;
    /**
     * Taken from PilotProvisioning in initialize and acted on once by
     * resumePilotConnectionIfRequested.
     */
    private boolean pendingPilotReconnect;

    public TunnelController(Context context) {
        this.context = context.getApplicationContext();
        profileStore = new EncryptedProfileStore(this.context);
        diagnostics = new Diagnostics(this.context);
        healthChecker = new TunnelHealthChecker(this.context);
        // Queued before any caller can post work, so each later command runs after the adapter and
        // stored profile are set up.
        worker.execute(this::initialize);
    }

    public ConnectionStatus getStatus() { return status; }

    public Diagnostics getDiagnostics() { return diagnostics; }

    /**
     * Runs on the caller's thread and parses the current profile again; a missing profile or any
     * parse error yields false.
     */
    public boolean isOwnerReservePilot() {
        StoredProfile current = profile;
        if (current == null) return false;
        byte[] bytes = current.getConfigBytes();
        try {
            return OwnerReservePolicy.isOwner(ProfileImporter.parseAndValidate(bytes).getInterface()
                .getKeyPair().getPublicKey().getBytes());
        } catch (Exception ignored) {
            return false;
        } finally {
            // Zeroes the array returned by getConfigBytes whether or not parsing succeeded.
            Arrays.fill(bytes, (byte) 0);
        }
    }

    public boolean isAutomaticEnrollmentConfigured() {
        return AutomaticEnrollment.configured();
    }

    /**
     * Returns true only to the first caller after an enrollment has set the flag.
     */
    public boolean consumeAutomaticConnectRequest() {
        return autoConnectRequested.getAndSet(false);
    }

    /**
     * A profile stored but not loaded in memory, for example after initialize failed, makes this
     * rerun initialize. Otherwise, if nothing is running or stored, it resets the attempt budget
     * and starts enrollment again.
     */
    public void retryAutomaticEnrollment() {
        worker.execute(() -> {
            if (!enrolling && profile == null && profileStore.exists()) {
                initialize();
                return;
            }
            if (enrolling || profile != null || profileStore.exists()) return;
            // A manual retry gets a fresh budget of four attempts.
            enrollmentAttempts = 0;
            enrollAutomatically();
        });
    }

    /**
     * Runs on worker and does nothing if a request is already running, a profile exists, or
     * enrollment is not configured. Scheduled retries re-enter here, so these guards are checked
     * again each time.
     */
    private void enrollAutomatically() {
        if (enrolling || profile != null || profileStore.exists()
                || !AutomaticEnrollment.configured()) return;
        enrolling = true;
        ++enrollmentAttempts;
        // Captured so the reply and the timeout can each tell whether this attempt is still the
        // current one.
        long generation = ++enrollmentGeneration;
        publish(ConnectionPhase.ENROLLING, "Готовлю защищённое подключение…", true);
        Future<?> request;
        try {
            // Runs on enrollmentWorker and sorts failures: HTTP 403 and 409, security errors and
            // argument errors are final, while other HTTP and IO errors may be retried.
            request = enrollmentWorker.submit(() -> {
                Optional<StoredProfile> received = Optional.empty();
                boolean retrySafe = true;
                String message = "Не удалось получить настройки. Проверьте интернет и повторите.";
                String diagnosticReason = "none";
                try {
                    received = new AutomaticEnrollment(context).attempt();
                } catch (HttpsEnrollmentTransport.HttpFailure failure) {
                    diagnostics.error(SafeError.Operation.enrollment,
                        SafeError.Protocol.unknown, failure);
                    // HTTP 429 is reported as rate_limited and every other status as http, yet
                    // both stay retryable unless the status is 403 or 409.
                    diagnosticReason = failure.statusCode == 429 ? "rate_limited" : "http";
                    if (failure.statusCode == 403 || failure.statusCode == 409) {
                        retrySafe = false;
                        message = "Тестовый доступ пока недоступен. Попробуйте позже.";
                    }
                } catch (GeneralSecurityException | IllegalArgumentException error) {
                    retrySafe = false;
                    message = "Настройки не прошли проверку безопасности";
                    diagnosticReason = "validation_failed";
                    diagnostics.error(SafeError.Operation.enrollment,
                        SafeError.Protocol.unknown, error);
                } catch (Exception error) {
                    diagnosticReason = "io";
                    diagnostics.error(SafeError.Operation.enrollment,
                        SafeError.Protocol.unknown, error);
                }
                // Effectively final copies, because the lambda posted to worker can only capture
                // such values.
                Optional<StoredProfile> result = received;
                boolean canRetry = retrySafe;
                String failureMessage = message;
                String failureReason = diagnosticReason;
                worker.execute(() -> {
                    // A timeout or a newer attempt has already changed the generation, so this
                    // reply is ignored.
                    if (generation != enrollmentGeneration) return;
                    enrolling = false;
                    // A profile imported or loaded while the request ran takes precedence, and the
                    // enrolled one is discarded.
                    if (profile != null || profileStore.exists()) return;
                    if (result.isPresent()) {
                        try {
                            // Saved before being assigned to profile, so a save failure leaves no
                            // in-memory profile that is absent from storage.
                            profileStore.save(result.get());
                            profile = result.get();
                            diagnostics.profileChanged(profile);
                            autoConnectRequested.set(true);
                            publish(ConnectionPhase.READY, "Всё готово", false);
                        } catch (Exception error) {
                            diagnostics.error(SafeError.Operation.profile_save,
                                SafeError.Protocol.unknown, error);
                            publish(ConnectionPhase.ERROR,
                                "Не удалось сохранить настройки", false, "storage_error");
                        }
                    } else if (canRetry && enrollmentAttempts < 4) {
                        publish(ConnectionPhase.ENROLLING,
                            "Ожидаю настройки сервера…", true, failureReason);
                        worker.schedule(this::enrollAutomatically, 10, TimeUnit.SECONDS);
                    } else {
                        publish(ConnectionPhase.ERROR, failureMessage, false, failureReason);
                    }
                });
            });
        } catch (RejectedExecutionException busy) {
            enrolling = false;
            publish(ConnectionPhase.ERROR,
                "Сеть ещё не отвечает. Повторите чуть позже.", false, "worker_busy");
            return;
        }
        // Each attempt gets 35 seconds. If it is still pending, the generation is bumped so that a
        // late reply is ignored, the request is interrupted, and the failure is final with no
        // scheduled retry.
        worker.schedule(() -> {
            if (generation == enrollmentGeneration && enrolling) {
                enrollmentGeneration += 1;
                enrolling = false;
                request.cancel(true);
                publish(ConnectionPhase.ERROR,
                    "Сервер не ответил вовремя. Повторите подключение.", false, "timeout");
            }
        }, 35, TimeUnit.SECONDS);
    }

    public void resumePilotConnectionIfRequested() {
        worker.execute(() -> {
            // VpnService.prepare returns null once VPN permission is granted, so the reconnect
            // waits until the user has allowed it.
            if (pendingPilotReconnect && profile != null && adapter != null
                    && prepareVpnPermission() == null) {
                // Cleared before connect, so the pilot reconnect happens at most once.
                pendingPilotReconnect = false;
                connect();
            }
        });
    }

    public void addListener(Listener listener) {
        listeners.add(listener);
        // Status is read when the posted task runs, so a new listener gets the latest snapshot on
        // the main thread, like all later updates.
        mainHandler.post(() -> listener.onStatusChanged(status));
    }

    public void removeListener(Listener listener) { listeners.remove(listener); }

    public void importProfile(Uri uri) {
        worker.execute(() -> {
            // Refused silently while the command state still holds tunnel resources, so the
            // profile cannot change under a running tunnel.
            if (commands.ownsResources()) return;
            publish(ConnectionPhase.IMPORTING, "Проверяю и шифрую профиль…", true);
            try {
                StoredProfile imported = ProfileImporter.importFromUri(context, uri);
                // Saved before being assigned, so on a failed save the previous in-memory profile
                // stays in use.
                profileStore.save(imported);
                profile = imported;
                diagnostics.profileChanged(profile);
                if (adapter == null) {
                    publish(ConnectionPhase.ERROR,
                        "Профиль сохранён, но компонент AWG недоступен", false);
                } else {
                    publish(ConnectionPhase.READY, "Профиль AWG 3.1 сохранён зашифрованно", false);
                }
            } catch (ProfileValidationException error) {
                diagnostics.error(SafeError.Operation.profile_save,
                    SafeError.Protocol.unknown, error);
                publish(ConnectionPhase.ERROR, validationMessage(error.getReason()), false);
            } catch (Exception error) {
                diagnostics.error(SafeError.Operation.profile_save,
                    SafeError.Protocol.unknown, error);
                publish(ConnectionPhase.ERROR, "Не удалось сохранить профиль", false);
            }
        });
    }

    public void deleteProfile() {
        worker.execute(() -> {
            // Same guard as importProfile; if clearing storage throws, the in-memory profile is
            // left as it was.
            if (commands.ownsResources()) return;
            try {
                profileStore.clear();
                profile = null;
                diagnostics.profileChanged(null);
                publish(ConnectionPhase.NO_PROFILE, "Добавьте профиль AWG 3.1", false);
            } catch (Exception error) {
                publish(ConnectionPhase.ERROR, "Не удалось удалить профиль", false);
            }
        });
    }

    public void connect() {
        worker.execute(() -> {
            // A connect during a stop is deferred rather than dropped; the stop's completion
            // replays it.
            if (disconnecting) {
                reconnectAfterStop = true;
                return;
            }
            // Ignores repeats while a start is pending, the tunnel is up, or a busy phase such as
            // enrolling, importing or stopping is showing.
            if (tunnelActive || connecting || status.isBusy()) return;
            if (profile == null) {
                publish(ConnectionPhase.NO_PROFILE, "Сначала добавьте профиль AWG 3.1", false);
                return;
            }
            if (adapter == null || !adapter.isImplemented()) {
                publish(ConnectionPhase.ERROR, "Компонент AWG недоступен", false);
                return;
            }
            // New generation; a stop issued later will make this start's results stale.
            long generation = commands.connect();
            connectionGeneration = generation;
            connecting = true;
            // Only used for diagnostics; it stays 0 when the profile has no MTU or fails to parse
            // here, and the connect still proceeds.
            int selectedMtu = 0;
            try {
                selectedMtu = ProfileImporter.parseAndValidate(profile.getConfigBytes())
                    .getInterface().getMtu().orElse(0);
            } catch (Exception ignored) {
            }
            diagnostics.beginSession(selectedMtu);
            publish(ConnectionPhase.STARTING_TUNNEL, "Создаю системный VPN-туннель…", true);
            // Captured so the transport task uses this command's adapter and profile even if the
            // fields change meanwhile.
            TransportAdapter selected = adapter;
            StoredProfile selectedProfile = profile;
            transportWorker.execute(() -> {
                Throwable failure = null;
                try {
                    // False when a newer command has already replaced this start; the backend is
                    // not touched and no result is posted.
                    if (!commands.started(generation)) return;
                    selected.connect(selectedProfile);
                    // A backend that returns without activating is treated as a failure, not as
                    // success.
                    if (!selected.isActive())
                        throw new IllegalStateException("backend did not activate tunnel");
                } catch (Exception | LinkageError error) {
                    failure = error;
                }
                Throwable result = failure;
                worker.execute(() -> {
                    // Checked again on worker because a stop may have arrived while the backend
                    // call was running.
                    if (!commands.started(generation)) return;
                    connecting = false;
                    if (result != null) {
                        diagnostics.error(SafeError.Operation.connect,
                            SafeError.Protocol.unknown, result);
                        tunnelActive = false;
                        publish(ConnectionPhase.ERROR, connectionErrorMessage(result),
                            false, "backend_error");
                        return;
                    }
                    tunnelActive = true;
                    publish(ConnectionPhase.TUNNEL_CREATED, "VPN включён", false);
                    selected.updateForegroundStatus("VPN включён");
                    // The first health check runs at once and includes an active probe.
                    scheduleHealthCheck(generation, true, 0);
                });
            });
        });
    }

    public void disconnect() {
        worker.execute(() -> {
            // Cleared first, so an explicit disconnect cancels a reconnect that was deferred
            // during an earlier stop.
            reconnectAfterStop = false;
            if (disconnecting) return;
            // With no adapter there is nothing to stop, so only the idle state is published.
            if (adapter == null) {
                publishReadyState(); return;
            }
            disconnecting = true;
            connecting = false;
            // The new generation makes pending connect results and health checks for the old one
            // stale.
            long generation = commands.stop();
            connectionGeneration = generation;
            Future<?> pendingCheck = healthTask;
            if (pendingCheck != null) pendingCheck.cancel(true);
            publish(ConnectionPhase.STOPPING, "Отключаю VPN…", true);
            TransportAdapter selected = adapter;
            // requestStop runs on worker before the blocking disconnect is queued; its failure is
            // only logged and the disconnect still proceeds.
            try { selected.requestStop(); } catch (Exception error) {
                diagnostics.error(SafeError.Operation.disconnect,
                    SafeError.Protocol.unknown, error);
            }
            // Queued behind any start still running on transportWorker, so the stop acts after the
            // backend call it follows.
            transportWorker.execute(() -> {
                Throwable failure = null;
                try { selected.disconnect(); } catch (Exception | LinkageError error) {
                    failure = error;
                }
                Throwable result = failure;
                worker.execute(() -> {
                    // Skipped if another command has replaced this stop.
                    if (!commands.isCurrent(generation)) return;
                    disconnecting = false;
                    // On failure, only disconnecting is cleared: tunnelActive is kept and
                    // commands.stopped is not called.
                    if (result != null) {
                        diagnostics.error(SafeError.Operation.disconnect,
                            SafeError.Protocol.unknown, result);
                        publish(ConnectionPhase.ERROR, "Не удалось отключить VPN", false);
                    } else {
                        commands.stopped(generation);
                        tunnelActive = false;
                        publishReadyState();
                        if (reconnectAfterStop) {
                            // Replays a connect that arrived during the stop, now that
                            // disconnecting is false.
                            reconnectAfterStop = false; connect();
                        }
                    }
                });
            });
        });
    }

    public void reportVpnPermissionDenied() {
        // Reported as READY with reason permission_denied rather than as ERROR, so the user can
        // try again.
        worker.execute(() -> publish(ConnectionPhase.READY,
            "Системное разрешение VPN не выдано", false, "permission_denied"));
    }

    private void initialize() {
        try {
            // The build flag chooses the native packet pipeline or the AWG adapter; both report
            // tunnel state through onTunnelStateChanged.
            adapter = BuildConfig.NATIVE_PACKET_PIPELINE_ENABLED
                ? new NativePacketTransportAdapter(context, this::onTunnelStateChanged)
                : new Awg31TransportAdapter(context, this::onTunnelStateChanged);
        } catch (RuntimeException | LinkageError error) {
            diagnostics.error(SafeError.Operation.native_start, SafeError.Protocol.unknown, error);
            // Profile loading still goes on, and it then publishes ERROR because no adapter is
            // available.
            adapter = null;
        }
        try {
            // Runs before load, and its result is kept even if loading then fails.
            pendingPilotReconnect = PilotProvisioning.consume(context, profileStore);
            Optional<StoredProfile> stored = profileStore.load();
            if (stored.isPresent()) {
                // Validate again after unlocking so local tampering cannot start a tunnel.
                ProfileImporter.parseAndValidate(stored.get().getConfigBytes());
                profile = stored.get();
                diagnostics.profileChanged(profile);
                if (adapter == null)
                    publish(ConnectionPhase.ERROR, "Компонент AWG недоступен", false);
                else publish(ConnectionPhase.READY, "Готово к подключению", false);
            } else if (AutomaticEnrollment.configured()) {
                // Enrollment starts only when no profile is stored.
                enrollAutomatically();
            } else {
                publish(ConnectionPhase.NO_PROFILE,
                    "Автоматическая настройка не включена в этой сборке", false);
            }
        } catch (Exception error) {
            // Any load or validation failure leaves no profile, so connect refuses to start.
            profile = null;
            diagnostics.error(SafeError.Operation.profile_load,
                SafeError.Protocol.unknown, error);
            diagnostics.profileChanged(null);
            publish(ConnectionPhase.ERROR,
                "Сохранённый профиль не удалось расшифровать или проверить", false);
        }
    }

    private void scheduleHealthCheck(long generation, boolean initial, long delaySeconds) {
        // Overwrites healthTask each time, so a cancel always targets the most recently scheduled
        // check.
        healthTask = healthWorker.schedule(() -> runHealthCheck(generation, initial),
            delaySeconds, TimeUnit.SECONDS);
    }

    /**
     * Runs on healthWorker and optionally probes actively before reading passive metrics. It then
     * updates status on worker and reschedules itself, so the chain stops only when
     * isCurrentConnection fails.
     */
    private void runHealthCheck(long generation, boolean initial) {
        if (!isCurrentConnection(generation)) return;
        try {
            // The first check after the tunnel comes up also probes through it, and so does each
            // check on the Naive fallback, whose data health lets the transport restore AWG.
            if (initial || adapter.getMetrics().getProtocol() == TransportMetrics.Protocol.NAIVE) {
                runActiveCheck(generation);
            }
            TransportMetrics measured = adapter.getMetrics();
            // Wall-clock seconds, passed to each PassiveAwgStatus helper in this cycle.
            long now = System.currentTimeMillis() / 1_000L;
            boolean responded = PassiveAwgStatus.serverResponded(measured, now);
            worker.execute(() -> {
                // Checked again on worker, because a stop or system shutdown may have happened
                // since the metrics were read.
                if (!isCurrentConnection(generation)) return;
                ConnectionPhase phase = responded
                    ? ConnectionPhase.HANDSHAKE_CONFIRMED : ConnectionPhase.TUNNEL_CREATED;
                String message = responded ? "VPN подключён" : "VPN включён";
                // An active check's result stands while the server keeps answering.
                boolean checked = status.getPhase() == ConnectionPhase.INTERNET_CONFIRMED
                    || status.getPhase() == ConnectionPhase.DEGRADED;
                boolean answering = responded
                    || measured.getProtocol() == TransportMetrics.Protocol.NAIVE;
                // When status is INTERNET_CONFIRMED and the server responded, phase
                // HANDSHAKE_CONFIRMED differs but is not published, so the probe result stands. If
                // an AWG server stops responding, answering is false and TUNNEL_CREATED replaces
                // it.
                if (status.getPhase() != phase && !(checked && answering)) {
                    publish(phase, message, false);
                    adapter.updateForegroundStatus(message);
                }
                Map<String, Object> metrics = new LinkedHashMap<>();
                metrics.put("protocol", PassiveAwgStatus.protocolName(measured));
                if (measured.getProtocol() == TransportMetrics.Protocol.AWG) {
                    metrics.put("handshakeAgeSec",
                        PassiveAwgStatus.handshakeAge(measured, now));
                }
                // Byte counters are clamped to the range 0 to 10^12 before they are logged.
                metrics.put("rxBytes",
                    Math.min(1_000_000_000_000L, Math.max(0L, measured.getReceivedBytes())));
                metrics.put("txBytes",
                    Math.min(1_000_000_000_000L, Math.max(0L, measured.getTransmittedBytes())));
                // A passive cycle reports no probes, so both counts are fixed at zero.
                metrics.put("probeOk", 0);
                metrics.put("probeTotal", 0);
                // Path diagnostics are added last, so a key with the same name replaces an earlier
                // value.
                metrics.putAll(measured.getPathDiagnostics());
                diagnostics.health(phase.name(),
                    PassiveAwgStatus.diagnosticReason(measured, now), metrics,
                    Collections.emptyList(), diagnostics.network(), initial);
                // The next delay comes from the measured state; each cycle schedules exactly one
                // successor.
                scheduleHealthCheck(generation, false,
                    PassiveAwgStatus.pollDelaySeconds(measured, now));
            });
        } catch (Exception error) {
            // A failed cycle schedules no successor of its own, so a retry in 5 seconds is queued
            // here if the connection is still current.
            diagnostics.error(SafeError.Operation.health_check, SafeError.Protocol.unknown, error);
            worker.execute(() -> {
                if (isCurrentConnection(generation)) scheduleHealthCheck(generation, false, 5);
            });
        }
    }

    /**
     * Probes through the VPN network on healthWorker: a fresh handshake shows as
     * HANDSHAKE_CONFIRMED, the outcome as INTERNET_CONFIRMED or DEGRADED, and conclusive data
     * health goes back to the transport.
     */
    private void runActiveCheck(long generation) throws Exception {
        // Captured so all callbacks and the data-health record go to the adapter this cycle began
        // with.
        TransportAdapter selected = adapter;
        TunnelHealthChecker.HealthResult result;
        try {
            // The first lambda cancels the check once this connection is stale. The second shows a
            // fresh handshake, but only over TUNNEL_CREATED so it cannot undo a later state. The
            // third records verified data health on the adapter.
            result = healthChecker.check(selected, () -> !isCurrentConnection(generation),
                () -> worker.execute(() -> {
                    if (!isCurrentConnection(generation)
                            || status.getPhase() != ConnectionPhase.TUNNEL_CREATED) return;
                    publish(ConnectionPhase.HANDSHAKE_CONFIRMED, "VPN подключён", false);
                    selected.updateForegroundStatus("VPN подключён");
                }),
                verified -> selected.recordDataHealth(true, verified));
        } catch (InterruptedException | TunnelHealthChecker.StalePathException skipped) {
            // Cancelled, or the path changed during the cycle; the passive checks go on.
            return;
        }
        // Only conclusive results are fed back to the transport.
        if (result.hasConclusiveDataHealth()) {
            selected.recordDataHealth(HealthAssessment.isDataPathUsable(result.getOutcome()),
                result.getMeasuredPath());
        }
        boolean confirmed = result.getOutcome() == HealthAssessment.Outcome.INTERNET_CONFIRMED;
        String message = confirmed
            ? "VPN подключён, интернет доступен" : "VPN включён, проверка связи не прошла";
        // The reason chain: confirmed gives none, no VPN network gives vpn_network_missing, zero
        // successful probes gives probe_failed, and some but not full success gives partial_probe.
        String reason = confirmed ? "none" : !result.isVpnNetworkFound() ? "vpn_network_missing"
            : result.getSuccessfulProbes() == 0 ? "probe_failed" : "partial_probe";
        worker.execute(() -> {
            if (!isCurrentConnection(generation)) return;
            publish(confirmed ? ConnectionPhase.INTERNET_CONFIRMED : ConnectionPhase.DEGRADED,
                message, false, reason);
            selected.updateForegroundStatus(message);
        });
    }

    private Intent prepareVpnPermission() {
        // Returns null when VPN permission is already granted, otherwise the Intent that asks the
        // user for it.
        return VpnService.prepare(context);
    }

    private boolean isCurrentConnection(long generation) {
        // Requires all three conditions, so checks stop after a stop, after a newer connect, or
        // when the tunnel goes down.
        return tunnelActive && generation == connectionGeneration && adapter != null;
    }

    /**
     * Can be called on any thread by the adapter; the generation is snapshotted on that thread
     * before the work moves to worker.
     */
    private void onTunnelStateChanged(Tunnel.State newState) {
        long observedGeneration = connectionGeneration;
        worker.execute(() -> {
            if (newState == Tunnel.State.UP) {
                // An UP that the controller did not start is adopted only if the tunnel is not
                // already known, an adapter exists, and commands.canRecover accepts it, given
                // whether a command is in flight and whether the backend reports active.
                if (tunnelActive || adapter == null || !commands.canRecover(observedGeneration,
                        connecting || disconnecting, backendReadyForCallback())) return;
                tunnelActive = true;
                publish(ConnectionPhase.TUNNEL_CREATED, "VPN включён", false);
                adapter.updateForegroundStatus("VPN включён");
                // Starts a health chain for the adopted tunnel using the generation seen when the
                // callback fired.
                scheduleHealthCheck(observedGeneration, true, 0);
                return;
            } else if (newState != Tunnel.State.DOWN) {
                return;
            }
            if (observedGeneration != connectionGeneration || !tunnelActive || disconnecting) {
                // Ignore transitions that belong to a superseded stop/start command.
                return;
            }
            // A backend still reporting active wins over the callback, so a stale DOWN does not
            // tear down the status.
            if (backendReadyForCallback()) {
                // Ignore a DOWN callback while the backend still reports the tunnel as active.
                return;
            }
            // Treated as a system stop: the health chain is cancelled and ERROR is published, but
            // commands is not told.
            tunnelActive = false;
            Future<?> pendingCheck = healthTask;
            if (pendingCheck != null) pendingCheck.cancel(true);
            publish(ConnectionPhase.ERROR,
                "VPN остановлен системой", false, "system_stopped");
        });
    }

    private boolean backendReadyForCallback() {
        try {
            // An exception from isActive counts as inactive.
            return adapter != null && adapter.isActive();
        } catch (Exception ignored) {
            return false;
        }
    }

    private void publishReadyState() {
        if (profile == null) publish(ConnectionPhase.NO_PROFILE, "Добавьте профиль AWG 3.1", false);
        else publish(ConnectionPhase.READY, "VPN отключён", false);
    }

    private void publish(ConnectionPhase phase, String message, boolean busy) {
        // Errors without an explicit reason are logged as unknown, and other phases as none.
        publish(phase, message, busy, phase == ConnectionPhase.ERROR
            ? "unknown" : "none");
    }

    private void publish(ConnectionPhase phase, String message, boolean busy,
            String diagnosticReason) {
        // Each published phase is also recorded in diagnostics with its reason.
        diagnostics.phase(phase.name(), diagnosticReason);
        // The snapshot is taken on worker. Its fourth field is true only when both a profile and
        // an adapter exist, and the sixth reflects tunnelActive at this moment.
        ConnectionStatus next = new ConnectionStatus(
            phase,
            message,
            profile == null ? null : profile.getDisplayName(),
            profile != null && adapter != null,
            profileStore.exists(),
            tunnelActive,
            busy,
            commands.ownsResources());
        // Assigned before posting, so getStatus returns the new state at once, and every listener
        // gets the same snapshot object.
        status = next;
        mainHandler.post(() -> {
            for (Listener listener : listeners) listener.onStatusChanged(next);
        });
    }

    /**
     * Turns each import validation reason into a user message; reasons not listed get the generic
     * structure message.
     */
    private static String validationMessage(ProfileValidationException.Reason reason) {
        switch (reason) {
            case TOO_LARGE: return "Файл не принят: допустимо не более 64 KiB";
            case INVALID_UTF8: return "Файл не принят: требуется корректный UTF-8 .conf";
            case MISSING_HEADER_PROTECTION: return "Файл не принят: нет HeaderProtectionKey AWG 3.1";
            case WEAK_HEADER_PROTECTION: return "Файл не принят: HeaderProtectionKey не может быть нулевым";
            case WEAK_AWG_PARAMETERS: return "Файл не принят: обязательны S1–S4 не меньше 12";
            case INVALID_BOOLEAN_PARAMETER: return "Файл не принят: неверный булев параметр AWG";
            case SPLIT_RULES_NOT_AVAILABLE:
                return "Файл не принят: Stage A поддерживает только полный режим";
            case FULL_TUNNEL_REQUIRED: return "Файл не принят: нужны маршруты 0.0.0.0/0 и ::/0";
            case UNREADABLE: return "Файл не удалось прочитать";
            default: return "Файл не принят: неверная структура AWG .conf";
        }
    }

    /**
     * BackendException reasons get specific messages, ProfileValidationException reuses the import
     * messages, and any other error gets the generic start failure.
     */
    private static String connectionErrorMessage(Throwable error) {
        if (error instanceof BackendException) {
            BackendException.Reason reason = ((BackendException) error).getReason();
            switch (reason) {
                case VPN_NOT_AUTHORIZED: return "Android не выдал разрешение VPN";
                case TUN_CREATION_ERROR: return "Android не создал VPN-интерфейс";
                case GO_ACTIVATION_ERROR_CODE: return "Ядро AWG не запустило туннель";
                case DNS_RESOLUTION_FAILURE: return "Не удалось разрешить адрес сервера";
                default: return "Не удалось запустить VPN";
            }
        }
        if (error instanceof ProfileValidationException) {
            return validationMessage(((ProfileValidationException) error).getReason());
        }
        return "Не удалось запустить VPN";
    }
}
