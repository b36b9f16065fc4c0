package permissionlib;

/**
 * Row text colours of MP_PermissionActivity: mp_textColor for the active step, mp_textColor16 for
 * the others. Both are the app's own resources.
 */
public final class Colors {
    public static final int mp_textColor = jp.gartenia.android.clipboard_trial.R.color.mp_textColor;
    public static final int mp_textColor16 = jp.gartenia.android.clipboard_trial.R.color.mp_textColor16;
}
