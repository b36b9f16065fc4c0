/*
 * Robolectric test of sharing one clip, reusing SettingsPanelTest's launch, settle, board and tap
 * helpers. It copies text so that the board lists it, opens row 0's menu with its migi button,
 * taps the menu's button4, and reads the last intent the app sent out.
 */
package jp.gartenia.android.clipboard_trial;

import static jp.gartenia.android.clipboard_trial.SettingsPanelTest.board;
import static jp.gartenia.android.clipboard_trial.SettingsPanelTest.launchApp;
import static jp.gartenia.android.clipboard_trial.SettingsPanelTest.settle;
import static jp.gartenia.android.clipboard_trial.SettingsPanelTest.tap;
import static org.junit.Assert.assertEquals;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Sharing a row from its menu. */
@RunWith(RobolectricTestRunner.class)
public class ShareRowTest {
    @Test
    public void shareButtonOpensTheShareSheetWithTheRowsText() {
        Phone phone = launchApp();
        phone.app.getSystemService(ClipboardManager.class).setPrimaryClip(ClipData.newPlainText("t", "share me"));
        settle(phone);
        ListView clips = board(phone).findViewById(R.id.clip_listview);
        // With only this text copied, row 0's menu is expected to share it.
        tap(clips.getChildAt(0), R.id.migi);
        settle(phone);
        tap(phone.service(ClipMigiService.class).overlayView, R.id.button4);
        settle(phone);
        // phone.outside records the intents the app sends out; the last one must be a chooser
        // wrapping an ACTION_SEND that carries the row's text.
        Intent chooser = phone.outside.get(phone.outside.size() - 1);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("share me", send.getStringExtra(Intent.EXTRA_TEXT));
    }
}
