/*
 * Stand-in for the MaterialDesign library's LayoutRipple, which is not served here: a clickable
 * RelativeLayout that the app's layouts use as a button. It keeps only what the app calls: the
 * XML constructors and setRippleSpeed. A platform ripple shows the touch at its own speed.
 */
package com.gc.materialdesign.views;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.RippleDrawable;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

public class LayoutRipple extends RelativeLayout {

    public LayoutRipple(Context context) {
        this(context, null);
    }

    public LayoutRipple(Context context, AttributeSet attrs) {
        super(context, attrs);
        setClickable(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) { // View.setForeground exists from API 23
            // Below API 23 this stub shows no touch feedback, while the library's LayoutRipple
            // draws its own ripple.
            setForeground(new RippleDrawable(ColorStateList.valueOf(Color.argb(64, 0, 0, 0)), null, null));
        }
    }

    /** Accepted and ignored: the platform ripple runs at its own speed. */
    public void setRippleSpeed(float rippleSpeed) {
    }
}
