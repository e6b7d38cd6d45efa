package com.linecorp.moments.ui.end;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;

/**
 * The vertical layout manager of the comment list.
 */
public class LinearLayoutManagerOld extends LinearLayoutManager {

    public LinearLayoutManagerOld(Context context) {
        super(context);
    }
}
