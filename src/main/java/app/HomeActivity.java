package app;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.galbedex.app.R;

/**
 * The home screen: a plain list with one entry for each area that a user opens.
 */
public class HomeActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home);
    }
}
