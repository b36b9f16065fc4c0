/*
 * Shows a full-window dialog that the user can close only with one of its two buttons, and the
 * hosting activity has no view of its own. onCreate stores the activity in the static instance
 * field and then shows the nested dialog fragment. The fragment's two click handlers use that
 * field to finish the activity, whether the user went to the store page or just closed the dialog.
 */
package jp.gartenia.android.clipboard_trial;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.gc.materialdesign.views.LayoutRipple;

public class KigengireActivity extends FragmentActivity {
    
    /**
     * Static so that the static nested fragment's listeners can reach the activity; it is set in
     * onCreate before the dialog exists, so the listeners never see it unset.
     */
    static KigengireActivity instance;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
        instance=this;

        try{
            // The activity sets no layout, so this dialog is its only visible content; if show
            // throws, the activity stays open with nothing on screen.
            new KigengireDialogFragment().show(getSupportFragmentManager(), "dialog");
        }catch(Exception e){e.getStackTrace();}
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
    public void onStop(){
        super.onStop();
    }


    @SuppressLint("ValidFragment")
    public static class KigengireDialogFragment extends DialogFragment {
        LayoutRipple marketButton;
        LayoutRipple closeButton;

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {

            Dialog dialog = new Dialog(getActivity());
            // requestFeature must run before setContentView, otherwise Android throws, so this
            // order has to be kept.
            dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
            dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN);

            // レイアウト設定
            dialog.setContentView(R.layout.dialog_pro_from_update);

            // 背景を透明にする
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

            try{
                // Disabling cancel on the fragment stops the back key, and the next block stops
                // outside touches, so the dialog can only end through button1 or button2.
                setCancelable(false);
            }catch(Exception e){e.getStackTrace();}

            try {
                dialog.setCanceledOnTouchOutside(false);
            } catch (Exception e) {
                e.getStackTrace();
            }

            // The casts assume that button1 and button2 in this layout are LayoutRipple views; any
            // other view type throws ClassCastException here.
            marketButton = (LayoutRipple) dialog.findViewById(R.id.button1);
            marketButton.setRippleSpeed(120);
            closeButton = (LayoutRipple) dialog.findViewById(R.id.button2);
            closeButton.setRippleSpeed(120);

            marketButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        // A market: URI asks the installed store app to open the details page of
                        // the package in the query; if no app handles it, startActivity throws and
                        // the catch swallows it.
                        Uri uri = Uri.parse("market://details?id=jp.gartenia.android.clipboard");
                        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                        //ストアアプリへ飛ばす
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(intent);
                    }catch(Exception e){e.getStackTrace();}
                    // Runs after the try, so the activity finishes whether or not the store
                    // opened.
                    instance.finish();
                }
            });
            closeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Closing only finishes the activity and starts nothing else.
                    instance.finish();
                }
            });
            return dialog;
        }
    }
}
