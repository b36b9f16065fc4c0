/*
 * Answers whether the app holds each permission the permission screen asks for, and opens the
 * accessibility settings page. Each check is gated on the API level where the grant became a
 * runtime or special one, and returns true below it. hasMissingPermission combines the checks for
 * the flags a caller passes. The two static fields carry overlay-change state from the screen's
 * overlay watch into its later checks.
 */
package permissionlib;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Process;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.Window;

/**
 * The checks behind MP_PermissionActivity. Each is* method answers for one row; below the API level
 * that introduced a runtime grant, the permission counts as granted.
 */
public class PermissionChecker {

    /**
     * Written by MP_PermissionActivity's overlay watch. While true, overlayChangedAt is the time
     * of the change it saw, and the overlay row is passed over for 20 seconds after it.
     */
    public static boolean overlayGranted = false;

    public static long overlayChangedAt = 0;

    /**
     * True when any requested permission is not granted. Flags that are false are not checked.
     */
    public static boolean hasMissingPermission(Context context, boolean overlay, boolean usage, boolean system, boolean storage, boolean location, boolean access, String accessPackage) {
        // Checks run in this order and stop at the first missing grant, so later ones, such as the
        // settings read in isAccessEnabled, are skipped. With every flag false the answer is
        // false.
        if (overlay && !isOverlayGranted(context)) return true;
        if (usage && !isUsageAccessGranted(context)) return true;
        if (system && !isWriteSettingsGranted(context)) return true;
        if (storage && !isStorageGranted(context)) return true;
        if (location && !isLocationGranted(context)) return true;
        if (access && !isAccessEnabled(context, accessPackage)) return true;
        return false;
    }

    public static boolean isOverlayGranted(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.canDrawOverlays(context);
        }
        return true;
    }

    /**
     * The usage stats app-op. When the op is left at its default, the permission itself decides.
     */
    public static boolean isUsageAccessGranted(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            AppOpsManager appOps = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
            // checkOpNoThrow returns a mode instead of throwing, and that mode decides the answer
            // below.
            int mode = appOps.checkOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), context.getPackageName());
            // Example: MODE_DEFAULT with PACKAGE_USAGE_STATS granted gives true, while
            // MODE_IGNORED or MODE_ERRORED gives false whatever the permission says.
            if (mode == AppOpsManager.MODE_DEFAULT) {
                return context.checkCallingOrSelfPermission(Manifest.permission.PACKAGE_USAGE_STATS) == PackageManager.PERMISSION_GRANTED;
            }
            return mode == AppOpsManager.MODE_ALLOWED;
        }
        return true;
    }

    public static boolean isWriteSettingsGranted(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(context);
        }
        return true;
    }

    public static boolean isStorageGranted(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return context.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
        }
        return true;
    }

    public static boolean isLocationGranted(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
        }
        return true;
    }

    /**
     * Whether an accessibility service of packageName (this app's package when null) is enabled.
     * An entry matches if it contains "<package>/" anywhere in the colon-separated list. A null
     * list is treated as empty. PermissionAutobackService polls this same check.
     */
    public static boolean isAccessEnabled(Context context, String packageName) {
        // Starts false and only turns true on a match. A thrown exception, a switched-off global
        // setting and an empty list all answer false.
        boolean enabled = false;
        try {
            if (packageName == null) packageName = context.getPackageName();
            ContentResolver resolver = context.getContentResolver();
            // When ACCESSIBILITY_ENABLED is not 1, the service list is not read at all.
            if (Settings.Secure.getInt(resolver, Settings.Secure.ACCESSIBILITY_ENABLED, 0) == 1) {
                String service = Settings.Secure.getString(resolver, Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES);
                TextUtils.SimpleStringSplitter splitter = new TextUtils.SimpleStringSplitter(':');
                // Example: "a.b/.Svc:my.app/.Access" splits into two entries, and packageName
                // "my.app" matches the second through "my.app/". The loop goes on after a match,
                // but enabled never goes back to false.
                splitter.setString(service != null ? service : "");
                for (String value : splitter) {
                    if (value.contains(packageName + "/")) {
                        enabled = true;
                    }
                }
            }
        } catch (Exception e) { e.getStackTrace(); }
        return enabled;
    }

    /**
     * Opens the system accessibility settings, where the user turns on the service of
     * packageName. The caller has no try of its own, so a failure to start is caught here.
     */
    public static void openAccessSettings(Context context, String packageName) {
        try {
            Intent intent = new Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS);
            // NEW_TASK lets the settings page start from a non-activity context such as a service.
            // CLEAR_TASK empties that task first, so the page opens fresh.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            context.startActivity(intent);
        } catch (Exception e) { e.getStackTrace(); }
    }

    /**
     * Called from onCreate before setContentView, which a window feature request must precede.
     * The permission screen is shown without a title bar, like the app's other screens.
     */
    public static void prepareActivity(Activity activity, Context context) {
        activity.requestWindowFeature(Window.FEATURE_NO_TITLE);
    }
}
