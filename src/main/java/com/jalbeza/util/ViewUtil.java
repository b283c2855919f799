package com.jalbeza.util;

import android.content.Context;
import android.os.Build;
import android.util.TypedValue;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;

public class ViewUtil {


    public static int getThemeBackgroundColor(Context context) {
        TypedValue backgroundTypedValue = new TypedValue();
        context.getTheme().resolveAttribute(android.R.attr.windowBackground, backgroundTypedValue, true);
        // From Q on isColorType does the color range check that older versions do by hand.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // windowBackground is a color
            if (backgroundTypedValue.isColorType()) {
                return backgroundTypedValue.data;
            } else if (backgroundTypedValue.resourceId != 0) {
                // windowBackground is not a color, probably a drawable
                context.getResources().getDrawable(
                        backgroundTypedValue.resourceId, context.getTheme()
                );
            }
        } else {
            // Check if the windowBackground is a color
            if (backgroundTypedValue.type >= TypedValue.TYPE_FIRST_COLOR_INT
                    && backgroundTypedValue.type <= TypedValue.TYPE_LAST_COLOR_INT) {
                return backgroundTypedValue.data;
            } else if (backgroundTypedValue.resourceId != 0) {
                // windowBackground is not a color, probably a drawable
                context.getResources().getDrawable(backgroundTypedValue.resourceId);

            }
        }
        // Returns 0 when windowBackground is not a color (a drawable or none); the drawable found
        // above is not used.
        return 0;
    }

    public static void slideInOrOut(View v,int visibility) {

        // Returns early when showing an already visible view, or hiding a view that is not VISIBLE
        // (already GONE or INVISIBLE), so no animation runs twice.
        if(visibility == View.VISIBLE && v.getVisibility() == visibility) return;
        else if(visibility == View.GONE && v.getVisibility() != View.VISIBLE) return;

        // Disabled before the slide so a view on its way out takes no more input.
        if(visibility == View.GONE)
            v.setEnabled(false);

        // slide in from the right edge, slide out to the left
        float startValue, endValue;
        // Uses the current width; a view never laid out has width 0, so it appears with no visible
        // slide.
        startValue = visibility == View.VISIBLE ? v.getWidth() : 0;
        endValue = visibility == View.VISIBLE ? 0 : -1*v.getWidth();

        Animation animation = new TranslateAnimation(startValue, endValue, 0, 0);
        animation.setDuration(500);

        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // Enabling is deferred until the slide finishes, so the view takes no input
                // mid-animation.
                if (visibility == View.VISIBLE) {
                    // enabled once shown
                    v.setEnabled(true);
                } else {
                    v.setVisibility(View.GONE);
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }

        });

        v.startAnimation(animation);
        // Made visible after startAnimation so its first drawn frame is already offset at the
        // right edge.
        if(visibility == View.VISIBLE)
            v.setVisibility(View.VISIBLE);
    }
}
