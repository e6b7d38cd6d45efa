/*
 * Cell that inflates a layout holding an AVFPlayer and hands the player out through getPlayer. It
 * calls the player's fit after each global layout pass of the view tree.
 */
package com.linecorp.moments.ui.recording.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.RelativeLayout;

import com.elvivan.avf.AVFPlayer;
import com.linecorp.moments.R;

public class PreviewCellView extends RelativeLayout implements ViewTreeObserver.OnGlobalLayoutListener{
    private final AVFPlayer fPlayer;
    public PreviewCellView(Context context, AttributeSet attrs) {
        super(context, attrs);
        View.inflate(context, R.layout.preview_list_cell_video, this);
        fPlayer = (AVFPlayer) findViewById(R.id.player);
        // Registered in the constructor, so the listener runs on the first layout and every later
        // one, and fit follows each size change.
        getViewTreeObserver().addOnGlobalLayoutListener(this);
    }

    public AVFPlayer getPlayer() {
        return fPlayer;
    }

    @Override
    public void onGlobalLayout() {
        fPlayer.fit();
    }
}
