/*
 * Runs the app's self-update as a state machine: it checks for a signed release, downloads and
 * validates the APK, commits it to a platform installer session and tracks the installer's
 * outcome. Public entry points run under the object's monitor, change the stage and hand network
 * and file work to one daemon worker thread. Worker results come back into synchronized blocks
 * that compare the release by identity with the current candidate before publishing. Listeners get
 * each State on the main looper. Shared preferences hold check timing, the failure count and the
 * pending installer session, so that session can be restored after the process restarts.
 */
package com.torsanex.app.update;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInstaller;
import android.net.ConnectivityManager;
import android.net.Network;
import android.os.Handler;
import android.os.Looper;

import com.torsanex.app.BuildConfig;
import com.torsanex.app.diagnostics.ErrorReporting;
import com.torsanex.app.diagnostics.SafeError;
import com.torsanex.app.enrollment.ApkUpdateVerifier;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;

public final class ApkUpdateManager {
    /**
     * A check may start only from IDLE, INSTALLED, NO_UPDATE, UNAVAILABLE or ERROR, and a download
     * only from AVAILABLE.
     */
    public enum Stage {
        IDLE,
        CHECKING,
        NO_UPDATE,
        UNAVAILABLE,
        AVAILABLE,
        DOWNLOADING,
        DOWNLOADED,
        PERMISSION_REQUIRED,
        PREPARING_INSTALL,
        AWAITING_CONFIRMATION,
        INSTALLER_OPENED,
        INSTALLED,
        ERROR
    }

    /**
     * Called on the main looper for each published state that is still current, and once with the
     * current state after being added.
     */
    public interface Listener {
        void onApkUpdateStateChanged(State state);
    }

    /**
     * Immutable snapshot handed to listeners; the version fields are 0 or null when no release is
     * attached, as in CHECKING or NO_UPDATE.
     */
    public static final class State {
        public final Stage stage;
        public final long versionCode;
        public final String versionName;
        public final long apkSize;
        public final boolean userInitiated;

        /**
         * Copies the release's version details, or uses zeros and null when release is null.
         */
        private State(
                Stage stage,
                ApkUpdateVerifier.VerifiedRelease release,
                boolean userInitiated
        ) {
            this(
                    stage,
                    release == null ? 0L : release.versionCode,
                    release == null ? null : release.versionName,
                    release == null ? 0L : release.apkSize,
                    userInitiated);
        }

        /**
         * Used where no release object is at hand, such as a session restored from preferences or
         * details carried over from the previous state.
         */
        private State(
                Stage stage,
                long versionCode,
                String versionName,
                long apkSize,
                boolean userInitiated
        ) {
            this.stage = stage;
            this.versionCode = versionCode;
            this.versionName = versionName;
            this.apkSize = apkSize;
            this.userInitiated = userInitiated;
        }

        /**
         * Only the three stages with worker work in flight count; AVAILABLE, DOWNLOADED and the
         * installer-wait stages are not busy.
         */
        public boolean isBusy() {
            return stage == Stage.CHECKING
                    || stage == Stage.DOWNLOADING
                    || stage == Stage.PREPARING_INSTALL;
        }
    }

    private final Context context;
    /**
     * Listener delivery, poller timers and download retries all run on the main thread through
     * this handler.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * The single thread serializes check, download, install preparation and startup cleanup, so at
     * most one of them runs at a time.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "nordval-apk-update");
        thread.setDaemon(true);
        return thread;
    });
    /**
     * Copy-on-write lets listeners be added or removed while publishLocked iterates over them on
     * the main thread.
     */
    private final Set<Listener> listeners = new CopyOnWriteArraySet<>();
    /**
     * Holds the last check time in seconds, the consecutive check failure count and the pending
     * installer session details.
     */
    private final SharedPreferences schedulePreferences;

    /**
     * Volatile so getState and the main-thread delivery in publishLocked see the value last
     * written under the monitor.
     */
    private volatile State state;
    /**
     * Release found by the latest successful check. Worker tasks compare their release with it by
     * identity, so results from a superseded check are dropped.
     */
    private ApkUpdateVerifier.VerifiedRelease candidate;
    /**
     * The validated APK awaiting installation; set only after doDownload validated it, and cleared
     * once it is committed or on failure.
     */
    private File downloadedFile;
    /**
     * Consecutive download failures for the current candidate; it is reset when a new candidate is
     * found or a download succeeds, and it limits automatic retries to three.
     */
    private int downloadFailures;
    /**
     * -1 means no session; it is set only after the session details were committed to preferences.
     */
    private int pendingSessionId = -1;
    private final ForegroundUpdatePoller refreshLoop;
    private ConnectivityManager connectivityManager;
    /**
     * Non-null only while in the foreground with a registered callback; it also serves as a token
     * to ignore callbacks fired after unregistering.
     */
    private ConnectivityManager.NetworkCallback networkCallback;

    /**
     * The application context keeps the manager from holding an activity. The poller's regular
     * tick calls checkIfDue() and its network-recovery tick calls checkIfDue(true).
     */
    public ApkUpdateManager(Context context) {
        this.context = context.getApplicationContext();
        schedulePreferences = this.context.getSharedPreferences(
                SCHEDULE_PREFERENCES, Context.MODE_PRIVATE);
        refreshLoop = new ForegroundUpdatePoller(new ForegroundUpdatePoller.Scheduler() {
            @Override
            public void postDelayed(Runnable runnable, long delayMillis) {
                mainHandler.postDelayed(runnable, delayMillis);
            }

            @Override
            public void removeCallbacks(Runnable runnable) {
                mainHandler.removeCallbacks(runnable);
            }
        }, this::checkIfDue, () -> checkIfDue(true));
        // Sets the initial state, so it must run before the startup task queued next reads
        // state.stage.
        restorePendingSession();
        queueStartupCacheRecovery();
    }

    public State getState() {
        return state;
    }

    public void addListener(Listener listener) {
        listeners.add(listener);
        // The contains check skips delivery if the listener was removed before this post ran.
        mainHandler.post(() -> {
            if (listeners.contains(listener)) {
                listener.onApkUpdateStateChanged(state);
            }
        });
    }

    public void removeListener(Listener listener) {
        listeners.remove(listener);
    }

    /**
     * Repeated calls with the same value only forward to the poller. If registration throws,
     * networkCallback stays null and the next activation tries again.
     */
    public void setForeground(boolean active) {
        refreshLoop.setForeground(active);
        if (active && networkCallback == null) {
            connectivityManager = context.getSystemService(ConnectivityManager.class);
            if (connectivityManager == null) return;
            ConnectivityManager.NetworkCallback callback = new ConnectivityManager.NetworkCallback() {
                @Override
                public void onAvailable(Network network) {
                    // Posting keeps poller access on the main thread; the identity check ignores
                    // events from a callback that has since been unregistered.
                    mainHandler.post(() -> {
                        if (networkCallback == this) refreshLoop.onNetworkAvailable();
                    });
                }
            };
            try {
                connectivityManager.registerDefaultNetworkCallback(callback);
                networkCallback = callback;
            } catch (RuntimeException unavailable) {
                ErrorReporting.record(SafeError.Operation.update_check,
                        SafeError.Protocol.unknown, unavailable);
            }
        } else if (!active && networkCallback != null) {
            ConnectivityManager.NetworkCallback callback = networkCallback;
            // Cleared before unregistering so an onAvailable already posted sees a mismatch and
            // does nothing.
            networkCallback = null;
            try {
                connectivityManager.unregisterNetworkCallback(callback);
            } catch (RuntimeException unavailable) {
                ErrorReporting.record(SafeError.Operation.update_check,
                        SafeError.Protocol.unknown, unavailable);
            }
        }
    }

    /**
     * A user check ignores the schedule; only the stage gate in startCheckLocked applies.
     */
    public synchronized void check() {
        startCheckLocked(true);
    }

    public void checkIfDue() {
        checkIfDue(false);
    }

    /**
     * Example: lastCheck 1000, two failures, now 1050 gives a 60-second interval, so no check
     * starts; with networkRecovered the interval is 15, so a check starts.
     */
    private synchronized void checkIfDue(boolean networkRecovered) {
        if (!configured() || !canStartCheck()) return;
        long now = now();
        long lastCheck = schedulePreferences.getLong(LAST_CHECK_SECONDS, 0L);
        int failures = schedulePreferences.getInt(CHECK_FAILURES, 0);
        if (ApkUpdateSchedule.due(now, lastCheck, failures, networkRecovered)) {
            startCheckLocked(false);
        }
    }

    /**
     * Uses the schedule with no failures: due when no check was recorded or at least 300 seconds
     * have passed.
     */
    static boolean automaticCheckDue(long now, long lastCheck) {
        return ApkUpdateSchedule.due(now, lastCheck, 0, false);
    }

    /**
     * Success resets the count; failure increments it up to 5. Stored 4 or 5 gives 5, and a
     * negative value is treated as 0, giving 1.
     */
    private void recordCheckResult(boolean success) {
        int failures = schedulePreferences.getInt(CHECK_FAILURES, 0);
        schedulePreferences.edit()
                .putInt(CHECK_FAILURES, success ? 0 : Math.min(4, Math.max(0, failures)) + 1)
                .apply();
    }

    /**
     * Caller must hold the monitor. The check time is stored before the network work, so a failing
     * check also pushes back the next scheduled one. Clearing candidate makes any in-flight
     * download drop its result.
     */
    private void startCheckLocked(boolean userInitiated) {
        if (!canStartCheck()) return;
        candidate = null;
        schedulePreferences.edit()
                .putLong(LAST_CHECK_SECONDS, now())
                .apply();
        publishLocked(new State(Stage.CHECKING, null, userInitiated));
        execute(() -> doCheck(userInitiated));
    }

    /**
     * Stages that carry a release or have work in flight block a new check, so AVAILABLE,
     * DOWNLOADED, PERMISSION_REQUIRED and the installer stages keep their candidate.
     */
    private boolean canStartCheck() {
        return state.stage == Stage.IDLE
                || state.stage == Stage.INSTALLED
                || state.stage == Stage.NO_UPDATE
                || state.stage == Stage.UNAVAILABLE
                || state.stage == Stage.ERROR;
    }

    public synchronized void downloadAvailable() {
        startDownloadLocked(true);
    }

    /**
     * Caller must hold the monitor. The release is captured so the worker downloads exactly this
     * release, even if candidate changes meanwhile.
     */
    private void startDownloadLocked(boolean userInitiated) {
        if (state.stage != Stage.AVAILABLE || candidate == null) return;
        ApkUpdateVerifier.VerifiedRelease release = candidate;
        publishLocked(new State(Stage.DOWNLOADING, release, userInitiated));
        execute(() -> doDownload(release, userInitiated));
    }

    public synchronized boolean canRequestPackageInstalls() {
        // Reports whether the user has allowed this app to request package installs.
        return context.getPackageManager().canRequestPackageInstalls();
    }

    /**
     * Lets the UI record that install permission is needed; it is accepted only while a downloaded
     * file and candidate exist.
     */
    public synchronized void markInstallPermissionRequired() {
        if ((state.stage != Stage.DOWNLOADED && state.stage != Stage.PERMISSION_REQUIRED)
                || candidate == null || downloadedFile == null) return;
        publishLocked(new State(Stage.PERMISSION_REQUIRED, candidate, true));
    }

    public synchronized void prepareInstallation() {
        if ((state.stage != Stage.DOWNLOADED && state.stage != Stage.PERMISSION_REQUIRED)
                || candidate == null || downloadedFile == null) return;
        // Without permission the stage stays at or moves to PERMISSION_REQUIRED, so the user can
        // grant it and call this again.
        if (!canRequestPackageInstalls()) {
            publishLocked(new State(Stage.PERMISSION_REQUIRED, candidate, true));
            return;
        }
        ApkUpdateVerifier.VerifiedRelease release = candidate;
        File file = downloadedFile;
        publishLocked(new State(Stage.PREPARING_INSTALL, release, true));
        execute(() -> doPrepareInstallation(release, file));
    }

    public synchronized boolean acceptsInstallerSession(int sessionId) {
        // Negative ids never match, so the -1 default accepts no session.
        return sessionId >= 0 && sessionId == pendingSessionId;
    }

    public synchronized void onInstallerConfirmationOpened(int sessionId) {
        if (!acceptsInstallerSession(sessionId)
                || (state.stage != Stage.PREPARING_INSTALL
                && state.stage != Stage.AWAITING_CONFIRMATION)) return;
        // Version details come from the current state because candidate is null after a session
        // restored from preferences.
        publishLocked(new State(Stage.INSTALLER_OPENED, state.versionCode,
                state.versionName, state.apkSize, true));
    }

    /**
     * PREPARING_INSTALL is accepted because the installer may report before doPrepareInstallation
     * has published AWAITING_CONFIRMATION. The persisted session is cleared before the result is
     * published.
     */
    public synchronized void onInstallerResult(int sessionId, boolean success) {
        if (!acceptsInstallerSession(sessionId)
                || (state.stage != Stage.PREPARING_INSTALL
                && state.stage != Stage.AWAITING_CONFIRMATION
                && state.stage != Stage.INSTALLER_OPENED)) return;
        State result = new State(success ? Stage.INSTALLED : Stage.ERROR,
                state.versionCode, state.versionName, state.apkSize, true);
        clearPendingSessionLocked();
        publishLocked(result);
    }

    /**
     * Runs on the worker. It confirms the installed package is this app and fetches the envelope
     * for the build's channel. It verifies the envelope against the configured key, audience,
     * channel, package name and installed signer, then compares version codes. A missing
     * publication counts as a successful check; any other exception counts as a failure and ends
     * in ERROR.
     */
    private void doCheck(boolean userInitiated) {
        downloadedFile = null;
        try {
            if (!configured()) throw new IllegalStateException("APK update is not configured");
            AndroidApkArchiveInspector inspector = new AndroidApkArchiveInspector(context);
            ApkIdentity installed = inspector.inspectInstalled();
            if (!context.getPackageName().equals(installed.packageName)) {
                throw new IllegalArgumentException("Installed package rejected");
            }
            String channel = BuildConfig.DEBUG ? "debug" : "release";
            ApkUpdateTransport transport = transport();
            byte[] envelope = transport.fetchLatest(channel);
            ApkUpdateVerifier verifier = new ApkUpdateVerifier(
                    Base64.getDecoder().decode(UPDATE_SIGNING_PUBLIC_KEY_DER_BASE64),
                    AUDIENCE,
                    channel,
                    context.getPackageName());
            ApkUpdateVerifier.VerifiedRelease verified = verifier.verifyPublished(
                    envelope,
                    now(),
                    installed.requireSingleSigner());
            // Network and verification above run without the monitor, so UI calls are not blocked;
            // shared fields are touched only inside this block.
            synchronized (this) {
                recordCheckResult(true);
                // Floor of BuildConfig.VERSION_CODE: a release with a versionCode no higher is
                // reported as NO_UPDATE even when the installed code is lower.
                long currentVersion = Math.max(installed.versionCode, BuildConfig.VERSION_CODE);
                if (verified.versionCode <= currentVersion) {
                    candidate = null;
                    publishLocked(new State(Stage.NO_UPDATE, null, userInitiated));
                } else {
                    candidate = verified;
                    downloadFailures = 0;
                    publishLocked(new State(Stage.AVAILABLE, verified, userInitiated));
                    // The download starts at once as an automatic one, so the AVAILABLE state
                    // published just before may be superseded before delivery.
                    startDownloadLocked(false);
                }
            }
        } catch (ApkUpdateTransport.NoPublicationException noPublication) {
            synchronized (this) {
                recordCheckResult(true);
                publishLocked(new State(Stage.UNAVAILABLE, null, userInitiated));
            }
        } catch (Exception failure) {
            ErrorReporting.record(SafeError.Operation.update_check,
                    SafeError.Protocol.unknown, failure);
            synchronized (this) {
                recordCheckResult(false);
            }
            fail();
        }
    }

    /**
     * Runs on the worker. The file is named after the expected SHA-256 in the no-backup update
     * directory, so retries of the same release write the same partial file. Expiry is checked
     * before and after the transfer, and the archive is validated against the release and the
     * installed app.
     */
    private void doDownload(ApkUpdateVerifier.VerifiedRelease release, boolean userInitiated) {
        try {
            if (release.expiresAt <= now()) throw new IllegalArgumentException("Expired update");
            File directory = privateUpdateDirectory();
            File partial = new File(directory, release.apkSha256 + ".part");
            // Rejects a path whose canonical parent is not the update directory, such as one where
            // apkSha256 contained a separator, and rejects a symbolic link.
            if (!partial.getCanonicalFile().getParentFile().equals(directory.getCanonicalFile())
                    || Files.isSymbolicLink(partial.toPath())) {
                throw new IOException("Update file rejected");
            }
            if (!partial.exists() && !partial.createNewFile()) {
                throw new IOException("Update file unavailable");
            }
            // Removes partial files of other releases, leaving only this one.
            pruneOtherPartials(directory, partial);
            transport().download(release, partial);
            AndroidApkArchiveInspector inspector = new AndroidApkArchiveInspector(context);
            ApkArchiveValidator.validateDownloaded(
                    release,
                    inspector.inspectInstalled(),
                    inspector.inspectArchive(partial));
            if (release.expiresAt <= now()) throw new IllegalArgumentException("Expired update");
            synchronized (this) {
                // A check that replaced or cleared candidate during the transfer discards this
                // result; the catch then returns early for the same reason.
                if (candidate != release) throw new IllegalStateException("Update changed");
                downloadedFile = partial;
                downloadFailures = 0;
                publishLocked(new State(Stage.DOWNLOADED, release, userInitiated));
            }
        } catch (Exception failure) {
            ErrorReporting.record(SafeError.Operation.update_download,
                    SafeError.Protocol.unknown, failure);
            synchronized (this) {
                if (candidate != release) return;
                // Falls back to AVAILABLE. Failures 1 to 3 retry after 30, 60 and 90 seconds;
                // after the fourth, the download waits for downloadAvailable.
                publishLocked(new State(Stage.AVAILABLE, release, false));
                downloadFailures++;
                if (downloadFailures <= 3) {
                    mainHandler.postDelayed(() -> {
                        synchronized (this) {
                            // Re-checked because a new check or a user download may have moved on
                            // during the delay.
                            if (candidate == release && state.stage == Stage.AVAILABLE) {
                                startDownloadLocked(false);
                            }
                        }
                    }, downloadFailures * 30_000L);
                }
            }
        }
    }

    /**
     * Runs on the worker. The file sat on disk since download, so its size and digest are verified
     * again and the archive is revalidated before commit. ApkPackageInstaller.commit gets
     * bindPendingSession as a callback that receives the session id.
     */
    private void doPrepareInstallation(
            ApkUpdateVerifier.VerifiedRelease release,
            File file
    ) {
        try {
            if (release.expiresAt <= now() || !canRequestPackageInstalls()) {
                throw new IllegalArgumentException("Installation not allowed");
            }
            AndroidApkArchiveInspector inspector = new AndroidApkArchiveInspector(context);
            if (!ResumableApkDownload.verify(file, release.apkSize, release.apkSha256)) {
                throw new IOException("APK digest changed");
            }
            ApkArchiveValidator.validateDownloaded(
                    release,
                    inspector.inspectInstalled(),
                    inspector.inspectArchive(file));
            if (release.expiresAt <= now()) throw new IllegalArgumentException("Expired update");
            int sessionId = ApkPackageInstaller.commit(
                    context, file, release,
                    sealed -> bindPendingSession(release, sealed));
            synchronized (this) {
                // The session match is skipped in INSTALLED or ERROR because onInstallerResult may
                // already have cleared pendingSessionId.
                if (candidate != release
                        || (pendingSessionId != sessionId
                        && state.stage != Stage.INSTALLED
                        && state.stage != Stage.ERROR)) {
                    throw new IllegalStateException("Update changed");
                }
                // The committed file is no longer needed, so both the reference and the file go.
                downloadedFile = null;
                deleteQuietly(file);
                // Advances only from PREPARING_INSTALL, so a later INSTALLER_OPENED or result
                // stage that already arrived is kept.
                if (state.stage == Stage.PREPARING_INSTALL) {
                    publishLocked(new State(Stage.AWAITING_CONFIRMATION, release, true));
                }
            }
        } catch (Exception failure) {
            ErrorReporting.record(SafeError.Operation.update_install,
                    SafeError.Protocol.unknown, failure);
            // The file is deleted, so after this ERROR a new check and download are needed before
            // installing.
            deleteQuietly(file);
            synchronized (this) {
                downloadedFile = null;
                clearPendingSessionLocked();
            }
            fail();
        }
    }

    /**
     * Stores the session details with the synchronous commit() before setting the field, so the
     * session is known after a restart. It rejects the id if candidate changed or the stage left
     * PREPARING_INSTALL.
     */
    private synchronized void bindPendingSession(
            ApkUpdateVerifier.VerifiedRelease release,
            int sessionId
    ) throws IOException {
        if (sessionId < 0 || candidate != release || state.stage != Stage.PREPARING_INSTALL) {
            throw new IOException("APK installer session rejected");
        }
        boolean stored = schedulePreferences.edit()
                .putInt(PENDING_SESSION_ID, sessionId)
                .putLong(PENDING_VERSION_CODE, release.versionCode)
                .putString(PENDING_VERSION_NAME, release.versionName)
                .putLong(PENDING_APK_SIZE, release.apkSize)
                .commit();
        if (!stored) throw new IOException("APK installer session unavailable");
        pendingSessionId = sessionId;
    }

    /**
     * Runs in the constructor before any worker task. A pending version that is already installed,
     * or an incomplete record, gives IDLE. Otherwise the platform session decides: WAIT resumes
     * AWAITING_CONFIRMATION with the stored details, ABANDON abandons the session, and every other
     * action clears the record. A platform error gives ERROR.
     */
    private void restorePendingSession() {
        int sessionId = schedulePreferences.getInt(PENDING_SESSION_ID, -1);
        long versionCode = schedulePreferences.getLong(PENDING_VERSION_CODE, 0L);
        String versionName = schedulePreferences.getString(PENDING_VERSION_NAME, null);
        long apkSize = schedulePreferences.getLong(PENDING_APK_SIZE, 0L);
        if (InstallRecovery.alreadyInstalled(versionCode, BuildConfig.VERSION_CODE)) {
            clearPendingSessionLocked();
            state = new State(Stage.IDLE, null, false);
            return;
        }
        if (sessionId < 0 || versionCode <= 0L || versionName == null || apkSize <= 0L) {
            clearPendingSessionLocked();
            state = new State(Stage.IDLE, null, false);
            return;
        }
        try {
            PackageInstaller installer = context.getPackageManager().getPackageInstaller();
            PackageInstaller.SessionInfo session = installer.getSessionInfo(sessionId);
            // Owned only when both the installer package and the app package of the session are
            // this app.
            boolean owned = session != null
                    && context.getPackageName().equals(session.getInstallerPackageName())
                    && context.getPackageName().equals(session.getAppPackageName());
            InstallRecovery.Action action = InstallRecovery.decide(
                    session != null, owned, session != null && session.isSealed());
            if (action != InstallRecovery.Action.WAIT) {
                if (action == InstallRecovery.Action.ABANDON) {
                    installer.abandonSession(sessionId);
                }
                clearPendingSessionLocked();
                state = new State(Stage.IDLE, null, false);
                return;
            }
        } catch (RuntimeException unavailable) {
            clearPendingSessionLocked();
            state = new State(Stage.ERROR, null, false);
            return;
        }
        pendingSessionId = sessionId;
        state = new State(
                Stage.AWAITING_CONFIRMATION, versionCode, versionName, apkSize, true);
    }

    /**
     * Clears the field and the stored record; apply() writes asynchronously, unlike the commit()
     * in bindPendingSession.
     */
    private void clearPendingSessionLocked() {
        pendingSessionId = -1;
        schedulePreferences.edit()
                .remove(PENDING_SESSION_ID)
                .remove(PENDING_VERSION_CODE)
                .remove(PENDING_VERSION_NAME)
                .remove(PENDING_APK_SIZE)
                .apply();
    }

    private boolean configured() {
        // Both the base URL and the signing key must be non-empty, or checkIfDue and the startup
        // check do nothing and doCheck fails.
        return !UPDATE_BASE_URL.isEmpty()
                && !UPDATE_SIGNING_PUBLIC_KEY_DER_BASE64.isEmpty();
    }

    private ApkUpdateTransport transport() {
        return new ApkUpdateTransport(URI.create(UPDATE_BASE_URL));
    }

    /**
     * The no-backup files directory keeps downloaded APKs out of backups. The directory is
     * rejected if its canonical parent differs or it is a symbolic link.
     */
    private File privateUpdateDirectory() throws Exception {
        File directory = new File(context.getNoBackupFilesDir(), "apk-updates");
        if (!directory.isDirectory() && !directory.mkdirs()) {
            throw new IllegalStateException("Update cache unavailable");
        }
        if (!directory.getCanonicalFile().getParentFile().equals(
                context.getNoBackupFilesDir().getCanonicalFile())
                || Files.isSymbolicLink(directory.toPath())) {
            throw new IllegalStateException("Update cache unavailable");
        }
        return directory;
    }

    /**
     * Runs on the worker after construction. It cleans the cache directory, then starts an
     * automatic check if the state is still IDLE, without consulting the schedule.
     */
    private void queueStartupCacheRecovery() {
        worker.execute(() -> {
            ApkCacheRecovery.cleanup(context.getCacheDir(), null);
            synchronized (this) {
                if (state.stage == Stage.IDLE && configured()) {
                    startCheckLocked(false);
                }
            }
        });
    }

    /**
     * Deletes only names made of 64 lowercase hex digits plus ".part", skipping the active file
     * and symbolic links. The scan stops after MAX_SCANNED_ENTRIES entries, which bounds the work
     * in a large directory.
     */
    private static void pruneOtherPartials(File directory, File active) throws IOException {
        try (DirectoryStream<Path> stream = Files.newDirectoryStream(directory.toPath())) {
            int scanned = 0;
            for (Path entry : stream) {
                if (++scanned > ApkCacheRecovery.MAX_SCANNED_ENTRIES) return;
                String name = entry.getFileName().toString();
                if (!name.matches("[a-f0-9]{64}\\.part")
                        || entry.toFile().equals(active)
                        || Files.isSymbolicLink(entry)) continue;
                Files.deleteIfExists(entry);
            }
        }
    }

    private synchronized void fail() {
        // Keeps candidate and userInitiated so the UI can still show which release failed.
        publishLocked(new State(Stage.ERROR, candidate, state.userInitiated));
    }

    /**
     * If the worker rejects the task, the stage becomes ERROR instead of staying busy.
     */
    private void execute(Runnable runnable) {
        try {
            worker.execute(runnable);
        } catch (RejectedExecutionException closed) {
            fail();
        }
    }

    /**
     * The state changes at once, while delivery is posted. The identity check drops a post
     * superseded by a newer state, so listeners can skip intermediate stages: AVAILABLE followed
     * at once by DOWNLOADING in doCheck delivers only DOWNLOADING.
     */
    private void publishLocked(State next) {
        state = next;
        mainHandler.post(() -> {
            if (state != next) return;
            for (Listener listener : listeners) {
                listener.onApkUpdateStateChanged(next);
            }
        });
    }

    private void clearDownloadedFile() {
        deleteQuietly(downloadedFile);
        downloadedFile = null;
    }

    private static void deleteQuietly(File file) {
        if (file != null && file.isFile()) file.delete();
    }

    /**
     * Unix seconds, the unit of the stored check time and of release.expiresAt.
     */
    private static long now() {
        return System.currentTimeMillis() / 1_000L;
    }

    private static final String AUDIENCE = "torsanex-android-pilot";
    private static final String UPDATE_BASE_URL = BuildConfig.ENROLLMENT_URL;
    private static final String UPDATE_SIGNING_PUBLIC_KEY_DER_BASE64 =
            BuildConfig.ENROLLMENT_SIGNING_SPKI;
    /**
     * File name and keys of the preferences holding schedule and pending-session data.
     */
    private static final String SCHEDULE_PREFERENCES = "nordval-apk-update-v1";
    private static final String LAST_CHECK_SECONDS = "last-check-seconds";
    private static final String CHECK_FAILURES = "check-failures";
    private static final String PENDING_SESSION_ID = "pending-session-id";
    private static final String PENDING_VERSION_CODE = "pending-version-code";
    private static final String PENDING_VERSION_NAME = "pending-version-name";
    private static final String PENDING_APK_SIZE = "pending-apk-size";
}
