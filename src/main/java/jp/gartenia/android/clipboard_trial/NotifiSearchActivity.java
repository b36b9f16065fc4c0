/*
 * Reads the first item of the primary clipboard clip and, when it holds non-empty text, starts a
 * web search for that text. The activity shows no screen of its own and finishes straight away,
 * and any exception along the way is caught so finish is still reached.
 */
package jp.gartenia.android.clipboard_trial;

import android.app.Activity;
import android.app.SearchManager;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.os.Bundle;

public class NotifiSearchActivity extends Activity {
    ClipboardManager clipboardManager;
    String copiedText = null;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try{
            clipboardManager = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
            ClipData clipdata = clipboardManager.getPrimaryClip();
            if (clipdata!= null){
                ClipData.Item item = clipdata.getItemAt(0);
                // If the item holds no text, getText returns null and this call throws. The outer
                // catch then lets the activity finish without searching.
                if(item.getText().toString() != null && !item.getText().toString().equals("")){
                    copiedText = item.getText().toString();
                    try{
                        Intent intent = new Intent(Intent.ACTION_WEB_SEARCH);
                        intent.putExtra(SearchManager.QUERY, copiedText);
                        startActivity(intent);
                    }catch (Exception e){e.getStackTrace();}
                }
            }
        }catch (Exception e){e.getStackTrace();}
        // Runs whether or not a search was started, so the activity never stays on screen.
        finish();
    }
}
