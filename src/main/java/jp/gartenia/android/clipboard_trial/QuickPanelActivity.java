/*
 * A panel screen whose bottom button and Back key both start BoardService2. The button also
 * finishes the activity, while Back finishes it through the default handling.
 */
package jp.gartenia.android.clipboard_trial;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.gc.materialdesign.views.LayoutRipple;

public class QuickPanelActivity extends Activity {

    LayoutRipple bottomButton;

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // super.onBackPressed only begins finishing the activity, so starting the service
        // afterwards still works from this context.
        startService(new Intent(getApplicationContext(),BoardService2.class));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.quick_panel_activity);

        getSharedPreferences("swipe", MODE_MULTI_PROCESS);

        bottomButton = (LayoutRipple) findViewById(R.id.button_bottom);
        bottomButton.setRippleSpeed(120);

        bottomButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startService(new Intent(getApplicationContext(),BoardService2.class));
                finish();
            }
        });
    }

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
