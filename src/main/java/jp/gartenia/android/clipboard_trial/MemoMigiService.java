/*
 * Shows a full-screen overlay menu for the memo whose text is stored under "migi_select_str" in
 * the "swipe" preferences. From the menu the user can delete that memo from "mytable", toggle its
 * data2 flag, start MemoHensyuuService or open ShareActivity. onStartCommand binds BoardService2,
 * adds the inflated view to the WindowManager, wires the controls through initViews and registers
 * a receiver for CLOSE_SYSTEM_DIALOGS. The touch, back-key and button handlers share dialogShown
 * to decide whether a tap or back press closes only the confirmation dialog or the whole menu.
 * Closing the menu animates it out and then calls stopSelf, and onDestroy removes the view and the
 * receiver.
 */
package jp.gartenia.android.clipboard_trial;

import android.app.Activity;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipDescription;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.provider.BaseColumns;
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

import app.clipboard.MemoDatabaseHelper;

public class MemoMigiService extends Service {
	ClipboardManager clipboardManager;
	/**
	 * Static, so every instance shares one handle; each click handler opens it, runs its
	 * statements and closes it again.
	 */
	static SQLiteDatabase database;
	LinearLayout zentaiLayout, dialogLayout, kabuLayout;
	RelativeLayout button1, button2, button3, button4;
	TextView dialogButton1, dialogButton2;
	DialogKeyActivity dialogActivity;
	private BoardService2 boardService;
	/**
	 * Set to true as soon as bindService is called, before the connection arrives, so
	 * unbindBoardService can run even while boardService is still null.
	 */
	private boolean boardBound = false;
	/**
	 * Keeps the BoardService2 instance for the button handlers, which call removeSelectedMemo,
	 * toggleMemoFlag, hideViewsZoomOut and closeBoard on it; until the connection arrives those
	 * calls meet a null field inside their try blocks.
	 */
	private ServiceConnection boardConnection = new ServiceConnection() {
		public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
			try {
				boardService = ((BoardService2.LocalBinder) iBinder).getService();
			} catch (Exception e) {
				e.getStackTrace();
			}
		}

		public void onServiceDisconnected(ComponentName componentName) {
			// Cleared when BoardService2 goes away; later calls on it then fail inside their try
			// blocks.
			boardService = null;
		}
	};
	private LayerService2 layerService;
	private boolean layerBound = false;
	/**
	 * Serves a one-shot call: on connecting it asks LayerService2 to refresh its clip notification
	 * and then unbinds at once, so each bindLayerService call yields one refresh.
	 */
	private ServiceConnection layerConnection = new ServiceConnection() {
		public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
			try {
				LayerService2.ClipBinder clipBinder = (LayerService2.ClipBinder) iBinder;
				layerService = clipBinder.getService();
				layerService.refreshClipNotification();
			} catch (Exception e) {
				e.getStackTrace();
			}
			try {
				unbindLayerService();
			} catch (Exception e7) {
				e7.getStackTrace();
			}
		}

		public void onServiceDisconnected(ComponentName componentName) {
			layerService = null;
		}
	};
	/**
	 * True while the delete confirmation dialog is open; button1 sets it, and both dialog buttons,
	 * the outside tap and the back key clear it.
	 */
	boolean dialogShown = false;
	CloseDialogReceiver closeReceiver = null;
	private SharedPreferences prefs = null;
	View rootView = null;
	WindowManager windowManager = null;
	WindowManager.LayoutParams layoutParams = null;
	LayoutInflater inflater = null;
	String selectedText = null;
	/**
	 * Read from the "number" extra of the start intent; onConfigurationChanged sends 1111.
	 */
	int launchNumber = 0;


	/**
	 * BIND_AUTO_CREATE creates BoardService2 if it is not running; the flag is set whatever
	 * bindService returns.
	 */
	void bindBoardService() {
		bindService(new Intent(MemoMigiService.this, BoardService2.class), boardConnection, BIND_AUTO_CREATE);
		boardBound = true;
	}

	void bindLayerService() {
		bindService(new Intent(MemoMigiService.this, LayerService2.class), layerConnection, BIND_AUTO_CREATE);
		layerBound = true;
	}

	/**
	 * The flag check stops a second call from unbinding a connection that is no longer registered,
	 * which unbindService rejects with an exception.
	 */
	void unbindBoardService() {
		if (boardBound) {
			unbindService(boardConnection);
			boardBound = false;
		}
	}

	void unbindLayerService() {
		if (layerBound) {
			unbindService(layerConnection);
			layerBound = false;
		}
	}

	/**
	 * Fades out the backdrop and the dialog, slides kabuLayout down over 250 ms, unbinds
	 * BoardService2 on a worker thread and stops the service after 250 ms, so the slide can finish
	 * before onDestroy removes the view.
	 */
	public void hideMenu() {
		YoYo.with(Techniques.FadeOut)
				.duration(100)
				.playOn(zentaiLayout);
		YoYo.with(Techniques.FadeOut)
				.duration(100)
				.playOn(dialogLayout);
		YoYo.with(Techniques.SlideOutDown)
				.duration(250)
				.playOn(kabuLayout);
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					if (boardBound) {
						unbindBoardService();
					}
				} catch (Exception e) {
					e.getStackTrace();
				}
			}
		}).start();
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				try {
					stopSelf();
				} catch (Exception e0) {
					e0.getStackTrace();
				}
			}
		}, 250);
	}

	/**
	 * Works like hideMenu but does not slide kabuLayout, and stops after 100 ms, the length of the
	 * fade. The delete confirmation uses it, and by then showDialog has already slid kabuLayout
	 * out.
	 */
	public void hideMenuAndStop() {
		YoYo.with(Techniques.FadeOut)
				.duration(100)
				.playOn(zentaiLayout);
		YoYo.with(Techniques.FadeOut)
				.duration(100)
				.playOn(dialogLayout);
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					if (boardBound) {
						unbindBoardService();
					}
				} catch (Exception e) {
					e.getStackTrace();
				}
			}
		}).start();
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				try {
					stopSelf();
				} catch (Exception e0) {
					e0.getStackTrace();
				}
			}
		}, 100);
	}

	/**
	 * Goes back from the confirmation dialog to the menu. The dialog fades out while kabuLayout
	 * bounces back in, and the dialog is set GONE only after the 100 ms fade so it stays visible
	 * while fading.
	 */
	public void hideDialog() {
		YoYo.with(Techniques.FadeOut)
				.duration(100)
				.playOn(dialogLayout);
		YoYo.with(Techniques.BounceInUp)
				.duration(500)
				.playOn(kabuLayout);
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				dialogLayout.setVisibility(View.GONE);
			}
		}, 100);
	}

	/**
	 * Waits 100 ms, then makes the dialog visible before fading it in, because a fade on a GONE
	 * view would not show. kabuLayout slides out at the same time.
	 */
	public void showDialog() {
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				dialogLayout.setVisibility(View.VISIBLE);
				YoYo.with(Techniques.FadeIn)
						.duration(100)
						.playOn(dialogLayout);
				YoYo.with(Techniques.SlideOutDown)
						.duration(250)
						.playOn(kabuLayout);
			}
		}, 100);
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					if (!boardBound) {
						bindBoardService();
					}
				} catch (Exception e) {
					e.getStackTrace();
				}
			}
		}).start();
		try {
			// MODE_MULTI_PROCESS makes this call check the file for changes written by other
			// processes, so the current migi_select_str is read.
			prefs = getSharedPreferences("swipe", Context.MODE_MULTI_PROCESS);
			// inflater is null only on the first start of this instance, so the overlay is built,
			// added and animated once; later start commands only rebind BoardService2 and re-read
			// prefs.
			if (inflater == null) {
				try {
					inflater = LayoutInflater.from(MemoMigiService.this);
				} catch (Exception e8) {
					e8.getStackTrace();
				}
				try {
					// From Android O an overlay window must use TYPE_APPLICATION_OVERLAY; older
					// releases use TYPE_SYSTEM_ALERT. Both windows are MATCH_PARENT in each
					// direction, so the overlay covers the screen.
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
						layoutParams = new WindowManager.LayoutParams(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY, WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS | WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL, PixelFormat.TRANSLUCENT);
					} else {
						layoutParams = new WindowManager.LayoutParams(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.TYPE_SYSTEM_ALERT, WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS | WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL, PixelFormat.TRANSLUCENT);
					}
					layoutParams.gravity = Gravity.CENTER;
				} catch (Exception e9) {
					e9.getStackTrace();
				}
				try {
					windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
				} catch (Exception e10) {
					e10.getStackTrace();
				}
				try {
					// Both orientations inflate the same layout.
					if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
						try {
							rootView = inflater.inflate(R.layout.memomigi_service, null);
						} catch (Exception e11) {
							e11.getStackTrace();
						}
					} else {
						try {
							rootView = inflater.inflate(R.layout.memomigi_service, null);
						} catch (Exception e12) {
							e12.getStackTrace();
						}
					}
				} catch (Exception e13) {
					e13.getStackTrace();
				}
				try {
					windowManager.addView(rootView, layoutParams);
				} catch (Exception e32) {
					e32.getStackTrace();
				}
				// Looks up children of rootView, so it has to run after the inflation above.
				initViews();
				try {
					if (intent != null) {
						launchNumber = intent.getIntExtra("number", 0);
					}
					// 1111 marks a restart after a configuration change: no entry animation then
					if (launchNumber != 1111) {
						// The entry animations are posted for 1 ms, and both layouts are hidden
						// now and shown again after 2 ms. Skipping all this for 1111 means a
						// restart after a configuration change does not replay the entry.
						new Handler().postDelayed(new Runnable() {
							@Override
							public void run() {
								YoYo.with(Techniques.FadeIn)
										.duration(100)
										.playOn(zentaiLayout);
								YoYo.with(Techniques.BounceInUp)
										.duration(500)
										.playOn(kabuLayout);
							}
						}, 1);
						zentaiLayout.setVisibility(View.INVISIBLE);
						kabuLayout.setVisibility(View.INVISIBLE);
						new Handler().postDelayed(new Runnable() {
							@Override
							public void run() {
								zentaiLayout.setVisibility(View.VISIBLE);
								kabuLayout.setVisibility(View.VISIBLE);
							}
						}, 2);
					}
				} catch (Exception e4) {
					e4.getStackTrace();
				}
				// Registered on the application context and only on the first start, which matches
				// the single unregister from the same context in onDestroy.
				closeReceiver = new CloseDialogReceiver();
				IntentFilter closeFilter = new IntentFilter();
				closeFilter.addAction("android.intent.action.CLOSE_SYSTEM_DIALOGS");
				getApplicationContext().registerReceiver(closeReceiver, closeFilter);
			}
		} catch (Exception e) {
			e.getStackTrace();
		}
		// With START_NOT_STICKY the system does not recreate the service after killing the
		// process, so the overlay only comes back with a new start.
		return Service.START_NOT_STICKY;
	}

	/**
	 * Looks up every control in rootView, hides the dialog so the menu opens without it, sets up
	 * back-key handling and attaches the click handlers. All of this runs in one try block, so a
	 * missing view or a failed cast stops the wiring at that point.
	 */
	public void initViews() {
		try {
			zentaiLayout = (LinearLayout) rootView.findViewById(R.id.zentai);
			dialogLayout = (LinearLayout) rootView.findViewById(R.id.dialog);
			kabuLayout = (LinearLayout) rootView.findViewById(R.id.kabu);
			button1 = (RelativeLayout) rootView.findViewById(R.id.button1);
			button2 = (RelativeLayout) rootView.findViewById(R.id.button2);
			button3 = (RelativeLayout) rootView.findViewById(R.id.button3);
			button4 = (RelativeLayout) rootView.findViewById(R.id.button4);
			dialogButton1 = (TextView) rootView.findViewById(R.id.dialog_button1);
			dialogButton2 = (TextView) rootView.findViewById(R.id.dialog_button2);
			dialogLayout.setVisibility(View.GONE);

			dialogActivity = new DialogKeyActivity();
			dialogActivity.setupKeyHandling();

			dialogButton1.setOnClickListener(new View.OnClickListener()  {
				@Override
				public void onClick(View v) {
					try {
						// Cancel in the confirmation dialog: returns to the menu.
						dialogShown = false;
						hideDialog();
					} catch (Exception e) {
						e.getStackTrace();
					}
				}
			});

			// Confirmed delete. The stop is scheduled first, but the click runs on the main
			// thread, so the posted stopSelf cannot run until the database and clipboard work
			// below has returned.
			dialogButton2.setOnClickListener(new View.OnClickListener()  {
				@Override
				public void onClick(View v) {
					try {
						dialogShown = false;
						hideMenuAndStop();
						selectedText = prefs.getString("migi_select_str", null);
						MemoDatabaseHelper memoDatabaseHelper = new MemoDatabaseHelper(getApplicationContext());
						database = memoDatabaseHelper.getWritableDatabase();
						// Quotes are doubled inside the SQL literal, so it's becomes it''s. Every
						// row whose data equals the text is deleted, so duplicates all go. If
						// migi_select_str is null this line throws, nothing is deleted, and the
						// stop still happens.
						String replaced = selectedText.replaceAll("'", "''");
						String sql = "delete from mytable where(data='" + replaced + "');";
						database.execSQL(sql);
						database.close();
						try {
							Toast.makeText(getApplicationContext(),getString(R.string.te77),Toast.LENGTH_SHORT).show();
						} catch (Exception e) {
							e.getStackTrace();
						}
						// If the deleted memo is the current clipboard content, clear the clipboard too
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
							// From Android Q an app without focus cannot read the clipboard, so
							// the current clip is taken from current_clip_text in the preferences;
							// older releases read the clipboard directly below.
							String currentClip = prefs.getString("current_clip_text", "");
							if (currentClip != null && !currentClip.equals("")) {
								if (currentClip.equals(selectedText)) {
									try {
										clipboardManager = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
										ClipData emptyClip = new ClipData(new ClipDescription("text_data", new String[]{ClipDescription.MIMETYPE_TEXT_PLAIN}), new ClipData.Item(""));
										clipboardManager.setPrimaryClip(emptyClip);
									} catch (Exception e313) {
										e313.getStackTrace();
									}
									try {
										SharedPreferences.Editor editor = prefs.edit();
										// The stored copy is emptied as well, so a later
										// comparison no longer matches the deleted text.
										editor.putString("current_clip_text", "");
										editor.apply();
									} catch (Exception e0) {
										e0.getStackTrace();
									}
								}
							}
						}else {
							clipboardManager = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
							ClipData clipData = clipboardManager.getPrimaryClip();
							if (clipData != null) {
								// Only the clip's first item is compared with the deleted text.
								ClipData.Item item = clipData.getItemAt(0);
								if (item != null && item.getText() != null && !item.getText().toString().equals("")) {
									if (item.getText().toString().equals(selectedText)) {
										try {
											ClipData emptyClip = new ClipData(new ClipDescription("text_data", new String[]{ClipDescription.MIMETYPE_TEXT_PLAIN}), new ClipData.Item(""));
											clipboardManager.setPrimaryClip(emptyClip);
										} catch (Exception e313) {
											e313.getStackTrace();
										}
									}
								}
							}
						}
						try {
							// Asks BoardService2 to drop the memo from its own display; if the
							// binding has not connected yet, the call fails inside this try block.
							boardService.removeSelectedMemo();
						} catch (Exception e) {
							e.getStackTrace();
						}
						// When clip_notifi is on, which is the default when it is unset, a short
						// bind to LayerService2 refreshes its notification through
						// layerConnection.
						if (prefs.getBoolean("clip_notifi", true)){
							try {
								bindLayerService();
							} catch (Exception e) {
								e.getStackTrace();
							}
						}
					} catch (Exception e) {
						e.getStackTrace();
					}
				}
			});

			button1.setOnClickListener(new View.OnClickListener()  {
				@Override
				public void onClick(View v) {
					try {
						// Opens the delete confirmation and marks it open, so the next outside tap
						// or back press closes only the dialog.
						dialogShown = true;
						showDialog();
					} catch (Exception e) {
						e.getStackTrace();
					}
				}
			});

			button2.setOnClickListener(new View.OnClickListener()  {
				@Override
				public void onClick(View v) {
					try {
						// MemoHensyuuService is started from a worker thread while BoardService2
						// zooms its views out and this menu closes.
						new Thread(new Runnable() {
							@Override
							public void run() {
								try {
									Intent intent = new Intent(getApplicationContext(), MemoHensyuuService.class);
									startService(intent);
								} catch (Exception e) {
									e.getStackTrace();
								}
							}
						}).start();
						boardService.hideViewsZoomOut();
						hideMenu();
					} catch (Exception e) {
						e.getStackTrace();
					}
				}
			});

			button3.setOnClickListener(new View.OnClickListener()  {
				@Override
				public void onClick(View v) {
					try {
						// Toggles the data2 flag of the selected memo. The table is read newest
						// first (_ID DESC), and the flag of the first row whose data matches is
						// used. For example, if the newest match has data2 "0", flag is 0, every
						// matching row is set to "1" and the te78 toast is shown.
						selectedText = prefs.getString("migi_select_str", null);
						MemoDatabaseHelper memoDatabaseHelper = new MemoDatabaseHelper(getApplicationContext());
						database = memoDatabaseHelper.getReadableDatabase();
						Cursor cursor = database.query("mytable", new String[]{BaseColumns._ID, "data", "data2"}, null, null, null, null, BaseColumns._ID + " DESC");
						// data2 holds the memo's flag of the selected text (0 or 1)
						int flag = 0;
						if (cursor.moveToFirst()) {
							for (int i = 0; i < cursor.getCount(); i++) {
								String text = cursor.getString(cursor.getColumnIndex("data"));
								try {
									if (text.equals(selectedText)) {
										// A non-numeric data2 or a null data throws here and is
										// caught, and the loop moves on to the next row with flag
										// still 0.
										flag = Integer.parseInt(cursor.getString(cursor.getColumnIndex("data2")));
										break;
									}
								} catch (Exception e0) {
									e0.getStackTrace();
								}
								cursor.moveToNext();
							}
						}
						cursor.close();
						database.close();
						database = memoDatabaseHelper.getWritableDatabase();
						String replaced = selectedText.replaceAll("'", "''");
						// A flag other than 0 or 1 matches neither branch, so nothing is written
						// and no toast appears, but toggleMemoFlag and hideMenu still run.
						if (flag == 0) {
							// data is set to its own value, so only data2 actually changes.
							String sql = "update mytable set data='" + replaced + "',data2='1' where(data='" + replaced + "');";
							database.execSQL(sql);
							database.close();
						}
						if (flag == 1) {
							String sql = "update mytable set data='" + replaced + "',data2='0' where(data='" + replaced + "');";
							database.execSQL(sql);
							database.close();
						}
						if (flag == 0) {
							try {
								Toast.makeText(getApplicationContext(),getString(R.string.te78),Toast.LENGTH_SHORT).show();
							} catch (Exception e0) {
								e0.getStackTrace();
							}
						}
						if (flag == 1) {
							try {
								Toast.makeText(getApplicationContext(),getString(R.string.te79),Toast.LENGTH_SHORT).show();
							} catch (Exception e0) {
								e0.getStackTrace();
							}
						}
						try {
							// BoardService2 applies the same toggle to its own state.
							boardService.toggleMemoFlag();
						} catch (Exception e) {
							e.getStackTrace();
						}
						hideMenu();
					} catch (Exception e) {
						e.getStackTrace();
					}
				}
			});

			button4.setOnClickListener(new View.OnClickListener()  {
				@Override
				public void onClick(View v) {
					try {
						// A service context can only start an activity with
						// FLAG_ACTIVITY_NEW_TASK. After the start, the board closes and the menu
						// hides.
						Intent intent = new Intent(getApplicationContext(), ShareActivity.class);
						intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						startActivity(intent);
						try {
							boardService.closeBoard();
						} catch (Exception e0) {
							e0.getStackTrace();
						}
						hideMenu();
					} catch (Exception e) {
						e.getStackTrace();
					}
				}
			});

			// ACTION_UP closes the dialog if it is open, and otherwise the whole menu. Touches
			// that a child consumes, such as clicks on the buttons, do not reach this listener.
			rootView.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View view, MotionEvent motionEvent) {
					if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
						if (!dialogShown) {
							hideMenu();
						}else {
							dialogShown = false;
							hideDialog();
						}
					}
					return false;
				}
			});

		} catch (Exception e) {
			e.getStackTrace();
		}
	}

	/**
	 * The service is started, not bound: onBind returns null, so no client can bind to it.
	 */
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}


	/**
	 * On a configuration change such as rotation, the service unbinds BoardService2, stops itself
	 * and is started again with number 1111, so the restart skips the entry animation.
	 */
	public void onConfigurationChanged(Configuration configuration) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					if (boardBound) {
						unbindBoardService();
					}
				} catch (Exception e0) {
					e0.getStackTrace();
				}
			}
		}).start();
		try {
			stopSelf();
		}catch (Exception e) {
			e.getStackTrace();
		}
		try {
			Intent restartIntent = new Intent(getApplicationContext(), MemoMigiService.class);
			restartIntent.putExtra("number",1111);
			startService(restartIntent);
		}catch (Exception e) {
			e.getStackTrace();
		}
		super.onConfigurationChanged(configuration);
	}

	/**
	 * Undoes what the first onStartCommand set up. Each step has its own try block, so a missing
	 * receiver or view does not stop the other step.
	 */
	public void onDestroy() {
		super.onDestroy();
		try {
			getApplicationContext().unregisterReceiver(closeReceiver);
		} catch (Exception e) {
			e.getStackTrace();
		}
		try {
			windowManager.removeView(rootView);
		} catch (Exception e0) {
			e0.getStackTrace();
		}
	}


	/**
	 * CLOSE_SYSTEM_DIALOGS is broadcast, for example, when the home or recent-apps key is pressed,
	 * so the menu closes along with other system dialogs.
	 */
	public class CloseDialogReceiver extends BroadcastReceiver {
		public void onReceive(Context context, Intent intent) {
			try {
				hideMenu();
			} catch (Exception e) {
				e.getStackTrace();
			}
		}
	}


	/**
	 * Used here only through setupKeyHandling, which works on the enclosing service's rootView and
	 * dialogShown.
	 */
	private final class DialogKeyActivity extends Activity {
		public void setupKeyHandling() {
			rootView.setOnKeyListener(new View.OnKeyListener() {
				@Override
				public boolean onKey(View view, int keyCode, KeyEvent event) {
					// Acting on ACTION_DOWN only means one press triggers once, not again on
					// release.
					if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
						if (!dialogShown) {
							hideMenu();
						}else {
							dialogShown = false;
							hideDialog();
						}
					}
					// Returning false leaves the key to the default handling as well.
					return false;
				}
			});
			// The overlay must be focusable in touch mode and hold focus, or key events, including
			// back, never reach the listener above.
			rootView.setFocusableInTouchMode(true);
			rootView.requestFocus();
		}
	}
}
