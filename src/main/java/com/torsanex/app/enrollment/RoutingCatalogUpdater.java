/*
 * Runs one download-and-store attempt per refresh call and maps each way it can end to an Outcome,
 * with no retry. The fetched envelope and one clock reading go to the store, whose UPDATED result
 * becomes DOWNLOADED and any other result UNCHANGED. Fetch failures, rejected content and storage
 * errors each map to their own outcome instead of propagating.
 */
package com.torsanex.app.enrollment;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.util.function.LongSupplier;

/**
 * Single-attempt, fail-closed updater for the shared signed routing channel.
 */
public final class RoutingCatalogUpdater {
    public enum Outcome { DOWNLOADED, UNCHANGED, UNAVAILABLE, REJECTED, STORAGE_FAILURE }

    /** Returns a bounded, untrusted signed routing envelope. */
    public interface Fetcher {
        byte[] fetch() throws IOException;
    }

    private final RoutingCatalogStore store;
    private final Fetcher fetcher;
    private final LongSupplier clock;

    public RoutingCatalogUpdater(RoutingCatalogStore store, Fetcher fetcher,
            LongSupplier clock) {
        if (store == null || fetcher == null || clock == null)
            throw new IllegalArgumentException("routing updater unavailable");
        this.store = store;
        this.fetcher = fetcher;
        this.clock = clock;
    }

    /**
     * Synchronized, so concurrent calls on one updater run one after another.
     */
    public synchronized Outcome refresh() {
        byte[] envelope;
        try {
            envelope = fetcher.fetch();
        } catch (IOException error) {
            return Outcome.UNAVAILABLE;
        }
        // isInterrupted leaves the flag set, so the caller still sees the interruption after this
        // early return.
        if (Thread.currentThread().isInterrupted()) return Outcome.UNAVAILABLE;
        try {
            return store.accept(envelope, clock.getAsLong()) == RoutingCatalogStore.Result.UPDATED
                    ? Outcome.DOWNLOADED : Outcome.UNCHANGED;
        } catch (GeneralSecurityException | IllegalArgumentException rejected) {
            return Outcome.REJECTED;
        } catch (IOException storageFailure) {
            return Outcome.STORAGE_FAILURE;
        }
    }
}
