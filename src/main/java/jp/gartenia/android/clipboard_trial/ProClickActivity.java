/*
 * Shows a dialog-like screen with no title bar that states how many whole hours of the trial
 * remain. One button opens the store listing through a market: URI and the other just closes the
 * screen. The hours are worked out from the "reviewtime" timestamp in the shared "swipe"
 * preferences and the trial_period string resource, read as milliseconds. Everything in onCreate
 * sits in one try, so a failure skips the rest of the setup, including the button listeners.
 */
package jp.gartenia.android.clipboard_trial;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.gc.materialdesign.views.LayoutRipple;

public class ProClickActivity extends FragmentActivity {

    LayoutRipple primaryButton;
    LayoutRipple secondaryButton;
    long elapsedTime = 0;
    long remainingHours = 0;
    TextView messageView;
    private SharedPreferences prefs = null;

    public static Spanned fromHtml(String html) {
        // API 24+ uses the two-argument form with FROM_HTML_MODE_LEGACY, which parses the same way
        // as the older single-argument call.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
            return Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY);
        } else {
            return Html.fromHtml(html);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration config) {
        super.onConfigurationChanged(config);
    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        try{
            // requestWindowFeature has to come before setContentView.
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            setContentView(R.layout.dialog_pro_click);

            prefs = getSharedPreferences("swipe", MODE_MULTI_PROCESS);
            primaryButton = (LayoutRipple) findViewById(R.id.button1);
            primaryButton.setRippleSpeed(120);

            messageView = (TextView) findViewById(R.id.text1);

            secondaryButton = (LayoutRipple) findViewById(R.id.button2);
            secondaryButton.setRippleSpeed(120);
            //試用期間終了表示用
            elapsedTime = (System.currentTimeMillis() - prefs.getLong("reviewtime", 0));
            if(elapsedTime < Integer.parseInt(getString(R.string.trial_period))){
                // Whole hours, truncated. For example, 7,200,000 ms left gives 2, and 5,399,999 ms
                // gives 1. trial_period must parse as an int, or the exception ends setup.
                remainingHours = (Integer.parseInt(getString(R.string.trial_period)) - elapsedTime) / (1000*60*60);
            }
            // Together with the check above this covers every case, so remainingHours never goes
            // negative.
            if(elapsedTime >= Integer.parseInt(getString(R.string.trial_period))){
                remainingHours = 0;
            }
            // te251 receives remainingHours as its format argument, and the result is rendered as
            // HTML.
            Spanned message = ProClickActivity.fromHtml(getString(R.string.te251,remainingHours));
            messageView.setText(message);

            // Set button actions
            primaryButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try{
                        Uri uri = Uri.parse("market://details?id=jp.gartenia.android.clipboard");
                        Intent intent = new Intent(Intent.ACTION_VIEW,uri);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(intent);
                    }catch (Exception e){e.getStackTrace();}
                    // The screen closes even when the store intent fails to start.
                    finish();
                }
            });
            secondaryButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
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
