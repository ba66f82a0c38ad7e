package com.torsanex.app.diagnostics;

import java.util.Objects;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;

/** Stores at most one crash and always forwards to the immediately previous handler. */
public final class SafeCrashHandler implements Thread.UncaughtExceptionHandler {
    private final Thread.UncaughtExceptionHandler previous;
    private final Consumer<Throwable> capture;
    private final AtomicBoolean writing = new AtomicBoolean();

    public SafeCrashHandler(Thread.UncaughtExceptionHandler previous, Consumer<Throwable> capture) {
        this.previous = Objects.requireNonNull(previous);
        this.capture = capture;
    }

    @Override public void uncaughtException(Thread thread, Throwable error) {
        try {
            // Only the first crash this instance sees is captured, even when crashes are
            // concurrent. The flag never clears, so later crashes are only forwarded.
            if (writing.compareAndSet(false, true)) capture.accept(error);
        } catch (Throwable handlerError) {
            // Crash persistence must never create a new failure or prevent the platform handler.
        } finally {
            // Reached on every path, also when capture is null or throws.
            previous.uncaughtException(thread, error);
        }
    }
}
