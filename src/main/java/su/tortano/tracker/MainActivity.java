/*
 * Opens the app's one screen by placing a MainFragment in the activity's content view.
 */
package su.tortano.tracker;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

public class MainActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A restored state already brings the fragment back, and adding it again would stack a
        // second copy; commitNow makes its views exist as soon as onCreate returns.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(android.R.id.content, new MainFragment())
                    .commitNow();
        }
    }
}
