/*
 * Issues increasing command numbers and tracks both the latest one requested and the latest one
 * the service claimed. nextCommand advances both the counter and the latest request. claim accepts
 * only the newest unclaimed number, and requestFailed rolls the latest request back to the claimed
 * one when delivery fails. All methods synchronize on the gate.
 */
package com.torsanex.app.transport.nativecore;

final class NativeServiceCommandGate {
    private long sequence;
    private long latestRequested;
    private long claimed;

    NativeServiceCommandGate() {
        this(0L);
    }

    NativeServiceCommandGate(long initialCommand) {
        if (initialCommand < 0L) throw new IllegalArgumentException("invalid initial command");
        sequence = initialCommand;
        latestRequested = initialCommand;
        claimed = initialCommand;
    }

    synchronized long nextCommand() {
        // Exhaustion throws rather than wrapping, so numbers stay strictly increasing.
        if (sequence == Long.MAX_VALUE) throw new IllegalStateException("service command exhausted");
        sequence++;
        latestRequested = sequence;
        return latestRequested;
    }

    synchronized boolean claim(long command) {
        // Example: after commands 3 and 4 are issued, claim(3) fails because 4 is latest. claim(4)
        // succeeds once, and a second claim(4) fails because 4 is no longer above claimed.
        if (command <= claimed || command != latestRequested) return false;
        claimed = command;
        return true;
    }

    synchronized boolean isCurrent(long command) {
        return command > 0L && command == claimed && command == latestRequested;
    }

    synchronized boolean isLatest(long command) {
        return command > 0L && command == latestRequested;
    }

    synchronized void requestFailed(long command) {
        if (command == latestRequested && command > claimed) {
            // Restore only the delivery checkpoint; issued command identifiers are never reused.
            latestRequested = claimed;
        }
    }
}
