/*
 * Animates a TextView from one date to another over 1200 ms with a decelerating curve, printing
 * year, zero-padded month and zero-padded day separated by spaces. Year, month and day are taken
 * from the default Calendar and interpolated separately, each truncated to an int on every frame.
 */
package com.linecorp.moments.ui.profile;

import android.animation.ValueAnimator;
import android.view.animation.DecelerateInterpolator;
import android.widget.TextView;

import java.util.Calendar;

public class ProfileHelper {

    public static void changeTime(final TextView tv, long from, long to) {

        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(from);
        final int year1 = cal.get(Calendar.YEAR);
        final int month1 = cal.get(Calendar.MONTH) + 1;
        final int date1 = cal.get(Calendar.DATE);
        cal.setTimeInMillis(to);
        final int year2 = cal.get(Calendar.YEAR);
        final int month2 = cal.get(Calendar.MONTH) + 1;
        final int date2 = cal.get(Calendar.DATE);
        // The differences are per field, not a true date span, so intermediate frames need not be
        // real dates. From 2015-12-30 to 2016-01-02, dy = 1, dm = -11 and dd = -28; at v = 0.5
        // that gives 2015, (int) 6.5 = 6 and 30 - 14 = 16, so the text reads "2015 06 16".
        final int dy = year2 - year1;
        final int dm = month2 - month1;
        final int dd = date2 - date1;
        // One buffer is reused across frames and cleared with setLength(0) before each text is
        // built.
        final StringBuffer sb = new StringBuffer();

        ValueAnimator va = ValueAnimator.ofFloat(0, 1);
        va.setDuration(1200);
        va.setInterpolator(new DecelerateInterpolator(1.2F));
        va.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float v = (float) animation.getAnimatedValue();
                // At v = 1 each field lands exactly on the target value, so the last frame shows
                // the "to" date.
                int y = (int) (year1 + dy * v);
                int m = (int) (month1 + dm * v);
                int d = (int) (date1 + dd * v);

                sb.setLength(0);
                sb.append(y);
                sb.append(" ");
                if (m < 10) {
                    sb.append("0");
                }
                sb.append(m);
                sb.append(" ");
                if (d < 10) {
                    sb.append("0");
                }
                sb.append(d);
                tv.setText(sb.toString());
            }
        });

        va.start();
    }
}
