/*
 * Lets the user pick one of eight theme colors, saved as an int from 1 to 8 under "theme_color" in
 * the "swipe" preferences. onCreate shows the check mark for the stored value. Each of the eight
 * tappable layouts saves its own number and shows only its own check. Both the bottom button and
 * the Back key start BoardService2 on the way out; the bottom button then finishes the activity.
 */
package jp.gartenia.android.clipboard_trial;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.gc.materialdesign.views.LayoutRipple;

public class ThemeColorActivity extends Activity {
    /**
     * Loaded in onCreate, before the listeners that write "theme_color" are attached.
     */
    private SharedPreferences prefs = null;
    /**
     * colorLayoutN is the tap target that stores value N; N runs from 1 to 8, matching
     * color_layout1 to color_layout8.
     */
    RelativeLayout colorLayout1;
    RelativeLayout colorLayout2;
    RelativeLayout colorLayout3;
    RelativeLayout colorLayout4;
    RelativeLayout colorLayout5;
    RelativeLayout colorLayout6;
    RelativeLayout colorLayout7;
    RelativeLayout colorLayout8;
    /**
     * colorCheckN is the mark for value N; after any tap, only the tapped value's check is
     * VISIBLE.
     */
    ImageView colorCheck1;
    ImageView colorCheck2;
    ImageView colorCheck3;
    ImageView colorCheck4;
    ImageView colorCheck5;
    ImageView colorCheck6;
    ImageView colorCheck7;
    ImageView colorCheck8;

    /**
     * Closes the picker after starting BoardService2.
     */
    LayoutRipple bottomButton;

    /**
     * super finishes the activity as usual, and BoardService2 is then started, matching what the
     * bottom button does.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();

        startService(new Intent(getApplicationContext(), BoardService2.class));

    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The layout must be set before the findViewById calls below, or they return null.
        setContentView(R.layout.theme_color_activity);
        // Uses the same preference file and mode as the other classes that read "theme_color".
        prefs = getSharedPreferences("swipe", Context.MODE_PRIVATE | Context.MODE_MULTI_PROCESS);

        colorLayout1 = (RelativeLayout)findViewById(R.id.color_layout1);
        colorLayout2 = (RelativeLayout)findViewById(R.id.color_layout2);
        colorLayout3 = (RelativeLayout)findViewById(R.id.color_layout3);
        colorLayout4 = (RelativeLayout)findViewById(R.id.color_layout4);
        colorLayout5 = (RelativeLayout)findViewById(R.id.color_layout5);
        colorLayout6 = (RelativeLayout)findViewById(R.id.color_layout6);
        colorLayout7 = (RelativeLayout)findViewById(R.id.color_layout7);
        colorLayout8 = (RelativeLayout)findViewById(R.id.color_layout8);
        colorCheck1 = (ImageView)findViewById(R.id.color_check1);
        colorCheck2 = (ImageView)findViewById(R.id.color_check2);
        colorCheck3 = (ImageView)findViewById(R.id.color_check3);
        colorCheck4 = (ImageView)findViewById(R.id.color_check4);
        colorCheck5 = (ImageView)findViewById(R.id.color_check5);
        colorCheck6 = (ImageView)findViewById(R.id.color_check6);
        colorCheck7 = (ImageView)findViewById(R.id.color_check7);
        colorCheck8 = (ImageView)findViewById(R.id.color_check8);

        // If the layout lacks button_bottom, this is null and the next line throws, since onCreate
        // has no try block here.
        bottomButton = (LayoutRipple)findViewById(R.id.button_bottom);


        // Same ripple speed of 120 as the other ripple buttons in the app.
        bottomButton.setRippleSpeed(120);

        // Each line re-reads "theme_color" with default 1, so an unset value shows check 1. A
        // stored value of 3 matches only the third line. A value outside 1 to 8 makes none of
        // these checks VISIBLE, leaving all of them at their layout visibility.
        if(prefs.getInt("theme_color", 1) == 1){ colorCheck1.setVisibility(View.VISIBLE); }
        if(prefs.getInt("theme_color", 1) == 2){ colorCheck2.setVisibility(View.VISIBLE); }
        if(prefs.getInt("theme_color", 1) == 3){ colorCheck3.setVisibility(View.VISIBLE); }
        if(prefs.getInt("theme_color", 1) == 4){ colorCheck4.setVisibility(View.VISIBLE); }
        if(prefs.getInt("theme_color", 1) == 5){ colorCheck5.setVisibility(View.VISIBLE); }
        if(prefs.getInt("theme_color", 1) == 6){ colorCheck6.setVisibility(View.VISIBLE); }
        if(prefs.getInt("theme_color", 1) == 7){ colorCheck7.setVisibility(View.VISIBLE); }
        if(prefs.getInt("theme_color", 1) == 8){ colorCheck8.setVisibility(View.VISIBLE); }

        // Saves 1 and then updates the checks. If edit or apply throws, the catch skips the
        // visibility changes, so the screen keeps its old check.
        colorLayout1.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                try{
                    SharedPreferences.Editor e = prefs.edit();
                    // apply queues the write in the background, so the new value may not be on
                    // disk yet when the activity closes.
                    e.putInt("theme_color", 1); // 保存
                    e.apply(); // 保存
                    // Sets all eight checks explicitly, so exactly one is left visible no matter
                    // which one was shown before.
                    colorCheck1.setVisibility(View.VISIBLE);
                    colorCheck2.setVisibility(View.INVISIBLE);
                    colorCheck3.setVisibility(View.INVISIBLE);
                    colorCheck4.setVisibility(View.INVISIBLE);
                    colorCheck5.setVisibility(View.INVISIBLE);
                    colorCheck6.setVisibility(View.INVISIBLE);
                    colorCheck7.setVisibility(View.INVISIBLE);
                    colorCheck8.setVisibility(View.INVISIBLE);
                } catch (Exception e) { e.getStackTrace(); }
            }
        });
        // Same steps as layout 1 but saves 2 and leaves only colorCheck2 visible.
        colorLayout2.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                try{
                    SharedPreferences.Editor e = prefs.edit();
                    e.putInt("theme_color", 2); // 保存
                    e.apply(); // 保存
                    colorCheck1.setVisibility(View.INVISIBLE);
                    colorCheck2.setVisibility(View.VISIBLE);
                    colorCheck3.setVisibility(View.INVISIBLE);
                    colorCheck4.setVisibility(View.INVISIBLE);
                    colorCheck5.setVisibility(View.INVISIBLE);
                    colorCheck6.setVisibility(View.INVISIBLE);
                    colorCheck7.setVisibility(View.INVISIBLE);
                    colorCheck8.setVisibility(View.INVISIBLE);
                } catch (Exception e) { e.getStackTrace(); }
            }
        });
        // Saves 3; only colorCheck3 stays visible.
        colorLayout3.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                try{
                    SharedPreferences.Editor e = prefs.edit();
                    e.putInt("theme_color", 3); // 保存
                    e.apply(); // 保存
                    colorCheck1.setVisibility(View.INVISIBLE);
                    colorCheck2.setVisibility(View.INVISIBLE);
                    colorCheck3.setVisibility(View.VISIBLE);
                    colorCheck4.setVisibility(View.INVISIBLE);
                    colorCheck5.setVisibility(View.INVISIBLE);
                    colorCheck6.setVisibility(View.INVISIBLE);
                    colorCheck7.setVisibility(View.INVISIBLE);
                    colorCheck8.setVisibility(View.INVISIBLE);
                } catch (Exception e) { e.getStackTrace(); }
            }
        });
        // Saves 4; only colorCheck4 stays visible.
        colorLayout4.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                try{
                    SharedPreferences.Editor e = prefs.edit();
                    e.putInt("theme_color", 4); // 保存
                    e.apply(); // 保存
                    colorCheck1.setVisibility(View.INVISIBLE);
                    colorCheck2.setVisibility(View.INVISIBLE);
                    colorCheck3.setVisibility(View.INVISIBLE);
                    colorCheck4.setVisibility(View.VISIBLE);
                    colorCheck5.setVisibility(View.INVISIBLE);
                    colorCheck6.setVisibility(View.INVISIBLE);
                    colorCheck7.setVisibility(View.INVISIBLE);
                    colorCheck8.setVisibility(View.INVISIBLE);
                } catch (Exception e) { e.getStackTrace(); }
            }
        });
        // Saves 5; only colorCheck5 stays visible.
        colorLayout5.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                try{
                    SharedPreferences.Editor e = prefs.edit();
                    e.putInt("theme_color", 5); // 保存
                    e.apply(); // 保存
                    colorCheck1.setVisibility(View.INVISIBLE);
                    colorCheck2.setVisibility(View.INVISIBLE);
                    colorCheck3.setVisibility(View.INVISIBLE);
                    colorCheck4.setVisibility(View.INVISIBLE);
                    colorCheck5.setVisibility(View.VISIBLE);
                    colorCheck6.setVisibility(View.INVISIBLE);
                    colorCheck7.setVisibility(View.INVISIBLE);
                    colorCheck8.setVisibility(View.INVISIBLE);
                } catch (Exception e) { e.getStackTrace(); }
            }
        });
        // Saves 6; only colorCheck6 stays visible.
        colorLayout6.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                try{
                    SharedPreferences.Editor e = prefs.edit();
                    e.putInt("theme_color", 6); // 保存
                    e.apply(); // 保存
                    colorCheck1.setVisibility(View.INVISIBLE);
                    colorCheck2.setVisibility(View.INVISIBLE);
                    colorCheck3.setVisibility(View.INVISIBLE);
                    colorCheck4.setVisibility(View.INVISIBLE);
                    colorCheck5.setVisibility(View.INVISIBLE);
                    colorCheck6.setVisibility(View.VISIBLE);
                    colorCheck7.setVisibility(View.INVISIBLE);
                    colorCheck8.setVisibility(View.INVISIBLE);
                } catch (Exception e) { e.getStackTrace(); }
            }
        });
        // Saves 7; only colorCheck7 stays visible.
        colorLayout7.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                try{
                    SharedPreferences.Editor e = prefs.edit();
                    e.putInt("theme_color", 7); // 保存
                    e.apply(); // 保存
                    colorCheck1.setVisibility(View.INVISIBLE);
                    colorCheck2.setVisibility(View.INVISIBLE);
                    colorCheck3.setVisibility(View.INVISIBLE);
                    colorCheck4.setVisibility(View.INVISIBLE);
                    colorCheck5.setVisibility(View.INVISIBLE);
                    colorCheck6.setVisibility(View.INVISIBLE);
                    colorCheck7.setVisibility(View.VISIBLE);
                    colorCheck8.setVisibility(View.INVISIBLE);
                } catch (Exception e) { e.getStackTrace(); }
            }
        });
        // Saves 8, the highest value the picker writes; only colorCheck8 stays visible.
        colorLayout8.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                try{
                    SharedPreferences.Editor e = prefs.edit();
                    e.putInt("theme_color", 8); // 保存
                    e.apply(); // 保存
                    colorCheck1.setVisibility(View.INVISIBLE);
                    colorCheck2.setVisibility(View.INVISIBLE);
                    colorCheck3.setVisibility(View.INVISIBLE);
                    colorCheck4.setVisibility(View.INVISIBLE);
                    colorCheck5.setVisibility(View.INVISIBLE);
                    colorCheck6.setVisibility(View.INVISIBLE);
                    colorCheck7.setVisibility(View.INVISIBLE);
                    colorCheck8.setVisibility(View.VISIBLE);
                } catch (Exception e) { e.getStackTrace(); }
            }
        });

        // The choice was already saved when a color was tapped; this only starts BoardService2 and
        // closes. A tap with no color chosen leaves "theme_color" unchanged.
        bottomButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Unlike the color handlers, this call is not wrapped in a try, so a failure here
                // propagates out of onClick.
                startService(new Intent(getApplicationContext(), BoardService2.class));
                ThemeColorActivity.this.finish();
            }
        });


    }
    /**
     * The lifecycle overrides below only call super and add no behavior.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
    }
    @Override
    public void onStop() {
        super.onStop();
    }


}
