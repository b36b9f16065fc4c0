/*
 * Copies the app's memo.db between its private database directory and the root of external
 * storage. Import overwrites the private copy from the external file, and export does the reverse.
 * Both buttons first call requestStoragePermission and start their task only if permissionGranted
 * is already true when it returns. When a system dialog is raised instead, the click does nothing
 * and the user presses again after onRequestPermissionsResult has set the flag. importing and
 * exporting stop a second task of the same kind from starting while one runs, and the tasks report
 * through success flags read in onPostExecute.
 */
package jp.gartenia.android.clipboard_trial;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;

import app.clipboard.MemoDatabaseHelper;

import com.gc.materialdesign.views.LayoutRipple;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class ImportActivity extends Activity {


    /**
     * Used only to open the database through the helper and close it again before a copy.
     */
    static SQLiteDatabase database;
    MemoDatabaseHelper dbHelper;

    LayoutRipple dirButton;
    TextView dirNameText;
    LayoutRipple dirButton2;
    TextView dirName2Text;

    LayoutRipple bottomButton;
    /**
     * Permissions for one request, sized requestCount; storageIndex is the 1-based slot of the
     * storage permission in it.
     */
    String[] pendingPermissions;

    /**
     * Gate for both copy tasks. Once set true, nothing here sets it back, so the checks are
     * skipped for the rest of this activity's life.
     */
    boolean permissionGranted = false;
    boolean storageGranted = false;
    boolean showRationale = false;
    int requestCount = 0;
    int storageIndex = 0;

    /**
     * Matched in onRequestPermissionsResult to pick out this activity's own request.
     */
    private int requestCode = 100;

    /**
     * Computed when the activity object is created; the trailing slash lets "memo.db" be appended
     * directly.
     */
    String externalDir = Environment.getExternalStorageDirectory().getAbsolutePath() + "/";

    boolean importing = false;
    boolean exporting = false;
    boolean importSucceeded = true;
    boolean exportSucceeded = true;

    private SharedPreferences prefs = null;
    /**
     * Used by the tasks to look up the private database path.
     */
    final Context context = this;


    /**
     * Opens the system settings page for this package, where the user can grant storage by hand,
     * and closes this screen.
     */
    private void openAppSettings() {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        intent.setData(Uri.fromParts("package", getPackageName(), null));
        startActivity(intent);
        try {
            finish();
        } catch (Exception e) {
            e.getStackTrace();
        }
    }


    /**
     * Example: with only storage missing, requestCount and storageIndex are both 1, so the array
     * is [WRITE_EXTERNAL_STORAGE].
     */
    private void requestPermissions() {

        //②パーミッション要求処理
        pendingPermissions = new String[requestCount];
        if (!storageGranted) pendingPermissions[storageIndex - 1] = Manifest.permission.WRITE_EXTERNAL_STORAGE;

        try {
            ActivityCompat.requestPermissions(this, pendingPermissions, requestCode);
        } catch (Exception e) {
            e.getStackTrace();
        }

    }




    /**
     * Chooses a path by syokai_permission_zumi, which is set once a permission result has come
     * back. Before that, it requests storage if it is missing. After it, a denied permission is
     * asked for again if the system would show a rationale; otherwise a dialog sends the user to
     * the settings page.
     */
    @SuppressLint("ObsoleteSdkInt")
    public void requestStoragePermission() {

        // Before API 23 permissions are granted at install time, and the M branch below is
        // skipped.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            permissionGranted = true;
            //権限付与不要バージョンだった場合、以降の処理は不要
        }



        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!permissionGranted) {
                //①パーミッション判定処理
                requestCount = 0;
                storageIndex = 0;

                if (!prefs.getBoolean("syokai_permission_zumi", false)) {
                    //ストレージ
                    if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                        storageGranted = false;
                        requestCount++;
                        storageIndex = requestCount;

                    } else storageGranted = true;


                    if (!storageGranted) requestPermissions();
                    else permissionGranted = true;



                    // The first-run path ends here; the checks below apply only after a result has
                    // been recorded.
                    return;
                }

                //パーミッションを求めてダイアログが表示されている後のステータス変化の場合
                if (prefs.getBoolean("syokai_permission_zumi", false)) {
                    //ストレージ
                    if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                        // True when the user has denied once but can still be asked; false after
                        // "don't ask again", which leads to the dialog instead.
                        if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                            storageGranted = false;
                            requestCount++;
                            storageIndex = requestCount;
                        }
                        else
                        {
                            //権限の付与をお願いするためのalertを表示させる

                            showRationale = true;

                        }
                    } else storageGranted = true;
                }


                // Dismissing the dialog by any means, OK included, opens the settings page.
                if (prefs.getBoolean("syokai_permission_zumi", false) && showRationale) {

                    //権限の付与をお願いする

                    new AlertDialog.Builder(this)
                            .setMessage(getString(R.string.te204))
                            .setPositiveButton("OK", null)
                            .setOnDismissListener(new DialogInterface.OnDismissListener() {
                                public void onDismiss(DialogInterface dialog) {
                                    openAppSettings();
                                }
                            }).create().show();
                    return;
                }


                if (!storageGranted) requestPermissions();




                // storageGranted may already be true from the check above. In that case no request
                // was made, and the task can run on this same click.
                if (storageGranted) permissionGranted = true;


            }


        }


    }

    /**
     * Leaving this screen by Back starts BoardService2, the same as the bottom button.
     */
    @Override
    public void onBackPressed(){
        super.onBackPressed();

        //メインサービス起動
        startService(new Intent(getApplicationContext(), BoardService2.class));

    }


    @Override
    protected void onCreate (Bundle savedInstanceState){
        super.onCreate(savedInstanceState);


        setContentView(R.layout.import_activity);

        prefs = getSharedPreferences("swipe", MODE_MULTI_PROCESS);
        dirButton = (LayoutRipple) findViewById(R.id.button1);
        dirNameText = (TextView) findViewById(R.id.dir_name);
        dirButton.setRippleSpeed(120);

        dirButton2 = (LayoutRipple) findViewById(R.id.button2);
        dirName2Text = (TextView) findViewById(R.id.dir_name2);
        dirButton2.setRippleSpeed(120);

        bottomButton = (LayoutRipple) findViewById(R.id.button_bottom);
        bottomButton.setRippleSpeed(120);

        // Shows the dir_name and dir_name2 strings saved in "swipe"; the text is empty when none
        // are saved.
        dirNameText.setText(prefs.getString("dir_name", ""));
        dirName2Text.setText(prefs.getString("dir_name2", ""));



        bottomButton.setOnClickListener(new View.OnClickListener() {
            public void onClick (View v){

                //メインサービス起動
                startService(new Intent(getApplicationContext(), BoardService2.class));

                finish();

            }
        });

        dirButton.setOnClickListener(new View.OnClickListener() {
            public void onClick (View v){

                requestStoragePermission();

                if (permissionGranted == true) {
                    // Runs only if the permission check above finished without raising a system
                    // dialog.
                    if(!importing) new ImportTask(ImportActivity.this).execute("Test");
                }


            }
        });

        dirButton2.setOnClickListener(new View.OnClickListener() {
            public void onClick (View v){

                requestStoragePermission();

                if (permissionGranted == true) {
                    if(!exporting) new ExportTask(ImportActivity.this).execute("Test");
                }


            }
        });




    }


    public void onResume (){
        super.onResume();


    }

    public void onDestroy () {
        super.onDestroy();


    }

    public void onStop(){
        super.onStop();
    }


    /**
     * Records syokai_permission_zumi so that later calls to requestStoragePermission take the
     * after-first-request path.
     */
    public void onRequestPermissionsResult(int permsRequestCode, String[] perms, int[] grantResults) {


        if (permsRequestCode == requestCode) {


            SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean("syokai_permission_zumi", true);
            editor.apply();

            // Results are matched by name, not by slot. An interrupted request delivers empty
            // arrays; the index error is caught per entry, and storageGranted keeps its previous
            // value.
            for (int i = 0; i < requestCount; i++) {
                try {
                    if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {

                        if (perms[i].equals(Manifest.permission.WRITE_EXTERNAL_STORAGE))
                            storageGranted = true;
                    } else {

                        if (perms[i].equals(Manifest.permission.WRITE_EXTERNAL_STORAGE))
                            storageGranted = false;
                    }
                } catch (Exception e){e.getStackTrace();}
            }



            // A grant only sets permissionGranted; the copy itself starts on the user's next
            // press.
            if (!storageGranted){

                try {
                    Toast.makeText(getApplicationContext(), getString(R.string.te203), Toast.LENGTH_LONG).show();
                }catch (Exception e) {e.getStackTrace();}

            }
            else permissionGranted = true;

        }



    }

    /**
     * The constructor ignores its argument; the inner class reads and writes the enclosing
     * activity's fields directly.
     */
    public class ImportTask extends AsyncTask<String, Integer, String> {
        public ImportTask(ImportActivity activity) {
        }

        @Override
        protected void onPreExecute () {
            // Runs on the main thread before doInBackground, so the flags are reset before any
            // copy starts.
            importSucceeded = true;
            importing = true;

        }

        @Override
        protected String doInBackground (String...params){
            try {
                // Opening through the helper makes sure the database file and its directory exist
                // at the target path before it is overwritten.
                dbHelper = new MemoDatabaseHelper(getApplicationContext());
                database = dbHelper.getWritableDatabase();
                // Closed before the file is overwritten, so no open connection holds the old one.
                database.close();

                String nowDatabasefilePath;
                String saveDatabasefilePath;

                InputStream in = null;
                OutputStream out = null;
                try {


                    // The input is opened before the output, so a missing external file fails here
                    // without truncating the private database.
                    nowDatabasefilePath = externalDir + "memo.db";
                    in = new FileInputStream(nowDatabasefilePath);
                    saveDatabasefilePath = context.getDatabasePath("memo.db").getPath();
                    out = new FileOutputStream(saveDatabasefilePath);


                    // transfer bytes from the inputfile to the outputfile
                    byte[] buffer = new byte[1024];
                    int length;
                    while ((length = in.read(buffer)) > 0) {
                        out.write(buffer, 0, length);
                    }

                } catch (Exception e) {
                    importSucceeded = false;
                } finally {

                    // The output is flushed and closed before the input; an error while closing
                    // also marks the import as failed.
                    try {
                        if (out != null) {
                            out.flush();
                            out.close();
                        }
                        out = null;
                        if (in != null) in.close();
                        in = null;
                    } catch (IOException e) {
                        importSucceeded = false;
                    }
                }


            } catch (Exception e) {
                importSucceeded = false;
                e.printStackTrace();
            }
            // The result value is not used; onPostExecute reports from importSucceeded instead.
            return "";

        }

        @Override
        protected void onPostExecute (String result){

            // Cleared before the toast, so the next press can start a new import even if showing
            // the toast fails.
            importing = false;

            try {
                if(!importSucceeded) {
                    Toast.makeText(ImportActivity.this, getString(R.string.te108), Toast.LENGTH_SHORT).show();
                }

                if(importSucceeded) {
                    Toast.makeText(ImportActivity.this, getString(R.string.te110), Toast.LENGTH_SHORT).show();
                }





            } catch (Exception e){e.getStackTrace();}


        }


    }


    /**
     * Same steps as ImportTask with the direction reversed: the private database is copied out to
     * the root of external storage.
     */
    public class ExportTask extends AsyncTask<String, Integer, String> {
        public ExportTask(ImportActivity activity) {
        }

        @Override
        protected void onPreExecute() {
            exportSucceeded = true;
            exporting = true;

        }

        @Override
        protected String doInBackground(String... params) {
            try {
                dbHelper = new MemoDatabaseHelper(getApplicationContext());
                // Opening through the helper creates the database if it does not exist yet, so
                // there is a file to copy.
                database = dbHelper.getReadableDatabase();
                // Closed before the file is read, so everything written is in it.
                database.close();

                String nowDatabasefilePath;
                String saveDatabasefilePath;

                InputStream in = null;
                OutputStream out = null;
                try {

                    nowDatabasefilePath = context.getDatabasePath("memo.db").getPath();
                    in = new FileInputStream(nowDatabasefilePath);

                    saveDatabasefilePath = externalDir + "memo.db";
                    // Opening the output truncates any memo.db already at the external root.
                    out = new FileOutputStream(saveDatabasefilePath);


                    // transfer bytes from the inputfile to the outputfile
                    byte[] buffer = new byte[1024];
                    int length;
                    while ((length = in.read(buffer)) > 0) {
                        out.write(buffer, 0, length);
                    }

                } catch (Exception e) {
                    exportSucceeded = false;
                } finally {

                    try {
                        if (out != null) {
                            out.flush();
                            out.close();
                        }
                        out = null;
                        if (in != null) in.close();
                        in = null;
                    } catch (Exception e) {
                        exportSucceeded = false;
                    }
                }


            } catch (Exception e) {
                exportSucceeded = false;
                e.printStackTrace();
            }
            return "";

        }

        @Override
        protected void onPostExecute(String result) {

            // Cleared first for the same reason as in ImportTask, so the export button works
            // again.
            exporting = false;

            try {
                if (!exportSucceeded) {
                    Toast.makeText(ImportActivity.this, getString(R.string.te109), Toast.LENGTH_SHORT).show();
                }

                if (exportSucceeded) {
                    Toast.makeText(ImportActivity.this, getString(R.string.te111), Toast.LENGTH_SHORT).show();
                }


            } catch (Exception e) {
                e.getStackTrace();
            }


        }


    }






}
