package compat;

import android.content.Context;
import android.os.Build;

public class ColorCompat {

    /**
     * The colour of a resource. Context.getColor exists from API 23 (M); older releases use the
     * Resources overload.
     */
    public static int getColor(Context context, int id) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return context.getColor(id);
        } else {
            return context.getResources().getColor(id);
        }
    }
}
