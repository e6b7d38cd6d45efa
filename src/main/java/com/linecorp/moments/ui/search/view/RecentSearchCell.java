/*
 * A row that shows one recent search string and returns it through getText.
 */
package com.linecorp.moments.ui.search.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.linecorp.moments.R;
import com.linecorp.moments.ui.common.widget.SpriteImageView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;

public class RecentSearchCell extends RelativeLayout {
    private DisplayImageOptions fConfig;
    private int data;
    private SpriteImageView fImageView;
    private ImageView fUserImage;
    private View fProfileImage;
    boolean started = false;
    private int testFrame = 20;
    private TextView fText;


    /**
     * Only this constructor inflates the layout and finds fText.
     */
    public RecentSearchCell(Context context) {
        super(context);
        inflate(context, R.layout.recent_search_cell, this);
        fText = (TextView) findViewById(R.id.text);
    }

    /**
     * This constructor inflates nothing, so fText stays null; setData and getText depend on the
     * context-only constructor.
     */
    public RecentSearchCell(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setData(String text) {
        fText.setText(text);
    }

    public String getText() {
        // Reads back the text that setData last put in the label.
        return fText.getText().toString();
    }

}
