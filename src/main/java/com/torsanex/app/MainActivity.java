package com.torsanex.app;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;
import android.widget.Toast;

import com.torsanex.app.connection.ConnectionStatus;
import com.torsanex.app.connection.TunnelController;
import com.torsanex.app.diagnostics.Diagnostics;

/** Technical screen: status, profile file, diagnostics consent and export. */
public final class MainActivity extends Activity implements TunnelController.Listener {
    private static final int REQUEST_IMPORT = 10, REQUEST_EXPORT = 11;

    private TunnelController controller;
    private Diagnostics diagnostics;
    private ConnectionStatus status;
    private TextView statusText, profileText, privacyNote;
    private Button connectButton;

    @Override
    protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        setContentView(R.layout.activity_main);
        controller = ((TorsanexApplication) getApplication()).getTunnelController();
        diagnostics = controller.getDiagnostics();
        statusText = findViewById(R.id.statusText);
        profileText = findViewById(R.id.profileText);
        privacyNote = findViewById(R.id.privacyNote);
        connectButton = findViewById(R.id.connectButton);
        connectButton.setOnClickListener(v -> NordvalActivity.press(this, controller, status));
        findViewById(R.id.importButton).setOnClickListener(v -> startActivityForResult(
            new Intent(Intent.ACTION_OPEN_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE)
                .setType("*/*"), REQUEST_IMPORT));
        findViewById(R.id.deleteButton).setOnClickListener(v -> controller.deleteProfile());
        findViewById(R.id.exportDiagnostics).setOnClickListener(v -> startActivityForResult(
            new Intent(Intent.ACTION_CREATE_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE)
                .setType("application/json").putExtra(Intent.EXTRA_TITLE, "diagnostics.json"),
            REQUEST_EXPORT));
        CheckBox consent = findViewById(R.id.diagnosticsConsent);
        consent.setChecked(diagnostics.isEnabled());
        showPrivacy(diagnostics.isEnabled());
        consent.setOnCheckedChangeListener((box, on) -> {
            diagnostics.setEnabled(on);
            showPrivacy(on);
        });
        controller.addListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The code exists once the first upload created the diagnostics identity.
        TextView code = findViewById(R.id.diagnosticsCode);
        diagnostics.supportCode(value -> runOnUiThread(() -> {
            code.setText(value == null ? null : getString(R.string.diagnostics_code, value));
            code.setVisibility(value == null ? View.GONE : View.VISIBLE);
        }));
    }

    @Override
    protected void onDestroy() {
        controller.removeListener(this);
        super.onDestroy();
    }

    @Override
    public void onStatusChanged(ConnectionStatus next) {
        status = next;
        statusText.setText(next.getMessage());
        profileText.setText(next.getProfileName() == null ? getString(R.string.profile_none)
            : getString(R.string.profile_format, next.getProfileName()));
        connectButton.setText(next.canStop() ? R.string.action_disconnect
            : !next.isProfileAvailable() && controller.isAutomaticEnrollmentConfigured()
                ? R.string.action_retry : R.string.action_connect);
        connectButton.setEnabled(next.canStop() || !next.isBusy());
    }

    private void showPrivacy(boolean sending) {
        privacyNote.setText(getString(R.string.privacy_note) + "\n" + getString(
            sending ? R.string.diagnostics_note : R.string.diagnostics_local));
    }

    @Override
    protected void onActivityResult(int request, int result, Intent data) {
        if (request == NordvalActivity.REQUEST_VPN) NordvalActivity.consented(controller, result);
        if (result != RESULT_OK || data == null || data.getData() == null) return;
        if (request == REQUEST_IMPORT) controller.importProfile(data.getData());
        else if (request == REQUEST_EXPORT) diagnostics.export(data.getData(), saved -> runOnUiThread(
            () -> Toast.makeText(this, saved ? R.string.diagnostics_saved
                : R.string.diagnostics_save_failed, Toast.LENGTH_SHORT).show()));
    }

    @Override
    public void onRequestPermissionsResult(int request, String[] names, int[] results) {
        NordvalActivity.notificationsAnswered(this, controller, results);
    }
}
