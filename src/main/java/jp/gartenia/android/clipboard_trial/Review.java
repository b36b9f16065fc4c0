/*
 * Shows a review-request screen with a star animation and two ripple buttons. Both buttons set the
 * boolean "reviewzumi3" to true in the "swipe" preferences and then close the screen. The second
 * button also tries to open the app's store page through a market: URI. Back presses are ignored,
 * so only the buttons close the screen.
 */
package jp.gartenia.android.clipboard_trial;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.airbnb.lottie.LottieAnimationView;
import com.gc.materialdesign.views.LayoutRipple;

public class Review extends FragmentActivity {

    LayoutRipple button1 = null;
    LayoutRipple button2 = null;

    /**
     * Lottie view whose animation is started 1000 ms after onCreate.
     */
    LottieAnimationView star;
    TextView setsumei;

    /**
     * Loaded in onCreate; the click listeners read it, so it must be set before any button can be
     * tapped.
     */
    private SharedPreferences prefs = null;
    /**
     * Shared by both click handlers; each tap replaces it with a fresh editor.
     */
    SharedPreferences.Editor prefsEditor;

    /**
     * Left empty without calling super, so Back does nothing and the flag can only be set through
     * a button.
     */
    @Override
    public void onBackPressed() {
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try{
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            setContentView(R.layout.review);
            prefs = getSharedPreferences("swipe", Context.MODE_PRIVATE | Context.MODE_MULTI_PROCESS);
            button1 = (LayoutRipple)findViewById(R.id.button1);
            button2 = (LayoutRipple)findViewById(R.id.button2);
            LinearLayout layout1 = (LinearLayout)findViewById(R.id.layout1);
            LinearLayout layout2 = (LinearLayout)findViewById(R.id.layout2);
            star = ((LottieAnimationView)findViewById(R.id.star));
            setsumei = ((TextView)findViewById(R.id.setsumei));
            // The te603 string is formatted with the app name as its argument.
            setsumei.setText(getString(R.string.te603, getString(R.string.app_name)));

            // star.playAnimation() runs 1000 ms after onCreate. A failure there is ignored.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    try {star.playAnimation(); } catch (Exception e) { e.getStackTrace(); }
                }
            }, 1000);

            // Both buttons get the same ripple speed of 120.
            button1.setRippleSpeed(120);
            button2.setRippleSpeed(120);

            button1.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // The flag is written before finish so it is recorded even though the screen
                    // closes at once; apply writes in the background.
                    prefsEditor = prefs.edit();
                    prefsEditor.putBoolean("reviewzumi3", true); // 保存
                    prefsEditor.apply(); // 保存
                    Review.this.finish();
                }
            });
            button2.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    prefsEditor = prefs.edit();
                    prefsEditor.putBoolean("reviewzumi3", true); // 保存
                    prefsEditor.apply(); // 保存
                    try {
                        Uri uri = Uri.parse("market://details?id=" + getPackageName());
                        Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
                        // NEW_TASK places the store page in its own task, apart from this screen,
                        // which finishes right after.
                        goToMarket.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(goToMarket);
                    } catch (Exception e) {
                        e.getStackTrace();
                    }
                    Review.this.finish();
                }
            });

        } catch (Exception e) { e.getStackTrace(); }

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
