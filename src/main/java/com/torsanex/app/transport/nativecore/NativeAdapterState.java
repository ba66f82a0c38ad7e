/*
 * Tracks whether the adapter should be up and whether an up event has been reported, so onUp and
 * onDown fire once per change and only for the current connect. beginConnect and beginDisconnect
 * advance a generation counter. acknowledgeReady binds the current generation to the command
 * number in a READY snapshot, and later phaseChanged snapshots for that command can raise up again
 * or report down. The callbacks run while this object's lock is held, inside the status object's
 * confirm calls.
 */
package com.torsanex.app.transport.nativecore;

final class NativeAdapterState {
    private final Runnable onUp;
    private final Runnable onDown;
    /**
     * commandGeneration counts connect and disconnect calls. acknowledgedCommand holds the command
     * number from the acknowledged READY snapshot, with 0 meaning none yet.
     */
    private long commandGeneration;
    private long acknowledgedCommand;
    private boolean desired;
    private boolean reportedUp;

    NativeAdapterState(Runnable onUp, Runnable onDown) {
        if (onUp == null || onDown == null) {
            throw new IllegalArgumentException("callbacks required");
        }
        this.onUp = onUp;
        this.onDown = onDown;
    }

    synchronized long beginConnect() {
        desired = true;
        acknowledgedCommand = 0L;
        reportedUp = false;
        // A caller holding an older number is ignored from now on. For example, connect returns 1,
        // a disconnect moves the counter to 2, and a late acknowledgeReady(1, ...) then does
        // nothing.
        return ++commandGeneration;
    }

    synchronized void beginDisconnect() {
        desired = false;
        reportedUp = false;
        ++commandGeneration;
    }

    boolean acknowledgeReady(long generation, NativeServiceStatus.Snapshot ready,
            NativeServiceStatus status) {
        // Returns true only when confirmCurrent succeeds and this generation is still reported up
        // afterwards. That includes a READY that was already acknowledged for the same generation.
        return status.confirmCurrent(ready, () -> {
            synchronized (this) {
                if (generation != commandGeneration || !desired || reportedUp) {
                    return;
                }
                reportedUp = true;
                acknowledgedCommand = ready.command;
                onUp.run();
            }
        }) && isReportedUp(generation);
    }

    void phaseChanged(NativeServiceStatus.Snapshot snapshot, NativeServiceStatus status) {
        status.confirmSnapshot(snapshot, () -> {
            synchronized (this) {
                // Snapshots for any command other than the acknowledged one are ignored, and so is
                // every snapshot before the first acknowledgement.
                if (acknowledgedCommand == 0L || snapshot.command != acknowledgedCommand) {
                    return;
                }
                if (snapshot.phase == NativeServiceStatus.Phase.READY) {
                    if (desired && acknowledgedCommand == snapshot.command && !reportedUp) {
                        reportedUp = true;
                        onUp.run();
                    }
                    return;
                }
                if (snapshot.phase == NativeServiceStatus.Phase.STOPPED
                        || snapshot.phase == NativeServiceStatus.Phase.FAILED) {
                    // STOPPED clears desired, so a later READY for the same command cannot raise
                    // up again. FAILED leaves desired set, so a READY that follows can restore the
                    // up report.
                    if (snapshot.phase == NativeServiceStatus.Phase.STOPPED) {
                        desired = false;
                    }
                    if (reportedUp) {
                        reportedUp = false;
                        onDown.run();
                    }
                }
            }
        });
    }

    private synchronized boolean isReportedUp(long generation) {
        return generation == commandGeneration && reportedUp;
    }
}
