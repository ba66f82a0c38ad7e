/*
 * Supervises one external child process started from a config file. `start` launches it through
 * the injected factory and drains its output on a daemon thread. It then watches the process for a
 * bounded time, so an early exit becomes a failure. `stop` asks for a graceful exit, escalates to
 * a forced kill, and throws if the process outlives both waits. The child and its drainer are
 * shared state that `releaseDeadChild` clears together, and only once the process is dead. `start`
 * and `stop` are synchronized, while `hasLiveProcess` reads the volatile child without the lock.
 */
package com.torsanex.app.transport.naive;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Objects;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

public final class NaiveProcessLifecycle implements AutoCloseable {
    /**
     * Size of the scratch buffer the drain thread reads into; it is zeroed after every read.
     */
    private static final int DISCARD_BUFFER_BYTES = 4_096;
    /**
     * Upper bound for all four timeouts, so no single wait in this class can exceed ten seconds.
     */
    private static final int MAX_TIMEOUT_MILLIS = 10_000;

    /**
     * Both values mean the process was alive when start returned; neither means it is ready, so
     * callers must check readiness themselves.
     */
    public enum StartResult {
        PROCESS_ALIVE_NOT_READY,
        ALREADY_RUNNING_NOT_READY
    }

    /**
     * Narrow view of a process, so a fake can stand in for `java.lang.Process`; `JavaChildProcess`
     * is the real adapter.
     */
    public interface ChildProcess {
        InputStream output();
        boolean isAlive();
        boolean waitFor(long timeoutMillis) throws InterruptedException;
        void destroy();
        void destroyForcibly();
    }

    public interface ChildProcessFactory {
        ChildProcess start(File configFile) throws IOException;
    }

    private final ChildProcessFactory factory;
    private final Consumer<NaiveOutputDiagnostics.Code> diagnostics;
    private final long startupObservationMillis;
    private final long gracefulStopMillis;
    private final long forcedStopMillis;
    private final long discardJoinMillis;

    /**
     * Volatile so `hasLiveProcess` can read it without the monitor; it is written only from
     * synchronized paths.
     */
    private volatile ChildProcess child;
    /**
     * Set and cleared together with child, so a released child never leaves its drain thread or
     * pipe behind.
     */
    private OutputDiscarder outputDiscarder;

    public NaiveProcessLifecycle(ChildProcessFactory factory,
                                 long startupObservationMillis,
                                 long gracefulStopMillis,
                                 long forcedStopMillis,
                                 long discardJoinMillis) {
        // The default diagnostics consumer ignores every code.
        this(factory, startupObservationMillis, gracefulStopMillis, forcedStopMillis, discardJoinMillis,
                ignored -> {});
    }

    public NaiveProcessLifecycle(ChildProcessFactory factory,
                                 long startupObservationMillis,
                                 long gracefulStopMillis,
                                 long forcedStopMillis,
                                 long discardJoinMillis,
                                 Consumer<NaiveOutputDiagnostics.Code> diagnostics) {
        this.factory = Objects.requireNonNull(factory, "factory");
        this.diagnostics = Objects.requireNonNull(diagnostics, "diagnostics");
        // Each timeout must lie in 1 to 10,000 ms; for example, 0 or 10,001 throws
        // `IllegalArgumentException` before any field is usable.
        this.startupObservationMillis = requireBoundedTimeout(startupObservationMillis,
                "startup observation");
        this.gracefulStopMillis = requireBoundedTimeout(gracefulStopMillis, "graceful stop");
        this.forcedStopMillis = requireBoundedTimeout(forcedStopMillis, "forced stop");
        this.discardJoinMillis = requireBoundedTimeout(discardJoinMillis, "discard join");
    }

    public synchronized StartResult start(File privateConfigFile)
            throws IOException, InterruptedException {
        Objects.requireNonNull(privateConfigFile, "privateConfigFile");

        ChildProcess current = child;
        // A live child is left untouched and no second process is launched.
        if (current != null && current.isAlive()) {
            return StartResult.ALREADY_RUNNING_NOT_READY;
        }
        // A previous child that has already exited is released first, so its pipe is closed and
        // its thread joined before the fields are overwritten.
        releaseDeadChild();

        ChildProcess launched = factory.start(privateConfigFile);
        // A result without an output stream cannot be drained, so any launched process is killed
        // rather than left running untracked.
        if (launched == null || launched.output() == null) {
            if (launched != null) {
                launched.destroyForcibly();
            }
            throw new IOException("Naive process factory returned an invalid process");
        }

        // Published before the observation wait, so `hasLiveProcess` sees the child during that
        // window.
        child = launched;
        // Draining starts before the wait, so output produced during startup is consumed instead
        // of sitting in the pipe.
        outputDiscarder = new OutputDiscarder(launched.output(), diagnostics);
        outputDiscarder.start();
        try {
            // True means the process exited inside the window; with a 250 ms window, a process
            // that dies after 100 ms makes start throw.
            boolean exited = launched.waitFor(startupObservationMillis);
            if (exited || !launched.isAlive()) {
                releaseDeadChild();
                throw new IOException("Naive process exited during startup observation");
            }
            return StartResult.PROCESS_ALIVE_NOT_READY;
        } catch (InterruptedException interrupted) {
            // An interrupt during observation kills the new child; the interrupt is then rethrown
            // with the thread's flag set again.
            forceAfterInterrupted(launched, interrupted);
            throw interrupted;
        }
    }

    /**
     * Lock-free, so it answers promptly even while start or stop holds the monitor during a wait.
     */
    public boolean hasLiveProcess() {
        ChildProcess observed = child;
        return observed != null && observed.isAlive();
    }

    public synchronized void stop() throws IOException, InterruptedException {
        ChildProcess target = child;
        // Nothing is tracked, so repeated stop or close calls return at once.
        if (target == null) {
            return;
        }
        try {
            if (target.isAlive()) {
                // Graceful first; the forced kill runs only if the process survives the graceful
                // wait. The worst case is `gracefulStopMillis` plus `forcedStopMillis`, e.g. 1,500
                // + 1,000 ms.
                target.destroy();
                boolean exited = target.waitFor(gracefulStopMillis);
                if (!exited && target.isAlive()) {
                    target.destroyForcibly();
                    exited = target.waitFor(forcedStopMillis);
                }
                // A survivor stays tracked with its drainer, so a later stop can try again.
                if (!exited && target.isAlive()) {
                    throw new IOException("Naive process did not terminate within bounded cleanup");
                }
            }
            // Also reached for a child that had already exited, which releases its drainer.
            releaseDeadChild();
        } catch (InterruptedException interrupted) {
            forceAfterInterrupted(target, interrupted);
            throw interrupted;
        }
    }

    @Override
    public void close() throws IOException {
        try {
            stop();
        } catch (InterruptedException interrupted) {
            Thread.currentThread().interrupt();
            throw new IOException("interrupted while stopping Naive process", interrupted);
        }
    }

    /**
     * A second interrupt during the bounded wait is attached to the first as suppressed. The child
     * is released only if it actually died. The flag is set at the end because catching the first
     * interrupt cleared it.
     */
    private void forceAfterInterrupted(ChildProcess target, InterruptedException interrupted) {
        target.destroyForcibly();
        try {
            target.waitFor(forcedStopMillis);
        } catch (InterruptedException secondInterrupt) {
            interrupted.addSuppressed(secondInterrupt);
        }
        if (!target.isAlive()) {
            releaseDeadChild();
        }
        Thread.currentThread().interrupt();
    }

    /**
     * No-op while the child is absent or alive. Fields are cleared before `closeAndJoin`, so the
     * state is reset even if the join times out.
     */
    private void releaseDeadChild() {
        if (child == null || child.isAlive()) {
            return;
        }
        OutputDiscarder discarder = outputDiscarder;
        child = null;
        outputDiscarder = null;
        if (discarder != null) {
            discarder.closeAndJoin(discardJoinMillis);
        }
    }

    private static long requireBoundedTimeout(long value, String name) {
        if (value < 1 || value > MAX_TIMEOUT_MILLIS) {
            throw new IllegalArgumentException(name + " timeout must be between 1 and "
                    + MAX_TIMEOUT_MILLIS + " ms");
        }
        return value;
    }

    /**
     * Reads and discards the child's output so the pipe keeps moving, feeding each chunk to
     * diagnostics.
     */
    private static final class OutputDiscarder implements Runnable {
        private final InputStream input;
        private final NaiveOutputDiagnostics diagnostics;
        private final Thread thread;

        private OutputDiscarder(InputStream input,
                                Consumer<NaiveOutputDiagnostics.Code> reporter) {
            this.input = input;
            // A fresh `NaiveOutputDiagnostics` is built for each launched process around the
            // shared reporter.
            this.diagnostics = new NaiveOutputDiagnostics(reporter);
            this.thread = new Thread(this, "naive-output-discard");
            // Daemon, so a read still blocked after a timed-out join does not keep the JVM
            // running.
            this.thread.setDaemon(true);
        }

        private void start() {
            thread.start();
        }

        @Override
        public void run() {
            byte[] buffer = new byte[DISCARD_BUFFER_BYTES];
            try {
                int count;
                // Each chunk goes to diagnostics with its byte count and is then zeroed; the loop
                // ends at end of stream.
                while ((count = input.read(buffer)) != -1) {
                    diagnostics.accept(buffer, count);
                    Arrays.fill(buffer, (byte) 0);
                }
            } catch (IOException expectedWhenClosed) {
                // Expected once the pipe has been closed.
            } finally {
                // Runs on both end of stream and a closed pipe, so the buffer is cleared and `end`
                // is reported once per run.
                Arrays.fill(buffer, (byte) 0);
                diagnostics.end();
            }
        }

        private void closeAndJoin(long timeoutMillis) {
            try {
                // Closing the stream is what ends a read blocked in run; the join below then waits
                // at most `timeoutMillis`.
                input.close();
            } catch (IOException ignored) {
                // Closing the pipe is best effort.
            }
            try {
                thread.join(timeoutMillis);
            } catch (InterruptedException interrupted) {
                // The interrupt is restored rather than thrown, because callers of this method do
                // not declare it.
                Thread.currentThread().interrupt();
            }
        }
    }

    /**
     * Forwards each call to `java.lang.Process`; output is the process's standard output stream.
     */
    static final class JavaChildProcess implements ChildProcess {
        private final Process process;

        JavaChildProcess(Process process) {
            this.process = process;
        }

        @Override
        public InputStream output() {
            return process.getInputStream();
        }

        @Override
        public boolean isAlive() {
            return process.isAlive();
        }

        @Override
        public boolean waitFor(long timeoutMillis) throws InterruptedException {
            return process.waitFor(timeoutMillis, TimeUnit.MILLISECONDS);
        }

        @Override
        public void destroy() {
            process.destroy();
        }

        @Override
        public void destroyForcibly() {
            process.destroyForcibly();
        }
    }
}
