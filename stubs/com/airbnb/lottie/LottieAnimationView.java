/*
 * Stand-in for Lottie's LottieAnimationView, which is not served here (its AAR needs appcompat and
 * its own R): an ImageView whose playAnimation() starts its drawable when that drawable is
 * animatable (for example an animation-list or animated-vector set in the layout) and otherwise
 * just shows the image.
 */
package com.airbnb.lottie;

import android.content.Context;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

public class LottieAnimationView extends ImageView {

    public LottieAnimationView(Context context) {
        super(context);
    }

    public LottieAnimationView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void playAnimation() {
        Drawable drawable = getDrawable();
        if (drawable instanceof Animatable) {
            ((Animatable) drawable).start();
        }
    }
}
