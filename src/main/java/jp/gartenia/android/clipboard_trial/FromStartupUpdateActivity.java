/*
 * Starts ClipService to show the floating button and finishes at once, so this activity never
 * stays on screen.
 */
package jp.gartenia.android.clipboard_trial;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class FromStartupUpdateActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            startService(new Intent(getApplicationContext(), ClipService.class));
        } catch (Exception e) {
            e.getStackTrace();
        }


        // Finishes even when starting the service failed.
        finish();
    }
}
