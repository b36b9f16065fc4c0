/*
 * Shows a full-screen overlay panel above other apps with actions for one clip, whose text is read
 * from the "migi_select_str" key of the "swipe" shared preferences. onStartCommand binds
 * BoardService2, builds and adds the overlay once per instance, wires the buttons through
 * initViews, plays an entry animation unless the start extra "number" is 1111, and registers a
 * receiver that closes the panel on close-system-dialogs broadcasts. The buttons delete the clip
 * from the ClipDatabaseHelper table, move it into the MemoDatabaseHelper table, toggle its data3
 * flag, or start the edit service or share activity, then tell the bound board service and close
 * the panel. The dialogShown and moveDialogShown flags decide what the back key and an outside
 * touch do. closePanel and hidePanel unbind the board and stop the service after a delay, and
 * onDestroy removes the overlay and receiver.
 */
package jp.gartenia.android.clipboard_trial;

import android.app.Activity;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipDescription;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;

import app.clipboard.ClipDatabaseHelper;
import app.clipboard.MemoDatabaseHelper;

public class ClipMigiService extends Service {
	
	/**
	 * Helper for the memo database; a new one is created each time a clip is moved there.
	 */
	MemoDatabaseHelper historyDbHelper;

	/**
	 * Static handles reassigned every time a button opens a database; each use closes the handle
	 * it opened.
	 */
	static SQLiteDatabase database;
	static SQLiteDatabase writeDatabase;
	
	/**
	 * overlayView and the objects below are set only on the first start of an instance, because
	 * the inflater null check in onStartCommand gates that whole block.
	 */
	View overlayView = null;
	WindowManager.LayoutParams layoutParams = null;
	LayoutInflater inflater = null;
	WindowManager windowManager = null;
	
	LinearLayout rootLayout;
	LinearLayout dialogLayout;
	LinearLayout dialogMoveLayout;
	/**
	 * Bottom button bar that slides down while a dialog is open and bounces back up when the
	 * dialog is hidden.
	 */
	LinearLayout kabuLayout;
	
	RelativeLayout optionButton1;
	RelativeLayout optionButton2;
	RelativeLayout optionButton3;
	RelativeLayout shareButton;
	RelativeLayout moveButton;
	
	TextView dialogButton1;
	TextView dialogButton2;
	
	TextView dialogButton1Move;
	TextView dialogButton2Move;
	
	KeyListenerHolder keyListenerHolder;
	
	ClipboardManager clipboardManager;
	
	/**
	 * Reloaded from preferences at the start of each delete, move or flag action.
	 */
	String selectedText = null;
	
	/**
	 * boardService stays null until onServiceConnected runs, so every call on it sits in its own
	 * try block and a failure there does not stop the work around it.
	 */
	private BoardService2 boardService;
    /**
     * Set true as soon as bindService is called, before the connection arrives, so
     * unbindBoardService can run before boardService is set.
     */
    private boolean boardBound = false;

	private ServiceConnection boardConnection = new ServiceConnection() {
			
		@Override
		public void onServiceConnected(ComponentName className,
			IBinder service) {
			try {
				boardService = 
					((BoardService2.LocalBinder)service).getService();
			} catch (Exception e1) {
				e1.getStackTrace();
			}		
		}

		@Override
		public void onServiceDisconnected(final ComponentName name) {
			boardService = null;
		}};
	
	private LayerService2 layerService;
    private boolean layerBound = false;

	/**
	 * Binds LayerService2 only to make one refreshClipNotification call, then drops the binding at
	 * once.
	 */
	private ServiceConnection layerConnection = new ServiceConnection() {
			
		@Override
		public void onServiceConnected(ComponentName className,
			IBinder service) {
			try {
				layerService = 
					((LayerService2.ClipBinder)service).getService();
				layerService.refreshClipNotification();
			} catch (Exception e1) {
				e1.getStackTrace();
			}
			try {
				// Unbinding here clears layerBound, so a later delete can bind again and trigger
				// another refresh.
				unbindLayerService();
			} catch (Exception e1) {
				e1.getStackTrace();
			}
		}

		@Override
		public void onServiceDisconnected(final ComponentName name) {
			layerService = null;
		}};

	// Handles the back key on the overlay view
	private final class KeyListenerHolder extends Activity {

		/**
		 * Must run after overlayView is inflated. The handler uses the same order as the touch
		 * listener: an open delete dialog is closed first, then an open move dialog, and only when
		 * neither is open is the whole panel closed.
		 */
		public void attachKeyListener() {
			overlayView.setOnKeyListener(new View.OnKeyListener() {
				@Override
				public boolean onKey(final View v, final int keyCode, final KeyEvent event) {

					if (keyCode == KeyEvent.KEYCODE_BACK
							&& event.getAction() == KeyEvent.ACTION_DOWN) {
						if (dialogShown == false) {
							if (moveDialogShown == false) {
								closePanel();
							} else {
								moveDialogShown = false;
								hideMoveDialog();
							}
						} else {
							dialogShown = false;
							hideDialog();
						}
					}

					// Returning false leaves the key event unconsumed.
					return false;
				}
			});

			// Key events are delivered to the focused view, so without taking focus the overlay
			// would never receive the back key.
			overlayView.setFocusableInTouchMode(true);
			overlayView.requestFocus();
		}
	}
	
	/**
	 * These flags record which dialog is open; both the back key and an outside touch check
	 * dialogShown before moveDialogShown.
	 */
	boolean dialogShown = false;
	boolean moveDialogShown = false;
	
	ScreenCloseReceiver closeReceiver = null;
	
	private SharedPreferences prefs = null;
	/**
	 * Written by the worker thread in the flag toggle and read on the main thread after join. If
	 * no row matches the selected text, it keeps its previous value, starting at 0.
	 */
	int selectedFlag = 0;
	
	/**
	 * Stays 0 for a normal start; 1111 comes from the restart in onConfigurationChanged.
	 */
	int launchNumber = 0;
	
	/**
	 * Closes the panel when the system broadcasts ACTION_CLOSE_SYSTEM_DIALOGS.
	 */
	public class ScreenCloseReceiver extends BroadcastReceiver{
		@Override
		public void onReceive(final Context context, final Intent intent) {
			try {
				closePanel();
			} catch (Exception e1) {
				e1.getStackTrace();
			}
		}
	}
	
	/**
	 * Fades the panel and dialog over 100 ms and slides the bar down over 250 ms. The board is
	 * unbound off the main thread, and stopSelf waits 250 ms so the slide can finish before
	 * onDestroy removes the overlay.
	 */
	public void closePanel(){
		YoYo.with(Techniques.FadeOut).duration(100).playOn(rootLayout);
		YoYo.with(Techniques.FadeOut).duration(100).playOn(dialogLayout);
		
		YoYo.with(Techniques.SlideOutDown).duration(250).playOn(kabuLayout);
		
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					if(boardBound == true){
						unbindBoardService();
					}
				} catch (Exception e1) {
					e1.getStackTrace();
				}
			}
		}).start();
		
		new Handler().postDelayed(new Runnable(){

			@Override
			public void run()
			{
				try {
					stopSelf();
				} catch (Exception e1) {
					e1.getStackTrace();
				}
			}
			
		 },250);
		
	}
	
	/**
	 * Like closePanel but without the bar slide, so stopSelf waits only 100 ms, the length of the
	 * fade.
	 */
	public void hidePanel(){
		YoYo.with(Techniques.FadeOut).duration(100).playOn(rootLayout);
		YoYo.with(Techniques.FadeOut).duration(100).playOn(dialogLayout);
		
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					if(boardBound == true){
						unbindBoardService();
					}
				} catch (Exception e1) {
					e1.getStackTrace();
				}
			}
		}).start();
		
		new Handler().postDelayed(new Runnable(){

			@Override
			public void run()
			{
				try {
					stopSelf();
				} catch (Exception e1) {
					e1.getStackTrace();
				}
			}
			
		 },100);
		
	}
	
	/**
	 * The dialog becomes GONE only after its 100 ms fade-out ends; hiding it at once would cut the
	 * animation short.
	 */
	public void hideDialog(){
		YoYo.with(Techniques.FadeOut).duration(100).playOn(dialogLayout);
		YoYo.with(Techniques.BounceInUp).duration(500).playOn(kabuLayout);	
		
		new Handler().postDelayed(new Runnable(){
			
			@Override
			public void run()
			{
				dialogLayout.setVisibility(View.GONE);
			}
			
		 },100);
	}
	
	/**
	 * After a 100 ms delay the dialog is made visible and faded in, while the bar slides down out
	 * of its way.
	 */
	public void showDialog(){
		new Handler().postDelayed(new Runnable(){
			
			@Override
			public void run()
			{
				dialogLayout.setVisibility(View.VISIBLE);
				
				YoYo.with(Techniques.FadeIn).duration(100).playOn(dialogLayout);
				
				YoYo.with(Techniques.SlideOutDown).duration(250).playOn(kabuLayout);
			}
			
		 },100);
	}
	
	/**
	 * Same sequence as hideDialog, applied to the move confirmation.
	 */
	public void hideMoveDialog(){
		YoYo.with(Techniques.FadeOut).duration(100).playOn(dialogMoveLayout);
		YoYo.with(Techniques.BounceInUp).duration(500).playOn(kabuLayout);	
		
		new Handler().postDelayed(new Runnable(){
			
			@Override
			public void run()
			{
				dialogMoveLayout.setVisibility(View.GONE);
			}
			
		 },100);
	}
	
	/**
	 * Same sequence as showDialog, applied to the move confirmation.
	 */
	public void showMoveDialog(){
		new Handler().postDelayed(new Runnable(){
			
			@Override
			public void run()
			{
				dialogMoveLayout.setVisibility(View.VISIBLE);
				
				YoYo.with(Techniques.FadeIn).duration(100).playOn(dialogMoveLayout);
				
				YoYo.with(Techniques.SlideOutDown).duration(250).playOn(kabuLayout);
			}
			
		 },100);
	}
	
    /**
     * Returning null means clients cannot bind; the service is only started.
     */
    @Override
    public IBinder onBind(final Intent intent){
        return null;
    }

    void bindBoardService(){
		Intent bindIntent = new Intent(this, BoardService2.class);
		bindService(bindIntent, boardConnection, Context.BIND_AUTO_CREATE);
		boardBound = true;
	}
	
	void bindLayerService(){
		Intent bindIntent = new Intent(this, LayerService2.class);
		bindService(bindIntent, layerConnection, Context.BIND_AUTO_CREATE);
		layerBound = true;
	}
	
	/**
	 * The flag check makes repeated calls harmless, since unbinding a connection that is not bound
	 * throws IllegalArgumentException.
	 */
	void unbindBoardService(){
		if(boardBound == true){
			unbindService(boardConnection);
			boardBound = false;
		}
	}
    
    void unbindLayerService(){
		if(layerBound == true){
			unbindService(layerConnection);
			layerBound = false;
		}
	}


    /**
     * On any configuration change the board is unbound, this instance is stopped and a new start
     * is issued with number 1111, which onStartCommand reads to skip the entry animation.
     */
    @Override
    public void onConfigurationChanged(final Configuration newConfig) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					if(boardBound == true){
						unbindBoardService();
					}
				} catch (Exception e1) {
					e1.getStackTrace();
				}
			}
		}).start();
		try {
			stopSelf();
		} catch (Exception e1) {
			e1.getStackTrace();
		}
		
		// Restart the panel; number 1111 skips the opening animation
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					Intent restartIntent = new Intent(getApplicationContext(), ClipMigiService.class);
					restartIntent.putExtra("number", 1111);
					startService(restartIntent);
				} catch (Exception e1) {
					e1.getStackTrace();
				}
			}
		}).start();
        super.onConfigurationChanged(newConfig);
    }
	
	@Override
	public void onCreate() {
		super.onCreate();
	}
	
	/**
	 * Each cleanup step has its own try, so if unregisterReceiver throws because the receiver was
	 * never registered, the overlay is still removed.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		try {
			getApplicationContext().unregisterReceiver(closeReceiver);
		} catch (Exception e1) {
			e1.getStackTrace();
		}
		try {
			windowManager.removeView(overlayView);
		} catch (Exception e1) {
			e1.getStackTrace();
		}
	}
	
	/**
	 * Every start binds the board if it is not already bound; the overlay setup below runs only on
	 * the first start of an instance.
	 */
	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					if(boardBound == false){
						bindBoardService();
					}
				} catch (Exception e1) {
					e1.getStackTrace();
				}
			}
		}).start();
		
		try {
			// Preferences are reloaded on every start; the button handlers read the selected text
			// and settings from them.
			prefs = getSharedPreferences("swipe", Context.MODE_MULTI_PROCESS);
			
			if(inflater == null) {
				try {
					inflater = LayoutInflater.from(this);
				} catch (Exception e1) {
					e1.getStackTrace();
				}
				
				try {
					// From API 26 on, overlay windows must use TYPE_APPLICATION_OVERLAY; older
					// versions use TYPE_SYSTEM_ALERT.
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
						layoutParams = new WindowManager.LayoutParams(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION | WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL, PixelFormat.TRANSLUCENT );
					} else {
						layoutParams = new WindowManager.LayoutParams(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.TYPE_SYSTEM_ALERT,WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION | WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL, PixelFormat.TRANSLUCENT );
					}
					layoutParams.gravity = Gravity.CENTER;
				} catch (Exception e1) {
					e1.getStackTrace();
				}
		
				try {
					windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
				} catch (Exception e1) {
					e1.getStackTrace();
				}
					
				try {
					if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                        try {
                            overlayView = inflater.inflate(R.layout.clipmigi_service, null);
                        } catch (Exception e1) {
                            e1.getStackTrace();
                        }
					} else {
						try {
							overlayView = inflater.inflate(R.layout.clipmigi_service, null);
						} catch (Exception e1) {
							e1.getStackTrace();
						}
					}
				} catch (Exception e1) {
					e1.getStackTrace();
				}
		
				try {
					// Adding the overlay can fail, for example without overlay permission; the
					// exception is caught and initViews still runs.
					windowManager.addView(overlayView, layoutParams);
				} catch (Exception e1) {
					e1.getStackTrace();
				}
				
				initViews();
				try {
					if(intent != null){
						launchNumber = intent.getIntExtra("number",0);
					}
					
					// For a normal start both layouts are made INVISIBLE right away. The posted
					// runnables run after this method returns: at 1 ms the fade-in and bounce-in
					// start, and at 2 ms the layouts become VISIBLE, so the panel is first seen
					// already animating in.
					if(launchNumber != 1111){
						new Handler().postDelayed(new Runnable(){
	
							@Override
							public void run()
							{
								YoYo.with(Techniques.FadeIn).duration(100).playOn(rootLayout);
								
								YoYo.with(Techniques.BounceInUp).duration(500).playOn(kabuLayout);
							}
							
						 },1);
						
						rootLayout.setVisibility(View.INVISIBLE);
						kabuLayout.setVisibility(View.INVISIBLE);
						
						new Handler().postDelayed(new Runnable(){

							@Override
							public void run()
							{
								rootLayout.setVisibility(View.VISIBLE);
								kabuLayout.setVisibility(View.VISIBLE);
							}
							
						 },2);
					}
				} catch (Exception e1) {
					e1.getStackTrace();
				}
			
				// Registered inside the first-start block, so at most once per instance; onDestroy
				// unregisters it.
				closeReceiver = new ScreenCloseReceiver();
				IntentFilter closeFilter = new IntentFilter();
				closeFilter.addAction(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
				getApplicationContext().registerReceiver(closeReceiver, closeFilter);
			}
		} catch (Exception e1) {
			e1.getStackTrace();
		}
		
        // START_NOT_STICKY tells the system not to recreate the service after it is killed.
        return Service.START_NOT_STICKY;
	}
	
	/**
	 * Looks up every view of the inflated layout, hides both dialogs, attaches the back-key
	 * handler and the click and touch listeners. All of it sits in one try, so a missing view
	 * stops the wiring of everything after it.
	 */
	public void initViews() {
		
		try {
			rootLayout = (LinearLayout) overlayView.findViewById(R.id.zentai);
			dialogLayout = (LinearLayout) overlayView.findViewById(R.id.dialog);
			kabuLayout = (LinearLayout) overlayView.findViewById(R.id.kabu);
			
			optionButton1 =(RelativeLayout) overlayView.findViewById(R.id.button1);
			optionButton2 =(RelativeLayout) overlayView.findViewById(R.id.button2);
			optionButton3 =(RelativeLayout) overlayView.findViewById(R.id.button3);
			shareButton = (RelativeLayout) overlayView.findViewById(R.id.button4);
			moveButton = (RelativeLayout) overlayView.findViewById(R.id.button5);
			
			dialogButton1 = (TextView) overlayView.findViewById(R.id.dialog_button1);
			dialogButton2 = (TextView) overlayView.findViewById(R.id.dialog_button2);
			
			dialogMoveLayout = (LinearLayout) overlayView.findViewById(R.id.dialog_move);
			
			dialogButton1Move = (TextView) overlayView.findViewById(R.id.dialog_button1_move);
			dialogButton2Move = (TextView) overlayView.findViewById(R.id.dialog_button2_move);
			
			dialogLayout.setVisibility(View.GONE);
			dialogMoveLayout.setVisibility(View.GONE);
			keyListenerHolder = new KeyListenerHolder();
			keyListenerHolder.attachKeyListener();
			
			// Cancel in the move confirmation only hides the dialog and leaves the panel open.
			dialogButton1Move.setOnClickListener(new View.OnClickListener(){
					
					@Override
					public void onClick(final View v){
						try {
							moveDialogShown = false;
							hideMoveDialog();
						} catch (Exception e1) {
							e1.getStackTrace();
						}
					}});
			
			// Moves the selected clip into the memo list
			dialogButton2Move.setOnClickListener(new View.OnClickListener(){
					
					@Override
					public void onClick(final View v){
						try {
						    moveDialogShown = false;
							// hidePanel schedules stopSelf for 100 ms later; the database work
							// below runs on the main thread before that callback can run.
							hidePanel();

                            selectedText = prefs.getString("migi_select_str", null);
							
							database = new ClipDatabaseHelper(getApplicationContext()).getWritableDatabase();
							// Removes every row whose data equals the text. Single quotes are
							// doubled for the SQL literal, so it's becomes 'it''s'.
							String query = "delete from mytable where" + "(data='"+selectedText.replaceAll("'", "''")+"'" + ");";
							database.execSQL(query);
							database.close();
							
							try {
								Toast.makeText(getApplicationContext(), getString(R.string.te99), Toast.LENGTH_SHORT).show();
							} catch (Exception e1) {
								e1.getStackTrace();
							}
							
							try {
								boardService.removeSelectedClip();
							} catch (Exception e1) {
								e1.getStackTrace();
							}
						} catch (Exception e1) {
							e1.getStackTrace();
						}
						        
						// Runs even if the delete block failed, inserting the text as a memo row
						// with data2 set to 0 and then reloading both lists on the board.
						try {						
							historyDbHelper = new MemoDatabaseHelper(getApplicationContext());
							writeDatabase = historyDbHelper.getWritableDatabase();
							
							final ContentValues values = new ContentValues();
							
							values.put("data", selectedText);
							values.put("data2", 0);
							
							writeDatabase.insert("mytable", null, values);
							
							writeDatabase.close();
							
							try {
								boardService.reloadMemoList();
							} catch (Exception e1) {
								e1.getStackTrace();
							}
							
							try {
								boardService.reloadClipList();
							} catch (Exception e1) {
								e1.getStackTrace();
							}
						} catch (Exception e1) {
							e1.getStackTrace();
						}		        
					}
				});
			
			// Opens the move confirmation instead of acting at once.
			moveButton.setOnClickListener(new View.OnClickListener(){
					
					@Override
					public void onClick(final View v){
						try {
							moveDialogShown = true;
							showMoveDialog();
						} catch (Exception e1) {
							e1.getStackTrace();
						}
					}
				});
			
			// Cancel in the delete dialog closes only the dialog.
			dialogButton1.setOnClickListener(new View.OnClickListener(){
					
					@Override
					public void onClick(final View v){
						try {
							dialogShown = false;
							hideDialog();
						} catch (Exception e1) {
							e1.getStackTrace();
						}
					}});
		
			// Deletes the selected clip and clears the clipboard if it holds the same text
			dialogButton2.setOnClickListener(new View.OnClickListener(){
					
					@Override
					public void onClick(final View v){
						try {
							dialogShown = false;
							// Hides the panel first; stopSelf follows 100 ms later, after the
							// deletion below has run on the main thread.
							hidePanel();

                            selectedText = prefs.getString("migi_select_str", null);
							
							database = new ClipDatabaseHelper(getApplicationContext()).getWritableDatabase();
							String query = "delete from mytable where" + "(data='"+selectedText.replaceAll("'", "''")+"'" + ");";
							database.execSQL(query);
							database.close();
							
							try {
								Toast.makeText(getApplicationContext(), getString(R.string.te69), Toast.LENGTH_SHORT).show();
							} catch (Exception e1) {
								e1.getStackTrace();
							}
							
							// Android 10 and later do not let background apps read the clipboard,
							// so the text is compared with the cached "current_clip_text"
							// preference. If they match, the clipboard is replaced by a plain-text
							// clip with empty text and the cache is blanked.
							if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q){
								String clip = prefs.getString("current_clip_text","");
								if (clip != null && !clip.equals("")) {
									if (clip.equals(selectedText)) {
										try {
											CharSequence label = "";
											ClipData.Item item = new ClipData.Item(label);
											String[] mimeTypes = {ClipDescription.MIMETYPE_TEXT_PLAIN};
											ClipDescription description = new ClipDescription("text_data", mimeTypes);
											ClipData emptyClip = new ClipData(description, item);
											clipboardManager = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
											clipboardManager.setPrimaryClip(emptyClip);
										} catch (Exception e1) {
											e1.getStackTrace();
										}
										
										try {
											SharedPreferences.Editor editor = prefs.edit();
		
											editor.putString("current_clip_text", "");
											editor.apply();
										} catch (Exception e1) {
											e1.getStackTrace();
										}
									}
								}
							} else {
								// On older versions the clipboard is read directly, and only a
								// non-empty first item equal to the deleted text causes it to be
								// cleared.
								clipboardManager = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);				
								ClipData clipData = clipboardManager.getPrimaryClip();									
								if(clipData != null){								
									ClipData.Item item = clipData.getItemAt(0);
									if(item != null){											
										if(item.getText() != null){
											if(!item.getText().toString().equals("")){
												if(item.getText().toString().equals(selectedText)){
													try {
														CharSequence label = "";
														final ClipData.Item item_text = new ClipData.Item(label);
														final String[] mimeTypes = {ClipDescription.MIMETYPE_TEXT_PLAIN};
														final ClipDescription description = new ClipDescription("text_data", mimeTypes);
														final ClipData emptyClip = new ClipData(description, item_text);
														clipboardManager.setPrimaryClip(emptyClip);
													} catch (Exception e1) {
														e1.getStackTrace();
													}
												}
											}
										}
									}
								}
							}
							
							try {
								boardService.removeSelectedClip();
							} catch (Exception e1) {
								e1.getStackTrace();
							}
							
							try {
                                // The "clip_notifi" setting defaults to true; binding
                                // LayerService2 makes layerConnection refresh the clip
                                // notification and then unbind.
                                if(prefs.getBoolean("clip_notifi", true)){
                                    try {
                                        bindLayerService();
                                    } catch (Exception e) {
                                        e.getStackTrace();
                                    }
                                }
                            } catch (Exception e1) {
								e1.getStackTrace();
							}
						} catch (Exception e1) {
							e1.getStackTrace();
						}		        
					}
				});
			
			// Opens the delete confirmation dialog.
			optionButton1.setOnClickListener(new View.OnClickListener(){
					
					@Override
					public void onClick(final View v){
						try {
							dialogShown = true;
							showDialog();
						} catch (Exception e1) {
							e1.getStackTrace();
						}
					}});
				
			// The edit service is started on a background thread, while the board and this panel
			// close on the main thread.
			optionButton2.setOnClickListener(new View.OnClickListener(){
					
					@Override
					public void onClick(final View v){
						try {
							new Thread(new Runnable() {
								@Override
								public void run() {
									try {
										Intent editIntent = new Intent(getApplicationContext(), ClipHensyuuService.class);
										startService(editIntent);
									} catch (Exception e1) {
										e1.getStackTrace();
									}
								}
							}).start();
							
							// The board's buttons zoom out while the edit service is
							// started, and then this panel closes.
							boardService.hideViewsZoomOut();
							
							closePanel();
						} catch (Exception e1) {
							e1.getStackTrace();
						}
					}});
			
			// Toggles the data3 flag of the selected clip
			optionButton3.setOnClickListener(new View.OnClickListener(){
					
					@Override
					public void onClick(final View v){
						try {
							Thread flagThread = new Thread(new Runnable() {
								@Override
								public void run() {
									// Reads every row, newest _id first, and stops at the first
									// row whose data equals the text. The most recent copy
									// therefore supplies data2 and the current data3 flag.
									selectedText = prefs.getString("migi_select_str", null);
									String time = null;
									SQLiteOpenHelper helper = new ClipDatabaseHelper(getApplicationContext());
									database = helper.getReadableDatabase();
									final Cursor cursor = database.query("mytable", new String[] { "_id",
																	 "data",
																	 "data2",
																	 "data3"}, null, null, null, null, "_id DESC");
									if (cursor.moveToFirst()) {
										final int colIdx = cursor.getColumnIndex("data");
										for (int i = 0; i < cursor.getCount(); i++) {
								
											final String data = cursor.getString(colIdx);
											try {                       
												if (data.equals(selectedText)) {
													time = cursor.getString(cursor.getColumnIndex("data2"));
													// A data3 value that is not a number throws here;
													// the catch lets the loop move on to older rows.
													selectedFlag = Integer.parseInt(cursor.getString(cursor.getColumnIndex("data3")));
													break;
												} 
											} catch (Exception e1) {
												e1.getStackTrace();
											}
											cursor.moveToNext();
										}
									}
									cursor.close();				
									database.close();
									
									database = helper.getWritableDatabase();
							
									// Sets data and data2 to the values already found, so only
									// data3 changes, and the update applies to every row holding
									// that text.
									final Object[] args = new Object[] { selectedText, String.valueOf(time), selectedText };
									
									// A flag of 0 is written as '1' and a flag of 1 as '0'; any
									// other value leaves the rows untouched. For example, a clip
									// with data3 '0' becomes '1'.
									if (selectedFlag == 0) {
										final String query = "update mytable set "+"data=?,"+"data2=?,"+"data3='1' where(data=?);";
										database.execSQL(query, args);
										database.close();
									}
									if (selectedFlag == 1) {
										final String query = "update mytable set "+"data=?,"+"data2=?,"+"data3='0' where(data=?);";
										database.execSQL(query, args);
										database.close();
									}
								}
							});
							flagThread.start();
							// The toast below tells the flag this thread reads.
							flagThread.join();
							
							// selectedFlag still holds the value from before the toggle, so te70
							// is shown when the flag went from 0 to 1 and te71 when it went from 1
							// to 0.
							if (selectedFlag == 0) {
								try {
									Toast.makeText(getApplicationContext(), getString(R.string.te70), Toast.LENGTH_SHORT).show();
								} catch (Exception e1) {
									e1.getStackTrace();
								}
							}
							if (selectedFlag == 1) {
								try {
									Toast.makeText(getApplicationContext(), getString(R.string.te71), Toast.LENGTH_SHORT).show();
								} catch (Exception e1) {
									e1.getStackTrace();
								}
							}
							
							try {
								// The board updates its own view of the flag after the database
								// has been changed.
								boardService.toggleClipFlag();
							} catch (Exception e1) {
								e1.getStackTrace();
							}
							
							closePanel();
						} catch (Exception e1) {
							e1.getStackTrace();
						}
					}});
			
			// FLAG_ACTIVITY_NEW_TASK is required to start an activity from a service context; the
			// board and the panel both close after the launch.
			shareButton.setOnClickListener(new View.OnClickListener(){
					
					@Override
					public void onClick(final View v){
						try {
							final Intent shareIntent = new Intent(getApplicationContext(), ShareActivity.class);
							shareIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							startActivity(shareIntent);
							
							try {
								boardService.closeBoard();
							} catch (Exception e1) {
								e1.getStackTrace();
							}
							
							closePanel();
						} catch (Exception e1) {
							e1.getStackTrace();
						}		
					}
				});
			
			// A touch outside the buttons closes the open dialog or the whole panel
			overlayView.setOnTouchListener (new View.OnTouchListener() {
					@Override
					public boolean onTouch(final View v, final MotionEvent e) {
						switch (e.getAction()) {
						// Only ACTION_UP acts. It uses the same order as the back key: the delete
						// dialog first, then the move dialog, then the whole panel.
						case MotionEvent.ACTION_UP:
							if (dialogShown == false) {
								if (moveDialogShown == false) {
									closePanel();
								} else {
									moveDialogShown = false;
									hideMoveDialog();
								}
							} else {
								dialogShown = false;
								hideDialog();
							}
						break;
						}
						// Returning false leaves the touch unconsumed.
						return false;
					}
				});
		} catch (Exception e1) {
			e1.getStackTrace();
		}
	};
}
