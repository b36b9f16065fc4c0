/*
 * Serves as the app's accessibility service with two jobs. A start intent carrying "home" sends
 * the user to the home screen. Accessibility events paste the clipboard into another app's focused
 * editable field, but only while both keys are true in the "swipe" preferences.
 */
package jp.gartenia.android.clipboard_trial;

import android.accessibilityservice.AccessibilityService;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;

/**
 * The app's accessibility service. MainActivity starts it once with "home" after the permissions
 * are granted, and it goes to the home screen. With "auto_paste" on, a tap on a board row sets
 * "auto_paste_mati", and the next focused editable field of another app gets the clipboard pasted
 * once.
 */
public class Access extends AccessibilityService {

    private SharedPreferences prefs = null;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        try {
            if (intent != null && intent.getBooleanExtra("home", false)) {
                performGlobalAction(GLOBAL_ACTION_HOME);
            }
        } catch (Exception e) { e.getStackTrace(); }
        // START_NOT_STICKY asks the system not to recreate the service for this command if its
        // process is killed.
        return START_NOT_STICKY;
    }

    @Override
    public void onAccessibilityEvent(AccessibilityEvent event) {
        // Read again on every event: the board writes these keys from its own service.
        prefs = getSharedPreferences("swipe", MODE_MULTI_PROCESS);
        // When either key is false the event is ignored, and the active window is never read.
        if (prefs.getBoolean("auto_paste", false) && prefs.getBoolean("auto_paste_mati", false)) {
            try {
                AccessibilityNodeInfo root = getRootInActiveWindow();
                // The app's own windows (board, edit panels) are not pasted into.
                if (root != null && !getPackageName().equals(String.valueOf(root.getPackageName()))) {
                    AccessibilityNodeInfo node = root.findFocus(AccessibilityNodeInfo.FOCUS_INPUT);
                    // Without a focused editable field the flag stays set, so a later event in
                    // another window can still paste.
                    if (node != null && node.isEditable()) {
                        // The flag is cleared before the paste, so one request pastes at most
                        // once, and the next event finds it false.
                        SharedPreferences.Editor editor = prefs.edit();
                        editor.putBoolean("auto_paste_mati", false);
                        editor.apply();
                        node.performAction(AccessibilityNodeInfo.ACTION_PASTE);
                    }
                }
            } catch (Exception e) { e.getStackTrace(); }
        }
    }

    @Override
    public void onInterrupt() {
    }
}
