/*
 * A search result row for a tag. It shows the name formatted by StringHelper and, if the layout
 * has a second text view, the post count as a plural string, and getData returns the bound Tag.
 */
package com.linecorp.moments.ui.search.view;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.linecorp.moments.R;
import com.linecorp.moments.model.Tag;
import com.linecorp.moments.ui.common.widget.SpriteImageView;
import com.linecorp.moments.util.StringHelper;

public class TagCell extends SearchCell {
    private Tag fTag;
    private int data;
    private SpriteImageView fImageView;
    private View fProfileImage;
    boolean started = false;
    private int testFrame = 20;
    private TextView fText;
    private TextView fCountText;

    public TagCell(Context context) {
        super(context);
        inflate(context, R.layout.search_tag_cell, this);
        fText = (TextView) findViewById(R.id.text);

        fCountText = (TextView) findViewById(R.id.text_02);
    }

    @Override
    public void setData(Object data) {
        // Data of any other type leaves the row unchanged.
        if (data instanceof  Tag) {
            fTag = (Tag) data;
            fText.setText(StringHelper.getTagString(fTag.name));
            if (fCountText != null) {
                // fTag.count picks the plural form, e.g. 1 selects the singular, while
                // getFormattedCount supplies the number shown.
                fCountText.setText(getResources().getQuantityString(R.plurals.spost_cnt_plural, fTag.count, StringHelper.getFormattedCount(fTag.count)));
            }
        }
    }

    @Override
    public Object getData() {
        return fTag;
    }
}
