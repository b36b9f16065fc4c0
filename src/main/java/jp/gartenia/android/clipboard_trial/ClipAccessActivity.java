/*
 * Activity that reads the clipboard while it is in the foreground, which Android 10 and later
 * require, then hands the text on and finishes. onCreate loads the preferences and, on Q and
 * later, queues the read on the decor view. A non-empty first item is stored as current_clip_text
 * and passed to LayerService2.handleClipText. The hand-over uses an application-level binding that
 * releases itself.
 */
package jp.gartenia.android.clipboard_trial;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.text.TextUtils;
import android.view.Window;

public class ClipAccessActivity extends Activity {

    private LayerService2 layerService;
    private SharedPreferences prefs = null;
    /**
     * Set before the bind so that layerConnection, which runs later, passes on the text just read;
     * null when the clipboard held no usable text.
     */
    String clipText = null;
    private boolean bound = false;
    private ServiceConnection layerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            try {
                LayerService2.ClipBinder binder = (LayerService2.ClipBinder) service;
                layerService = binder.getService();
                // Hands the text over and unbinds at once, so the binding lives only for this
                // call.
                layerService.handleClipText(clipText);
                unbindLayerService();
            } catch (Exception e1) {
                e1.getStackTrace();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            layerService = null;
        }
    };

    /**
     * Bound through the application, so the text is still handed over after this activity has
     * finished; the connection releases itself.
     */
    void bindLayerService() {
        Intent serviceIntent = new Intent(this, LayerService2.class);
        getApplicationContext().bindService(serviceIntent, layerConnection, Context.BIND_AUTO_CREATE);
        bound = true;
    }
    void unbindLayerService() {
        if (bound) {
            getApplicationContext().unbindService(layerConnection);
            bound = false;
        }
    }

    public interface ClipCallback {
    }
    ClipCallback callback;

    /**
     * Each branch of the posted runnable ends in finish(), whether or not text was found. Only
     * non-empty text from the first item is cached and forwarded.
     */
    @TargetApi(Build.VERSION_CODES.Q)
    private void readPrimaryClip(final Activity activity, final ClipCallback callback) {
        // Android 10 以降の制限のため、DecorView#post() で遅延させてクリップボードを読む
        activity.getWindow().getDecorView().post(new Runnable() {
            @Override
            public void run() {
                // クリップボードへのアクセス
                ClipboardManager clipboardManager = (ClipboardManager) activity.getSystemService(CLIPBOARD_SERVICE);
                // クリップボードのテキストの取得
                String text = null;
                if (clipboardManager != null && clipboardManager.hasPrimaryClip()) {
                    ClipData clipData = clipboardManager.getPrimaryClip();
                    if (clipData != null && clipData.getItemCount() >= 1) {
                        ClipData.Item item = clipData.getItemAt(0);
                        if (item != null) {
                            CharSequence chars = item.getText();
                            if(!TextUtils.isEmpty(chars)) {
                                text = chars.toString();
                                clipText = text;
                                {
                                    try {
                                        SharedPreferences.Editor editor = prefs.edit();
                                        // This is the value AllDeleteService compares against on
                                        // Android 10+, where it does not read the clipboard
                                        // itself.
                                        editor.putString("current_clip_text", clipText);
                                        editor.apply();
                                    } catch (Exception e1) {
                                        e1.getStackTrace();
                                    }
                                }

                                connectLayerService();
                            } else {
                                clipText = null;
                            }
                        } else {
                            clipText = null;
                        }
                    } else {
                        clipText = null;
                    }
                } else {
                    clipText = null;
                }
                finish();
            }
        });
    }

    /**
     * Does nothing below Q or when activity is null.
     */
    void tryReadClip(Activity activity, ClipCallback callback) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            if (activity != null) {
                readPrimaryClip(activity, callback);
            }
        }
    }

    public void connectLayerService() {
        try{
            bindLayerService();
        }catch (Exception e) {
            e.getStackTrace();
        }
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE); // アプリ名非表示

        // Must be set before tryReadClip, because the posted read writes current_clip_text through
        // it.
        prefs = getSharedPreferences("swipe", Context.MODE_MULTI_PROCESS);

        tryReadClip(this, callback);
    }


    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }
}
