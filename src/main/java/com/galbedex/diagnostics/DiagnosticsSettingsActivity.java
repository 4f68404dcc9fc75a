package com.galbedex.diagnostics;

import android.os.Bundle;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.galbedex.app.R;

import endpoint.EndpointManager;

/**
 * Crash diagnostics settings: the current status, a switch for the user's consent, and a refresh
 * that syncs with the server again.
 */
public class DiagnosticsSettingsActivity extends AppCompatActivity {
    private TextView statusView;
    private Switch enabledSwitch;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_diagnostics);
        statusView = findViewById(R.id.diagnostics_status);
        enabledSwitch = findViewById(R.id.diagnostics_enabled);
        enabledSwitch.setOnClickListener(v -> show(
                EndpointManager.getInstance().invoke("enterprise_diagnostics_set_enabled", enabledSwitch.isChecked())));
        findViewById(R.id.diagnostics_refresh).setOnClickListener(v -> show(
                EndpointManager.getInstance().invoke("enterprise_diagnostics_refresh", null)));
    }

    @Override
    protected void onResume() {
        super.onResume();
        show(EndpointManager.getInstance().invoke("enterprise_diagnostics_is_enabled", null));
    }

    private void show(Object status) {
        statusView.setText("状态：" + status);
        // While a sync runs the status tells nothing about the choice, so the switch stays as it is.
        if ("enabled".equals(status) || "pending_accept".equals(status)) {
            enabledSwitch.setChecked(true);
        } else if ("disabled".equals(status) || "pending_withdraw".equals(status)) {
            enabledSwitch.setChecked(false);
        }
    }
}
