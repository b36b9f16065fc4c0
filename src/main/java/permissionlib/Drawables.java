package permissionlib;

/**
 * Row number backgrounds of MP_PermissionActivity: mp_rounded_textview for the active step,
 * mp_rounded_textview2 for the others. Both are the app's own resources.
 */
public final class Drawables {
    public static final int mp_rounded_textview = jp.gartenia.android.clipboard_trial.R.drawable.mp_rounded_textview;
    public static final int mp_rounded_textview2 = jp.gartenia.android.clipboard_trial.R.drawable.mp_rounded_textview2;
}
