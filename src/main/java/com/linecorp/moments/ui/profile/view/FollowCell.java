/*
 * A list cell that shows one user's round photo, display name and a follow toggle button. The
 * context-only constructor inflates the layout and caches the child views. setData then fills them
 * from a User and decides whether the button shows, and getData and getUserId read that same
 * stored user back.
 */
package com.linecorp.moments.ui.profile.view;

import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.linecorp.moments.R;
import com.linecorp.moments.model.User;
import com.linecorp.moments.ui.common.widget.RoundImageView;
import com.linecorp.moments.util.AccountHelper;
import com.linecorp.moments.util.ThumbnailHelper;

public class FollowCell extends RelativeLayout {

    private RoundImageView fPhoto;
    private TextView fNickname;
    private TextView fRequestBtn;

    private User fData;

    public FollowCell(Context context) {
        super(context);

        // Inflates into this layout itself, so setView can find the children right after.
        inflate(context, R.layout.follow_cell, FollowCell.this);

        setView();
    }

    public FollowCell(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    private void setView() {

        fPhoto = (RoundImageView) findViewById(R.id.photo);
        fNickname = (TextView) findViewById(R.id.nickname);
        fRequestBtn = (TextView) findViewById(R.id.request_btn);
    }


    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        // Passes the width spec for both dimensions, so height is measured under the same
        // constraint as width.
        super.onMeasure(widthMeasureSpec, widthMeasureSpec);

    }

    public User getData() {
        return fData;
    }

    public void setData(User data) {

        fData = data;

        // A null user is still stored, but the views keep whatever they showed before.
        if (data != null) {

            ThumbnailHelper.showUserThumbnail(data, fPhoto);

            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
                fPhoto.setTransitionName(String.valueOf(fData.getUserId()));
            }

            fNickname.setText(data.getDisplayName());
            // Selected means already following; only a value of exactly 1 counts, and null or any
            // other number shows the follow label.
            fRequestBtn.setSelected(data.getAlreadyFollowing() != null && data.getAlreadyFollowing().intValue() == 1);
            fRequestBtn.setText(getFollowButtonText(fRequestBtn.isSelected()));
            // Uses INVISIBLE rather than GONE for the signed-in user's own row, so the cell keeps
            // its layout.
            if (AccountHelper.isLogin() && data.getUserId().equals(AccountHelper.getCurrentUser().getUserId())) {
                fRequestBtn.setVisibility(View.INVISIBLE);
            } else {
                fRequestBtn.setVisibility(View.VISIBLE);
            }

        }
    }

    /**
     * Needs a non-null user from setData and returns the id as text.
     */
    public String getUserId() {
        return fData.getUserId().toString();
    }

    private String getFollowButtonText(boolean flag) {
        return getResources().getString(flag ? R.string.tab_following : R.string.tab_follow);
    }
}
