/*
 * Keeps the owner's encrypted reserve lease fresh on one background daemon thread, either on a
 * fixed-delay schedule or on demand. A refresh loads the stored profile and stops unless its key
 * fingerprint matches the owner and the saved mode is not AWG_ONLY. It also skips the network
 * while the cached lease is still fresh. Otherwise it ranks the device's internet networks and
 * fetches a size- and time-bounded envelope over the first route that works. It then opens the
 * envelope with the profile's key pair and commits the result to the lease store. refresh is
 * synchronized, so direct callers and worker runs cannot interleave.
 */
package com.torsanex.app.owner;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;

import com.torsanex.app.BuildConfig;
import com.torsanex.app.enrollment.NaiveLeaseRefreshPolicy;
import com.torsanex.app.enrollment.NaiveProfileVerifier;
import com.torsanex.app.enrollment.OwnerReserveEnvelope;
import com.torsanex.app.enrollment.Wire;
import com.torsanex.app.profile.EncryptedNaiveProfileStore;
import com.torsanex.app.profile.EncryptedProfileStore;
import com.torsanex.app.profile.ProfileImporter;
import com.torsanex.app.profile.StoredProfile;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.net.ssl.HttpsURLConnection;

import org.amnezia.awg.config.Config;

/** Owner-only best-effort prefetch of the reserve profile. */
public final class OwnerReserveBootstrap {
    /**
     * The single worker runs both the periodic task and prefetch requests one at a time. As a
     * daemon thread it does not keep the process alive.
     */
    private static final ScheduledExecutorService WORKER =
            Executors.newSingleThreadScheduledExecutor(r -> {
                Thread thread = new Thread(r, "owner-reserve-prefetch");
                thread.setDaemon(true);
                return thread;
            });
    /**
     * Set once per process, so repeated schedule calls do not stack extra periodic tasks.
     */
    private static final AtomicBoolean SCHEDULED = new AtomicBoolean();

    private OwnerReserveBootstrap() {}

    /**
     * The first run comes 2 seconds after scheduling, and each later run 300 seconds after the
     * previous one ends. Exceptions are swallowed because one escaping a scheduleWithFixedDelay
     * task would cancel all later runs.
     */
    public static void schedule(Context context) {
        if (!SCHEDULED.compareAndSet(false, true)) return;
        Context application = context.getApplicationContext();
        WORKER.scheduleWithFixedDelay(() -> {
            try { refresh(application); } catch (Exception ignored) { }
        }, 2, 300, TimeUnit.SECONDS);
    }

    /**
     * Queues one immediate refresh on the same worker, whether or not the schedule has started.
     */
    public static void prefetch(Context context) {
        Context application = context.getApplicationContext();
        WORKER.execute(() -> {
            try { refresh(application); } catch (Exception ignored) { }
        });
    }

    /**
     * Returns the parsed stored profile only when its public key fingerprint equals OWNER,
     * otherwise null. The raw config bytes are zeroed whether or not parsing succeeds.
     */
    public static Config currentOwner(Context context) throws Exception {
        Optional<StoredProfile> stored = new EncryptedProfileStore(context).load();
        if (!stored.isPresent()) return null;
        byte[] config = stored.get().getConfigBytes();
        try {
            Config parsed = ProfileImporter.parseAndValidate(config);
            return OwnerReservePolicy.isOwner(parsed.getInterface().getKeyPair()
                    .getPublicKey().getBytes()) ? parsed : null;
        } finally { Arrays.fill(config, (byte)0); }
    }

    /**
     * Builds a verifier only for the owner key, from the build's signing SPKI, the owner
     * fingerprint, the key in Base64 and the first 32 characters of the fingerprint.
     */
    public static NaiveProfileVerifier verifier(byte[] ownerPublicKey) throws Exception {
        if (!OwnerReservePolicy.isOwner(ownerPublicKey)) throw new IOException("not owner");
        return new NaiveProfileVerifier(Base64.getDecoder().decode(
                BuildConfig.ENROLLMENT_SIGNING_SPKI),
                "torsanex-android-pilot", OwnerReservePolicy.OWNER,
                Wire.b64(ownerPublicKey),
                OwnerReservePolicy.OWNER.substring(0, 32));
    }

    public static synchronized void refresh(Context context) throws Exception {
        Config owner = currentOwner(context);
        // With no owner profile, or with AWG_ONLY saved, no reserve is wanted, so nothing is
        // fetched.
        if (owner == null || OwnerReservePreferences.awgOnly(context)) return;
        byte[] publicKey = owner.getInterface().getKeyPair().getPublicKey().getBytes();
        NaiveProfileVerifier verifier = verifier(publicKey);
        EncryptedNaiveProfileStore store = new EncryptedNaiveProfileStore(context, verifier);
        // now is in whole seconds since the epoch.
        long now = System.currentTimeMillis() / 1000;
        Optional<NaiveProfileVerifier.Lease> cached = store.loadCurrent(now);
        if (cached.isPresent()) {
            // The cached lease is closed as soon as its timestamps are read. A lease that needs no
            // refresh ends the run without network use.
            try (NaiveProfileVerifier.Lease lease = cached.get()) {
                if (!NaiveLeaseRefreshPolicy.needsRefresh(lease.issuedAt, lease.expiresAt, now)) return;
            }
        }
        ConnectivityManager manager = context.getSystemService(ConnectivityManager.class);
        if (manager == null) return;
        List<Network> vpn = new ArrayList<>();
        List<Network> validated = new ArrayList<>();
        List<Network> physical = new ArrayList<>();
        // Networks without the internet capability are dropped. VPN networks rank first, then
        // validated non-VPN networks, then unvalidated ones. Networks reporting neither VPN
        // transport nor NOT_VPN are left out.
        for (Network network : manager.getAllNetworks()) {
            NetworkCapabilities capabilities = manager.getNetworkCapabilities(network);
            if (capabilities == null || !capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)) continue;
            if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) vpn.add(network);
            else if (capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN))
                (capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED) ? validated : physical).add(network);
        }
        List<Network> routes = new ArrayList<>();
        routes.addAll(vpn); routes.addAll(validated); routes.addAll(physical);
        // Capped at four because ControlPlaneAttempts rejects longer lists. For example, 2 VPN, 2
        // validated and 1 physical network keep the two VPN and two validated ones.
        if (routes.size() > 4) routes = new ArrayList<>(routes.subList(0, 4));
        URL url = new URL("https://edge.reserve.example/owner-reserve/"
                + OwnerReservePolicy.OWNER);
        // Each attempt opens its connection on that route's network. An empty list makes the fetch
        // throw and ends the refresh.
        byte[] envelope = ControlPlaneAttempts.fetch(routes,
                network -> fetchEnvelope(network, url));
        byte[] privateKey = null; byte[] plaintext = null;
        try {
            privateKey = owner.getInterface().getKeyPair().getPrivateKey().getBytes();
            plaintext = OwnerReserveEnvelope.open(envelope, privateKey, publicKey);
            // The profile is reloaded after the network wait, so nothing is committed if the
            // stored profile is gone or no longer the owner's.
            owner = currentOwner(context);
            if (owner == null) throw new IOException("profile changed");
            // A fresh timestamp is taken because the fetch and decryption may have taken seconds.
            store.commit(plaintext, System.currentTimeMillis() / 1000);
        } finally {
            // The envelope, private key copy and plaintext are zeroed on every exit, including
            // decryption or commit failures.
            Arrays.fill(envelope, (byte)0);
            if (privateKey != null) Arrays.fill(privateKey, (byte)0);
            if (plaintext != null) Arrays.fill(plaintext, (byte)0);
        }
    }
    /**
     * Fetches over one network with redirects off, 5-second connect and read timeouts and no
     * caching, returning at most 24000 bytes.
     */
    private static byte[] fetchEnvelope(Network network, URL url)
            throws IOException {
        HttpsURLConnection connection = (HttpsURLConnection) network.openConnection(url);
        // A ten-second overall budget, checked between reads, on top of the per-operation
        // timeouts.
        long deadline = System.nanoTime() + 10_000_000_000L;
        try {
            connection.setInstanceFollowRedirects(false);
            connection.setConnectTimeout(5000); connection.setReadTimeout(5000);
            connection.setUseCaches(false);
            // A declared length over the cap is rejected before reading. An unknown length of -1
            // passes and is bounded during the read.
            if (connection.getResponseCode() != HttpsURLConnection.HTTP_OK ||
                    connection.getContentLengthLong() > 24000) throw new IOException("owner reserve unavailable");
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            try (InputStream input = connection.getInputStream()) {
                byte[] chunk = new byte[2048]; int count;
                while ((count = input.read(chunk)) != -1) {
                    if (Thread.currentThread().isInterrupted()) throw new InterruptedIOException();
                    // The read fails once the total would exceed 24000 bytes or the deadline has
                    // passed. For example, 23000 bytes held plus a 2048-byte chunk gives 25048,
                    // which fails.
                    if (buffer.size() + count > 24000 || System.nanoTime() > deadline)
                        throw new IOException("owner envelope bounds");
                    buffer.write(chunk, 0, count);
                }
            }
            return buffer.toByteArray();
        } finally { connection.disconnect(); }
    }
}
