/*
 * Swaps an ImageButton between the play and pause images, and can rotate it endlessly around its
 * centre until stopSpin clears the animation. It starts on the play image, and the spin does not
 * depend on which image is showing.
 */
package com.jalbeza.audio;

import android.content.Context;
import android.util.AttributeSet;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.ImageButton;

import com.jalbeza.bible.R;

/**
 * The audio panel's play button: the play or the pause control, spinning while audio loads.
 */
public class AudioButton extends ImageButton {

    public AudioButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        showPlay();
    }

    public void showPlay() {
        setImageResource(R.drawable.widget_play);
    }

    public void showPause() {
        setImageResource(R.drawable.widget_pause);
    }

    public void startSpin() {
        // The pivot is half the view's own width and height, so the icon turns in place, once per
        // second without end.
        RotateAnimation animation = new RotateAnimation(0, 360, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        animation.setDuration(1000);
        animation.setRepeatCount(Animation.INFINITE);
        startAnimation(animation);
    }

    public void stopSpin() {
        clearAnimation();
    }
}
