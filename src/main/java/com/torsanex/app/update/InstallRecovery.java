package com.torsanex.app.update;

/** Decides how to recover a partially persisted APK install handoff. */
public final class InstallRecovery {

    private InstallRecovery() {}

    /** A publish at or below the on-disk version is already satisfied. */
    public static boolean alreadyInstalled(long pendingVersionCode, long installedVersionCode) {
        // Non-positive version codes count as unknown and never satisfy. For example, pending 0
        // with installed 5 returns false.
        return installedVersionCode > 0 && pendingVersionCode > 0
                && pendingVersionCode <= installedVersionCode;
    }

    public enum Action { RESET, ABANDON, WAIT }

    public static Action decide(boolean handoffFileExists, boolean installerOwnsHandoff,
                                boolean sealed) {
        // Without a handoff file owned by the installer there is nothing to resume. An owned
        // handoff waits if sealed and is abandoned otherwise.
        if (!handoffFileExists || !installerOwnsHandoff) return Action.RESET;
        return sealed ? Action.WAIT : Action.ABANDON;
    }
}
