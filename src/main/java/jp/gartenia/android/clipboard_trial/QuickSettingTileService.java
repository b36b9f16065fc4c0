/*
 * Backs a Quick Settings tile that toggles BoardService2. The tile shows active while a service
 * with the class name package name + ".BoardService2" is running. A tap while it runs starts
 * BoardFullClose and stops the clip and memo services listed; a tap otherwise stops ClipService
 * and starts BoardService2. refreshTile re-reads the running state whenever the tile is added or
 * listening starts or stops.
 */
package jp.gartenia.android.clipboard_trial;

import android.annotation.TargetApi;
import android.app.ActivityManager;
import android.app.ActivityManager.RunningServiceInfo;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.service.quicksettings.Tile;
import android.service.quicksettings.TileService;

@TargetApi(Build.VERSION_CODES.N)
public class QuickSettingTileService extends TileService {

    private boolean isServiceRunning() {
        try {
            ActivityManager manager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
            for (RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
                // The class name is built from the application id, so it matches BoardService2
                // only when that id equals the Java package holding the class.
                if ((getPackageName() + ".BoardService2").equals(service.service.getClassName())) {
                    return true;
                }
            }
        } catch (Exception e) { e.getStackTrace(); }
        return false;
    }

    @Override
    public void onStartListening() {
        refreshTile();
    }

    @Override
    public void onStopListening() {
        refreshTile();
    }

    public void onClick() {
        try {
            Tile tile = this.getQsTile();
            if (tile != null) {
                // The new state is set from the action taken rather than re-read, because
                // startService and stopService return before the services actually start or stop.
                if (isServiceRunning()) {
                    // 状態切り替え
                    startService(new Intent(getApplicationContext(),BoardFullClose.class));
                    stopService(new Intent(getApplicationContext(),ClipSettingService.class));
                    stopService(new Intent(getApplicationContext(),ClipHensyuuService.class));
                    stopService(new Intent(getApplicationContext(),ClipMigiService.class));
                    stopService(new Intent(getApplicationContext(),ClipHensyuuService.class));
                    stopService(new Intent(getApplicationContext(),MemoEditService.class));
                    stopService(new Intent(getApplicationContext(),MemoHensyuuService.class));
                    stopService(new Intent(getApplicationContext(),MemoMigiService.class));
                    tile.setState(Tile.STATE_INACTIVE);
                } else {
                    stopService(new Intent(getApplicationContext(), ClipService.class));
                    startService(new Intent(getApplicationContext(), BoardService2.class));
                    // 状態切り替え
                    tile.setState(Tile.STATE_ACTIVE);
                }
                // ここでアイコンも切り替え
                tile.updateTile();
            }
        } catch (Exception e) {
            e.getStackTrace();
        }

    }

    public void onTileAdded() {
        // 配置されたのでアイコンを更新
        refreshTile();
    }

    public void onTileRemoved() {
        // 特別なことをしていないのでなにもしない
    }

    /**
     * On an explicit start, syncs the tile the same way refreshTile does, then calls stopSelf so
     * the started state ends at once.
     */
    public int onStartCommand(Intent intent, int flags, int startId) {
        try{
            Tile tile = this.getQsTile();
            if(tile != null) {
                if (isServiceRunning()) {
                    tile.setState(Tile.STATE_ACTIVE);
                } else {
                    tile.setState(Tile.STATE_INACTIVE);
                }
                tile.updateTile();
            }
        }catch(Exception e){e.getStackTrace();}
        stopSelf();
        return Service.START_STICKY;
    }

    public void refreshTile(){
        try{
            Tile tile = this.getQsTile();
            // When getQsTile returns no tile, nothing is updated and the call ends quietly.
            if (tile != null) {
                // サービスの状態によってアイコンを切り替え
                if (isServiceRunning()) {
                    tile.setState(Tile.STATE_ACTIVE);
                } else {
                    tile.setState(Tile.STATE_INACTIVE);
                }
                // ここでアイコンも切り替え
                tile.updateTile();
            }
        }catch(Exception e){e.getStackTrace();}

    }
}
