/*
 * Handles the install-status broadcast attached to each committed installer session. A broadcast
 * is dropped unless it has the expected action and the update manager accepts its session id. When
 * the installer asks for user confirmation, the receiver launches the supplied activity and tells
 * the manager. Every other outcome, including a failed launch, goes to onInstallerResult as
 * success or failure.
 */
package com.torsanex.app.update;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.os.Build;

import com.torsanex.app.TorsanexApplication;

/** Receives PackageInstaller completion and accepts only the manager's current session id. */
public final class ApkInstallStatusReceiver extends BroadcastReceiver {
    public static final String ACTION_STATUS =
            "com.torsanex.app.action.APK_INSTALL_STATUS";
    public static final String EXTRA_SESSION_ID = "session_id";

    @Override public void onReceive(Context context, Intent intent) {
        if (intent == null || !ACTION_STATUS.equals(intent.getAction())) return;
        // A missing extra becomes -1 and is then judged by acceptsInstallerSession like any other
        // id.
        int sessionId = intent.getIntExtra(EXTRA_SESSION_ID, -1);
        ApkUpdateManager manager = manager(context);
        if (!manager.acceptsInstallerSession(sessionId)) return;
        // A missing status defaults to failure, so an incomplete broadcast never counts as
        // success.
        int status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS,
                PackageInstaller.STATUS_FAILURE);
        if (status == PackageInstaller.STATUS_PENDING_USER_ACTION) {
            Intent confirmation = Build.VERSION.SDK_INT >= 33
                    ? intent.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class)
                    : intent.getParcelableExtra(Intent.EXTRA_INTENT);
            if (confirmation != null) {
                try {
                    // Required because a receiver's context is not an Activity.
                    confirmation.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(confirmation);
                    manager.onInstallerConfirmationOpened(sessionId);
                    return;
                } catch (RuntimeException ignored) {
                    // Fall through to the manager's normal failure cleanup.
                }
            }
            manager.onInstallerResult(sessionId, false);
            return;
        }
        manager.onInstallerResult(sessionId, status == PackageInstaller.STATUS_SUCCESS);
    }

    private static ApkUpdateManager manager(Context context) {
        return ((TorsanexApplication)context.getApplicationContext()).getApkUpdateManager();
    }
}
