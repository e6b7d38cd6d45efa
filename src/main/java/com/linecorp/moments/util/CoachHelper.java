/*
 * Builds a looping coach animation that alternates two hand animations, tap then tap-and-hold,
 * each played from animated PNG frames. One ValueAnimator runs from 0 to the sum of both
 * durations. In the first part the tap animation plays while the hold pair fades down, and in the
 * second part the roles swap. The animator is returned unstarted, so the caller starts and cancels
 * it.
 */
package com.linecorp.moments.util;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;

import com.linecorp.moments.R;

import net.dalraria.japng.util.FrameSelector;
import net.dalraria.japng.util.PngHelper;

public class CoachHelper {

    public static Animator recording(Context context, View contextView) {
        BitmapDrawable drawable = (BitmapDrawable) context.getResources().getDrawable(R.drawable.sample_loading);
        int targetDensity = drawable.getBitmap().getDensity();
        ImageView imgTap = (ImageView) contextView.findViewById(R.id.coachTap);
        View txtTap = contextView.findViewById(R.id.coachTapText);
        final ImageView imgTapAndHold = (ImageView) contextView.findViewById(R.id.coachTapAndHold);
        final View txtTapAndHold = contextView.findViewById(R.id.coachTapHoldText);
        final FrameSelector tapSelector = PngHelper.getFrameSelector(context, "apng/E_02_hand_tab.png");
        final FrameSelector tapHoldSelector = PngHelper.getFrameSelector(context, "apng/E_02_hand_press.png");

        // Both images show their first frame until the animator's first update.
        imgTap.setImageBitmap(tapSelector.getBitmap(0));
        imgTapAndHold.setImageBitmap(tapHoldSelector.getBitmap(0));

        // One cycle covers both animations back to back, e.g. 800 ms of tap and 1200 ms of hold
        // give a 2000 ms loop.
        final int DURATION = tapSelector.getDuration() + tapHoldSelector.getDuration();

        ValueAnimator valueAnimator = ValueAnimator.ofInt(0, DURATION);
        // Linear timing keeps the animated value equal to elapsed milliseconds, which the frame
        // lookup by time relies on.
        valueAnimator.setInterpolator(new LinearInterpolator());
        valueAnimator.setDuration(DURATION);
        valueAnimator.setRepeatCount(ValueAnimator.INFINITE);
        valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                int time = (int) animation.getAnimatedValue();

                if (time < tapSelector.getDuration()) {
                    // The idle hold image rests on its last frame.
                    imgTapAndHold.setImageBitmap(tapHoldSelector.getBitmap(tapHoldSelector.getNumFrames()-1));
                    // Cross-fade over the first 210 ms: the fading pair drops from 1 to 0.3 and
                    // the other rises from 0.3 to 1; at 150 ms they are 0.5 and 0.8.
                    float alpha = 1 - Math.min(0.7f, time / 300f);
                    txtTapAndHold.setAlpha(alpha);
                    imgTapAndHold.setAlpha(alpha);
                    alpha = Math.min(1, time / 300f + 0.3f);
                    txtTap.setAlpha(alpha);
                    imgTap.setAlpha(alpha);
                    imgTap.setImageBitmap(tapSelector.getBitmap(tapSelector.getFrameIndexByTime(time)));
                } else {
                    imgTap.setImageBitmap(tapSelector.getBitmap(tapSelector.getNumFrames()-1));
                    // Time is made relative to the start of the hold phase so the same fade and
                    // frame lookup apply.
                    time = time - tapSelector.getDuration();
                    float alpha = 1 - Math.min(0.7f, time / 300f);
                    txtTap.setAlpha(alpha);
                    imgTap.setAlpha(alpha);
                    alpha = Math.min(1, time / 300f + 0.3f);
                    txtTapAndHold.setAlpha(alpha);
                    imgTapAndHold.setAlpha(alpha);
                    imgTapAndHold.setImageBitmap(tapHoldSelector.getBitmap(tapHoldSelector.getFrameIndexByTime(time)));
                }
            }
        });

        return valueAnimator;
    }
}
