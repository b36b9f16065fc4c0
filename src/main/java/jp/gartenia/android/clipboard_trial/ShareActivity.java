/*
 * Opens the system share chooser for the plain-text string stored under "migi_select_str" in the
 * "swipe" preferences, then finishes at once. The activity shows no UI of its own.
 */
package jp.gartenia.android.clipboard_trial;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.Window;

public class ShareActivity extends Activity {

    private SharedPreferences prefs = null;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        try{
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            prefs = getSharedPreferences("swipe", Context.MODE_PRIVATE | Context.MODE_MULTI_PROCESS);

            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_SEND);
            // If the key has never been written, the extra is null and the chooser is still shown.
            intent.putExtra(Intent.EXTRA_TEXT, prefs.getString("migi_select_str", null));
            intent.setType("text/plain");
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(Intent.createChooser(intent, getResources().getText(R.string.te66)));

        } catch (Exception e) { e.getStackTrace(); }
        // Runs whether or not the chooser opened, since exceptions above are caught and ignored.
        ShareActivity.this.finish();

    }
}
