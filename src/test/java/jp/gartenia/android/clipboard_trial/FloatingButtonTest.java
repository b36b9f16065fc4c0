/*
 * Tests the floating button's window, the quick search button that a copy brings up, and
 * QuickSettingTileService. closeBoard() clicks the board's close button and waits until the button
 * window has taken BoardService2's place. button() and drag() from ClipTestSteps find and move the
 * button window, and its WindowManager.LayoutParams give its place on screen. The search image,
 * found by R.id.quick_img, is checked by one pixel's color and by how long it stays on
 * phone.pass() time. The tile is built directly with Robolectric and driven with
 * onStartListening() and onClick().
 */
package jp.gartenia.android.clipboard_trial;

import static jp.gartenia.android.clipboard_trial.ClipTestSteps.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.app.SearchManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.service.quicksettings.Tile;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The floating button, the quick search button and the tile. */
@RunWith(RobolectricTestRunner.class)
public class FloatingButtonTest {

    private static void closeBoard(Phone phone) {
        phone.service(BoardService2.class).overlayView.findViewById(R.id.close_button).performClick();
        phone.waitFor(() -> button(phone) != null && phone.service(BoardService2.class) == null);
    }

    @Test
    public void theButtonStaysWhereItIsDraggedAndATapOpensTheBoard() {
        Phone phone = start();
        closeBoard(phone);
        // A drag by (60, 90) leaves the window's x and y at exactly those offsets.
        drag(button(phone), 60, 90);
        WindowManager.LayoutParams place = (WindowManager.LayoutParams) button(phone).getLayoutParams();
        assertEquals(60, place.x);
        assertEquals(90, place.y);
        // A 3-pixel move still counts as a tap, so it opens the board instead of moving the
        // button.
        drag(button(phone), 3, 0);
        phone.waitFor(() -> phone.service(BoardService2.class) != null && button(phone) == null);
        closeBoard(phone);
        // Reopening the button after the board closes keeps the dragged place.
        place = (WindowManager.LayoutParams) button(phone).getLayoutParams();
        assertEquals(60, place.x);
        assertEquals(90, place.y);
    }

    private static View quickSearch(Phone phone) {
        for (View window : phone.windows()) {
            if (window.findViewById(R.id.quick_img) != null) return window.findViewById(R.id.quick_img);
        }
        return null;
    }

    private static int color(Drawable circle) {
        return ((GradientDrawable) circle).getColor().getDefaultColor();
    }

    @Test
    public void aCopyBringsTheSearchButtonForFiveSecondsAndItsTapSearchesTheClip() {
        Phone phone = start();
        copy(phone, "weather");
        Bitmap circle = ((BitmapDrawable) ((ImageView) quickSearch(phone)).getDrawable()).getBitmap();
        // Samples a pixel at the middle column, one tenth of the way down. It must differ from
        // small_button_icon's color, so the search button looks different from the floating
        // button.
        int orange = circle.getPixel(circle.getWidth() / 2, circle.getHeight() / 10);
        assertEquals(0xFFF57C00, orange);
        assertNotEquals(orange, color(phone.app.getDrawable(R.drawable.small_button_icon)));
        // Still shown at 4.5 s and gone by 5.5 s, which brackets the five-second timeout.
        phone.pass(4500);
        assertNotNull(quickSearch(phone));
        phone.pass(1000);
        assertNull(quickSearch(phone));

        copy(phone, "kyoto temples");
        // The click sends a web search intent whose query is the copied text.
        quickSearch(phone).performClick();
        phone.run();
        Intent search = phone.outside.get(phone.outside.size() - 1);
        assertEquals(Intent.ACTION_WEB_SEARCH, search.getAction());
        assertEquals("kyoto temples", search.getStringExtra(SearchManager.QUERY));
    }

    @Test
    public void theTileOpensOrClosesTheBoardWithItsPanelsAndShowsWhich() {
        Phone phone = start();
        QuickSettingTileService tile = Robolectric.buildService(QuickSettingTileService.class).create().get();
        // onStartListening() sets the tile's state from whether the board is open.
        tile.onStartListening();
        assertEquals(Tile.STATE_ACTIVE, tile.getQsTile().getState());
        phone.service(BoardService2.class).overlayView.findViewById(R.id.settei_button).performClick();
        phone.waitFor(() -> phone.service(ClipSettingService.class) != null);
        // Even with the settings panel open, one click closes the board and the panel, leaving no
        // windows.
        tile.onClick();
        phone.waitFor(() -> phone.windows().isEmpty());
        assertEquals(Tile.STATE_INACTIVE, tile.getQsTile().getState());
        tile.onClick();
        phone.waitFor(() -> clipList(phone) != null);
        assertEquals(Tile.STATE_ACTIVE, tile.getQsTile().getState());
    }
}
