/*
 * Accepts connections on a loopback port chosen at open time and relays each one, byte for byte in
 * both directions, to the mapping's pinned IPv4 and endpoint port through the supplied connector.
 * A dedicated accept thread limits live connections with a semaphore, registers a RelaySession,
 * and hands it to a fixed pool with two threads per connection. The session's thread runs peer
 * checks, outbound setup and the inbound-to-outbound pump, while a second pool task runs the
 * reverse pump. A listener failure or exhausted capacity is recorded once as the terminal failure
 * and stops everything. close() then waits, within one shutdown deadline, for the accept thread,
 * the pool and every session to end.
 */
package com.torsanex.app.transport.naive;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.util.Arrays;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.Semaphore;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Bounded loopback bridge from the fixed {@link NaiveLoopbackMapping} to one exact
 * real endpoint. The relay never chooses a different upstream: every accepted socket
 * must pass the supplied peer guard and the connector receives only the pinned IPv4.
 */
public final class NaiveTcpMappingRelay implements AutoCloseable {
    /**
     * These defaults are used by the public open and must fall inside the MAX bounds and minimums
     * that open checks.
     */
    private static final int DEFAULT_MAX_CONNECTIONS = 8;
    private static final int DEFAULT_BUFFER_BYTES = 8 * 1024;
    private static final int DEFAULT_CONNECT_TIMEOUT_MILLIS = 5_000;
    private static final int DEFAULT_READ_TIMEOUT_MILLIS = 1_000;
    private static final int DEFAULT_SHUTDOWN_TIMEOUT_MILLIS = 5_000;
    static final int MAX_CONNECTIONS = 16;
    static final int MAX_BUFFER_BYTES = 64 * 1024;
    static final int MAX_TIMEOUT_MILLIS = 10_000;
    /**
     * This is how many OS-chosen ports bindLoopback inspects before giving up.
     */
    private static final int PORT_BIND_ATTEMPTS = 4;

    /**
     * Runs on a worker thread for each accepted socket before any outbound socket is created;
     * throwing ends only that session.
     */
    public interface PeerGuard {
        void requireAllowed(Socket peer) throws IOException;
    }

    /**
     * The socket must be left connected and open; the session checks this after the call and drops
     * the session otherwise.
     */
    public interface OutboundConnector {
        void connect(
                Socket outbound,
                String pinnedIpv4,
                int port,
                int connectTimeoutMillis,
                int readTimeoutMillis)
                throws IOException;
    }

    /**
     * Supplies a fresh, unconnected outbound socket for each session; a null result ends that
     * session.
     */
    interface OutboundSocketFactory {
        Socket create() throws IOException;
    }

    /**
     * Daemon threads keep the pool from holding the JVM open, and the counter gives each thread a
     * distinct name.
     */
    private static final class RelayThreadFactory implements ThreadFactory {
        private final AtomicInteger sequence = new AtomicInteger();

        @Override
        public Thread newThread(Runnable runnable) {
            Thread thread =
                    new Thread(runnable, "naive-mapping-io-" + sequence.incrementAndGet());
            thread.setDaemon(true);
            return thread;
        }
    }

    private final ServerSocket listener;
    private final NaiveLoopbackMapping mapping;
    private final OutboundConnector connector;
    private final PeerGuard peerGuard;
    private final OutboundSocketFactory outboundSocketFactory;
    private final int bufferBytes;
    private final int connectTimeoutMillis;
    private final int readTimeoutMillis;
    private final int shutdownTimeoutMillis;
    /**
     * Holds one permit per live session; acceptLoop takes a permit and finishSession returns it
     * exactly once.
     */
    private final Semaphore connectionSlots;
    /**
     * A concurrent set, so requestStop and close can iterate it while sessions add and remove
     * themselves from other threads.
     */
    private final Set<RelaySession> sessions = ConcurrentHashMap.newKeySet();
    private final ThreadPoolExecutor workers;
    private final Thread acceptThread;
    /**
     * Set once and never cleared; the accept loop, session setup and both pumps poll it.
     */
    private final AtomicBoolean stopRequested = new AtomicBoolean();
    /**
     * Only the first failure is kept (compareAndSet from null).
     */
    private final AtomicReference<IOException> terminalFailure = new AtomicReference<>();
    /**
     * Read and written only inside the synchronized close.
     */
    private boolean closed;

    private NaiveTcpMappingRelay(
            ServerSocket listener,
            NaiveLoopbackMapping mapping,
            OutboundConnector connector,
            PeerGuard peerGuard,
            OutboundSocketFactory outboundSocketFactory,
            int maxConnections,
            int bufferBytes,
            int connectTimeoutMillis,
            int readTimeoutMillis,
            int shutdownTimeoutMillis) {
        this.listener = listener;
        this.mapping = mapping;
        this.connector = connector;
        this.peerGuard = peerGuard;
        this.outboundSocketFactory = outboundSocketFactory;
        this.bufferBytes = bufferBytes;
        this.connectTimeoutMillis = connectTimeoutMillis;
        this.readTimeoutMillis = readTimeoutMillis;
        this.shutdownTimeoutMillis = shutdownTimeoutMillis;
        this.connectionSlots = new Semaphore(maxConnections);
        // Two workers per connection: one runs the session and the forward pump, the other runs
        // the reverse pump. The queue holds the same number of tasks, so briefly waiting work is
        // buffered, and anything beyond that is rejected by AbortPolicy. For example, 8
        // connections give 16 threads and 16 queue slots.
        int workerLimit = Math.multiplyExact(maxConnections, 2);
        this.workers = new ThreadPoolExecutor(
                workerLimit,
                workerLimit,
                30L,
                TimeUnit.SECONDS,
                new ArrayBlockingQueue<>(workerLimit),
                new RelayThreadFactory(),
                new ThreadPoolExecutor.AbortPolicy());
        // Because the core size equals the maximum, idle threads would never exit without this;
        // now they exit after 30 s.
        workers.allowCoreThreadTimeOut(true);
        // The thread is started last, after every field is assigned, and it is already accepting
        // when open returns.
        acceptThread = new Thread(this::acceptLoop, "naive-mapping-accept");
        acceptThread.setDaemon(true);
        acceptThread.start();
    }

    /** Binds a loopback listener and starts accepting immediately. */
    public static NaiveTcpMappingRelay open(
            NaiveProfile profile, OutboundConnector connector, PeerGuard peerGuard)
            throws IOException {
        // The defaults are 8 connections, an 8 KiB buffer, a 5 s connect timeout, a 1 s read
        // timeout and a 5 s shutdown timeout.
        return open(
                profile,
                connector,
                peerGuard,
                DEFAULT_MAX_CONNECTIONS,
                DEFAULT_BUFFER_BYTES,
                DEFAULT_CONNECT_TIMEOUT_MILLIS,
                DEFAULT_READ_TIMEOUT_MILLIS,
                DEFAULT_SHUTDOWN_TIMEOUT_MILLIS);
    }

    static NaiveTcpMappingRelay open(
            NaiveProfile profile,
            OutboundConnector connector,
            PeerGuard peerGuard,
            int maxConnections,
            int bufferBytes,
            int connectTimeoutMillis,
            int readTimeoutMillis,
            int shutdownTimeoutMillis)
            throws IOException {
        return open(
                profile,
                connector,
                peerGuard,
                maxConnections,
                bufferBytes,
                connectTimeoutMillis,
                readTimeoutMillis,
                shutdownTimeoutMillis,
                Socket::new);
    }

    static NaiveTcpMappingRelay open(
            NaiveProfile profile,
            OutboundConnector connector,
            PeerGuard peerGuard,
            int maxConnections,
            int bufferBytes,
            int connectTimeoutMillis,
            int readTimeoutMillis,
            int shutdownTimeoutMillis,
            OutboundSocketFactory outboundSocketFactory)
            throws IOException {
        Objects.requireNonNull(profile, "profile");
        Objects.requireNonNull(connector, "connector");
        Objects.requireNonNull(peerGuard, "peerGuard");
        Objects.requireNonNull(outboundSocketFactory, "outboundSocketFactory");
        profile.requireOpen();
        requireRange(maxConnections, 1, MAX_CONNECTIONS, "max connections");
        requireRange(bufferBytes, 1024, MAX_BUFFER_BYTES, "relay buffer");
        requireRange(connectTimeoutMillis, 1, MAX_TIMEOUT_MILLIS, "connect timeout");
        requireRange(readTimeoutMillis, 1, MAX_TIMEOUT_MILLIS, "read timeout");
        requireRange(shutdownTimeoutMillis, 1, MAX_TIMEOUT_MILLIS, "shutdown timeout");
        // The connector is only ever given this literal address, so without it there is nothing to
        // relay to.
        if (profile.pinnedIpv4() == null) {
            throw new IllegalArgumentException("pinned IPv4 is required for this mapping slice");
        }

        // The local SOCKS port is excluded so the relay never takes that port, and the backlog
        // equals the connection limit.
        ServerSocket bound = bindLoopback(profile.localSocksPort(), maxConnections);
        try {
            // The mapping is built from the port actually bound. If this or the constructor throws
            // a RuntimeException, the listener is closed before rethrowing so the port is not
            // held.
            NaiveLoopbackMapping mapping =
                    NaiveLoopbackMapping.fromBoundRelay(profile, bound.getLocalPort());
            return new NaiveTcpMappingRelay(
                    bound,
                    mapping,
                    connector,
                    peerGuard,
                    outboundSocketFactory,
                    maxConnections,
                    bufferBytes,
                    connectTimeoutMillis,
                    readTimeoutMillis,
                    shutdownTimeoutMillis);
        } catch (RuntimeException startupFailure) {
            closeQuietly(bound);
            throw startupFailure;
        }
    }

    public NaiveLoopbackMapping mapping() {
        return mapping;
    }

    public boolean isRunning() {
        // Becomes false after close or stop, after a terminal failure, or once the accept thread
        // has ended.
        return !stopRequested.get() && terminalFailure.get() == null && acceptThread.isAlive();
    }

    /**
     * Counts registered sessions, including ones still in peer checks or outbound setup.
     */
    int activeConnectionCount() {
        return sessions.size();
    }

    IOException terminalFailure() {
        return terminalFailure.get();
    }

    @Override
    public synchronized void close() throws IOException {
        if (closed) {
            return;
        }
        requestStop();
        long deadline = System.nanoTime()
                + TimeUnit.MILLISECONDS.toNanos(shutdownTimeoutMillis);
        try {
            // A thread joining itself would just wait out the whole timeout.
            if (Thread.currentThread() != acceptThread) {
                acceptThread.join(remainingMillis(deadline));
            }
            boolean terminated =
                    workers.awaitTermination(remainingMillis(deadline), TimeUnit.MILLISECONDS);
            // Any session still registered after the pool wait has its sockets closed here, but it
            // still counts against a clean stop in the check below.
            for (RelaySession session : sessions) {
                session.closeSockets();
            }
            if (acceptThread.isAlive() || !terminated || !sessions.isEmpty()) {
                throw new IOException("Naive mapping relay did not stop within bounded cleanup");
            }
            closed = true;
        } catch (InterruptedException interrupted) {
            requestStop();
            Thread.currentThread().interrupt();
            throw new IOException("interrupted while stopping Naive mapping relay", interrupted);
        }
    }

    private void acceptLoop() {
        while (!stopRequested.get()) {
            try {
                Socket inbound = listener.accept();
                // A stop can land while accept is returning a socket; that socket is closed
                // instead of relayed.
                if (stopRequested.get()) {
                    closeQuietly(inbound);
                    return;
                }
                // Connections over the limit are closed at once rather than queued, and the loop
                // keeps accepting.
                if (!connectionSlots.tryAcquire()) {
                    closeQuietly(inbound);
                    continue;
                }

                RelaySession session = new RelaySession(inbound);
                // The session is registered before it is submitted, so requestStop can close its
                // socket even while it waits in the queue.
                sessions.add(session);
                try {
                    workers.execute(session);
                } catch (RejectedExecutionException rejected) {
                    // The slot is returned and the session unregistered. Outside a stop, a
                    // rejection is treated as fatal because the pool is sized for every permitted
                    // session.
                    session.finishWithoutPumps();
                    if (!stopRequested.get()) {
                        failRelay(new IOException(
                                "Naive mapping worker capacity was exhausted", rejected));
                    }
                }
            } catch (SocketException stopped) {
                if (!stopRequested.get()) {
                    failRelay(new IOException("Naive mapping listener failed", stopped));
                }
                return;
            } catch (IOException acceptFailure) {
                if (!stopRequested.get()) {
                    failRelay(new IOException("Naive mapping accept failed", acceptFailure));
                }
                return;
            }
        }
    }

    private void failRelay(IOException failure) {
        terminalFailure.compareAndSet(null, failure);
        requestStop();
    }

    /**
     * The flag is set first so every loop sees it. Closing the listener unblocks accept, closing
     * the sockets unblocks pump reads and writes, and shutdownNow interrupts the workers and drops
     * queued tasks.
     */
    private void requestStop() {
        stopRequested.set(true);
        closeQuietly(listener);
        for (RelaySession session : sessions) {
            session.closeSockets();
        }
        workers.shutdownNow();
    }

    /**
     * A session owns one inbound socket and at most one outbound socket. Either pump, a setup
     * failure, or a stop may close both sockets, and finishSession runs once whichever path ends
     * last.
     */
    private final class RelaySession implements Runnable {
        private final Socket inbound;
        private final Object socketLock = new Object();
        /**
         * One count per pump direction; finishSession runs when both have counted down.
         */
        private final CountDownLatch pumpsFinished = new CountDownLatch(2);
        private final AtomicBoolean sessionFinished = new AtomicBoolean();
        private Socket outbound;
        private boolean socketsClosed;

        private RelaySession(Socket inbound) {
            this.inbound = inbound;
        }

        @Override
        public void run() {
            boolean pumpsStarted = false;
            try {
                // The read timeout makes the pump's blocking reads wake up regularly to see
                // stopRequested.
                inbound.setSoTimeout(readTimeoutMillis);
                peerGuard.requireAllowed(inbound);
                // The guard may block, so a stop or a socket closed by requestStop is checked
                // again before any outbound work.
                if (stopRequested.get() || inbound.isClosed()) {
                    return;
                }
                Socket candidate = outboundSocketFactory.create();
                if (candidate == null) {
                    throw new IOException("outbound socket factory returned null");
                }
                // Returns false if closeSockets already ran, in which case the candidate has been
                // closed rather than left open.
                if (!attachOutbound(candidate)) {
                    return;
                }
                if (stopRequested.get()) {
                    return;
                }
                // The destination always comes from the mapping; nothing taken from the inbound
                // connection affects it.
                connector.connect(
                        candidate,
                        mapping.pinnedIpv4(),
                        mapping.endpointPort(),
                        connectTimeoutMillis,
                        readTimeoutMillis);
                if (!candidate.isConnected() || candidate.isClosed()) {
                    throw new IOException("outbound connector returned an unconnected socket");
                }
                if (stopRequested.get()) {
                    return;
                }

                try {
                    // The reverse pump (outbound to inbound) runs on a second pool thread, and
                    // this thread becomes the forward pump.
                    workers.execute(() -> pumpAndFinish(candidate, inbound));
                } catch (RejectedExecutionException rejected) {
                    if (!stopRequested.get()) {
                        failRelay(new IOException(
                                "Naive mapping reverse-pump capacity was exhausted", rejected));
                    }
                    // The rethrow reaches the catch below with pumpsStarted still false, so
                    // finishWithoutPumps returns the slot.
                    throw rejected;
                }
                // From here on, the slot is released by the pumps' latch and not by this method's
                // finally.
                pumpsStarted = true;
                pumpAndFinish(inbound, candidate);
            } catch (IOException | RuntimeException failure) {
                // Setup failures end this session silently; cleanup follows below.
            } finally {
                // This is idempotent, and once the forward pump returns it also ends the reverse
                // pump by closing its sockets.
                closeSockets();
                if (!pumpsStarted) {
                    finishWithoutPumps();
                }
            }
        }

        private boolean attachOutbound(Socket candidate) {
            boolean attached;
            // Checking socketsClosed and storing outbound under the same lock as closeSockets
            // means the candidate is either closed by closeSockets or closed here, never by
            // neither.
            synchronized (socketLock) {
                attached = !socketsClosed;
                if (attached) {
                    outbound = candidate;
                }
            }
            if (!attached) {
                closeQuietly(candidate);
            }
            return attached;
        }

        /**
         * When either direction ends it closes both sockets, which makes the other pump's read or
         * write fail. Both pumps may see a count of 0, but finishSession's compareAndSet lets only
         * one of them release the slot.
         */
        private void pumpAndFinish(Socket source, Socket destination) {
            try {
                pump(source, destination);
            } finally {
                closeSockets();
                pumpsFinished.countDown();
                if (pumpsFinished.getCount() == 0) {
                    finishSession();
                }
            }
        }

        /**
         * Only the first caller closes anything. outbound is read under the lock, so a socket
         * attached later is closed by attachOutbound instead.
         */
        private void closeSockets() {
            Socket attachedOutbound;
            synchronized (socketLock) {
                if (socketsClosed) {
                    return;
                }
                socketsClosed = true;
                attachedOutbound = outbound;
            }
            closeQuietly(inbound);
            closeQuietly(attachedOutbound);
        }

        /**
         * Drains the latch to zero for sessions whose pumps will never run, then releases the
         * slot.
         */
        private void finishWithoutPumps() {
            closeSockets();
            while (pumpsFinished.getCount() > 0) {
                pumpsFinished.countDown();
            }
            finishSession();
        }

        private void finishSession() {
            // Guards the remove and release so they happen only once, whether reached from both
            // pumps, from both setup paths, or from the accept loop.
            if (!sessionFinished.compareAndSet(false, true)) {
                return;
            }
            sessions.remove(this);
            connectionSlots.release();
        }
    }

    /**
     * A read timeout loops back to check stopRequested, -1 ends the copy at end of stream, and
     * each chunk of up to bufferBytes is written in full before the next read. Any IOException
     * ends the copy quietly, and the buffer is zeroed on every exit.
     */
    private void pump(Socket source, Socket destination) {
        byte[] buffer = new byte[bufferBytes];
        try {
            InputStream input = source.getInputStream();
            OutputStream output = destination.getOutputStream();
            while (!stopRequested.get()) {
                int count;
                try {
                    count = input.read(buffer);
                } catch (SocketTimeoutException idle) {
                    continue;
                }
                if (count < 0) {
                    return;
                }
                output.write(buffer, 0, count);
            }
        } catch (IOException closed) {
            /* Either side closing is normal lifecycle cleanup for this transparent relay. */
        } finally {
            Arrays.fill(buffer, (byte) 0);
        }
    }

    /**
     * Port 0 lets the OS choose. Ports below 1024 and the excluded port are closed and another is
     * tried; for example, if the excluded port is 1080 and the OS returns 1080, it tries again. A
     * bind error is not retried, and four unacceptable ports end with an IOException.
     */
    private static ServerSocket bindLoopback(int excludedPort, int backlog) throws IOException {
        InetAddress loopback = InetAddress.getByAddress(new byte[] {127, 0, 0, 1});
        for (int attempt = 0; attempt < PORT_BIND_ATTEMPTS; attempt++) {
            ServerSocket candidate = new ServerSocket();
            try {
                candidate.setReuseAddress(false);
                candidate.bind(new InetSocketAddress(loopback, 0), backlog);
                int port = candidate.getLocalPort();
                if (port < 1024 || port == excludedPort) {
                    closeQuietly(candidate);
                    continue;
                }
                return candidate;
            } catch (IOException bindFailure) {
                closeQuietly(candidate);
                throw bindFailure;
            }
        }
        throw new IOException("could not reserve a distinct loopback mapping port");
    }

    /**
     * Never returns 0, because Thread.join(0) waits forever. A passed deadline gives 1, and 500 µs
     * remaining converts to 0 ms, which is raised to 1.
     */
    private static long remainingMillis(long deadlineNanos) {
        long remaining = deadlineNanos - System.nanoTime();
        return remaining <= 0 ? 1L : Math.max(1L, TimeUnit.NANOSECONDS.toMillis(remaining));
    }

    /**
     * Both bounds are inclusive, and the message names the setting but not its value.
     */
    private static void requireRange(int value, int min, int max, String name) {
        if (value < min || value > max) {
            throw new IllegalArgumentException(name + " is outside the bounded range");
        }
    }

    /**
     * A null socket is ignored, and close failures are swallowed.
     */
    private static void closeQuietly(ServerSocket socket) {
        if (socket == null) {
            return;
        }
        try {
            socket.close();
        } catch (IOException ignored) {
            // Best-effort close.
        }
    }

    /**
     * A null socket is ignored, and close failures are swallowed.
     */
    private static void closeQuietly(Socket socket) {
        if (socket == null) {
            return;
        }
        try {
            socket.close();
        } catch (IOException ignored) {
            // Best-effort close.
        }
    }
}
