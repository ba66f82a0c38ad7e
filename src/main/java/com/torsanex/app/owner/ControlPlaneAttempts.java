/*
 * Tries a caller-supplied fetch on up to four routes in list order and returns the first body that
 * arrives without an IOException. An interrupt of the calling thread stops the loop, and any other
 * failure moves on to the next route.
 */
package com.torsanex.app.owner;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.util.List;

/** Tries each route in order and returns the first successful fetch. */
public final class ControlPlaneAttempts {
    public interface Fetch<T> { byte[] fetch(T route) throws IOException; }
    private ControlPlaneAttempts() {}
    public static <T> byte[] fetch(List<T> routes, Fetch<T> fetch) throws IOException {
        // Null, empty or over-four route lists fail before any attempt.
        if (routes == null || routes.isEmpty() || routes.size() > 4) throw new IOException("control routes unavailable");
        for (T route : routes) {
            if (Thread.currentThread().isInterrupted()) throw new InterruptedIOException("control fetch cancelled");
            // An InterruptedIOException without the interrupt flag, such as a socket timeout,
            // counts as an ordinary route failure.
            try { return fetch.fetch(route); } catch (InterruptedIOException cancelled) { if (Thread.currentThread().isInterrupted()) throw cancelled; } catch (IOException ignored) {}
        }
        throw new IOException("control routes unavailable");
    }
}
