package com.torsanex.app.enrollment;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.List;

/** Tries each control-plane route in order and returns the first verified lease envelope. */
public final class NaiveProfileAttempts {
    private NaiveProfileAttempts() {}

    public static <T> byte[] request(List<T> routes, ClientFactory<T> factory,
            long minimumVersion) throws IOException, GeneralSecurityException {
        if (routes == null || routes.isEmpty() || routes.size() > 4 || factory == null)
            throw new IllegalArgumentException("naive routes rejected");
        for (T route : new ArrayList<>(routes)) {
            if (Thread.currentThread().isInterrupted())
                throw new InterruptedIOException("naive request cancelled");
            try {
                return factory.create(route).request(minimumVersion);
            } catch (IOException e) {
                // An unreachable route moves on to the next; a refused lease ends the request.
                if (Thread.currentThread().isInterrupted()) throw e;
            }
        }
        throw new IOException("naive routes unavailable");
    }

    public interface ClientFactory<T> { NaiveProfileClient create(T route) throws IOException; }
}
