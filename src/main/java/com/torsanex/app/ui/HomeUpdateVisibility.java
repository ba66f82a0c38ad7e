package com.torsanex.app.ui;

/**
 * Decides whether a persisted updater stage should show update controls: only for listed
 * stages and a release newer than the installed package.
 */
public final class HomeUpdateVisibility {

    private HomeUpdateVisibility() {}

    public static boolean isVisible(String persistedStage, long latestVersionCode, long installedVersionCode) {
        // Null must be rejected before the switch, because switching on a null String throws. A
        // release must be positive and strictly newer than the installed package.
        if (persistedStage == null || latestVersionCode <= 0 || latestVersionCode <= installedVersionCode) {
            return false;
        }
        // Stage names not listed here hide the controls.
        switch (persistedStage) {
            case "AVAILABLE":
            case "DOWNLOADING":
            case "DOWNLOADED":
            case "PERMISSION_REQUIRED":
            case "PREPARING_INSTALL":
            case "AWAITING_CONFIRMATION":
            case "INSTALLER_OPENED":
            case "ERROR":
                return true;
            default:
                return false;
        }
    }
}
