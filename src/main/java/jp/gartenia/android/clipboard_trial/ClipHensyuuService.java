/*
 * Shows a floating edit window over other apps that lets the user rewrite one saved clip, then
 * saves the change to the clip database and closes. onStartCommand opens the database helper and
 * preferences, starts binding to BoardService2, adds the overlay window and calls initViews, which
 * loads the text under "migi_select_str" and wires the tab buttons. tab3 rewrites every row whose
 * data equals the old text, unless the new text already exists, then tells the bound board
 * service. Every exit runs through dismiss, which plays a 400 ms zoom-out, unbinds, and stops the
 * service; onDestroy removes the overlay.
 */
package jp.gartenia.android.clipboard_trial;

import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.WindowManager.LayoutParams;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;

import app.clipboard.ClipDatabaseHelper;

/**
 * Started service that owns the overlay view for its whole life; the board service is reached only
 * through the ServiceConnection, never through this class's own binder.
 */
public class ClipHensyuuService extends Service {
	
	/**
	 * Carries no methods, so a client bound here cannot reach this service's state through it.
	 */
	public class ClipBinder extends Binder {}

    //バインドの開始
    void bindBoardService(){
        // bindService connects asynchronously, so boardService stays null until onServiceConnected
        // runs; bound is set as soon as the request is made, so unbindBoardService can release a
        // binding whose callback has not arrived yet.
        bindService(new Intent(this, BoardService2.class), connection, Context.BIND_AUTO_CREATE);
        bound = true;
    }

    //バインドしてるならアンバインド
    void unbindBoardService(){
        // Both dismiss and onDestroy call this; clearing bound makes the second call a no-op,
        // since unbindService throws IllegalArgumentException for a connection that is no longer
        // bound.
        if(bound){
            unbindService(connection);
            bound = false;
        }
    }
	
	    /**
	     * Null before the connection arrives and after a disconnect; callers either check for null
	     * or wrap the call in a catch.
	     */
	    private BoardService2 boardService;
	    private boolean bound = false;
	
	   private ServiceConnection connection = new ServiceConnection(){
	        public void onServiceConnected(ComponentName name, IBinder service){
	            BoardService2.LocalBinder binder;
	            try{
	                // The cast succeeds only if BoardService2 returns its LocalBinder in this
	                // process; a failed cast is caught and leaves boardService null.
	                binder = (BoardService2.LocalBinder)service;
	                boardService = binder.getService();
	            }catch (Exception e) {
	                e.getStackTrace();
	            }
	        }

	       public void onServiceDisconnected(ComponentName name){
	            boardService = null;
	        }
	    };
	
	
	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}

	public ClipHensyuuService(){
		
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
	}
	
	@Override
	public boolean onUnbind(Intent intent){
		// Returning true makes the system call onRebind, not onBind, when a client binds again
		// later.
		return true;
	}
	
	@Override
	public void onRebind(Intent intent){
	}
	
	@Override
	public void onDestroy() {
		
		super.onDestroy();
		
		try{
		// Runs after super.onDestroy; covers a stop that did not go through dismiss, where the
		// binding is still held.
		if(bound){
			unbindBoardService();
		}
		} catch (Exception e) {
			e.getStackTrace();
		}
		
		try{
			// removeView throws if the overlay was never added, for example when addView failed in
			// onStartCommand; the catch keeps shutdown going.
			windowManager.removeView(overlayView);
		} catch (Exception e) {
			e.getStackTrace();
		}
		
    }
	
	private final IBinder binder = new ClipBinder();
	ClipDatabaseHelper dbHelper;
	/**
	 * Static, so it is shared across instances; each use in tab3 reassigns it and closes it before
	 * opening the next handle.
	 */
	static SQLiteDatabase database;
	
	/**
	 * Reset to false at the start of every save; the first scan sets it when any row already holds
	 * the new text.
	 */
	boolean duplicateFound;
	/**
	 * Once set, further dismiss calls do nothing; it is never cleared, because the service stops
	 * shortly after.
	 */
	boolean closing = false;
    /**
     * Text of the clip being edited; tab3 uses it to find the row to update.
     */
    String selectedString = null;
	
	View overlayView = null;
	WindowManager windowManager = null;
	WindowManager.LayoutParams layoutParams = null;
	LayoutInflater inflater = null;
	/**
	 * Filled by display.getSize in onStartCommand and used only to size the overlay window.
	 */
	Point screenSize = null;
	
	RelativeLayout wholeLayout;
	RelativeLayout tab1Layout;
	RelativeLayout tab2Layout;
	RelativeLayout tab3Layout;
	RelativeLayout editZentaiLayout;
    LinearLayout dialogLayout;
    RelativeLayout titleLayout;

	EditText editText;
	

	/**
	 * Assigned in onStartCommand; initViews, dismiss and the click handlers all need it set first.
	 */
	private SharedPreferences prefs = null;
	
    /**
     * Closes the window in order: animate out, tell the board to show its tabs, unbind, then stop
     * after the animation.
     */
    public void dismiss(){
    if(!closing) {
       closing = true;
      YoYo.with(Techniques.ZoomOut)
               .duration(400)
               .playOn(wholeLayout);
     
      // This runs before the unbind, while the connection still holds the service reference; with
      // no connection yet there is no board to animate.
      if (boardService != null) boardService.animateTabsIn();
      
      try {
       unbindBoardService();
      } catch (Exception e) {
          e.getStackTrace();
      }
      
     // The 400 ms delay matches the ZoomOut duration, so stopSelf, and with it removeView in
     // onDestroy, runs only after the animation ends.
     new Handler().postDelayed(new Runnable() {
	    	@Override
	    	public void run() {
	    		try{
		    	    SharedPreferences.Editor editor = prefs.edit();
		    	    editor.putBoolean("board_select_closing", false);
		    	    editor.apply();
		    	    ClipHensyuuService.this.stopSelf();
	    		} catch (Exception e) {
	    	    	e.getStackTrace();
	    	    }
	    	}
	    }, 400);
    }
    }
	
	/**
	 * Needs overlayView inflated and prefs assigned; onStartCommand calls it right after addView,
	 * and any lookup failure aborts the rest through the outer catch.
	 */
	public void initViews() {
	try{	
	wholeLayout = (RelativeLayout) overlayView.findViewById(R.id.zentai);
	
	dialogLayout = (LinearLayout) overlayView.findViewById(R.id.bg_dialog);
	titleLayout = (RelativeLayout) overlayView.findViewById(R.id.bg_title);
	tab1Layout = (RelativeLayout) overlayView.findViewById(R.id.tab1);
	tab2Layout = (RelativeLayout) overlayView.findViewById(R.id.tab2);
	tab3Layout = (RelativeLayout) overlayView.findViewById(R.id.tab3);
	
	editText = (EditText) overlayView.findViewById(R.id.editText1);
	editZentaiLayout = (RelativeLayout) overlayView.findViewById(R.id.edit_zentai);
	
	// May be null if the key was never written; the same value later selects the rows that tab3
	// updates.
	selectedString = prefs.getString("migi_select_str", null);
	editText.setText(selectedString);
	// Places the cursor after the last character, so typing appends to the loaded text.
	editText.setSelection(editText.getText().length());
	
    // The key defaults to 1 when absent, and values 1 to 8 each pick a matching drawable set. Any
    // other value keeps the backgrounds defined in the layout.
    if(prefs.getInt("theme_color", 1) == 1) {
    	dialogLayout.setBackgroundResource(R.drawable.bg_dialog1);
        titleLayout.setBackgroundResource(R.drawable.bg_title1);
        tab1Layout.setBackgroundResource(R.drawable.tab_button1_1);
        tab2Layout.setBackgroundResource(R.drawable.tab_button4_1);
        tab3Layout.setBackgroundResource(R.drawable.tab_button2_1); 
    }
    if(prefs.getInt("theme_color", 1) == 2) {
    	dialogLayout.setBackgroundResource(R.drawable.bg_dialog2);
        titleLayout.setBackgroundResource(R.drawable.bg_title2);
        tab1Layout.setBackgroundResource(R.drawable.tab_button1_2);
        tab2Layout.setBackgroundResource(R.drawable.tab_button4_2);
        tab3Layout.setBackgroundResource(R.drawable.tab_button2_2); 
    }
    if(prefs.getInt("theme_color", 1) == 3) {
    	dialogLayout.setBackgroundResource(R.drawable.bg_dialog3);
        titleLayout.setBackgroundResource(R.drawable.bg_title3);
        tab1Layout.setBackgroundResource(R.drawable.tab_button1_3);
        tab2Layout.setBackgroundResource(R.drawable.tab_button4_3);
        tab3Layout.setBackgroundResource(R.drawable.tab_button2_3); 
    }
    if(prefs.getInt("theme_color", 1) == 4) {
    	dialogLayout.setBackgroundResource(R.drawable.bg_dialog4);
        titleLayout.setBackgroundResource(R.drawable.bg_title4);
        tab1Layout.setBackgroundResource(R.drawable.tab_button1_4);
        tab2Layout.setBackgroundResource(R.drawable.tab_button4_4);
        tab3Layout.setBackgroundResource(R.drawable.tab_button2_4); 
    }
    if(prefs.getInt("theme_color", 1) == 5) {
    	dialogLayout.setBackgroundResource(R.drawable.bg_dialog5);
        titleLayout.setBackgroundResource(R.drawable.bg_title5);
        tab1Layout.setBackgroundResource(R.drawable.tab_button1_5);
        tab2Layout.setBackgroundResource(R.drawable.tab_button4_5);
        tab3Layout.setBackgroundResource(R.drawable.tab_button2_5); 
    }
    if(prefs.getInt("theme_color", 1) == 6) {
    	dialogLayout.setBackgroundResource(R.drawable.bg_dialog6);
        titleLayout.setBackgroundResource(R.drawable.bg_title6);
        tab1Layout.setBackgroundResource(R.drawable.tab_button1_6);
        tab2Layout.setBackgroundResource(R.drawable.tab_button4_6);
        tab3Layout.setBackgroundResource(R.drawable.tab_button2_6); 
    }
    if(prefs.getInt("theme_color", 1) == 7) {
    	dialogLayout.setBackgroundResource(R.drawable.bg_dialog7);
        titleLayout.setBackgroundResource(R.drawable.bg_title7);
        tab1Layout.setBackgroundResource(R.drawable.tab_button1_7);
        tab2Layout.setBackgroundResource(R.drawable.tab_button4_7);
        tab3Layout.setBackgroundResource(R.drawable.tab_button2_7); 
    }
    if(prefs.getInt("theme_color", 1) == 8) {
    	dialogLayout.setBackgroundResource(R.drawable.bg_dialog8);
        titleLayout.setBackgroundResource(R.drawable.bg_title8);
        tab1Layout.setBackgroundResource(R.drawable.tab_button1_8);
        tab2Layout.setBackgroundResource(R.drawable.tab_button4_8);
        tab3Layout.setBackgroundResource(R.drawable.tab_button2_8); 
    }
    
    // Asks for the keyboard 100 ms after setup, not at once; flag 0 makes a normal, unforced
    // request.
    new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					try {
						InputMethodManager inputMgr = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
						inputMgr.showSoftInput(editText, 0);
					} catch (Exception e) {
						e.getStackTrace();
					}
				}
			}, 100);
    

    
    // Tapping anywhere in the edit area asks for the keyboard again, for instance after it was
    // hidden.
    editZentaiLayout.setOnClickListener(new View.OnClickListener() {
		public void onClick(View v) {
			try {
				InputMethodManager inputMgr = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
				inputMgr.showSoftInput(editText, 0);
			} catch (Exception e) {
				e.getStackTrace();
			}
		}
    });
    
    // tab1 and tab2 behave the same: hide the keyboard and close without saving anything.
    tab1Layout.setOnClickListener(new View.OnClickListener() {
		public void onClick(View v) {
			try {
				InputMethodManager inputMgr = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
				inputMgr.hideSoftInputFromWindow(v.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
			} catch (Exception e) {
				e.getStackTrace();
			}
			
			try{
				dismiss();
			} catch (Exception e) {
				e.getStackTrace();
			}
		}
    });
    
    tab2Layout.setOnClickListener(new View.OnClickListener() {
		public void onClick(View v) {
			try {
				InputMethodManager inputMgr = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
				inputMgr.hideSoftInputFromWindow(v.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
			} catch (Exception e) {
				e.getStackTrace();
			}
			
			try{
				dismiss();
			} catch (Exception e) {
				e.getStackTrace();
			}
		}
    });
    
    // Save button. Hiding the keyboard and dismiss run after the save block on every tap,
    // including empty text or a duplicate.
    tab3Layout.setOnClickListener(new View.OnClickListener() {
		public void onClick(View v) {
			try{
			String newText = editText.getText().toString();
			// Empty text saves nothing; the window still closes.
			if(newText.length() > 0){

					duplicateFound = false;
					
					// First pass: looks for the new text among all saved clips. For example, an
					// edit to "abc" when another row already holds "abc" blocks the update.
					database = dbHelper.getReadableDatabase();
					Cursor cursor1 = database.query("mytable", new String[]{"_id", "data", "data2", "data3"}, null, null, null, null, "_id DESC");
			
					if (cursor1.moveToFirst()) {
						
						// The loop does not break on a match, so the toast is shown once per
						// matching row.
						for (int i = 0; i < cursor1.getCount(); i++) {
						
							if (cursor1.getString(cursor1.getColumnIndex("data")).equals(newText)) {
							
							duplicateFound = true;
								
								try{
									Toast.makeText(getApplicationContext(), getString(R.string.te81), Toast.LENGTH_SHORT).show();
								} catch (Exception e) {
									e.getStackTrace();
								}
							}
						
							cursor1.moveToNext();
						}
					}
					
					cursor1.close();
					database.close();	
				
				// Second pass: finds the row holding the original text so its data2 and data3
				// values can be carried into the update.
				if (!duplicateFound) {
						
						String time = null;
						int locked = 0;

						database = dbHelper.getReadableDatabase();
						Cursor cursor2 = database.query("mytable", new String[]{"_id", "data", "data2", "data3"}, null, null, null, null, "_id DESC");
			
				        if (cursor2.moveToFirst()) {
						
				        	for (int i = 0; i < cursor2.getCount(); i++) {
				        	
				        		String strSub = cursor2.getString(cursor2.getColumnIndex("data"));
				        		
				        		try{
				        		// Breaks on the first row whose data equals selectedString, which
				        		// is scanned newest first by _id DESC.
				        		if(strSub.equals(selectedString)){
				        			
				        		time = cursor2.getString(cursor2.getColumnIndex("data2"));
				        		
				        		// If data3 does not parse, the exception is caught inside the loop
				        		// and the scan goes on, so time may already be set while locked
				        		// keeps its previous value.
				        		locked = Integer.parseInt(cursor2.getString(cursor2.getColumnIndex("data3")));
				        		
				        		break;
				        		}
				        		} catch (Exception e) {
									e.getStackTrace();
								}
					
				        		cursor2.moveToNext();
				        	}
				        }
				        
				        cursor2.close();
				        database.close();
					
						database = dbHelper.getWritableDatabase();
						
						String strTarget = selectedString;
						
						String strNew = newText;
						
				        // locked picks which literal goes into data3. It starts at 0, so a missing
				        // original row still takes this branch.
				        if(locked == 0){
				        	String sql = "update mytable set data=?,data2=?,data3='0' where(data=?);";
				        	// If no row held the original text, time is still null here, but the
				        	// WHERE clause then matches no rows either.
				        	database.execSQL(sql, new Object[]{strNew, String.valueOf(time), strTarget});
				        	database.close();
				        }
				        
				        // A data3 value other than 0 or 1 runs neither update, but the preference
				        // write and editSelectedClip below still happen.
				        if(locked == 1){
				        	String sql = "update mytable set data=?,data2=?,data3='1' where(data=?);";
				        	database.execSQL(sql, new Object[]{strNew, String.valueOf(time), strTarget});
				        	database.close();
				        }
				        
				        try{
				    		SharedPreferences.Editor editor = prefs.edit();
				    		// Stores the edited text in shared preferences; apply writes the
				    		// in-memory value at once and saves it to disk in the background.
				    		editor.putString("hensyuugo_text", newText);
				    	    editor.apply();
				    	} catch (Exception e) {
				    		e.getStackTrace();
				    	}
				        
				        try{
				        // A NullPointerException from an unconnected boardService is caught here,
				        // leaving the board without the notice.
				        boardService.editSelectedClip();
						 	} catch (Exception e) {
				    			e.getStackTrace();
				    		}
				}
			}
			
			try {
				InputMethodManager inputMgr = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
				inputMgr.hideSoftInputFromWindow(v.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
			} catch (Exception e) {
				e.getStackTrace();
			}
			
			try{
				dismiss();
			} catch (Exception e) {
				e.getStackTrace();
			}
			} catch (Exception e) {
				e.getStackTrace();
			}
		}
    });
    
	} catch (Exception e) {
		e.getStackTrace();
	}
	}
    
	@SuppressWarnings("static-access")
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

	// Both must be set before anything below; initViews and the click handlers read prefs and
	// dbHelper.
	dbHelper = new ClipDatabaseHelper(getApplicationContext());
	prefs =getSharedPreferences("swipe", this.MODE_MULTI_PROCESS);

	try{
	// Runs on every start command, even when the overlay already exists.
	bindBoardService();
	} catch (Exception e) {
   		e.getStackTrace();
   	}
	
	// Builds and adds the overlay only once per instance; a later start command on a running
	// service leaves the existing window alone.
	if (inflater == null) {
		try{
		inflater = LayoutInflater.from(this);
		} catch (Exception e) {
			e.getStackTrace();
		}
		
		try{
        windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		Display display = windowManager.getDefaultDisplay();
		screenSize = new Point();
		
		// Size of the default display in pixels, used for the window size below.
		display.getSize(screenSize);
		} catch (Exception e) {
			e.getStackTrace();
		}
		
		try{
		// 横画面では幅を画面の2/5、高さいっぱいで左右の端の中央に表示
		if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE ) {
			try{
				// Android O and later require TYPE_APPLICATION_OVERLAY for windows over other
				// apps; older versions use TYPE_SYSTEM_ALERT. FLAG_NOT_TOUCH_MODAL passes touches
				// outside the window to what lies behind it.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
					// Integer division runs before the multiply: a 1920 px wide screen gives
					// 1920/5 = 384, then 768 px.
					layoutParams = new LayoutParams((screenSize.x / 5) * 2, LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY, LayoutParams.FLAG_NOT_TOUCH_MODAL | WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED, PixelFormat.TRANSLUCENT);
					if(prefs.getBoolean("display_position_right", true)){
					layoutParams.gravity = Gravity.RIGHT | Gravity.CENTER_VERTICAL;
					} else {
			    	layoutParams.gravity = Gravity.LEFT | Gravity.CENTER_VERTICAL;
					}
				} else {
					layoutParams = new LayoutParams((screenSize.x / 5) * 2, LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.TYPE_SYSTEM_ALERT, LayoutParams.FLAG_NOT_TOUCH_MODAL | WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED, PixelFormat.TRANSLUCENT);
					if(prefs.getBoolean("display_position_right", true)){
					layoutParams.gravity = Gravity.RIGHT | Gravity.CENTER_VERTICAL;
					} else {
			    	layoutParams.gravity = Gravity.LEFT | Gravity.CENTER_VERTICAL;
					}
				}
				} catch (Exception e) {
				e.getStackTrace();
				}
	        try{
			windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
			} catch (Exception e) {
			e.getStackTrace();
			}
			
			try{
			overlayView = inflater.inflate(R.layout.hensyuu, null);
			}catch (Exception e) {
				e.getStackTrace();
				}
		} else {
			try{
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
					// Portrait uses 5/8 of the width and 3/5 of the height at the top corner: on
					// 1080×1920, 1080/8 = 135 times 5 gives 675, and 1920/5 = 384 times 3 gives
					// 1152.
					layoutParams = new LayoutParams((screenSize.x / 8) * 5, (screenSize.y / 5) * 3, WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY, LayoutParams.FLAG_NOT_TOUCH_MODAL | WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED, PixelFormat.TRANSLUCENT);
					if(prefs.getBoolean("display_position_right", true)){
					layoutParams.gravity = Gravity.RIGHT | Gravity.TOP;
					} else {
			    	layoutParams.gravity = Gravity.LEFT | Gravity.TOP;
					}
				} else {
					layoutParams = new LayoutParams((screenSize.x / 8) * 5, (screenSize.y / 5) * 3, WindowManager.LayoutParams.TYPE_SYSTEM_ALERT, LayoutParams.FLAG_NOT_TOUCH_MODAL | WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED, PixelFormat.TRANSLUCENT);
					if(prefs.getBoolean("display_position_right", true)){
					layoutParams.gravity = Gravity.RIGHT | Gravity.TOP;
					} else {
			    	layoutParams.gravity = Gravity.LEFT | Gravity.TOP;
					}
				}
				} catch (Exception e) {
				e.getStackTrace();
				}
	        try{
			windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
			} catch (Exception e) {
			e.getStackTrace();
			}
			
			try{
			overlayView = inflater.inflate(R.layout.hensyuu, null);
			}catch (Exception e) {
				e.getStackTrace();
				}
		}
		} catch (Exception e) {
			e.getStackTrace();
		}
		
		try{
		// Must happen before initViews, which looks up child views of overlayView and shows the
		// keyboard for its EditText.
		windowManager.addView(overlayView, layoutParams);
		} catch (Exception e) {
			e.getStackTrace();
		}

		initViews();
	
		try{
		SharedPreferences.Editor editor = prefs.edit();
	    // Cleared only after the window is built and wired.
	    editor.putBoolean("muki_kirikaetyuu2", false);
	    editor.apply();
		} catch (Exception e) {
			e.getStackTrace();
		}
	}
	
	// The system will not recreate this service with a null intent after killing it; a new start
	// command is needed.
	return Service.START_NOT_STICKY;
	}

}
