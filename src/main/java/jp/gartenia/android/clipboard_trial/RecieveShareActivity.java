/*
 * Receives text shared from another app through ACTION_SEND and puts it on the primary clipboard
 * as plain text. On Android 10 (Q) and above it also stores the text in the "swipe" preferences
 * under "current_clip_text". It then shows a toast and stops ClipService if the running-service
 * scan lists it. Last, it starts BoardService2 on a background thread unless that service is
 * already listed. The activity has no UI and ends with finish, since every step catches and
 * ignores its own exceptions.
 */
package jp.gartenia.android.clipboard_trial;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ClipData;
import android.content.ClipDescription;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.view.Window;
import android.widget.Toast;

public class RecieveShareActivity extends Activity {

    private SharedPreferences prefs = null;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        try{
            // Opens the same "swipe" preference file that the other classes here read and write,
            // so the stored text is visible to them.
            prefs = getSharedPreferences("swipe", Context.MODE_PRIVATE | Context.MODE_MULTI_PROCESS);
            // requestWindowFeature must run before any content is set; this activity never sets
            // content, so it only hides the title while the activity briefly exists.
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            Intent intent = getIntent();
            String action = intent.getAction();
//SEND
            if (Intent.ACTION_SEND.equals(action)) {
                // テキストが送られてきた場合
                Bundle extras = intent.getExtras();
                // If the intent carries no extras, nothing is copied and the activity just
                // finishes. If EXTRA_TEXT is absent, text.toString() throws, and the outer catch
                // skips straight to finish with the clipboard unchanged.
                if (extras != null) {
// テキストの取得
                    CharSequence text = extras.getCharSequence(Intent.EXTRA_TEXT);
                    // クリップボードマネージャのクリップをセットします。
                    ClipData.Item item = new ClipData.Item(text.toString());
                    // A single plain-text MIME type is declared, so readers of the clip see it as
                    // "text/plain" under the label "text_data".
                    String[] mimeTypes = {ClipDescription.MIMETYPE_TEXT_PLAIN};
                    ClipData clip = new ClipData(new ClipDescription("text_data", mimeTypes), item);
                    ClipboardManager clipboardManager = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                    clipboardManager.setPrimaryClip(clip);

                    // Only on API 29 and above is a copy of the text also kept in preferences; on
                    // older versions only the clipboard holds it.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        try {
                            SharedPreferences.Editor e = prefs.edit();
                            e.putString("current_clip_text", text.toString()); // 保存
                            e.apply(); // 保存
                        }catch (Exception e){ e.getStackTrace();}
                    }

                    // A failing toast is caught on its own so it cannot stop the service steps
                    // that follow.
                    try {Toast.makeText(getApplicationContext(), getString(R.string.te62), Toast.LENGTH_SHORT).show();} catch (Exception e) { e.getStackTrace(); }

                    try {
                        // ClipService is stopped only when the scan finds it running, before
                        // BoardService2 is considered.
                        if(isClipServiceRunning()){
                            stopService(new Intent(getApplicationContext(), ClipService.class));
                        }
                    } catch (Exception e) { e.getStackTrace(); }

                    // The BoardService2 check and start run on a new thread, so onCreate reaches
                    // finish without waiting for the service scan.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                if(!isBoardServiceRunning()){
                                    try {startService(new Intent(getApplicationContext(), BoardService2.class));} catch (Exception e) { e.getStackTrace(); }
                                }
                            } catch (Exception e) { e.getStackTrace(); }
                        }
                    }).start();
                }
            }



        } catch (Exception e) { e.getStackTrace(); }

        RecieveShareActivity.this.finish();

    }


    /**
     * Walks every entry returned by getRunningServices and matches on the full class name, package
     * name plus ".ClipService". Returns false when no entry matches or when the scan throws.
     */
    private boolean isClipServiceRunning() {
        boolean isRunning = false;
        try{ ActivityManager manager = (ActivityManager)getSystemService(ACTIVITY_SERVICE);
            for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
                if (service.service.getClassName().equals(getPackageName() + ".ClipService")) {
                    isRunning = true;
                }
            }
        } catch (Exception e) { e.getStackTrace(); }
        return isRunning;
    }

    /**
     * Same scan as isClipServiceRunning, but matches package name plus ".BoardService2". For
     * example, "jp.gartenia.android.clipboard_trial.BoardService2" would match for that package.
     */
    private boolean isBoardServiceRunning() {
        boolean isRunning = false;
        try{ ActivityManager manager = (ActivityManager)getSystemService(ACTIVITY_SERVICE);
            for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
                if (service.service.getClassName().equals(getPackageName() + ".BoardService2")) {
                    isRunning = true;
                }
            }
        } catch (Exception e) { e.getStackTrace(); }
        return isRunning;
    }

}
