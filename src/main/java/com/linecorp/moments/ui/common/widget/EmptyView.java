/*
 * A LinearLayout that inflates the empty_view layout into itself and sets its text from the first
 * EmptyView styleable attribute when the XML supplies one.
 */
package com.linecorp.moments.ui.common.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.linecorp.moments.R;

public class EmptyView extends LinearLayout {
    private TextView emptyText;

    public EmptyView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs);
    }

    private void init(AttributeSet attrs) {
        inflate(getContext(), R.layout.empty_view, this);
        emptyText = (TextView) findViewById(R.id.empty_txt);

        setAttribute(attrs);
    }

    private void setAttribute(AttributeSet attrs) {
        if (attrs != null) {
            TypedArray ta = getContext()
                    .obtainStyledAttributes(attrs, R.styleable.EmptyView);

            if (ta != null) {
                // Index 0 is the first attribute declared in R.styleable.EmptyView; without it,
                // the text from the inflated layout stays.
                if (ta.hasValue(0)) {
                    emptyText.setText(ta.getString(0));
                }

                // The TypedArray is recycled whether or not a value was found.
                ta.recycle();
            }
        }
    }
}
