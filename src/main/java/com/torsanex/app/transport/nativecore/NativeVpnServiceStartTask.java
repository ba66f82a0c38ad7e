/*
 * Bundles the arguments of one start attempt and passes them unchanged to
 * NativeVpnService.runStartTask, so the attempt can be submitted as a Runnable.
 */
package com.torsanex.app.transport.nativecore;

import android.net.Network;

/** Runs one tunnel-start attempt on the service. */
public final class NativeVpnServiceStartTask implements Runnable {
    public final NativeVpnService service;
    public final NativeStartAttempt attempt;
    public final long token;
    public final Network network;
    /**
     * The field keeps the array reference it was given, so any later write to that array, such as
     * wiping it, is visible to the task.
     */
    public final byte[] identity;
    public final NativeVpnService.TunGuard guard;

    public NativeVpnServiceStartTask(
            NativeVpnService service,
            NativeStartAttempt attempt,
            long token,
            Network network,
            byte[] identity,
            NativeVpnService.TunGuard guard
    ) {
        this.service = service;
        this.attempt = attempt;
        this.token = token;
        this.network = network;
        this.identity = identity;
        this.guard = guard;
    }

    @Override
    public final void run() {
        NativeVpnService.runStartTask(
                service, attempt, token, network, identity, guard);
    }
}
