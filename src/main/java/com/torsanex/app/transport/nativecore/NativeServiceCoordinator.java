/*
 * Records a finished start in NativeSessionState and chooses the service's next action. A created
 * native session becomes READY or, if rejected, must be stopped. Otherwise the resulting phase
 * picks finishing or retrying.
 */
package com.torsanex.app.transport.nativecore;

final class NativeServiceCoordinator {
    enum Action { READY, RETRY, STOP_LATE_SESSION, FINISH_STOPPED, FINISH_DESTROYED }

    private NativeServiceCoordinator() {
    }

    static Action completeStart(
            NativeSessionState state,
            long token,
            boolean nativeSession,
            long now) {
        boolean ready = state.startCompleted(token, nativeSession, now);
        if (nativeSession) return ready ? Action.READY : Action.STOP_LATE_SESSION;
        switch (state.phase()) {
            case IDLE:
                return Action.FINISH_STOPPED;
            case DESTROYED:
                return Action.FINISH_DESTROYED;
            case WAITING:
                return Action.RETRY;
            case STARTING:
            case TRANSPORT_READY:
            case STOPPING:
            default:
                // Without a session, startCompleted clears pending and leaves active at zero, so
                // these phases cannot occur here.
                throw new IllegalStateException("unexpected completed start state");
        }
    }
}
