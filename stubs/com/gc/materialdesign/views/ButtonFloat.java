/*
 * Stand-in for the MaterialDesign library's ButtonFloat, which is not served here: a round,
 * clickable floating button inflated from XML. The app only sets its colour, a click listener
 * and its visibility, so that is all it does: setBackgroundColor paints a filled circle of that
 * colour. Any icon is given as a child view in the layout.
 */
package com.gc.materialdesign.views;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

public class ButtonFloat extends RelativeLayout {

    public ButtonFloat(Context context) {
        this(context, null);
    }

    public ButtonFloat(Context context, AttributeSet attrs) {
        super(context, attrs);
        setClickable(true);
    }

    /** Fills the button's circle with {@code color}. */
    @Override
    public void setBackgroundColor(int color) {
        GradientDrawable circle = new GradientDrawable();
        circle.setShape(GradientDrawable.OVAL);
        circle.setColor(color);
        setBackground(circle);
    }
}
