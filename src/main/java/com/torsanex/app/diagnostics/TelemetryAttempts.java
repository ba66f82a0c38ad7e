/*
 * Tries each route in list order, creates a client for it and returns the first acknowledgement.
 * An IOException moves on to the next route unless the thread is interrupted, and any other
 * exception propagates at once.
 */
package com.torsanex.app.diagnostics;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** Applies the fixed cancellable fallback order without catching caller or control-thread cancellation. */
public final class TelemetryAttempts {
    private TelemetryAttempts() { }

    public static <T> TelemetryClient.Ack send(List<T> routes, ClientFactory<T> factory, String batchId,
            List<Map<String, Object>> events) throws IOException, GeneralSecurityException {
        if (routes == null || routes.isEmpty() || routes.size() > 4 || factory == null)
            throw new IllegalArgumentException("diagnostic routes rejected");
        // Iterates over a copy, so changes to the caller's list during the attempts are not seen.
        for (T route : new ArrayList<>(routes)) {
            if (Thread.currentThread().isInterrupted()) throw new InterruptedIOException("diagnostic upload cancelled");
            try {
                TelemetryClient client = factory.create(route);
                return client.send(batchId, events);
            } catch (IOException e) {
                // A failure that coincides with cancellation is rethrown instead of falling
                // through to the next route.
                if (Thread.currentThread().isInterrupted()) throw e;
            }
        }
        // Reached only when every route failed with an IOException and no interrupt was seen.
        throw new IOException("diagnostic routes unavailable");
    }

    public interface ClientFactory<T> { TelemetryClient create(T route) throws IOException; }
}
