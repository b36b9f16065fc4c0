/*
 * Turns ClipItem objects into list rows that show the clip text, an age worked out from item.time,
 * and icons for the bold and locked flags. getView inflates a portrait or landscape row once,
 * caches its child views in a ClipViewHolder stored as the row's tag, and rebinds recycled rows to
 * the current item. Taps are governed by the "swipe" preferences. The left side copies the text
 * and may start or close board services. The right side hands the text to ClipMigiService.
 */
package app.clipboard;

import android.content.ClipData;
import android.content.ClipDescription;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.os.Build;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.List;

import jp.gartenia.android.clipboard_trial.BoardClose;
import jp.gartenia.android.clipboard_trial.BoardFullClose;
import jp.gartenia.android.clipboard_trial.BoardService2;
import jp.gartenia.android.clipboard_trial.ClipMigiService;
import jp.gartenia.android.clipboard_trial.LayerService2;
import jp.gartenia.android.clipboard_trial.QuickSearchService;
import jp.gartenia.android.clipboard_trial.R;

public class ClipListAdapter extends ArrayAdapter<ClipItem> {

	/**
	 * Caches a row's child views so findViewById runs only when the row is first inflated.
	 */
	class ClipViewHolder {//レイアウトファイルのエレメント
		LinearLayout leftPanel;
		TextView textView;
		TextView timeView;
		ImageView clipIcon;
		ImageView lockIcon;
		LinearLayout rightPanel;
	}

	/**
	 * Reassigned on every getView call; the click listeners capture the final item rather than
	 * this field, so binding later rows does not change earlier listeners.
	 */
	ClipViewHolder holder;

	private SharedPreferences prefs = null;
	LayoutInflater inflater = null;
	Context context;

	public ClipListAdapter(Context context, List<ClipItem> objects) {//コンストラクタ
		super(context, 0, objects);
		this.context = context;
		// Every preference read and write in this adapter uses the "swipe" file.
		prefs = context.getSharedPreferences("swipe", Context.MODE_MULTI_PROCESS);
		try {
			inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		} catch (Exception e) {
			e.getStackTrace();
		}
	}

	public View getView(final int position, View convertView, ViewGroup parent) {
		try{
		// A null convertView means no recycled row is available, so one is inflated for the
		// current orientation.
		if (convertView == null) {
		if (context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			convertView = inflater.inflate(R.layout.custom_layout2_land, parent, false);
			holder = new ClipListAdapter.ClipViewHolder();
          } else {
			convertView = inflater.inflate(R.layout.custom_layout2, parent, false);
			holder = new ClipListAdapter.ClipViewHolder();
		  }
            
            holder.leftPanel = (LinearLayout) convertView.findViewById(R.id.hidari);
            holder.textView = (TextView) convertView.findViewById(R.id.text10);
			holder.timeView = (TextView) convertView.findViewById(R.id.text0);
			holder.clipIcon = (ImageView) convertView.findViewById(R.id.clip_img);
			holder.lockIcon = (ImageView) convertView.findViewById(R.id.hogo_img);
			holder.rightPanel = (LinearLayout) convertView.findViewById(R.id.migi);
            
			// The line limit and ellipsis are applied only at inflation, so a recycled row keeps
			// whatever setting was in force when it was created.
			if(prefs.getBoolean("syouryaku",true)){
                    holder.textView.setMaxLines(prefs.getInt("text_lines",2));//アイテム1つに表示する最大行数
                    holder.textView.setEllipsize(TextUtils.TruncateAt.END);//溢れたところは...で省略
				}
				
            convertView.setTag(holder);
		} else {
			// For a recycled row, the holder was stored as its tag when the row was inflated.
			holder = (ClipListAdapter.ClipViewHolder) convertView.getTag();
		}

		final ClipItem item = getItem(position);
		holder.textView.setText(item.text);
		
		// Elapsed milliseconds become whole minutes by integer division. Anything under one
		// minute, including a time in the future, is shown as 1.
		long minutes = (System.currentTimeMillis() - item.time)/1000;
 					minutes = minutes / 60;
 		if(minutes < 1){
			minutes = 1;
		}
			
            // Each range divides by its unit and truncates: 150 minutes passes 2 to te58, and 3000
            // passes 2 to te59. 43800 is a twelfth of 525600, the minutes in a 365-day year.
            if (minutes < 60) {
				holder.timeView.setText(context.getString(R.string.te57, ((int)minutes)));
			}
			
			else{
		if (minutes >= 60 && minutes < 1440) {
			holder.timeView.setText(context.getString(R.string.te58, ((int)(minutes/60))));
		}
		
		else if (minutes >= 1440 && minutes < 43800) {
			holder.timeView.setText(context.getString(R.string.te59, ((int)(minutes/1440))));
		}
		else if (minutes >= 43800 && minutes < 525600) {
			holder.timeView.setText(context.getString(R.string.te60, ((int)(minutes/43800))));
		}
		else if (minutes >= 525600) {
			holder.timeView.setText(context.getString(R.string.te61, ((int)(minutes/525600))));
		}
			}
			
					// Both flag states are set explicitly, because a recycled row may still show
					// the previous item's icon, typeface or lock.
					if(item.bold){
						holder.clipIcon.setVisibility(View.VISIBLE);
						holder.textView.setTypeface(Typeface.DEFAULT_BOLD);
					}

					if(!item.bold){
						holder.clipIcon.setVisibility(View.GONE);
						holder.textView.setTypeface(Typeface.DEFAULT);
					}

					if(item.locked){
						holder.lockIcon.setVisibility(View.VISIBLE);
					}

					if(!item.locked){
						holder.lockIcon.setVisibility(View.GONE);
					}

			// Listeners are replaced on every bind so that a recycled row acts on the item it now
			// shows.
			holder.leftPanel.setOnClickListener(new View.OnClickListener() {//リスト項目左側をタッチ
                      public void onClick(View v) {
						  
						  // auto_paste_mati is set on every left tap, before any other check.
						  SharedPreferences.Editor editor = prefs.edit();
						  editor.putBoolean("auto_paste_mati",true);
						  editor.apply();
						  
						  if(prefs.getBoolean("copy_message",true)){
					try{Toast.makeText(context.getApplicationContext(), context.getString(R.string.te62), Toast.LENGTH_SHORT).show();}catch(Exception e){e.getStackTrace();}
				  }

				try{
					// When board_select_closing is true, which is also its default, nothing runs
					// past the optional toast.
					if(!prefs.getBoolean("board_select_closing",true)){
				// Only items whose bold flag is false reach the clipboard. For bold items, only
				// the search and close steps below run.
				if(!item.bold){
						
						// On API 29 and later, the text is also saved as current_clip_text, and
						// the layer service and the board service (with list_refresh) are started.
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
						try{
							SharedPreferences.Editor editor2 = prefs.edit();
							editor2.putString("current_clip_text", item.text);
							editor2.apply();
						}catch(Exception e){e.getStackTrace();}
						
					if (prefs.getBoolean("clip_notifi", true)) {
						context.startService(new Intent(context.getApplicationContext(),LayerService2.class));
					}
						
					try{
						Intent intent = new Intent(context.getApplicationContext(),BoardService2.class);
						intent.putExtra("list_refresh", true);
						context.startService(intent);
					}catch(Exception e){e.getStackTrace();}
					}

					// The clip is a single plain-text item labelled text_data, and it replaces the
					// current primary clip.
					ClipboardManager clipboard = (ClipboardManager)context.getSystemService(context.CLIPBOARD_SERVICE);
					ClipData.Item clipitem = new ClipData.Item(item.text);
					String[] mimeType = new String[1];
					mimeType[0] = ClipDescription.MIMETYPE_TEXT_PLAIN;
					ClipDescription description = new ClipDescription("text_data", mimeType);
					ClipData clip = new ClipData(description, clipitem);
					clipboard.setPrimaryClip(clip);
				}

					if(prefs.getBoolean("quick_search",true)){//検索窓起動中の場合
						try{
							context.startService(new Intent(context.getApplicationContext(),QuickSearchService.class));
						}catch(Exception e2){e2.getStackTrace();}
					}

					// when_copied defaults to 2, so BoardClose starts unless it is set to 1
					// (BoardFullClose) or to some other value (neither starts).
					if(prefs.getInt("when_copied",2) == 1){//選択時にボードを閉じる
						context.startService(new Intent(context.getApplicationContext(),BoardFullClose.class));
					}
					
					if(prefs.getInt("when_copied",2) == 2){//選択時にボードを閉じる
						context.startService(new Intent(context.getApplicationContext(),BoardClose.class));
					}

				}
				}catch(Exception e){e.getStackTrace();}
                          }
                      });

               holder.rightPanel.setOnClickListener(new View.OnClickListener() {//リスト項目右側をタッチ
                      public void onClick(View v) {
					try{
					// The text is stored as migi_select_str before ClipMigiService starts, and
					// only while board_select_closing is false.
					if(!prefs.getBoolean("board_select_closing",true)){
					SharedPreferences.Editor editor = prefs.edit();
					editor.putString("migi_select_str", item.text);//情報をセット
					editor.apply();

					context.startService(new Intent(context.getApplicationContext(),ClipMigiService.class));
				}
				}catch(Exception e2){e2.getStackTrace();}
                          }
                      });
					  
					  }catch(Exception e){e.getStackTrace();}
        return convertView;
    }
}
