package app;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;

import com.galbedex.app.R;
import com.galbedex.checkin.CheckinActivity;

/**
 * The home screen: a plain list with one entry for each area that a user opens.
 */
public class HomeActivity extends AppCompatActivity {
    private LinearLayout entries;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home);
        entries = findViewById(R.id.home_entries);
        addEntry("签到", CheckinActivity.class);
        addEntry("会话", com.chat.uikit.chat.ChooseChatActivity.class);
    }

    private void addEntry(String label, Class<? extends Activity> screen) {
        Button entry = new Button(this);
        entry.setText(label);
        entry.setOnClickListener(v -> startActivity(new Intent(this, screen)));
        entries.addView(entry);
    }
}
