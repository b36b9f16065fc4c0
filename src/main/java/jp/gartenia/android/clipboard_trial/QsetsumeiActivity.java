/*
 * Shows a one-button explanation dialog with no title bar. The button records "q_setsumeizumi" =
 * true in the shared "swipe" preferences, closes the dialog and brings MainActivity up. A failure
 * during setup is caught, which leaves the button without its listener.
 */
package jp.gartenia.android.clipboard_trial;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

public class QsetsumeiActivity extends FragmentActivity {

    TextView confirmButton;
    private SharedPreferences prefs = null;

    @Override
    public void onConfigurationChanged(Configuration config) {
        super.onConfigurationChanged(config);
    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        try{
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            setContentView(R.layout.dialog_q_setsumei);

            prefs = getSharedPreferences("swipe", MODE_MULTI_PROCESS);
            confirmButton = (TextView) findViewById(R.id.dialog_button2);

            // Set button actions
            confirmButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try{
                        // apply writes asynchronously, and a failed write is caught so the dialog
                        // still closes and MainActivity still opens.
                        SharedPreferences.Editor ed = prefs.edit();
                        ed.putBoolean("q_setsumeizumi", true);
                        ed.apply();
                    }catch (Exception e){e.getStackTrace();}
                    // finish only marks this activity for closing, so startActivity on the next
                    // lines still runs from a valid context.
                    finish();
                    Intent intent = new Intent(getApplicationContext(),MainActivity.class);
                    // CLEAR_TOP reuses a MainActivity already in the task and removes activities
                    // above it, and NO_ANIMATION skips the transition.
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NO_ANIMATION);
                    startActivity(intent);
                }
            });

        } catch (Exception e) {e.getStackTrace();}
    }
    @Override
    public void onDestroy() {
        super.onDestroy();
    }
    @Override
    public void onResume() {
        super.onResume();
    }
}
