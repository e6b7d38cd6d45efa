/*
 * Minimal ViewHolder that only wraps the item view, used by RecyclerPagingAdapter for each row.
 */
package com.linecorp.moments.ui.common.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.View;

public class SimpleViewHolder extends RecyclerView.ViewHolder {

    public SimpleViewHolder(View itemView) {
        super(itemView);

    }
}
