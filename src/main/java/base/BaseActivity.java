package base;

import android.app.Activity;

/**
 * Common parent of ImportActivity and MP_PermissionActivity. Neither calls anything of its own on
 * it, so it adds nothing to Activity.
 */
public class BaseActivity extends Activity {
}
