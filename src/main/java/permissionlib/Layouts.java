package permissionlib;

/**
 * The layout of MP_PermissionActivity, by the name it looks it up with. It is the app's own
 * resource.
 */
public final class Layouts {
    public static final int mp_activity_permission = jp.gartenia.android.clipboard_trial.R.layout.mp_activity_permission;
}
