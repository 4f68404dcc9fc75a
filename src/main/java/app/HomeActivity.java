package app;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;

import com.chat.base.config.ConfigManager;
import com.chat.uikit.chat.ChooseChatActivity;
import com.galbedex.app.R;
import com.galbedex.checkin.CheckinActivity;
import com.galbedex.diagnostics.DiagnosticsSettingsActivity;
import com.galbedex.diagnostics.PrivacyPolicyDialog;
import com.galbedex.identity.IdentityActivity;
import com.galbedex.wallet.WalletActivity;

import app.network.BaseObserver;
import endpoint.EndpointManager;
import login.LoginActivity;

/**
 * The launcher and home screen: without a stored session it opens the login screen; otherwise a
 * plain list with one entry for each area that a user opens, and log out.
 */
public class HomeActivity extends AppCompatActivity {
    private LinearLayout entries;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (ConfigManager.getInstance().getToken().isEmpty()) {
            startActivity(new Intent(this, LoginActivity.class));
            finish();
            return;
        }
        setContentView(R.layout.activity_home);
        entries = findViewById(R.id.home_entries);
        addEntry("签到", CheckinActivity.class);
        addEntry("会话", ChooseChatActivity.class);
        addEntry("钱包", WalletActivity.class);
        addEntry("实名认证", IdentityActivity.class);
        addEntry("诊断数据", DiagnosticsSettingsActivity.class);
        addEntry("退出登录", v -> logOut());
        PrivacyPolicyDialog.showIfNeeded(this);
    }

    private void addEntry(String label, Class<? extends Activity> screen) {
        addEntry(label, v -> startActivity(new Intent(this, screen)));
    }

    private void addEntry(String label, View.OnClickListener onClick) {
        Button entry = new Button(this);
        entry.setText(label);
        entry.setOnClickListener(onClick);
        entries.addView(entry);
    }

    /**
     * Runs the before-log-out handlers while the token is still valid, then ends the session, which
     * returns to this screen as a new task, and so to the login screen.
     */
    private void logOut() {
        EndpointManager.getInstance().invoke("enterprise_diagnostics_before_logout", null);
        BaseObserver.endSession();
    }
}
