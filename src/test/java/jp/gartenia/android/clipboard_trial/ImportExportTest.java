/*
 * Each test launches the app, opens ImportActivity through the settings panel's settei4 row, and
 * keeps the screen and its decor view in fields. memos() replaces the memo table's rows, and
 * toast() reads the latest toast. button2 exports the memos to memo.db in external storage and
 * button1 imports them back. When storage permission is refused, the screen shows a toast, then an
 * alert that leads to the app's settings.
 */
package jp.gartenia.android.clipboard_trial;

import static jp.gartenia.android.clipboard_trial.SettingsPanelTest.board;
import static jp.gartenia.android.clipboard_trial.SettingsPanelTest.openPanel;
import static jp.gartenia.android.clipboard_trial.SettingsPanelTest.settle;
import static jp.gartenia.android.clipboard_trial.SettingsPanelTest.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;
import android.provider.Settings;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

import java.io.File;

import app.clipboard.MemoDatabaseHelper;
import app.clipboard.MemoItem;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Import and export of the memos, from the settings panel's import row. */
@RunWith(RobolectricTestRunner.class)
public class ImportExportTest {
    Phone phone;
    ImportActivity screen;
    View view;

    @Before
    public void openImport() {
        phone = SettingsPanelTest.launchApp();
        // Creates the storage directory so export has somewhere to write memo.db.
        Environment.getExternalStorageDirectory().mkdirs();
        tap(openPanel(phone), R.id.settei4);
        settle(phone);
        screen = phone.activity(ImportActivity.class).get();
        view = screen.getWindow().getDecorView();
    }

    void memos(String... texts) {
        // Clears the table, inserts each text with data2 0, then closes so the app's own helper
        // reads the new rows.
        SQLiteDatabase db = new MemoDatabaseHelper(phone.app).getWritableDatabase();
        db.delete("mytable", null, null);
        for (String text : texts) db.execSQL("insert into mytable (data, data2) values (?, 0)", new Object[] {text});
        db.close();
    }

    String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void exportedMemosComeBackToTheBoardOnImport() {
        shadowOf(phone.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        memos("first memo", "second memo");
        // button2 exports; the toast and a non-empty memo.db both show it worked.
        tap(view, R.id.button2);
        settle(phone);
        assertEquals(phone.app.getString(R.string.te111), toast());
        assertTrue(new File(Environment.getExternalStorageDirectory(), "memo.db").length() > 0);
        // Emptying the table between export and import means any row seen later can only have come
        // from the file.
        memos();
        tap(view, R.id.button1);
        settle(phone);
        assertEquals(phone.app.getString(R.string.te110), toast());
        // button_bottom returns to the board, whose memo list shows the imported rows in reverse
        // insertion order.
        tap(view, R.id.button_bottom);
        settle(phone);
        ListAdapter list = ((ListView) board(phone).findViewById(R.id.memo_listview)).getAdapter();
        assertEquals(2, list.getCount());
        assertEquals("second memo", ((MemoItem) list.getItem(0)).text);
        assertEquals("first memo", ((MemoItem) list.getItem(1)).text);
    }

    @Test
    public void missingFileSaysTheImportFailed() {
        // The permission is granted but no memo.db exists, so import reports R.string.te108.
        shadowOf(phone.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        tap(view, R.id.button1);
        settle(phone);
        assertEquals(phone.app.getString(R.string.te108), toast());
    }

    @Test
    public void refusedStorageSaysSoThenLeadsToTheAppSettings() {
        // Without the permission, button1 asks for WRITE_EXTERNAL_STORAGE. The test answers with
        // request code 100 and a denial.
        tap(view, R.id.button1);
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                shadowOf(screen).getLastRequestedPermission().requestedPermissions[0]);
        screen.onRequestPermissionsResult(100, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[] {PackageManager.PERMISSION_DENIED});
        assertEquals(phone.app.getString(R.string.te203), toast());
        // After the refusal, button2 shows an alert with R.string.te204. Dismissing it opens the
        // app's details settings and finishes the screen.
        tap(view, R.id.button2);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(phone.app.getString(R.string.te204), shadowOf(dialog).getMessage().toString());
        dialog.dismiss();
        phone.run();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, phone.outside.get(phone.outside.size() - 1).getAction());
        assertTrue(screen.isDestroyed());
    }
}
