package com.torsanex.app.enrollment;

import android.content.Context;

import com.torsanex.app.BuildConfig;
import com.torsanex.app.transport.nativecore.NativeVpnService;

import java.io.File;
import java.net.URI;
import java.nio.file.Files;
import java.util.Base64;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

/** Keeps the signed routing catalogue fresh and hands a newer one to the running core. */
public final class RoutingCatalogSync {
    /** One daemon thread runs every refresh and never keeps the process alive. */
    private static final ScheduledExecutorService WORKER =
            Executors.newSingleThreadScheduledExecutor(r -> {
                Thread thread = new Thread(r, "routing-catalog-sync");
                thread.setDaemon(true);
                return thread;
            });
    private static final AtomicBoolean SCHEDULED = new AtomicBoolean();

    private RoutingCatalogSync() {}

    public static void schedule(Context context) {
        // Only the first call starts the periodic job; later calls return at once.
        if (!SCHEDULED.compareAndSet(false, true)) return;
        Context application = context.getApplicationContext();
        // First run after 2 seconds, then an hour after each run ends; exceptions are swallowed
        // because one escaping would cancel all later runs.
        WORKER.scheduleWithFixedDelay(() -> {
            try { refresh(application); } catch (Exception ignored) { }
        }, 2, 3600, TimeUnit.SECONDS);
    }

    /** The stored catalogue while it is still usable, otherwise null. */
    public static RoutingCatalogVerifier.Verified current(Context context) {
        try {
            return store(context).current(System.currentTimeMillis() / 1000);
        } catch (Exception unreadable) {
            // An unreadable store counts as none, so the core runs in full mode.
            return null;
        }
    }

    /** One fetch; every attempt is kept in the journal, and a new catalogue reaches the core. */
    public static synchronized RoutingCatalogUpdater.Outcome refresh(Context context)
            throws Exception {
        RoutingCatalogStore store = store(context);
        long previous = store.highestVersion();
        RoutingCatalogUpdater.Outcome outcome = new RoutingCatalogUpdater(store,
                new RoutingCatalogTransport(URI.create(BuildConfig.ENROLLMENT_URL))::fetch,
                () -> System.currentTimeMillis() / 1000).refresh();
        long now = System.currentTimeMillis() / 1000;
        if (outcome == RoutingCatalogUpdater.Outcome.DOWNLOADED) {
            RoutingCatalogVerifier.Verified catalog = store.current(now);
            if (catalog != null) NativeVpnService.updateRouting(catalog);
        }
        File file = new File(directory(context), "routing-journal-v1.txt");
        RoutingUpdateJournal journal = file.isFile()
                ? RoutingUpdateJournal.decode(Files.readAllBytes(file.toPath()), now)
                : new RoutingUpdateJournal();
        journal.add(now, previous, store.highestVersion(), outcome);
        Files.write(file.toPath(), journal.encode());
        return outcome;
    }

    private static RoutingCatalogStore store(Context context) throws Exception {
        return new RoutingCatalogStore(directory(context), new RoutingCatalogVerifier(
                Base64.getDecoder().decode(BuildConfig.ENROLLMENT_SIGNING_SPKI),
                "torsanex-android-pilot"));
    }

    private static File directory(Context context) {
        return new File(context.getNoBackupFilesDir(), "routing");
    }
}
