/*
 * Shows a dialog that offers two choices, and its two text blocks are built from string resources
 * as HTML. As in the other dialog activity, onCreate stores itself in the static instance field
 * and shows the nested fragment. The fragment uses that field to finish the activity. The store
 * button opens a store page and then finishes the activity. The dismiss button and a back-key
 * cancel both start BoardService2 and then finish, so leaving the dialog without going to the
 * store always brings that service up.
 */
package jp.gartenia.android.clipboard_trial;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.method.MovementMethod;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.gc.materialdesign.views.LayoutRipple;

public class KigengireActivityNew extends FragmentActivity {
    
    /**
     * Read by the static fragment's listeners and by onCancel, which all need the hosting activity
     * to start a service or finish it.
     */
    static KigengireActivityNew instance;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
        instance=this;
			
        try{
            // The activity has no layout of its own, so the dialog is all the user sees.
            new ProDialogFragment().show(getSupportFragmentManager(), "dialog");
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
    public static class ProDialogFragment extends DialogFragment {
        LayoutRipple marketButton;
        LayoutRipple dismissButton;
        TextView proTextView1;
        TextView proTextView2;

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            Dialog dialog = new Dialog(getActivity());
            // The no-title feature has to be requested before setContentView, or the window
            // throws.
            dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
            dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN);

            // レイアウト設定
            dialog.setContentView(R.layout.dialog_pro);

            // 背景を透明にする
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

            try {
                // Only outside touches are blocked; the fragment stays cancelable, so the back key
                // still ends the dialog through onCancel below.
                dialog.setCanceledOnTouchOutside(false);
            } catch (Exception e) {
                e.getStackTrace();
            }

            marketButton = (LayoutRipple) dialog.findViewById(R.id.button1);
            marketButton.setRippleSpeed(120);
            dismissButton = (LayoutRipple) dialog.findViewById(R.id.button2);
            dismissButton.setRippleSpeed(120);

            proTextView1 = (TextView) dialog.findViewById(R.id.pro_text1);
            proTextView2 = (TextView) dialog.findViewById(R.id.pro_text2);

            try {
                // The text is pro1 then pro5 then pro3, with only the last part wrapped in a blue
                // font tag; for the strings "A", "B" and "C" it shows ABC with C in blue. Each
                // block has its own try, so a failure in one text view leaves the other filled.
                String htmlText = getString(R.string.pro1) + getString(R.string.pro5) + "<font color=#1E88E5>" + getString(R.string.pro3) + "</font>";
                // LinkMovementMethod lets the user tap any anchor tags in these strings, which
                // Html.fromHtml turns into clickable spans.
                MovementMethod movementMethod = LinkMovementMethod.getInstance();
                proTextView1.setMovementMethod(movementMethod);
                Spanned styledText = Html.fromHtml(htmlText);
                proTextView1.setText(styledText);
            }catch(Exception e){e.getStackTrace();}

            try {
                String htmlText = getString(R.string.pro0) + getString(R.string.pro6) + "<font color=#1E88E5>" + getString(R.string.pro4) + "</font>";
                MovementMethod movementMethod = LinkMovementMethod.getInstance();
                proTextView2.setMovementMethod(movementMethod);
                Spanned styledText = Html.fromHtml(htmlText);
                proTextView2.setText(styledText);
            }catch(Exception e){e.getStackTrace();}

            marketButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        // Opens the store app's details page for the package in the URI; a missing
                        // handler throws inside the try, and the activity is still finished
                        // afterwards.
                        Uri uri = Uri.parse("market://details?id=jp.gartenia.android.clipboard");
                        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                        //ストアアプリへ飛ばす
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(intent);
                    }catch(Exception e){e.getStackTrace();}
                    instance.finish();
                }
            });
            dismissButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The service is started from the activity's context before finish, because
                    // the context must still be valid when the Intent is built.
                    instance.startService(new Intent(instance, BoardService2.class));
                    instance.finish();
                }

            });
            return dialog;
        }

        @Override
        public void onCancel(DialogInterface dialog) {
        	super.onCancel(dialog);
            instance.startService(new Intent(instance, BoardService2.class));
            instance.finish();
        }
    }
}
