/*
 * Shows a settings panel as an overlay window and saves each choice to the "swipe" shared
 * preferences, where other parts of the app read them. onStartCommand binds BoardService2 on a
 * background thread, sizes and places the window from the screen size, the orientation and
 * display_position_right, inflates the clip_setting layout, adds it to the window manager and
 * calls setupViews. setupViews reads the stored values into labels and switch images and gives
 * each row a click listener; most rows toggle or cycle one preference in place, while others open
 * an activity and close the panel. closeAndRefresh and closePanel both play a 300 ms zoom-out,
 * tell the board what to do, unbind from it and stop the service after the same 300 ms.
 * LayerService2 is bound only briefly, to refresh its clip notification after the clipboard is
 * cleared.
 */
package jp.gartenia.android.clipboard_trial;

import android.app.Service;
import android.content.ClipData;
import android.content.ClipDescription;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.net.Uri;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.gc.materialdesign.views.LayoutRipple;

import app.clipboard.MemoDatabaseHelper;

import jp.gartenia.android.lib_mypermission.MP_PermissionActivity;
import permissionlib.PermissionChecker;

/**
 * Runs as a started service that owns the overlay window, and also accepts bindings; the close
 * methods end it with stopSelf.
 */
public class ClipSettingService extends Service {

	/**
	 * Returned from onBind; LocalBinder has no methods, so a client that binds gets no reference
	 * to this service through it.
	 */
	private final IBinder binder = new LocalBinder();
	/**
	 * Set when the board binding connects, which happens after the bind request returns, so it is
	 * null until onServiceConnected runs.
	 */
	private BoardService2 boardService;
	RelativeLayout rootLayout;
	LinearLayout dialogBackground;
	RelativeLayout titleBackground;
	RelativeLayout tabOne;
	RelativeLayout tabThree;
	RelativeLayout quickSearchRow;
	RelativeLayout clipNotifiRow;
	RelativeLayout importRow;
	RelativeLayout copyMessageRow;
	RelativeLayout autoPasteRow;
	ImageView autoPasteImage;
	ImageView clipNotifiImage;
	ImageView quickSearchImage;
	ImageView copyMessageImage;
	RelativeLayout autoDeleteRow;
	TextView autoDeleteText;
	RelativeLayout textLinesRow;
	RelativeLayout quickPanelRow;
	TextView textLinesText;
	RelativeLayout marketRow;
	RelativeLayout themeRow;
	RelativeLayout copiedRow;
	TextView copiedText;
	RelativeLayout positionRow;
	TextView positionText;
	LayoutRipple clearButton;
	
	private LayerService2 layerService;
	private boolean boardBound = false;
	/**
	 * Stores the board service on connect. Android calls onServiceDisconnected only when the
	 * service's process goes away, not on unbindService, so the reference survives the unbind done
	 * by the close methods.
	 */
	private ServiceConnection boardConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			
			try {
				boardService = ((BoardService2.LocalBinder) service).getService();
			} catch ( Exception e2 ) {
				e2.getStackTrace();
			}
		}
		@Override
		public void onServiceDisconnected(ComponentName name) {
			
			boardService = null;
		}
	};
	
	/**
	 * Reads appContext, which is set only in onStartCommand, so this must not run before the
	 * service has been started. The result is also stored in the static accessibilityEnabled.
	 */
	public static boolean isAccessibilityServiceEnabled() {
		
		accessibilityEnabled = PermissionChecker.isAccessEnabled(appContext, null);
		return accessibilityEnabled;
	}
	
	// バインド（接続）する際の処理
	private boolean layerBound = false;
	/**
	 * One-shot connection: on connect it asks LayerService2 to refresh its clip notification and
	 * then unbinds at once, so the binding lasts only for that call. bindLayerService opens it
	 * from the clear button.
	 */
	private ServiceConnection layerConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			
			try {
				layerService = ((LayerService2.ClipBinder) service).getService();
				layerService.refreshClipNotification();
			} catch ( Exception e2 ) {
				e2.getStackTrace();
			}

			try {
				unbindLayerService();
			} catch ( Exception e2 ) {
				e2.getStackTrace();
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {

			layerService = null;
		}

	};
	
	/**
	 * Guards both close methods, so repeated taps during the 300 ms animation run the close
	 * sequence only once. It is never reset because the instance stops itself.
	 */
	boolean closing = false;
	/**
	 * Returns to the board: zooms out, reloads the board lists if the line count was changed,
	 * animates the board tabs back in and unbinds. After 300 ms it restarts the board if the side
	 * preference differs from the value read in setupViews, then stops.
	 */
	public void closeAndRefresh() {
		
		if ( ! closing ) {
			closing = true;
			
			YoYo.with(Techniques.ZoomOut).duration(300).playOn(rootLayout);
			
			// Only the text-lines row sets this, so the lists are reloaded only when that row was
			// tapped at least once, even if the taps cycled back to the same value.
			if ( textLinesChanged ) {
				boardService.reloadClipList();
				boardService.reloadMemoList();
			}
			
			boardService.animateTabsIn();
			
			// Unbinding runs off the main thread; boardService is still usable in the delayed step
			// because unbinding does not clear it.
			new Thread(new Runnable() {
				public void run() {
					try {
						unbindBoardService();
					} catch ( Exception e2 ) {
						e2.getStackTrace();
					}
				}
			}).start();
	
			// The 300 ms delay matches the zoom-out duration, so the window is torn down only
			// after the animation ends.
			new Handler().postDelayed(new Runnable() {
				public void run() {

					try {

						// displayRight holds the value read when the panel opened. If the position
						// row flipped it, the board is restarted so it reappears on the new side.
						// Example: the panel opens with true and one tap stores false, so
						// restartBoard runs.
						boolean displayRightNow = prefs.getBoolean("display_position_right", true);
						
						if ( displayRightNow != displayRight ) {
							boardService.restartBoard();
						}
						
					} catch ( Exception e1 ) {
						e1.getStackTrace();
					}

					try {
						//設定ウインドウ状態管理のトリガーを消す
						new Thread(new Runnable(){
							public void run() {
								// Written on its own thread just before stopSelf; apply is
								// asynchronous in any case.
								SharedPreferences.Editor edit = prefs.edit();
								edit.putBoolean("board_select_closing", false);
								edit.apply();
							}
						}).start();

						// stopSelf leads to onDestroy, which removes the overlay view.
						stopSelf();
					} catch ( Exception e1 ) {
						e1.getStackTrace();
					}
				}
			}, 300);
		}
	}
	
	/**
	 * Like closeAndRefresh, but it dismisses the board instead of returning to it and skips the
	 * list reload and the side check. The rows that open an activity, and the auto-paste row, use
	 * it.
	 */
	public void closePanel() {
		
		if ( ! closing ) {
			closing = true;
			
			YoYo.with(Techniques.ZoomOut).duration(300).playOn(rootLayout);
			
			boardService.dismissBoard();
			
			new Thread(new Runnable() {
				public void run() {
					try {
						unbindBoardService();
					} catch ( Exception e2 ) {
						e2.getStackTrace();
					}
				}
			}).start();
	
			new Handler().postDelayed(new Runnable() {
				public void run() {
					
					try {
						//設定ウインドウ状態管理のトリガーを消す
						new Thread(new Runnable(){
							public void run() {
								SharedPreferences.Editor edit = prefs.edit();
								edit.putBoolean("board_select_closing", false);
								edit.apply();
							}
						}).start();

						stopSelf();
					} catch ( Exception e1 ) {
						e1.getStackTrace();
					}
				}
			}, 300);
		}
	}

	/**
	 * boardBound is set right after the bind request, before the connection arrives, so
	 * unbindBoardService can undo a bind that is still in progress. bindService is requested on
	 * every onStartCommand.
	 */
	void bindBoardService() {
		Intent bindIntent = new Intent(this, BoardService2.class);
		bindService(bindIntent, boardConnection, Context.BIND_AUTO_CREATE);
		boardBound = true;
	}

	void bindLayerService() {
		Intent bindIntent = new Intent(this, LayerService2.class);
		bindService(bindIntent, layerConnection, Context.BIND_AUTO_CREATE);
		layerBound = true;
	}
	
	/**
	 * The flag stops unbindService from being called twice for the same connection; Android
	 * rejects an unbind of a connection that is not registered by throwing an exception.
	 */
	void unbindBoardService() {
		if ( boardBound ) {
			unbindService(boardConnection);
			boardBound = false;
		}
	}
	
	/**
	 * Called from the layer connection's own onServiceConnected, so the layer binding ends right
	 * after the refresh request.
	 */
	void unbindLayerService() {
		if ( layerBound ) {
			unbindService(layerConnection);
			layerBound = false;
		}
	}
	
	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}

	public class LocalBinder extends Binder {
	}

	/**
	 * Returning true makes Android call onRebind, not onBind, when clients bind again after all of
	 * them have unbound; onRebind does nothing here.
	 */
	@Override
	public boolean onUnbind(Intent intent) {
		return true;
	}

	@Override
	public void onRebind(Intent intent) {
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	/**
	 * The unbind runs on a new thread and is skipped if a close method has already cleared
	 * boardBound. removeView throws if the overlay was never added, and the catch absorbs that.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		
		new Thread(new Runnable() {
			public void run() {
				try {
					if ( boardBound ) {
						unbindBoardService();
					}
				} catch ( Exception e2 ) {
					e2.getStackTrace();
				}
			}
		}).start();
		
		try {
			windowManager.removeView(overlayView);
		} catch ( Exception e1 ) {
			e1.getStackTrace();
		}
	}

	/**
	 * Set to this service on each onStartCommand and read by the static
	 * isAccessibilityServiceEnabled; it stays null until the service is first started.
	 */
	static Context appContext;
	/**
	 * Holds the result of the last isAccessibilityServiceEnabled call and is refreshed on every
	 * call.
	 */
	static boolean accessibilityEnabled;

	View overlayView = null;
	WindowManager windowManager = null;
	WindowManager.LayoutParams layoutParams = null;
	LayoutInflater inflater = null;
	Point screenSize = null;
	/**
	 * Opened in onStartCommand, so every listener in setupViews depends on onStartCommand having
	 * run first.
	 */
	private SharedPreferences prefs = null;

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		// Set first, so that setupViews, called later in this method, can use
		// isAccessibilityServiceEnabled.
		appContext = this;

		new MemoDatabaseHelper(getApplicationContext());

		// The board service reads and writes the same "swipe" file, and the close methods reset
		// board_select_closing in it.
		prefs = getSharedPreferences("swipe", MODE_MULTI_PROCESS);
		
		// The bind is requested on a background thread; the connection callback is still delivered
		// on the main thread, after this method returns.
		new Thread(new Runnable() {
			public void run() {
				try {
					bindBoardService();
				} catch ( Exception e2 ) {
					e2.getStackTrace();
				}
			}
		}).start();

		// inflater is null only on the first start of this instance, so a repeated start command
		// adds no second overlay window; it only rebinds and rereads the preferences.
		if ( inflater == null ) {
			try {
				inflater = LayoutInflater.from(this);
			} catch ( Exception e ) {
				e.getStackTrace();
			}

			try {
				windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
				// getSize gives the display size in pixels for the current orientation, and the
				// window sizes below derive from it.
				Display display = windowManager.getDefaultDisplay();
				screenSize = new Point();
				display.getSize(screenSize);
			} catch ( Exception e ) {
				e.getStackTrace();
			}

			try {
				final int orientation = getResources().getConfiguration().orientation;

				try {

					// Landscape: the width is two fifths of the screen and the height fills it.
					// Example: screenSize.x 1920 gives 1920 / 5 = 384, times 2 = 768 pixels. The
					// integer division comes first, so 1923 also gives 768.
					if ( orientation == Configuration.ORIENTATION_LANDSCAPE ) {// 横向き

						// From Android O, apps must use TYPE_APPLICATION_OVERLAY for such windows;
						// TYPE_SYSTEM_ALERT covers older versions. FLAG_NOT_TOUCH_MODAL lets
						// touches outside the panel reach the windows behind it.
						if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ) {
							layoutParams = new WindowManager.LayoutParams(screenSize.x / 5 * 2, WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY, WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL, PixelFormat.TRANSLUCENT);
						} else {
							layoutParams = new WindowManager.LayoutParams(screenSize.x / 5 * 2, WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.TYPE_SYSTEM_ALERT, WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL, PixelFormat.TRANSLUCENT);
						}

						// An unset value reads as right, the same default used in setupViews and
						// closeAndRefresh.
						if ( prefs.getBoolean("display_position_right", true) ) {
							layoutParams.gravity = Gravity.RIGHT | Gravity.CENTER;
						} else {
							layoutParams.gravity = Gravity.LEFT | Gravity.CENTER;
						}

					} else {// 縦向き

						// Portrait: the window is five eighths of the width and three fifths of
						// the height, anchored at the top. Example: 1080 x 1920 gives 1080 / 8 =
						// 135, times 5 = 675 wide, and 1920 / 5 = 384, times 3 = 1152 high.
						if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ) {
							layoutParams = new WindowManager.LayoutParams(screenSize.x / 8 * 5, screenSize.y / 5 * 3, WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY, WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL, PixelFormat.TRANSLUCENT);
						} else {
							layoutParams = new WindowManager.LayoutParams(screenSize.x / 8 * 5, screenSize.y / 5 * 3, WindowManager.LayoutParams.TYPE_SYSTEM_ALERT, WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL, PixelFormat.TRANSLUCENT);
						}

						if ( prefs.getBoolean("display_position_right", true) ) {
							layoutParams.gravity = Gravity.RIGHT | Gravity.TOP;
						} else {
							layoutParams.gravity = Gravity.LEFT | Gravity.TOP;
						}

					}
				} catch ( Exception e ) {
					e.getStackTrace();
				}

				try {
					windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
				} catch ( Exception e ) {
					e.getStackTrace();
				}

				try {

					// Inflated with no parent because the window manager becomes the view's host
					// in addView.
					overlayView = inflater.inflate(R.layout.clip_setting, null);

				} catch ( Exception e ) {
					e.getStackTrace();
				}
			} catch ( Exception e ) {
				e.getStackTrace();
			}

			try {
				// Shows the panel. setupViews must follow this step because it looks up all of its
				// views in overlayView.
				windowManager.addView(overlayView, layoutParams);
			} catch ( Exception e ) {
				e.getStackTrace();
			}
			
			setupViews();
			
			// Written off the main thread with apply; nothing in this service waits for it.
			new Thread(new Runnable() {
				public void run() {
					try {
						SharedPreferences.Editor edit = prefs.edit();
						edit.putBoolean("muki_kirikaetyuu2", false);// 表示モード開始状態
						edit.apply();
					} catch ( Exception e ) {
						e.getStackTrace();
					}
				}
			}).start();
			
		}

		// START_NOT_STICKY: if the process is killed, Android does not restart this service by
		// itself.
		return START_NOT_STICKY;
	}
	
	/**
	 * Set by the text-lines row and read by closeAndRefresh to decide whether the board reloads
	 * its lists.
	 */
	boolean textLinesChanged = false;
	/**
	 * A copy of display_position_right taken in setupViews; closeAndRefresh compares the stored
	 * value with it.
	 */
	boolean displayRight = true;

	/**
	 * Wires every row of the inflated layout. It reads each stored preference to set a label or
	 * switch image, then attaches a click listener that writes the next value and updates the view
	 * at once. Everything sits in one try, so an exception in any step stops the rows after it
	 * from being wired.
	 */
	public void setupViews() {
		
		try {

			rootLayout = (RelativeLayout) overlayView.findViewById(R.id.zentai);
			dialogBackground = (LinearLayout) overlayView.findViewById(R.id.bg_dialog);
			titleBackground = (RelativeLayout) overlayView.findViewById(R.id.bg_title);
			tabOne = (RelativeLayout) overlayView.findViewById(R.id.tab1);
			tabThree = (RelativeLayout) overlayView.findViewById(R.id.tab3);
			
			RelativeLayout settingLayout = (RelativeLayout) overlayView.findViewById(R.id.setting_zentai);
			
			//クイック検索
			quickSearchRow = (RelativeLayout) overlayView.findViewById(R.id.settei2);
		    
		    clipNotifiRow = (RelativeLayout) overlayView.findViewById(R.id.settei3);
		    
		    importRow = (RelativeLayout) overlayView.findViewById(R.id.settei4);
		    
		    copyMessageRow = (RelativeLayout) overlayView.findViewById(R.id.settei5);
		    
		    quickSearchImage = (ImageView) overlayView.findViewById(R.id.settei2_img);
		    
		    clipNotifiImage = (ImageView) overlayView.findViewById(R.id.settei3_img);
		    
		    copyMessageImage = (ImageView) overlayView.findViewById(R.id.settei5_img);
		    //最大表示行数
			textLinesRow = (RelativeLayout) overlayView.findViewById(R.id.settei7);
		
		    textLinesText = (TextView) overlayView.findViewById(R.id.settei7_text);
		    //表示位置
			positionRow = (RelativeLayout) overlayView.findViewById(R.id.settei8);
		
		    positionText = (TextView) overlayView.findViewById(R.id.settei8_text);
		    //テーマカラー
			themeRow = (RelativeLayout) overlayView.findViewById(R.id.settei9);
		    
		    marketRow = (RelativeLayout) overlayView.findViewById(R.id.settei11);
		    
		    clearButton = (LayoutRipple) overlayView.findViewById(R.id.button2);
		    
		    clearButton.setRippleSpeed(80);
			
		    autoDeleteRow = (RelativeLayout) overlayView.findViewById(R.id.settei20);
	        
	        autoDeleteText = (TextView) overlayView.findViewById(R.id.settei20_text);
	        
	        autoPasteRow = (RelativeLayout) overlayView.findViewById(R.id.settei100);

	        autoPasteImage = (ImageView) overlayView.findViewById(R.id.settei100_img);
	        
	        // The switch shows on only when the preference is set and an accessibility service of
	        // this package is enabled.
	        if ( prefs.getBoolean("auto_paste", false) && isAccessibilityServiceEnabled() ) {
	        	autoPasteImage.setImageResource(R.drawable.switch_on);
	        } else {
	        	autoPasteImage.setImageResource(R.drawable.switch_off);
	        }
	        
	        autoPasteRow.setOnClickListener(new View.OnClickListener() {
	            @Override
	            public void onClick(View v) {
	            	
					// Below API 18 (JELLY_BEAN_MR2) the tap only shows a toast and the preference
					// is not changed.
					if ( Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2 ) {
						try {
							Toast.makeText(getApplicationContext(), getString(R.string.auto2), Toast.LENGTH_LONG).show();
						} catch ( Exception e ) {
							e.getStackTrace();
						}
					} else {

		            	// Turning the feature off needs no check; turning it on checks the
		            	// accessibility service first.
		            	if ( prefs.getBoolean("auto_paste", false) ) {
			            	
			            	SharedPreferences.Editor edit1 = prefs.edit();
			            	edit1.putBoolean("auto_paste", false);
			            	edit1.apply();
			            	
			            	autoPasteImage.setImageResource(R.drawable.switch_off);
		            	} else {
		            
							// Without the accessibility service, auto_paste is left off. The panel
							// closes and MP_PermissionActivity is opened with "access" set, so the
							// user can enable the service first.
							if ( ! isAccessibilityServiceEnabled() ) {
								closePanel();
								Intent intent = new Intent(getApplicationContext(), MP_PermissionActivity.class);
								intent.putExtra("access", true);
								intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
								startActivity(intent);
							} else {
				            	SharedPreferences.Editor edit1 = prefs.edit();
				            	edit1.putBoolean("auto_paste", true);
				            	edit1.apply();
				            	
				            	autoPasteImage.setImageResource(R.drawable.switch_on);
							}
		            	}
		            }
	            }
	        });
	        
	        quickPanelRow = (RelativeLayout) overlayView.findViewById(R.id.settei40);
	        
	        // The activity starts before the panel closes. FLAG_ACTIVITY_NEW_TASK is needed
	        // because a service has no task of its own to start an activity in.
	        quickPanelRow.setOnClickListener(new View.OnClickListener() {
	            @Override
	            public void onClick(View v) {
	            	try {
	            		Intent intent = new Intent(getApplicationContext(), QuickPanelActivity.class);
	            		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			            startActivity(intent);
		            } catch ( Exception e ) {
		            	e.getStackTrace();
		            }
	            	
	            	closePanel();
	            }
	        });
	        
	        copiedRow = (RelativeLayout) overlayView.findViewById(R.id.settei30);
	        
	        copiedText = (TextView) overlayView.findViewById(R.id.settei30_text);
	        
	        // when_copied defaults to 2; any value other than 1, 2 or 3 keeps the layout's own
	        // label.
	        if ( prefs.getInt("when_copied", 2) == 1 ) {
	        	copiedText.setText(getString(R.string.te93));
	        } else if ( prefs.getInt("when_copied", 2) == 2 ) {
	        	copiedText.setText(getString(R.string.te94_2));
	        } else if ( prefs.getInt("when_copied", 2) == 3 ) {
	        	copiedText.setText(getString(R.string.te94_3));
	        }

	        copiedRow.setOnClickListener(new View.OnClickListener() {
	            @Override
	            public void onClick(View v) {
	            	
					try {
		            	// Cycles 1 to 2 to 3 and back to 1. A stored value outside that range
		            	// matches no branch, so the tap changes nothing.
		            	if ( prefs.getInt("when_copied", 2) == 1 ) {

							copiedText.setText(getString(R.string.te94_2));
		            		
		            		SharedPreferences.Editor edit1 = prefs.edit();
		            		edit1.putInt("when_copied", 2);
		            		edit1.apply();

		            	} else if ( prefs.getInt("when_copied", 2) == 2 ) {
		            		
							copiedText.setText(getString(R.string.te94_3));
		            		
		            		SharedPreferences.Editor edit1 = prefs.edit();
		            		edit1.putInt("when_copied", 3);
		            		edit1.apply();

		            	} else if ( prefs.getInt("when_copied", 2) == 3 ) {
		            		
							copiedText.setText(getString(R.string.te93));
		            		
		            		SharedPreferences.Editor edit1 = prefs.edit();
		            		edit1.putInt("when_copied", 1);
			            	edit1.apply();
		            	}
	            	} catch ( Exception e ) {
	            		e.getStackTrace();
	            	}
	            }
	        });
	        
	        // clipboard_auto_delete takes 0 to 4 and defaults to 0; each value has its own label.
	        if ( prefs.getInt("clipboard_auto_delete", 0) == 0 ) {
            	autoDeleteText.setText(getString(R.string.te600000));
            } else if ( prefs.getInt("clipboard_auto_delete", 0) == 1 ) {
            	autoDeleteText.setText(getString(R.string.te600001));
			} else if ( prefs.getInt("clipboard_auto_delete", 0) == 2 ) {
            	autoDeleteText.setText(getString(R.string.te600002));
			} else if ( prefs.getInt("clipboard_auto_delete", 0) == 3 ) {
            	autoDeleteText.setText(getString(R.string.te600003));
			} else if ( prefs.getInt("clipboard_auto_delete", 0) == 4 ) {
            	autoDeleteText.setText(getString(R.string.te600004));
			}
	        
	        autoDeleteRow.setOnClickListener(new View.OnClickListener() {
	            @Override
	            public void onClick(View v) {
	            	
					try {
		            	// Steps 0, 1, 2, 3, 4 and then wraps to 0, writing the new value and
		            	// setting its label. Example: a stored 4 shows te600000 and stores 0.
		            	// Values outside 0 to 4 are left unchanged.
		            	if ( prefs.getInt("clipboard_auto_delete", 0) == 0 ) {
		            		
		            		autoDeleteText.setText(getString(R.string.te600001));
		            		
		            		SharedPreferences.Editor edit1 = prefs.edit();
		            		edit1.putInt("clipboard_auto_delete", 1);
		            		edit1.apply();

		            	} else if ( prefs.getInt("clipboard_auto_delete", 0) == 1 ) {
		            		
		            		autoDeleteText.setText(getString(R.string.te600002));
		            		
		            		SharedPreferences.Editor edit1 = prefs.edit();
		            		edit1.putInt("clipboard_auto_delete", 2);
		            		edit1.apply();

		            	} else if ( prefs.getInt("clipboard_auto_delete", 0) == 2 ) {
		            		
		            		autoDeleteText.setText(getString(R.string.te600003));
		            		
		            		SharedPreferences.Editor edit1 = prefs.edit();
		            		edit1.putInt("clipboard_auto_delete", 3);
		            		edit1.apply();

		            	} else if ( prefs.getInt("clipboard_auto_delete", 0) == 3 ) {
		            		
		            		autoDeleteText.setText(getString(R.string.te600004));
		            		
		            		SharedPreferences.Editor edit1 = prefs.edit();
		            		edit1.putInt("clipboard_auto_delete", 4);
		            		edit1.apply();

		            	} else if ( prefs.getInt("clipboard_auto_delete", 0) == 4 ) {
		            		
		            		autoDeleteText.setText(getString(R.string.te600000));
		            		
		            		SharedPreferences.Editor edit1 = prefs.edit();
		            		edit1.putInt("clipboard_auto_delete", 0);
			            	edit1.apply();
		            	}
	            	} catch ( Exception e ) {
	            		e.getStackTrace();
	            	}
	            }
	        });
			
			// theme_color 1 to 8 selects the matching numbered set of dialog, title and tab
			// drawables. The default is 1, and any other value keeps the layout's own backgrounds.
			if ( prefs.getInt("theme_color", 1 ) == 1 ) {
	
				dialogBackground.setBackgroundResource(R.drawable.bg_dialog1);
				titleBackground.setBackgroundResource(R.drawable.bg_title1);
				tabOne.setBackgroundResource(R.drawable.tab_button1_1);
				tabThree.setBackgroundResource(R.drawable.tab_button2_1);
			}
	
	
			if ( prefs.getInt("theme_color", 1 ) == 2 ) {
	
				dialogBackground.setBackgroundResource(R.drawable.bg_dialog2);
				titleBackground.setBackgroundResource(R.drawable.bg_title2);
				tabOne.setBackgroundResource(R.drawable.tab_button1_2);
				tabThree.setBackgroundResource(R.drawable.tab_button2_2);
			}
	
			if ( prefs.getInt("theme_color", 1 ) == 3 ) {
	
				dialogBackground.setBackgroundResource(R.drawable.bg_dialog3);
				titleBackground.setBackgroundResource(R.drawable.bg_title3);
				tabOne.setBackgroundResource(R.drawable.tab_button1_3);
				tabThree.setBackgroundResource(R.drawable.tab_button2_3);
			}
	
			if ( prefs.getInt("theme_color", 1 ) == 4 ) {
	
				dialogBackground.setBackgroundResource(R.drawable.bg_dialog4);
				titleBackground.setBackgroundResource(R.drawable.bg_title4);
				tabOne.setBackgroundResource(R.drawable.tab_button1_4);
				tabThree.setBackgroundResource(R.drawable.tab_button2_4);
			}
	
			if ( prefs.getInt("theme_color", 1 ) == 5 ) {
	
				dialogBackground.setBackgroundResource(R.drawable.bg_dialog5);
				titleBackground.setBackgroundResource(R.drawable.bg_title5);
				tabOne.setBackgroundResource(R.drawable.tab_button1_5);
				tabThree.setBackgroundResource(R.drawable.tab_button2_5);
			}
	
			if ( prefs.getInt("theme_color", 1 ) == 6 ) {
	
				dialogBackground.setBackgroundResource(R.drawable.bg_dialog6);
				titleBackground.setBackgroundResource(R.drawable.bg_title6);
				tabOne.setBackgroundResource(R.drawable.tab_button1_6);
				tabThree.setBackgroundResource(R.drawable.tab_button2_6);
			}
	
			if ( prefs.getInt("theme_color", 1 ) == 7 ) {
	
				dialogBackground.setBackgroundResource(R.drawable.bg_dialog7);
				titleBackground.setBackgroundResource(R.drawable.bg_title7);
				tabOne.setBackgroundResource(R.drawable.tab_button1_7);
				tabThree.setBackgroundResource(R.drawable.tab_button2_7);
			}
	
			if ( prefs.getInt("theme_color", 1 ) == 8 ) {
	
				dialogBackground.setBackgroundResource(R.drawable.bg_dialog8);
				titleBackground.setBackgroundResource(R.drawable.bg_title8);
				tabOne.setBackgroundResource(R.drawable.tab_button1_8);
				tabThree.setBackgroundResource(R.drawable.tab_button2_8);
			}

	        // clip_notifi and copy_message default to on and quick_search to off; their click
	        // listeners use the same defaults.
	        if ( prefs.getBoolean("clip_notifi", true) == false ) {

	        	clipNotifiImage.setImageResource(R.drawable.switch_off);
	        }

	        if ( prefs.getBoolean("clip_notifi", true) == true ) {

	        	clipNotifiImage.setImageResource(R.drawable.switch_on);
	        }
	        
	        if ( prefs.getBoolean("quick_search", false) == false ) {

	        	quickSearchImage.setImageResource(R.drawable.switch_off);
	        }
	        
	        if ( prefs.getBoolean("quick_search", false) == true ) {

	        	quickSearchImage.setImageResource(R.drawable.switch_on);
	        }
	        
	        if ( prefs.getBoolean("copy_message", true) == false ) {

	        	copyMessageImage.setImageResource(R.drawable.switch_off);
	        }
	        
	        if ( prefs.getBoolean("copy_message", true) == true ) {

	        	copyMessageImage.setImageResource(R.drawable.switch_on);
	        }
	        
	        // text_lines defaults to 2; values 1 to 4 each have a label, and any other value keeps
	        // the layout text.
	        if ( prefs.getInt("text_lines", 2 ) == 1 ) {

	        	textLinesText.setText(getString(R.string.te41));
	        }
	        
	        if ( prefs.getInt("text_lines", 2 ) == 2 ) {

	        	textLinesText.setText(getString(R.string.te42));
	        }
	        
	        if ( prefs.getInt("text_lines", 2 ) == 3 ) {

	        	textLinesText.setText(getString(R.string.te43));
	        }
	        
	        if ( prefs.getInt("text_lines", 2 ) == 4 ) {

	        	textLinesText.setText(getString(R.string.te44));
	        }
	        
	        // Also records displayRight, so closeAndRefresh can tell whether the side was changed
	        // while the panel was open.
	        if ( prefs.getBoolean("display_position_right", true) ) {
	        	
	        	positionText.setText(getString(R.string.te50));
	        	
	        	displayRight = true;
	        }
	        
	        if ( ! prefs.getBoolean("display_position_right", true) ) {
	        	
	        	positionText.setText(getString(R.string.te51));
	        	
	        	displayRight = false;
	        }
	        
	        marketRow.setOnClickListener(new View.OnClickListener() {
	            @Override
	            public void onClick(View v) {
	            	try {
	            		// Opens a store search through a market: URI with ACTION_VIEW. If no app
	            		// handles it, startActivity throws and closePanel is skipped, so the panel
	            		// stays open.
	            		Uri uri = Uri.parse("market://search?q=pub:Example Studio");
	            		Intent intent = new Intent(Intent.ACTION_VIEW, uri);
	            		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	            		startActivity(intent);
	            		
	            		closePanel();
		            } catch ( Exception e ) {
		            	e.getStackTrace();
		            }
	            }
	        });
	        
	        positionRow.setOnClickListener(new View.OnClickListener() {
	            @Override
	            public void onClick(View v) {

					// Only the preference and the label change here. The window moves when
					// closeAndRefresh sees the difference and restarts the board; closePanel makes
					// no such check.
					boolean right = prefs.getBoolean("display_position_right", true);
					
	            	try {
	            		if ( right ) {
		            		positionText.setText(getString(R.string.te51));
		            		
		            		SharedPreferences.Editor edit1 = prefs.edit();
		            		edit1.putBoolean("display_position_right", false);
		            		edit1.apply();
		            	} else {
		            		positionText.setText(getString(R.string.te50));
		            		
		            		SharedPreferences.Editor edit1 = prefs.edit();
		            		edit1.putBoolean("display_position_right", true);
			            	edit1.apply();
		            	}
	            	} catch ( Exception e ) {
	            		e.getStackTrace();
	            	}
	            }
	        });
	        
			textLinesRow.setOnClickListener(new View.OnClickListener() {
	            @Override
	            public void onClick(View v) {
	            	
	            	// Set before the branches, so any tap marks the lists for reload in
	            	// closeAndRefresh.
	            	textLinesChanged = true;

	            	// Cycles 1 to 2 to 3 to 4 and back to 1. "syouryaku" is stored false only when
	            	// moving to 4, and true for the other three. Example: a stored 3 becomes 4
	            	// with syouryaku false.
	            	if ( prefs.getInt("text_lines", 2 ) == 1 ) {
	            		try {
	            			textLinesText.setText(getString(R.string.te42));
	            			SharedPreferences.Editor edit1 = prefs.edit();
	            			edit1.putInt("text_lines", 2 );
	            			edit1.putBoolean("syouryaku", true);
	            			edit1.apply();
	            		} catch ( Exception e ) {
	            			e.getStackTrace();
	            		}
	            	} else if ( prefs.getInt("text_lines", 2 ) == 2 ) {
	            		try {
	            			textLinesText.setText(getString(R.string.te43));
	            			SharedPreferences.Editor edit1 = prefs.edit();
	            			edit1.putInt("text_lines", 3 );
	            			edit1.putBoolean("syouryaku", true);
	            			edit1.apply();
	            		} catch ( Exception e ) {
	            			e.getStackTrace();
	            		}
	            	} else if ( prefs.getInt("text_lines", 2 ) == 3 ) {
	            		try {
	            			textLinesText.setText(getString(R.string.te44));
	            			SharedPreferences.Editor edit1 = prefs.edit();
	            			edit1.putInt("text_lines", 4 );
	            			edit1.putBoolean("syouryaku", false);
	            			edit1.apply();
	            		} catch ( Exception e ) {
	            			e.getStackTrace();
	            		}
	            	} else if ( prefs.getInt("text_lines", 2 ) == 4 ) {
	            		try {
	            			textLinesText.setText(getString(R.string.te41));
	            			SharedPreferences.Editor edit1 = prefs.edit();
	            			edit1.putInt("text_lines", 1 );
	            			edit1.putBoolean("syouryaku", true);
	            			edit1.apply();
	            		} catch ( Exception e ) {
	            			e.getStackTrace();
	            		}
	            	}
	            }
	        });

			clearButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					
					try {
						// Puts a single empty plain-text item labelled "text_data" on the system
						// clipboard, replacing whatever was there.
						ClipData.Item clipItem = new ClipData.Item("");
						String[] mimeTypes = { ClipDescription.MIMETYPE_TEXT_PLAIN };
						ClipData clipData = new ClipData(new ClipDescription("text_data", mimeTypes), clipItem);
						ClipboardManager clipBoard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
						clipBoard.setPrimaryClip(clipData);
					} catch ( Exception e ) {
						e.getStackTrace();
					}
					
					// From Android Q on, current_clip_text is also set to an empty string,
					// alongside the clipboard.
					if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q ) {
						try {
							SharedPreferences.Editor edit1 = prefs.edit();
			            	edit1.putString("current_clip_text", "");
			            	edit1.apply();
						} catch ( Exception e ) {
							e.getStackTrace();
						}
					} 
					
					// Asks the board to refresh its clip and memo states after the clipboard
					// change.
					boardService.refreshClipStates();
					boardService.refreshMemoStates();

		            // Only when the clip notification is on, LayerService2 is bound once, so its
		            // connection can refresh the notification and then unbind.
		            if ( prefs.getBoolean("clip_notifi", true) == true ) {
		            	try {
		            		bindLayerService();
		            	} catch ( Exception e ) {
		            		e.getStackTrace();
		            	}
		            }
				}
			});
			
	        
	        clipNotifiRow.setOnClickListener(new View.OnClickListener() {
	            @Override
	            public void onClick(View v) {

					try {
		            	// Turning it on starts LayerService2 plainly. Turning it off starts the
		            	// service with clip_notifi_off_kirikae set to true, after the preference
		            	// has already been stored as false.
		            	if ( prefs.getBoolean("clip_notifi", true) == false ) {
		            		
		            		SharedPreferences.Editor edit1 = prefs.edit();
		            		edit1.putBoolean("clip_notifi", true);
		            		edit1.apply();

		            		clipNotifiImage.setImageResource(R.drawable.switch_on);

		            		startService(new Intent(getApplicationContext(), LayerService2.class));
		            	} else {

		            		SharedPreferences.Editor edit1 = prefs.edit();
		            		edit1.putBoolean("clip_notifi", false);
		            		edit1.apply();

		            		clipNotifiImage.setImageResource(R.drawable.switch_off);
		            		
		            		Intent intent = new Intent(getApplicationContext(), LayerService2.class);
		            		intent.putExtra("clip_notifi_off_kirikae", true);
		            		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		            		startService(intent);
		            	}

		            } catch ( Exception e ) {
		            	e.getStackTrace();
		            }
	            }
	        });
	        
	        quickSearchRow.setOnClickListener(new View.OnClickListener() {
	            @Override
	            public void onClick(View v) {

					try {
		            	// Toggles quick_search, with an unset value read as off; only the
		            	// preference and the switch image change here.
		            	if ( prefs.getBoolean("quick_search", false) == false ) {
		            		
		            		SharedPreferences.Editor edit1 = prefs.edit();
		            		edit1.putBoolean("quick_search", true);
		            		edit1.apply();

		            		quickSearchImage.setImageResource(R.drawable.switch_on);
		            	} else {
		            		
		            		SharedPreferences.Editor edit1 = prefs.edit();
		            		edit1.putBoolean("quick_search", false);
		            		edit1.apply();

		            		quickSearchImage.setImageResource(R.drawable.switch_off);
		            	}
		            } catch ( Exception e ) {
		            	e.getStackTrace();
		            }
	            }
	        });
	        
	        copyMessageRow.setOnClickListener(new View.OnClickListener() {
	            @Override
	            public void onClick(View v) {

					try {
	        			// Unset reads as on, as in setupViews and the list adapters.
	        			if ( prefs.getBoolean("copy_message", true) == false ) {
	        				
	        				SharedPreferences.Editor edit1 = prefs.edit();
		            		edit1.putBoolean("copy_message", true);
		            		edit1.apply();

		            		copyMessageImage.setImageResource(R.drawable.switch_on);
		            	} else {
		            		
		            		SharedPreferences.Editor edit1 = prefs.edit();
		            		edit1.putBoolean("copy_message", false);
		            		edit1.apply();

		            		copyMessageImage.setImageResource(R.drawable.switch_off);
		            	}
		            } catch ( Exception e ) {
		            	e.getStackTrace();
		            }
	            }
	        });
	        
	        
	        // This panel reads theme_color only in setupViews, so it does not recolor while open;
	        // it closes right after starting ThemeColorActivity.
	        themeRow.setOnClickListener(new View.OnClickListener() {
	            @Override
	            public void onClick(View v) {

					try {
	            		Intent intent = new Intent(getApplicationContext(), ThemeColorActivity.class);
	            		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			            startActivity(intent);
		            } catch ( Exception e ) {
		            	e.getStackTrace();
		            }
	            	
	            	closePanel();
	            }
	        });

	        // Opens ImportActivity and closes the panel, the same pattern as the theme and quick
	        // panel rows.
	        importRow.setOnClickListener(new View.OnClickListener() {
	            @Override
	            public void onClick(View v) {

					try {
	            		Intent intent = new Intent(getApplicationContext(), ImportActivity.class);
	            		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			            startActivity(intent);
		            } catch ( Exception e ) {
		            	e.getStackTrace();
		            }
	            	
	            	closePanel();
	            }
	        });

			// Both tabs return to the board through closeAndRefresh; the closing flag makes taps
			// on both tabs count only once.
			tabOne.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {

					try {
						closeAndRefresh();
					} catch ( Exception e1 ) {
						e1.getStackTrace();
					}
				}
			});

			tabThree.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {

					try {
						closeAndRefresh();
					} catch ( Exception e1 ) {
						e1.getStackTrace();
					}

				}
			});
		} catch ( Exception e ) {
			e.getStackTrace();
		}
	}

}
