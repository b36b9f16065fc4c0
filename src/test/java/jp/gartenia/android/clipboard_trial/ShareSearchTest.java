/*
 * Robolectric tests for text shared into the app and for the search action on clip notification
 * 333, built on the start, button, clipList, copy and note steps of ClipTestSteps. They do not
 * settle for a fixed time: they wait with phone.waitFor until a condition holds, or let pending
 * work run with phone.run.
 */
package jp.gartenia.android.clipboard_trial;

import static jp.gartenia.android.clipboard_trial.ClipTestSteps.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.SearchManager;
import android.content.ClipboardManager;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Text shared into the app, and the clip notification's web search of the clipboard. */
@RunWith(RobolectricTestRunner.class)
public class ShareSearchTest {

    @Test
    public void sharedTextGoesOnTheClipboardAndTheBoardOpensInPlaceOfTheButton() {
        Phone phone = start();
        phone.service(BoardService2.class).overlayView.findViewById(R.id.close_button).performClick();
        // Closing the board puts the floating button in its place; the share below must swap them
        // back.
        phone.waitFor(() -> button(phone) != null && phone.service(BoardService2.class) == null);
        phone.launch(RecieveShareActivity.class, new Intent(Intent.ACTION_SEND).setType("text/plain")
                .putExtra(Intent.EXTRA_TEXT, "shared text"));
        // The te62 toast and the clipboard are checked without waiting, so both must be done by
        // the time launch returns.
        assertEquals(phone.app.getString(R.string.te62), ShadowToast.getTextOfLatestToast());
        assertEquals("shared text", phone.app.getSystemService(ClipboardManager.class).getPrimaryClip()
                .getItemAt(0).getText().toString());
        phone.waitFor(() -> clipList(phone) != null && button(phone) == null);
    }

    @Test
    public void theClipNotificationsSearchLooksUpTheCopyAndNothingForAnEmptyClipboard() throws Exception {
        Phone phone = start();
        // With nothing copied, the notification's first action must send no intent; after copy it
        // sends ACTION_WEB_SEARCH with the clip as its query.
        note(phone, 333).actions[0].actionIntent.send();
        phone.run();
        assertTrue(phone.outside.isEmpty());
        copy(phone, "sky");
        note(phone, 333).actions[0].actionIntent.send();
        phone.run();
        assertEquals(Intent.ACTION_WEB_SEARCH, phone.outside.get(0).getAction());
        assertEquals("sky", phone.outside.get(0).getStringExtra(SearchManager.QUERY));
    }
}
