/*
 * Base row for search results. Subclasses override setData to bind a model type they accept and
 * getData to return it; this base binds nothing and returns null.
 */
package com.linecorp.moments.ui.search.view;

import android.content.Context;
import android.widget.RelativeLayout;

public class SearchCell extends RelativeLayout {

    public SearchCell(Context context) {
        super(context);
    }

    public void setData(Object data) {
    }

    public Object getData(){
        return null;
    }
}
