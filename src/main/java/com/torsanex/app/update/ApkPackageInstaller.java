/*
 * Streams a verified APK into a new full-install PackageInstaller session, commits it and returns
 * the session id. The copy runs through BoundedApkStream against the release's size and hash, and
 * the status broadcast is aimed at ApkInstallStatusReceiver. The binding receives the id before
 * commit, so it is recorded before any status broadcast can arrive. If any step before commit
 * throws, the session is abandoned.
 */
package com.torsanex.app.update;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.os.Build;

import com.torsanex.app.enrollment.ApkUpdateVerifier;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;

/** Copies bytes into one ordinary package session and submits its result broadcast. */
public final class ApkPackageInstaller {
    private ApkPackageInstaller() { }

    /** Binds the installer-issued session id before the session is committed. */
    public interface SessionBinding { void bind(int sessionId) throws IOException; }

    public static int commit(Context context,
                             File verifiedFile,
                             ApkUpdateVerifier.VerifiedRelease release,
                             SessionBinding binding) throws IOException {
        PackageInstaller installer = context.getPackageManager().getPackageInstaller();
        PackageInstaller.SessionParams params =
                new PackageInstaller.SessionParams(
                        PackageInstaller.SessionParams.MODE_FULL_INSTALL);
        params.setAppPackageName(release.packageName);
        params.setSize(release.apkSize);
        if (Build.VERSION.SDK_INT >= 31) {
            // From API 31 this makes the system always ask the user, which reaches the receiver as
            // STATUS_PENDING_USER_ACTION.
            params.setRequireUserAction(PackageInstaller.SessionParams.USER_ACTION_REQUIRED);
        }
        int sessionId = installer.createSession(params);
        boolean committed = false;
        try {
            try (PackageInstaller.Session session = installer.openSession(sessionId)) {
                // Streams must be closed before the session can be committed.
                try (FileInputStream input = new FileInputStream(verifiedFile);
                     OutputStream output = session.openWrite("base.apk", 0L, release.apkSize)) {
                    BoundedApkStream.copyAndVerify(input, output, release.apkSize, release.apkSha256);
                    // fsync takes the open stream itself, so it must run inside this try before
                    // the stream closes.
                    session.fsync(output);
                }
                Intent callback = new Intent(context, ApkInstallStatusReceiver.class)
                        .setAction(ApkInstallStatusReceiver.ACTION_STATUS)
                        .putExtra(ApkInstallStatusReceiver.EXTRA_SESSION_ID, sessionId);
                int flags = PendingIntent.FLAG_UPDATE_CURRENT;
                if (Build.VERSION.SDK_INT >= 31) flags |= PendingIntent.FLAG_MUTABLE;
                // The session id as request code gives each session its own PendingIntent, so
                // FLAG_UPDATE_CURRENT cannot overwrite another session's extras. FLAG_MUTABLE lets
                // the installer add its status extras on API 31+.
                PendingIntent status = PendingIntent.getBroadcast(context, sessionId, callback, flags);
                binding.bind(sessionId);
                session.commit(status.getIntentSender());
                committed = true;
            }
            return sessionId;
        } finally {
            if (!committed) {
                // Abandon failures are swallowed so they do not replace the exception already
                // propagating.
                try { installer.abandonSession(sessionId); } catch (RuntimeException ignored) { }
            }
        }
    }
}
