package permissionlib;

/**
 * View ids in mp_activity_permission, one row per step: rippleN is the row (LinearLayout), textN
 * its number, textN_title and textN_setsumei its texts (TextView), animN its animation
 * (LottieAnimationView). N is 1 overlay, 2 usage, 3 system, 4 access, 6 storage, 7 location.
 */
public final class Ids {
    public static final int ripple1 = jp.gartenia.android.clipboard_trial.R.id.ripple1;
    public static final int text1 = jp.gartenia.android.clipboard_trial.R.id.text1;
    public static final int text1_title = jp.gartenia.android.clipboard_trial.R.id.text1_title;
    public static final int text1_setsumei = jp.gartenia.android.clipboard_trial.R.id.text1_setsumei;
    public static final int anim1 = jp.gartenia.android.clipboard_trial.R.id.anim1;
    public static final int ripple2 = jp.gartenia.android.clipboard_trial.R.id.ripple2;
    public static final int text2 = jp.gartenia.android.clipboard_trial.R.id.text2;
    public static final int text2_title = jp.gartenia.android.clipboard_trial.R.id.text2_title;
    public static final int text2_setsumei = jp.gartenia.android.clipboard_trial.R.id.text2_setsumei;
    public static final int anim2 = jp.gartenia.android.clipboard_trial.R.id.anim2;
    public static final int ripple3 = jp.gartenia.android.clipboard_trial.R.id.ripple3;
    public static final int text3 = jp.gartenia.android.clipboard_trial.R.id.text3;
    public static final int text3_title = jp.gartenia.android.clipboard_trial.R.id.text3_title;
    public static final int text3_setsumei = jp.gartenia.android.clipboard_trial.R.id.text3_setsumei;
    public static final int anim3 = jp.gartenia.android.clipboard_trial.R.id.anim3;
    public static final int ripple4 = jp.gartenia.android.clipboard_trial.R.id.ripple4;
    public static final int text4 = jp.gartenia.android.clipboard_trial.R.id.text4;
    public static final int text4_title = jp.gartenia.android.clipboard_trial.R.id.text4_title;
    public static final int text4_setsumei = jp.gartenia.android.clipboard_trial.R.id.text4_setsumei;
    public static final int anim4 = jp.gartenia.android.clipboard_trial.R.id.anim4;
    public static final int ripple6 = jp.gartenia.android.clipboard_trial.R.id.ripple6;
    public static final int text6 = jp.gartenia.android.clipboard_trial.R.id.text6;
    public static final int text6_title = jp.gartenia.android.clipboard_trial.R.id.text6_title;
    public static final int text6_setsumei = jp.gartenia.android.clipboard_trial.R.id.text6_setsumei;
    public static final int anim6 = jp.gartenia.android.clipboard_trial.R.id.anim6;
    public static final int ripple7 = jp.gartenia.android.clipboard_trial.R.id.ripple7;
    public static final int text7 = jp.gartenia.android.clipboard_trial.R.id.text7;
    public static final int text7_title = jp.gartenia.android.clipboard_trial.R.id.text7_title;
    public static final int text7_setsumei = jp.gartenia.android.clipboard_trial.R.id.text7_setsumei;
    public static final int anim7 = jp.gartenia.android.clipboard_trial.R.id.anim7;
}
