/*
 * Runs a step-by-step permission setup screen. The caller chooses the steps and their description
 * texts through intent extras, and names the class to open when the setup is done in "class_name".
 * onCreate reads these extras, then either sets the layout or, if nothing is missing, starts the
 * target class and closes. Each time the screen returns, onResume checks again: it either redraws
 * the steps through bindViews, which numbers them and highlights the first missing one, or starts
 * the target class. A click on a step restarts PermissionAutobackService with that step's flag and
 * opens a system settings screen or a runtime permission dialog. Overlay grants are tracked
 * through an AppOpsManager watcher and static fields in PermissionChecker, and the storage and
 * location request state lives in the "mp" shared preferences.
 */
package jp.gartenia.android.lib_mypermission;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;

import com.airbnb.lottie.LottieAnimationView;

import jp.gartenia.android.clipboard_trial.PermissionAutobackService;
import jp.gartenia.android.clipboard_trial.R;
import permissionlib.PermissionChecker;

public class MP_PermissionActivity extends Activity {

    /**
     * Static, so the class resolved from "class_name" stays set for later instances in the same
     * process. An intent with no "class_name", or an empty one, reuses the last class resolved. If
     * no class was ever resolved, the target launch is skipped and the screen only finishes.
     */
    static Class<?> targetClass = null;

    /**
     * Holds the last "class_name" extra as given. It becomes null when the extra is absent, and
     * the check before Class.forName handles that case.
     */
    static String className = "";

    /**
     * A static millisecond timestamp shared by onCreate, onResume and every instance, so launch
     * attempts close together start the target only once. Its starting value of 0 lets the first
     * check pass.
     */
    static long lastLaunchTime = 0;

    /**
     * Each numbered group is one step row: the row layout that takes the click, a number badge and
     * a pointer animation. As bindViews shows, group 1 is overlay, 2 usage access, 3 write
     * settings ("system"), 4 access, 6 storage and 7 location; there is no group 5.
     */
    LinearLayout ripple1Layout = null;
    TextView text1View = null;
    LottieAnimationView anim1View = null;

    LinearLayout ripple2Layout = null;
    TextView text2View = null;
    LottieAnimationView anim2View = null;

    LinearLayout ripple3Layout = null;
    TextView text3View = null;
    LottieAnimationView anim3View = null;

    LinearLayout ripple4Layout = null;
    TextView text4View = null;
    LottieAnimationView anim4View = null;

    /**
     * Description texts shown under each row. Each is filled from the matching "_desc" extra.
     */
    TextView desc1View = null;

    TextView desc2View = null;

    TextView desc3View = null;

    TextView desc4View = null;

    LinearLayout ripple6Layout = null;
    TextView text6View = null;
    LottieAnimationView anim6View = null;

    TextView desc6View = null;

    LinearLayout ripple7Layout = null;
    TextView text7View = null;
    LottieAnimationView anim7View = null;

    TextView desc7View = null;


    /**
     * Set only when requestOverlayPermission registers the overlay watcher. onOpChanged and
     * onDestroy use it only after that listener exists.
     */
    AppOpsManager appOpsManager;

    /**
     * Step switches and descriptions, read from the launching intent in onCreate. A false switch
     * hides the step's row, leaves it out of the numbering and the highlight chain, and is passed
     * as false to the missing-permission checks. A description is null when its extra is absent.
     */
    boolean overlayEnabled = false;
    boolean usageEnabled = false;
    boolean systemEnabled = false;
    boolean accessEnabled = false;
    String overlayDesc = "";
    String usageDesc = "";
    String systemDesc = "";
    String accessDesc = "";
    /**
     * Passed to PermissionChecker and to PermissionAutobackService as given. It is null when
     * "access_package" is absent.
     */
    String accessPackage = "";

    /**
     * Same as the switches and descriptions above, read from the "storage", "location",
     * "storage_desc" and "location_desc" extras.
     */
    boolean storageEnabled = false;
    boolean locationEnabled = false;
    String storageDesc = "";
    String locationDesc = "";

    /**
     * Opened in onCreate and again in onRequestPermissionsResult. Holds one flag each for storage
     * and location, set after a runtime request for that permission has been answered once.
     */
    private SharedPreferences prefs = null;
    /**
     * Becomes non-null when the overlay watch is first registered and is never reset. Only the
     * first overlay click of an instance registers a watch.
     */
    private AppOpsManager.OnOpChangedListener opChangedListener = null;

    /**
     * Rebuilds the whole step list from the current grant state: it looks up the views, fills in
     * the descriptions, hides disabled rows, numbers the visible ones, and highlights the first
     * step still missing. It relies on the layout that onCreate set with setContentView, which is
     * why only onResume calls it.
     */
    void bindViews() {
        ripple1Layout = (LinearLayout) findViewById(R.id.ripple1);
        text1View = (TextView) findViewById(R.id.text1);
        anim1View = (LottieAnimationView) findViewById(R.id.anim1);

        ripple2Layout = (LinearLayout) findViewById(R.id.ripple2);
        text2View = (TextView) findViewById(R.id.text2);
        anim2View = (LottieAnimationView) findViewById(R.id.anim2);

        ripple3Layout = (LinearLayout) findViewById(R.id.ripple3);
        text3View = (TextView) findViewById(R.id.text3);
        anim3View = (LottieAnimationView) findViewById(R.id.anim3);

        ripple4Layout = (LinearLayout) findViewById(R.id.ripple4);
        text4View = (TextView) findViewById(R.id.text4);
        anim4View = (LottieAnimationView) findViewById(R.id.anim4);

        desc1View = (TextView) findViewById(R.id.text1_setsumei);
        desc2View = (TextView) findViewById(R.id.text2_setsumei);
        desc3View = (TextView) findViewById(R.id.text3_setsumei);
        desc4View = (TextView) findViewById(R.id.text4_setsumei);

        desc1View.setText(overlayDesc);
        desc2View.setText(usageDesc);
        desc3View.setText(systemDesc);
        desc4View.setText(accessDesc);

        ripple6Layout = (LinearLayout) findViewById(R.id.ripple6);
        text6View = (TextView) findViewById(R.id.text6);
        anim6View = (LottieAnimationView) findViewById(R.id.anim6);

        desc6View = (TextView) findViewById(R.id.text6_setsumei);

        desc6View.setText(storageDesc);

        ripple7Layout = (LinearLayout) findViewById(R.id.ripple7);
        text7View = (TextView) findViewById(R.id.text7);
        anim7View = (LottieAnimationView) findViewById(R.id.anim7);

        desc7View = (TextView) findViewById(R.id.text7_setsumei);

        desc7View.setText(locationDesc);

        // GONE removes a row from the layout, so the visible rows close up with no gap.
        if (!overlayEnabled) {
            ripple1Layout.setVisibility(View.GONE);

        }

        if (!usageEnabled) {
            ripple2Layout.setVisibility(View.GONE);
        }

        if (!systemEnabled) {
            ripple3Layout.setVisibility(View.GONE);
        }

        if (!accessEnabled) {
            ripple4Layout.setVisibility(View.GONE);
        }


        if (!storageEnabled) {
            ripple6Layout.setVisibility(View.GONE);
        }

        if (!locationEnabled) {
            ripple7Layout.setVisibility(View.GONE);
        }


        // Step numbers; the access step is always numbered last
        int stepNumber = 0;

        // Numbering follows the order overlay, usage, system, storage, location, access. This
        // matches the order of the highlight chain below. Example: with only usage, storage and
        // access on, usage gets 1, storage 2 and access 3.
        if (overlayEnabled) {
            text1View.setText(String.valueOf(1));
            // Overlay is always the first step when enabled, so it is set to 1 directly instead of
            // counting up.
            stepNumber = 1;
        }
        if (usageEnabled) {
            text2View.setText(String.valueOf(stepNumber + 1));
            stepNumber++;
        }
        if (systemEnabled) {
            text3View.setText(String.valueOf(stepNumber + 1));
            stepNumber++;
        }

        if (storageEnabled) {
            text6View.setText(String.valueOf(stepNumber + 1));
            stepNumber++;
        }
        if (locationEnabled) {
            text7View.setText(String.valueOf(stepNumber + 1));
            stepNumber++;
        }
        if (accessEnabled) {
            text4View.setText(String.valueOf(stepNumber + 1));
            stepNumber++;
        }

        // After a watched overlay app-op change, the overlay step is skipped for 20 seconds
        if (overlayEnabled && !PermissionChecker.isOverlayGranted(this) && (!PermissionChecker.overlayGranted || PermissionChecker.overlayChangedAt + 20000 < System.currentTimeMillis())) {
            // Worked case for the test above: with overlayChangedAt at 50000 and the flag true, a
            // call at 60000 tests 70000 < 60000, which fails, so the chain moves on to usage. At
            // 71000 the test passes, and the overlay step is highlighted again if it is still not
            // granted.
            anim1View.setVisibility(View.VISIBLE);
            anim1View.playAnimation();

            // Every branch has the same shape. Only the active step's animation plays; the others
            // are set INVISIBLE, which keeps their space so the rows do not shift. Every other row
            // is disabled and its badge greyed with mp_textColor16 and mp_rounded_textview2, while
            // the active badge gets mp_textColor and mp_rounded_textview.
            anim2View.setVisibility(View.INVISIBLE);
            anim3View.setVisibility(View.INVISIBLE);
            anim6View.setVisibility(View.INVISIBLE);
            anim7View.setVisibility(View.INVISIBLE);
            anim4View.setVisibility(View.INVISIBLE);

            // A disabled view does not perform clicks. A listener attached to this row in an
            // earlier pass stays in place but does nothing while the row is not the active one.
            ripple2Layout.setEnabled(false);

            // getColor with a Theme argument exists only from API 23 (M). Older versions use the
            // single-argument form.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                text2View.setTextColor(getResources().getColor(R.color.mp_textColor16, getTheme()));
            } else {
                text2View.setTextColor(getResources().getColor(R.color.mp_textColor16));
            }

            text2View.setBackgroundResource(R.drawable.mp_rounded_textview2);

            ripple3Layout.setEnabled(false);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                text3View.setTextColor(getResources().getColor(R.color.mp_textColor16, getTheme()));
            } else {
                text3View.setTextColor(getResources().getColor(R.color.mp_textColor16));
            }

            text3View.setBackgroundResource(R.drawable.mp_rounded_textview2);

            ripple6Layout.setEnabled(false);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                text6View.setTextColor(getResources().getColor(R.color.mp_textColor16, getTheme()));
            } else {
                text6View.setTextColor(getResources().getColor(R.color.mp_textColor16));
            }

            text6View.setBackgroundResource(R.drawable.mp_rounded_textview2);

            ripple7Layout.setEnabled(false);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                text7View.setTextColor(getResources().getColor(R.color.mp_textColor16, getTheme()));
            } else {
                text7View.setTextColor(getResources().getColor(R.color.mp_textColor16));
            }

            text7View.setBackgroundResource(R.drawable.mp_rounded_textview2);

            ripple4Layout.setEnabled(false);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                text4View.setTextColor(getResources().getColor(R.color.mp_textColor16, getTheme()));
            } else {
                text4View.setTextColor(getResources().getColor(R.color.mp_textColor16));
            }

            text4View.setBackgroundResource(R.drawable.mp_rounded_textview2);


            // Only the active row gets a listener in each pass. Other rows get theirs when a later
            // onResume makes them active.
            ripple1Layout.setOnClickListener(v -> onOverlayClick(v));


        } else if (usageEnabled && !PermissionChecker.isUsageAccessGranted(this)) {
            // This branch is reached when the overlay step is off, granted or inside its 20-second
            // window, and usage access is still missing.
            anim2View.setVisibility(View.VISIBLE);
            anim2View.playAnimation();

            anim1View.setVisibility(View.INVISIBLE);
            anim3View.setVisibility(View.INVISIBLE);
            anim6View.setVisibility(View.INVISIBLE);
            anim7View.setVisibility(View.INVISIBLE);
            anim4View.setVisibility(View.INVISIBLE);

            // The row is enabled again here because an earlier overlay pass may have disabled it.
            ripple2Layout.setEnabled(true);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                text2View.setTextColor(getResources().getColor(R.color.mp_textColor, getTheme()));
            } else {
                text2View.setTextColor(getResources().getColor(R.color.mp_textColor));
            }

            text2View.setBackgroundResource(R.drawable.mp_rounded_textview);

            // Earlier steps are disabled as well. Their badges keep their numbers, greyed.
            ripple1Layout.setEnabled(false);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                text1View.setTextColor(getResources().getColor(R.color.mp_textColor16, getTheme()));
            } else {
                text1View.setTextColor(getResources().getColor(R.color.mp_textColor16));
            }

            text1View.setBackgroundResource(R.drawable.mp_rounded_textview2);

            ripple3Layout.setEnabled(false);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                text3View.setTextColor(getResources().getColor(R.color.mp_textColor16, getTheme()));
            } else {
                text3View.setTextColor(getResources().getColor(R.color.mp_textColor16));
            }

            text3View.setBackgroundResource(R.drawable.mp_rounded_textview2);

            ripple6Layout.setEnabled(false);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                text6View.setTextColor(getResources().getColor(R.color.mp_textColor16, getTheme()));
            } else {
                text6View.setTextColor(getResources().getColor(R.color.mp_textColor16));
            }

            text6View.setBackgroundResource(R.drawable.mp_rounded_textview2);

            ripple7Layout.setEnabled(false);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                text7View.setTextColor(getResources().getColor(R.color.mp_textColor16, getTheme()));
            } else {
                text7View.setTextColor(getResources().getColor(R.color.mp_textColor16));
            }

            text7View.setBackgroundResource(R.drawable.mp_rounded_textview2);

            ripple4Layout.setEnabled(false);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                text4View.setTextColor(getResources().getColor(R.color.mp_textColor16, getTheme()));
            } else {
                text4View.setTextColor(getResources().getColor(R.color.mp_textColor16));
            }

            text4View.setBackgroundResource(R.drawable.mp_rounded_textview2);


            ripple2Layout.setOnClickListener(v -> onUsageClick(v));


        } else if (systemEnabled && !PermissionChecker.isWriteSettingsGranted(this)) {
            // The write-settings step, reached once the overlay and usage steps are off or done.
            anim3View.setVisibility(View.VISIBLE);
            anim3View.playAnimation();
            anim1View.setVisibility(View.INVISIBLE);
            anim2View.setVisibility(View.INVISIBLE);
            anim6View.setVisibility(View.INVISIBLE);
            anim7View.setVisibility(View.INVISIBLE);
            anim4View.setVisibility(View.INVISIBLE);

            ripple3Layout.setEnabled(true);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                text3View.setTextColor(getResources().getColor(R.color.mp_textColor, getTheme()));
            } else {
                text3View.setTextColor(getResources().getColor(R.color.mp_textColor));
            }

            text3View.setBackgroundResource(R.drawable.mp_rounded_textview);

            ripple1Layout.setEnabled(false);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                text1View.setTextColor(getResources().getColor(R.color.mp_textColor16, getTheme()));
            } else {
                text1View.setTextColor(getResources().getColor(R.color.mp_textColor16));
            }

            text1View.setBackgroundResource(R.drawable.mp_rounded_textview2);

            ripple2Layout.setEnabled(false);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                text2View.setTextColor(getResources().getColor(R.color.mp_textColor16, getTheme()));
            } else {
                text2View.setTextColor(getResources().getColor(R.color.mp_textColor16));
            }

            text2View.setBackgroundResource(R.drawable.mp_rounded_textview2);

            ripple6Layout.setEnabled(false);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                text6View.setTextColor(getResources().getColor(R.color.mp_textColor16, getTheme()));
            } else {
                text6View.setTextColor(getResources().getColor(R.color.mp_textColor16));
            }

            text6View.setBackgroundResource(R.drawable.mp_rounded_textview2);

            ripple7Layout.setEnabled(false);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                text7View.setTextColor(getResources().getColor(R.color.mp_textColor16, getTheme()));
            } else {
                text7View.setTextColor(getResources().getColor(R.color.mp_textColor16));
            }

            text7View.setBackgroundResource(R.drawable.mp_rounded_textview2);

            ripple4Layout.setEnabled(false);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                text4View.setTextColor(getResources().getColor(R.color.mp_textColor16, getTheme()));
            } else {
                text4View.setTextColor(getResources().getColor(R.color.mp_textColor16));
            }

            text4View.setBackgroundResource(R.drawable.mp_rounded_textview2);


            // The click opens this app's write-settings page through onSystemClick.
            ripple3Layout.setOnClickListener(v -> onSystemClick(v));


        } else if (storageEnabled && !PermissionChecker.isStorageGranted(this)) {
            // The storage step; isStorageGranted decides whether it is still pending.
            anim6View.setVisibility(View.VISIBLE);
            anim6View.playAnimation();
            anim1View.setVisibility(View.INVISIBLE);
            anim2View.setVisibility(View.INVISIBLE);
            anim3View.setVisibility(View.INVISIBLE);
            anim7View.setVisibility(View.INVISIBLE);
            anim4View.setVisibility(View.INVISIBLE);

            ripple6Layout.setEnabled(true);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                text6View.setTextColor(getResources().getColor(R.color.mp_textColor, getTheme()));
            } else {
                text6View.setTextColor(getResources().getColor(R.color.mp_textColor));
            }

            text6View.setBackgroundResource(R.drawable.mp_rounded_textview);

            ripple1Layout.setEnabled(false);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                text1View.setTextColor(getResources().getColor(R.color.mp_textColor16, getTheme()));
            } else {
                text1View.setTextColor(getResources().getColor(R.color.mp_textColor16));
            }

            text1View.setBackgroundResource(R.drawable.mp_rounded_textview2);

            ripple2Layout.setEnabled(false);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                text2View.setTextColor(getResources().getColor(R.color.mp_textColor16, getTheme()));
            } else {
                text2View.setTextColor(getResources().getColor(R.color.mp_textColor16));
            }

            text2View.setBackgroundResource(R.drawable.mp_rounded_textview2);

            ripple3Layout.setEnabled(false);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                text3View.setTextColor(getResources().getColor(R.color.mp_textColor16, getTheme()));
            } else {
                text3View.setTextColor(getResources().getColor(R.color.mp_textColor16));
            }

            text3View.setBackgroundResource(R.drawable.mp_rounded_textview2);

            ripple7Layout.setEnabled(false);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                text7View.setTextColor(getResources().getColor(R.color.mp_textColor16, getTheme()));
            } else {
                text7View.setTextColor(getResources().getColor(R.color.mp_textColor16));
            }

            text7View.setBackgroundResource(R.drawable.mp_rounded_textview2);

            ripple4Layout.setEnabled(false);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                text4View.setTextColor(getResources().getColor(R.color.mp_textColor16, getTheme()));
            } else {
                text4View.setTextColor(getResources().getColor(R.color.mp_textColor16));
            }

            text4View.setBackgroundResource(R.drawable.mp_rounded_textview2);


            // The click either shows the runtime dialog or opens the app details screen, depending
            // on the stored request state.
            ripple6Layout.setOnClickListener(v -> onStorageClick(v));


        } else if (locationEnabled && !PermissionChecker.isLocationGranted(this)) {
            // The location step, checked after storage and before access.
            anim7View.setVisibility(View.VISIBLE);
            anim7View.playAnimation();
            anim1View.setVisibility(View.INVISIBLE);
            anim2View.setVisibility(View.INVISIBLE);
            anim3View.setVisibility(View.INVISIBLE);
            anim6View.setVisibility(View.INVISIBLE);
            anim4View.setVisibility(View.INVISIBLE);

            ripple7Layout.setEnabled(true);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                text7View.setTextColor(getResources().getColor(R.color.mp_textColor, getTheme()));
            } else {
                text7View.setTextColor(getResources().getColor(R.color.mp_textColor));
            }

            text7View.setBackgroundResource(R.drawable.mp_rounded_textview);

            ripple1Layout.setEnabled(false);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                text1View.setTextColor(getResources().getColor(R.color.mp_textColor16, getTheme()));
            } else {
                text1View.setTextColor(getResources().getColor(R.color.mp_textColor16));
            }

            text1View.setBackgroundResource(R.drawable.mp_rounded_textview2);

            ripple2Layout.setEnabled(false);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                text2View.setTextColor(getResources().getColor(R.color.mp_textColor16, getTheme()));
            } else {
                text2View.setTextColor(getResources().getColor(R.color.mp_textColor16));
            }

            text2View.setBackgroundResource(R.drawable.mp_rounded_textview2);

            ripple3Layout.setEnabled(false);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                text3View.setTextColor(getResources().getColor(R.color.mp_textColor16, getTheme()));
            } else {
                text3View.setTextColor(getResources().getColor(R.color.mp_textColor16));
            }

            text3View.setBackgroundResource(R.drawable.mp_rounded_textview2);

            ripple6Layout.setEnabled(false);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                text6View.setTextColor(getResources().getColor(R.color.mp_textColor16, getTheme()));
            } else {
                text6View.setTextColor(getResources().getColor(R.color.mp_textColor16));
            }

            text6View.setBackgroundResource(R.drawable.mp_rounded_textview2);

            ripple4Layout.setEnabled(false);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                text4View.setTextColor(getResources().getColor(R.color.mp_textColor16, getTheme()));
            } else {
                text4View.setTextColor(getResources().getColor(R.color.mp_textColor16));
            }

            text4View.setBackgroundResource(R.drawable.mp_rounded_textview2);


            // Location goes through the same request-or-details choice as storage, using request
            // code 101.
            ripple7Layout.setOnClickListener(v -> onLocationClick(v));


        } else if (accessEnabled && !PermissionChecker.isAccessEnabled(this, accessPackage)) {
            // The access step comes last, both in the chain and in the numbering. The check takes
            // accessPackage, which may be null.
            anim4View.setVisibility(View.VISIBLE);
            anim4View.playAnimation();
            anim1View.setVisibility(View.INVISIBLE);
            anim2View.setVisibility(View.INVISIBLE);
            anim3View.setVisibility(View.INVISIBLE);
            anim6View.setVisibility(View.INVISIBLE);
            anim7View.setVisibility(View.INVISIBLE);

            ripple4Layout.setEnabled(true);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                text4View.setTextColor(getResources().getColor(R.color.mp_textColor, getTheme()));
            } else {
                text4View.setTextColor(getResources().getColor(R.color.mp_textColor));
            }

            text4View.setBackgroundResource(R.drawable.mp_rounded_textview);

            ripple1Layout.setEnabled(false);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                text1View.setTextColor(getResources().getColor(R.color.mp_textColor16, getTheme()));
            } else {
                text1View.setTextColor(getResources().getColor(R.color.mp_textColor16));
            }

            text1View.setBackgroundResource(R.drawable.mp_rounded_textview2);

            ripple2Layout.setEnabled(false);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                text2View.setTextColor(getResources().getColor(R.color.mp_textColor16, getTheme()));
            } else {
                text2View.setTextColor(getResources().getColor(R.color.mp_textColor16));
            }

            text2View.setBackgroundResource(R.drawable.mp_rounded_textview2);

            ripple3Layout.setEnabled(false);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                text3View.setTextColor(getResources().getColor(R.color.mp_textColor16, getTheme()));
            } else {
                text3View.setTextColor(getResources().getColor(R.color.mp_textColor16));
            }

            text3View.setBackgroundResource(R.drawable.mp_rounded_textview2);

            ripple6Layout.setEnabled(false);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                text6View.setTextColor(getResources().getColor(R.color.mp_textColor16, getTheme()));
            } else {
                text6View.setTextColor(getResources().getColor(R.color.mp_textColor16));
            }

            text6View.setBackgroundResource(R.drawable.mp_rounded_textview2);

            ripple7Layout.setEnabled(false);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                text7View.setTextColor(getResources().getColor(R.color.mp_textColor16, getTheme()));
            } else {
                text7View.setTextColor(getResources().getColor(R.color.mp_textColor16));
            }

            text7View.setBackgroundResource(R.drawable.mp_rounded_textview2);


            // The access click passes accessPackage on to both the service and
            // PermissionChecker.openAccessSettings.
            ripple4Layout.setOnClickListener(v -> onAccessClick(v));


        } else {
            // No enabled step is pending here. One example is when the only ungranted step is the
            // overlay one inside its 20-second window; the animations and row states then stay as
            // the layout or the previous pass left them.
            return;
        }
    }

    /**
     * Overlay clicks go through requestOverlayPermission, which also sets up the app-op watch that
     * feeds bindViews' 20-second window.
     */
    private void onOverlayClick(View view) {
        requestOverlayPermission();
    }

    /**
     * Each step click follows the same pattern. It restarts PermissionAutobackService with one
     * flag extra naming the step, then opens the screen for that step. onResume stops the service
     * again when the user comes back. Each part has its own try, so a failure to stop or start the
     * service still opens the settings screen.
     */
    private void onUsageClick(View view) {
        try {
            stopService(new Intent(MP_PermissionActivity.this, PermissionAutobackService.class));
        } catch (Exception e) {e.getStackTrace();}

        try {
            Intent backServe = new Intent(MP_PermissionActivity.this, PermissionAutobackService.class);
            backServe.putExtra("usage", true);
            backServe.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startService(backServe);
        } catch (Exception e) {e.getStackTrace();}

        try {
            // The usage-access screen is started without package data, unlike the write-settings
            // and overlay screens, which get a "package:" URI.
            Intent intent = new Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS);
            // NEW_TASK with CLEAR_TASK opens the settings screen in a fresh task of its own. When
            // it is left, this screen's onResume runs the check again.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
        } catch (Exception e) {e.getStackTrace();}
    }

    /**
     * Follows the same stop, start and open pattern with the "system" flag. The "package:" URI
     * points the write-settings screen at this app's own entry.
     */
    private void onSystemClick(View view) {
        try {
            stopService(new Intent(MP_PermissionActivity.this, PermissionAutobackService.class));
        } catch (Exception e) {e.getStackTrace();}

        try {
            Intent backServe = new Intent(MP_PermissionActivity.this, PermissionAutobackService.class);
            backServe.putExtra("system", true);
            backServe.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startService(backServe);
        } catch (Exception e) {e.getStackTrace();}

        try {
            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
            intent.setData(Uri.parse("package:" + getPackageName()));
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
        } catch (Exception e) {e.getStackTrace();}
    }
    /**
     * Follows the same stop, start and open pattern with the "storage" flag, but the third part
     * chooses between the runtime dialog and the app details screen.
     */
    private void onStorageClick(View view) {
        try {
            stopService(new Intent(MP_PermissionActivity.this, PermissionAutobackService.class));
        } catch (Exception e) {e.getStackTrace();}


        try {
            Intent backServe = new Intent(MP_PermissionActivity.this, PermissionAutobackService.class);
            backServe.putExtra("storage", true);
            backServe.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startService(backServe);
        } catch (Exception e) {e.getStackTrace();}

        // Once asked and no rationale is shown any more, only the app details screen can grant it
        try {
            // Trace: on the first click the flag is false, so the dialog is shown with code 100,
            // and onRequestPermissionsResult stores true whatever the answer was. On a later click
            // the dialog appears again while a rationale may still be shown. Once the flag is true
            // and no rationale is offered, the app details screen is opened instead.
            if (!prefs.getBoolean("storage_syokaizumi", false) || ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Request code 100 must match the case in onRequestPermissionsResult that stores
                // "storage_syokaizumi".
                ActivityCompat.requestPermissions(
                        this,
                        new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        100
                );
            } else {
                // Uri.fromParts("package", name, null) produces "package:" followed by the name,
                // which selects this app's details page.
                Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                Uri uri = Uri.fromParts("package", getPackageName(), null);
                intent.setData(uri);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);
            }
        } catch (Exception e) {e.getStackTrace();}
    }

    /**
     * The same flow as onStorageClick, with the "location" flag, request code 101 and the
     * "location_syokaizumi" key.
     */
    private void onLocationClick(View view) {
        try {
            stopService(new Intent(MP_PermissionActivity.this, PermissionAutobackService.class));
        } catch (Exception e) {e.getStackTrace();}


        try {
            Intent backServe = new Intent(MP_PermissionActivity.this, PermissionAutobackService.class);
            backServe.putExtra("location", true);
            backServe.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startService(backServe);
        } catch (Exception e) {e.getStackTrace();}

        try {
            // Only ACCESS_FINE_LOCATION is requested and checked for a rationale.
            if (!prefs.getBoolean("location_syokaizumi", false) || ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.ACCESS_FINE_LOCATION)) {
                ActivityCompat.requestPermissions(
                        this,
                        new String[]{
                                Manifest.permission.ACCESS_FINE_LOCATION,
                        },
                        101
                );
            } else {
                Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                Uri uri = Uri.fromParts("package", getPackageName(), null);
                intent.setData(uri);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);
            }
        } catch (Exception e) {e.getStackTrace();}
    }

    /**
     * The same stop and start pattern with the "access" flag, but the settings screen is opened by
     * PermissionChecker with accessPackage.
     */
    private void onAccessClick(View view) {
        try {
            stopService(new Intent(MP_PermissionActivity.this, PermissionAutobackService.class));
        } catch (Exception e) {e.getStackTrace();}


        try {
            Intent backServe = new Intent(MP_PermissionActivity.this, PermissionAutobackService.class);
            backServe.putExtra("access", true);
            // The package from the "access_package" extra is passed on as given, so a null value
            // arrives at the service as null.
            backServe.putExtra("access_package", accessPackage);
            backServe.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startService(backServe);
        } catch (Exception e) {e.getStackTrace();}

        // Unlike the other handlers, this call is not inside a try, so an exception from it leaves
        // the click handler.
        PermissionChecker.openAccessSettings(this, accessPackage);
    }



    /**
     * If overlay is already granted, this only sets the shared flag and returns. Otherwise it
     * registers the watch once per instance, resets the flag, restarts the service with the
     * "overlay" flag and opens this app's overlay settings page.
     */
    public void requestOverlayPermission() {
        try {

            if (PermissionChecker.isOverlayGranted(this)) {
                PermissionChecker.overlayGranted = true;
                return;
            }

            // The null check keeps a single listener per instance. Later clicks reuse the existing
            // registration.
            if (opChangedListener == null) {

                appOpsManager = (AppOpsManager) getSystemService(Context.APP_OPS_SERVICE);


                // The granted case has already returned above, so this stores false. The reset a
                // few lines down repeats it for clicks that skip this block.
                PermissionChecker.overlayGranted = PermissionChecker.isOverlayGranted(this);
                opChangedListener = (op, packageName) -> onOpChanged(op, packageName);
                // The watch is for the "android:system_alert_window" op. The check that the change
                // concerns this package is made in onOpChanged.
                appOpsManager.startWatchingMode("android:system_alert_window", null, opChangedListener);


            }

            // The toggle in onOpChanged starts from false before each visit to the settings page,
            // so the first matching change turns the flag true.
            PermissionChecker.overlayGranted = false;

            try {
                stopService(new Intent(MP_PermissionActivity.this, PermissionAutobackService.class));
            } catch (Exception e) {e.getStackTrace();}


            try {
                Intent backServe = new Intent(MP_PermissionActivity.this, PermissionAutobackService.class);
                backServe.putExtra("overlay", true);
                backServe.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startService(backServe);
            } catch (Exception e) {e.getStackTrace();}

            try {
                // Opens this app's entry on the overlay settings page through the "package:" URI.
                Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                        Uri.parse("package:" + getPackageName()));
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);
            } catch (Exception e) {e.getStackTrace();}

        } catch (Exception e) {
            e.getStackTrace();
        }
    }


    /**
     * Trace: the flag is false after the click, and the user grants overlay. The first change of
     * this package's overlay op flips the flag to true, which stores the time and stops the watch,
     * so bindViews skips the overlay step for 20 seconds. If the op name or package does not
     * match, the && stops before the assignment and the flag is left as it is.
     */
    private void onOpChanged(String op, String packageName) {
        // The flag toggles on every change of this app's overlay op; the watch ends once it turns true
        if (getPackageName().equals(packageName) &&
                "android:system_alert_window".equals(op) && ((PermissionChecker.overlayGranted = !PermissionChecker.overlayGranted))) {

            // The shared timestamp that bindViews compares against the current time plus 20000 ms.
            PermissionChecker.overlayChangedAt = System.currentTimeMillis();
            appOpsManager.stopWatchingMode(opChangedListener);
        }
    }

    /**
     * Order: open the preferences, read the extras, resolve the target class, then either prepare
     * the screen and set the layout, or launch the target and finish. bindViews runs later, in
     * onResume.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);



        // MODE_MULTI_PROCESS asks for the file to be read again when it is fetched, so values
        // written by other processes are picked up. The same "mp" file is used in
        // onRequestPermissionsResult.
        prefs = getSharedPreferences("mp", Context.MODE_MULTI_PROCESS);


        Intent incomingIntent = getIntent();
        if (incomingIntent != null) {
            overlayEnabled = incomingIntent.getBooleanExtra("overlay", false);
            overlayDesc = incomingIntent.getStringExtra("overlay_desc");
            usageEnabled = incomingIntent.getBooleanExtra("usage", false);
            usageDesc = incomingIntent.getStringExtra("usage_desc");
            systemEnabled = incomingIntent.getBooleanExtra("system", false);
            systemDesc = incomingIntent.getStringExtra("system_desc");
            accessEnabled = incomingIntent.getBooleanExtra("access", false);
            accessDesc = incomingIntent.getStringExtra("access_desc");
            accessPackage = incomingIntent.getStringExtra("access_package");

            storageEnabled = incomingIntent.getBooleanExtra("storage", false);
            storageDesc = incomingIntent.getStringExtra("storage_desc");
            locationEnabled = incomingIntent.getBooleanExtra("location", false);
            locationDesc = incomingIntent.getStringExtra("location_desc");

            className = incomingIntent.getStringExtra("class_name");
            if (className != null && !className.equals("")) {
                try {
                    // Class.forName uses the name as given. If it throws ClassNotFoundException,
                    // targetClass keeps whatever an earlier launch set, which may be null.
                    targetClass = Class.forName(className);
                } catch (ClassNotFoundException e) {
                    e.printStackTrace();
                }
            }
        } else {
            finish();
        }

        // When at least one enabled step is missing, PermissionChecker.prepareActivity runs and
        // the layout is set up for bindViews.
        if (PermissionChecker.hasMissingPermission(this, overlayEnabled, usageEnabled, systemEnabled, storageEnabled, locationEnabled, accessEnabled, accessPackage)) {
            PermissionChecker.prepareActivity(this, this);
        } else {
            // Launches less than 100 ms after the previous one are ignored
            if (lastLaunchTime < System.currentTimeMillis() - 100) {
                lastLaunchTime = System.currentTimeMillis();
                if (targetClass != null) {
                    Intent intent = new Intent(this, targetClass);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                }
            }
            // Finishing inside onCreate leads straight to onDestroy without onResume, and the
            // return skips setContentView.
            finish();
            return;
        }

        setContentView(R.layout.mp_activity_permission);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The overlay watch, if one was started, ends with this screen.
        if (opChangedListener != null) appOpsManager.stopWatchingMode(opChangedListener);
    }

    /**
     * Marks that a runtime request was answered, whatever grantResults hold. Codes 100 and 101
     * must match the codes used in onStorageClick and onLocationClick.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);



        switch (requestCode) {
            case 100:
                // The preferences are fetched again before writing, so the multi-process reload
                // applies.
                prefs = getSharedPreferences("mp", Context.MODE_MULTI_PROCESS);
                prefs.edit().putBoolean("storage_syokaizumi", true).apply();
                break;
            case 101:
                prefs = getSharedPreferences("mp", Context.MODE_MULTI_PROCESS);
                prefs.edit().putBoolean("location_syokaizumi", true).apply();
                break;
            default:
                break;
        }
    }



    /**
     * Runs after onCreate and again each time the screen returns from a settings page or a
     * permission dialog. It stops the service started by the last step click, then redraws the
     * steps or, if nothing is missing, leaves for the target.
     */
    @Override
    protected void onResume() {
        super.onResume();
        try {
            stopService(new Intent(MP_PermissionActivity.this, PermissionAutobackService.class));
        } catch (Exception e) {e.getStackTrace();}

        if (PermissionChecker.hasMissingPermission(this, overlayEnabled, usageEnabled, systemEnabled, storageEnabled, locationEnabled, accessEnabled, accessPackage)) {
            bindViews();
        } else {
            // The same 100 ms guard as in onCreate. Because lastLaunchTime is static, a launch
            // made by another instance also blocks this one.
            if (lastLaunchTime < System.currentTimeMillis() - 100) {
                lastLaunchTime = System.currentTimeMillis();
                if (targetClass != null) {
                    Intent intent = new Intent(this, targetClass);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                }
            }
            finish();
            return;
        }
    }
}
