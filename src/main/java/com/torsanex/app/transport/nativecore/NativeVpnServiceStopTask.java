/*
 * Bundles the arguments of one session stop and passes them unchanged to
 * NativeVpnService.runStopTask, so the stop can be submitted as a Runnable.
 */
package com.torsanex.app.transport.nativecore;

/** Runs one session stop operation on the service. */
public final class NativeVpnServiceStopTask implements Runnable {
    public final NativeVpnService service;
    public final NativeVpnService.SessionResource resource;
    public final long token;
    /**
     * Token, generation and graceful are only carried through here. runStopTask decides what they
     * mean.
     */
    public final long generation;
    public final boolean graceful;

    public NativeVpnServiceStopTask(
            NativeVpnService service,
            NativeVpnService.SessionResource resource,
            long token,
            long generation,
            boolean graceful
    ) {
        this.service = service;
        this.resource = resource;
        this.token = token;
        this.generation = generation;
        this.graceful = graceful;
    }

    @Override
    public final void run() {
        NativeVpnService.runStopTask(
                service, resource, token, generation, graceful);
    }
}
