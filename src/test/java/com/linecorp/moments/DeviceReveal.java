package com.linecorp.moments;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.view.View;
import android.view.ViewAnimationUtils;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stands in for the device's render thread running a circular reveal (Robolectric's native graphics have no render
 * thread, so the platform's reveal never runs nor ends): the reveal is an animator of the radius that runs its
 * duration on the app's frames and ends, calling its listeners as on a device. The clip itself is not drawn.
 */
@Implements(ViewAnimationUtils.class)
public class DeviceReveal {

    @Implementation
    protected static Animator createCircularReveal(View view, int centerX, int centerY, float startRadius,
            float endRadius) {
        return ValueAnimator.ofFloat(startRadius, endRadius);
    }
}
