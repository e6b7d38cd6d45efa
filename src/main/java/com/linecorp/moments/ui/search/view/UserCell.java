/*
 * A search result row for a user. It shows the display name, the id with an @ prefix and a round
 * thumbnail loaded by ThumbnailHelper, and getData returns the bound User.
 */
package com.linecorp.moments.ui.search.view;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.linecorp.moments.R;
import com.linecorp.moments.model.User;
import com.linecorp.moments.ui.common.widget.RoundImageView;
import com.linecorp.moments.ui.common.widget.SpriteImageView;
import com.linecorp.moments.util.ThumbnailHelper;
import com.nostra13.universalimageloader.core.DisplayImageOptions;

public class UserCell extends SearchCell {
    private User fUser;
    private DisplayImageOptions fConfig;
    private int data;
    private SpriteImageView fImageView;
    private RoundImageView fUserImage;
    private View fProfileImage;
    boolean started = false;
    private int testFrame = 20;
    private TextView fText;
    private TextView fIdText;

    public UserCell(Context context) {
        super(context);
        inflate(context, R.layout.search_user_cell, this);

        fText = (TextView) findViewById(R.id.text);
        fIdText = (TextView) findViewById(R.id.text_02);
        fUserImage = (RoundImageView) findViewById(R.id.user_image);
    }

    @Override
    public void setData(Object data) {
        // Data of any other type is ignored, which leaves the previous user shown.
        if (data instanceof User) {
            fUser = (User) data;
            fText.setText(fUser.getDisplayName());
            if (fIdText != null) {
                // E.g. an id of abc is shown as @abc; the null check lets layouts without this
                // view work.
                fIdText.setText("@" + fUser.getId());
            }
            // Requested again on every bind with the current user's URL.
            ThumbnailHelper.showUserThumbnail(fUser.getImageUrl(), fUserImage);
        }
    }

    @Override
    public Object getData() {
        return fUser;
    }
}
