/*
 * Entry activity that runs the app's startup steps and then closes at the end of every onResume.
 * onCreate records once whether this install came from an update. onResume first checks
 * permissions. If any are missing, it sends the user to the permission screen. Otherwise it fills
 * in default preferences and sends the user to exactly one of the explanation screen, the dialog
 * activity, or service startup. During startup it may bind to a running ClipService just long
 * enough to call hideButton. The binding goes through the application context, so the connection
 * callback can still arrive after this activity has finished.
 */
package jp.gartenia.android.clipboard_trial;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.ActivityManager.RunningServiceInfo;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.IBinder;

import java.io.File;

import jp.gartenia.android.lib_mypermission.MP_PermissionActivity;

import permissionlib.PermissionChecker;

public class MainActivity extends Activity {

	/**
	 * Set only in onServiceConnected, and cleared when the service disconnects.
	 */
	private ClipService clipService;
	Context context;
	
	/**
	 * Volatile because the bind runs on a worker thread started in onResume, while the unbind runs
	 * in the connection callback on the main thread.
	 */
	private volatile boolean serviceBound = false;
	/**
	 * The connection is used once: on connect it calls hideButton and then unbinds right away, so
	 * ClipService is not kept bound.
	 */
	private ServiceConnection serviceConnection = new ServiceConnection(){
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			try {
				// The cast only works when ClipService returns its LocalBinder, which requires the
				// service to run in this process.
				clipService = ((ClipService.LocalBinder) service).getService();
				clipService.hideButton();
			} catch (Exception e) {
				e.getStackTrace();
			}
			try {
				unbindClipService();
			} catch (Exception e) {
				e.getStackTrace();
			}
		}
		@Override
		public void onServiceDisconnected(ComponentName className) {
			clipService = null;
		}
	};

	/**
	 * Each check compares the fully qualified class name as a string, so a renamed or moved
	 * service makes the check false. Any exception also returns false, and the caller then tries
	 * to start the service.
	 */
	private boolean isLayerServiceRunning() {
		try {
			ActivityManager manager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
			for (RunningServiceInfo service : manager
					.getRunningServices(Integer.MAX_VALUE)) {
				if ("jp.gartenia.android.clipboard_trial.LayerService2".equals(service.service
						.getClassName())) {
					return true;
				}
			}
		} catch (Exception e) {
			e.getStackTrace();
		}
		return false;
	}

	private boolean isBoardServiceRunning() {
		try {
			ActivityManager manager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
			for (RunningServiceInfo service : manager
					.getRunningServices(Integer.MAX_VALUE)) {
				if ("jp.gartenia.android.clipboard_trial.BoardService2".equals(service.service
						.getClassName())) {
					return true;
				}
			}
		} catch (Exception e) {
			e.getStackTrace();
		}
		return false;
	}

	private boolean isClipServiceRunning() {
		try {
			ActivityManager manager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
			for (RunningServiceInfo service : manager
					.getRunningServices(Integer.MAX_VALUE)) {
				if ("jp.gartenia.android.clipboard_trial.ClipService".equals(service.service
						.getClassName())) {
					return true;
				}
			}
		} catch (Exception e) {
			e.getStackTrace();
		}
		return false;
	}

	/**
	 * Bound through the application, so the connection outlives this activity, which finishes at
	 * once; the flag is set first, since the connection may arrive before this thread goes on.
	 */
	void bindClipService() {
		serviceBound = true;
		getApplicationContext().bindService(new Intent(MainActivity.this, ClipService.class),
				serviceConnection, Context.BIND_AUTO_CREATE);
	}

	void unbindClipService(){
		// Without this guard, a second unbind of the same connection would make unbindService
		// throw IllegalArgumentException.
		if(serviceBound){
			getApplicationContext().unbindService(serviceConnection);
			serviceBound = false;
		}
	}

	/**
	 * The two times are equal only if the package was never updated; an install at time T followed
	 * by an update at T+1000 gives false. This uses the context field, so it must be called after
	 * onCreate assigns it. An unknown package counts as a fresh install.
	 */
	public boolean isFreshInstall() {
		try {
			// アプリが初めてインストールされた時間を比較する
			return context
					.getPackageManager()
					.getPackageInfo(getPackageName(), 0).firstInstallTime == context
					.getPackageManager()
					.getPackageInfo(getPackageName(), 0).lastUpdateTime;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return true;// エラーの場合も初回起動とする。
	}

    private SharedPreferences prefs=null;
    String memoDbPath=null;
    /**
     * Recomputed on each resume, so a permission granted while the activity was away is picked up
     * on return.
     */
    boolean permissionOk=false;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context=this;

		prefs=getSharedPreferences("swipe",Context.MODE_MULTI_PROCESS);
		SharedPreferences.Editor editor=prefs.edit();
		//初回の時に設定
		if(!isFreshInstall()) {
			//前回インストールかアプデ時
			if (!prefs.contains("from_update"))
				editor.putBoolean("from_update", true);
		}else{
			//完全に新規インストール時
			if (!prefs.contains("from_update"))
				editor.putBoolean("from_update", false);
		}
		editor.apply();
    }
    
    @Override
    public void onResume() {
    	super.onResume();
		
		try{
			// The permission helper service is stopped on every resume before permissions are
			// checked again.
			stopService(new Intent(getApplicationContext(), PermissionAutobackService.class));
		}catch(Exception e){e.getStackTrace();}
		
		permissionOk=false;
		// On Q and later, the seventh flag is true and the package name is passed, which matches
		// the extra access request sent to the permission screen below.
		if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.Q) permissionOk=!PermissionChecker.hasMissingPermission(this,true,false,false,false,false,true,getPackageName());
		else permissionOk=!PermissionChecker.hasMissingPermission(this,true,false,false,false,false,false,"");
		
        if(!permissionOk){
			prefs=getSharedPreferences("swipe", Context.MODE_MULTI_PROCESS);
        	SharedPreferences.Editor editor=prefs.edit();
        	// Clearing this flag lets the one-time Access start near the end of onResume run again
        	// once permissions are granted.
        	editor.putBoolean("permission_ok_go_home_zumi",false);
        	editor.apply();
        	
        	//し直しでmlib
			Intent i;
			if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.Q){
				i=new Intent(this,MP_PermissionActivity.class);
				i.putExtra("overlay",true);
				i.putExtra("overlay_desc",getString(R.string.mp_setsumei7));
				
				i.putExtra("access",true);
				i.putExtra("access_desc",getString(R.string.mp_setsumei8));
				i.putExtra("access_package",getPackageName());
				
				i.putExtra("overlay",true);
			}else{
				i=new Intent(this,MP_PermissionActivity.class);
				i.putExtra("overlay",true);
				i.putExtra("overlay_desc",getString(R.string.mp_setsumei7));
			}
        	// The permission screen receives this activity's full class name as class_name, along
        	// with the overlay and access requests chosen above.
        	i.putExtra("class_name","jp.gartenia.android.clipboard_trial.MainActivity");
			i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        	startActivity(i);
        }else{

			prefs=getSharedPreferences("swipe", Context.MODE_MULTI_PROCESS);
			SharedPreferences.Editor editor=prefs.edit();
			// Each default is written only when its key is absent, so values the user has changed
			// survive every launch.
			if (!prefs.contains("auto_paste"))
				editor.putBoolean("auto_paste",false);
			if (!prefs.contains("auto_paste_mati"))
				editor.putBoolean("auto_paste_mati",false);
			if (!prefs.contains("clipboard_auto_delete"))
				editor.putInt("clipboard_auto_delete",0);
			if (!prefs.contains("syokaikidouzumi"))
				editor.putBoolean("syokaikidouzumi",false);
			if (!prefs.contains("q_setsumeizumi"))
				editor.putBoolean("q_setsumeizumi",false);
			if (!prefs.contains("current_clip_text"))
				editor.putString("current_clip_text","");
			if (!prefs.contains("theme_color"))
                editor.putInt("theme_color",1);
			if (!prefs.contains("display_position_right"))
                editor.putBoolean("display_position_right",true);
			if (!prefs.contains("syouryaku"))
				editor.putBoolean("syouryaku",true);
			if (!prefs.contains("text_lines"))
				editor.putInt("text_lines",2);
			if (!prefs.contains("board_tab"))
				editor.putInt("board_tab",1);
			if (!prefs.contains("listview_iti"))
                editor.putInt("listview_iti",0);
			if (!prefs.contains("memo_listview_iti"))
                editor.putInt("memo_listview_iti",0);
            if (!prefs.contains("board_select_closing"))
                editor.putBoolean("board_select_closing",false);
			if (!prefs.contains("when_copied"))
				editor.putInt("when_copied",2);
			if (!prefs.contains("quick_search"))
				editor.putBoolean("quick_search",true);
			if (!prefs.contains("reviewzumi"))
	        	editor.putBoolean("reviewzumi",false);//レビューOK
			if (!prefs.contains("reviewtime"))
	        	editor.putLong("reviewtime",System.currentTimeMillis());
			if (!prefs.contains("reviewzumi3"))
	        	editor.putBoolean("reviewzumi3",false);
			if (!prefs.contains("reviewtime3"))
	        	editor.putLong("reviewtime3",System.currentTimeMillis());
			if (!prefs.contains("small_button"))
				editor.putBoolean("small_button",true);
			if (!prefs.contains("clip_notifi"))
	        	editor.putBoolean("clip_notifi",true);
			if (!prefs.contains("copy_message"))
	        	editor.putBoolean("copy_message",true);
			try{
				// Unlike the keys above, dir_name and dir_name2 are rewritten on every resume with
				// the external storage root followed by memo.db.
				memoDbPath = ""+Environment.getExternalStorageDirectory()+ File.separator+"memo.db";
				editor.putString("dir_name",memoDbPath);
			}catch(Exception ex){ex.getStackTrace();}
			try{
				memoDbPath = ""+Environment.getExternalStorageDirectory()+File.separator+"memo.db";
				editor.putString("dir_name2",memoDbPath);
			}catch(Exception ex){ex.getStackTrace();}
			if (!prefs.contains("small_button_hyoujityuu"))
				editor.putBoolean("small_button_hyoujityuu",false);//小ボタン表示中保存用無いときfalse
			// apply updates the in-memory preferences at once, so the reads below see the defaults
			// that were just written.
			editor.apply();

			// On Q and later the one-time explanation comes first and nothing else runs in this
			// pass; its OK brings MainActivity back, which then carries on below.
			if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.Q && !prefs.getBoolean("q_setsumeizumi",false)) {
				Intent i=new Intent(getApplicationContext(), QsetsumeiActivity.class);
				i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(i);
				finish();
				return;
			}

			// 172800000 ms is 2 × 24 × 60 × 60 × 1000, which is two days. Only updated installs
			// whose reviewtime is more than two days old take this branch, and it starts none of
			// the services in the else branch; a fresh install always goes to the else branch.
			if (prefs.getBoolean("from_update",false)
					&& (System.currentTimeMillis()-prefs.getLong("reviewtime", 0))>172800000l) { //2日
				Intent i=new Intent(getApplicationContext(), KigengireActivity.class);
				i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(i);
			} else {
				// When clip_notifi is false, NotifiPhantomService is started with hyouji set to
				// true in place of LayerService2. If LayerService2 is already running, neither
				// service is started.
				if (!prefs.getBoolean("clip_notifi", true) && !isLayerServiceRunning()) {
					try {
						Intent phantomIntent=new Intent(getApplicationContext(),NotifiPhantomService.class);
						phantomIntent.putExtra("hyouji",true);
						phantomIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						startService(phantomIntent);
					}catch(Exception e){e.getStackTrace();}
				}
				if (prefs.getBoolean("clip_notifi", true) && !isLayerServiceRunning())
					startService(new Intent(getApplicationContext(), LayerService2.class));
				if (!isBoardServiceRunning())
					startService(new Intent(getApplicationContext(), BoardService2.class));
				// The bind is only tried for a ClipService that is already running, and the
				// serviceBound check stops the same connection from being bound twice.
				if (isClipServiceRunning()) {
					Thread thread = new Thread(new Runnable() {
						public void run() {
							try {
								if (!serviceBound)
									bindClipService();
							} catch (Exception e) {
								e.getStackTrace();
							}
						}
					});
					thread.start();
				}
			}

			//一回だけTrueにする処理
			if(!prefs.getBoolean("permission_ok_go_home_zumi",false)){
				// This step runs once per grant of permissions: the flag is set here, and the
				// missing-permission branch resets it.
				SharedPreferences.Editor goHomeEditor=prefs.edit();
				goHomeEditor.putBoolean("permission_ok_go_home_zumi",true);
				goHomeEditor.apply();
				Intent i=new Intent(this,Access.class);
				i.putExtra("home",true);
				i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startService(i);
			}
        }
		// Runs on every path, even before a pending onServiceConnected arrives, which still comes
		// through the application.
		finish();
    }
}
