/*
 * Shows one comment as a list row and lets the user like or unlike it. The single-argument
 * constructor inflates the layout, finds the child views and wires the click handlers. setData
 * then fills the views from a Comment and can be called again to rebind the row. Tapping the like
 * area checks login and sends a like or dislike request. On success it updates the Comment's count
 * and flag and redraws only if the row still shows that comment. Profile and error taps go to the
 * Listener without a null check, so it has to be set before the user can tap.
 */
package com.linecorp.moments.ui.end.view;

import android.content.Context;
import android.text.util.Linkify;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.linecorp.moments.R;
import com.linecorp.moments.api.ApiHelper;
import com.linecorp.moments.api.ApiListener;
import com.linecorp.moments.api.ApiResultCode;
import com.linecorp.moments.api.model.ApiResponse;
import com.linecorp.moments.model.Comment;
import com.linecorp.moments.model.User;
import com.linecorp.moments.ui.common.widget.RoundImageView;
import com.linecorp.moments.util.AccountHelper;
import com.linecorp.moments.util.AnalyticsTrackers;
import com.linecorp.moments.util.StringHelper;
import com.linecorp.moments.util.ThumbnailHelper;
import com.linecorp.moments.util.UIHelper;
import com.linecorp.moments.util.volley.MyException;
import com.nostra13.universalimageloader.core.DisplayImageOptions;

public class CommentCell extends LinearLayout {
    private TextView fName;
    private TextView fTextView;
    private TextView fLikeCount;
    private TextView fTimeText;
    private RoundImageView fUserImage;
    private Button fLikebutton;
    private Comment fData;
    private Listener fListener;
    /**
     * Last dialog shown for a request-limit error; it is dismissed before any new error is
     * handled.
     */
    private MaterialDialog fDialog;
    private DisplayImageOptions fConfig;

    public void setListener(Listener listener) {
        fListener = listener;
    }

    /**
     * addEvent has to run after these lookups, since it attaches handlers to the views they find.
     */
    public CommentCell(Context context) {
        super(context);
        inflate(context, R.layout.comment_cell, this);
        fName = (TextView) findViewById(R.id.name);
        fTextView = (TextView) findViewById(R.id.text);
        fLikeCount = (TextView) findViewById(R.id.likeCount);
        fLikebutton = (Button) findViewById(R.id.likeButton);
        fTimeText = (TextView) findViewById(R.id.time);
        fUserImage = (RoundImageView) findViewById(R.id.user_image);
        addEvent();
    }

    /**
     * Only calls super: nothing is inflated and every view field stays null.
     */
    public CommentCell(Context context, AttributeSet attrs) {
        super(context, attrs);
    }


    private void addEvent() {
        getErrorView().setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                fListener.onClickError();
            }
        });
        fUserImage.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                fListener.onClickProfile(fData.getAuthor(), v);
            }
        });
        findViewById(R.id.like_wrap).setOnClickListener(new OnClickListener() {
            // Set while a request is in flight so repeated taps send nothing; the flag belongs to
            // this one handler.
            public boolean fLoading;

            @Override
            public void onClick(View v) {
                // Tracked on every tap, before the login check.
                AnalyticsTrackers.getInstance().trackEvent(R.array.event_comment_tap_comment_like);

                if (!AccountHelper.isLogin()) {
                    UIHelper.loginConfirm(getContext());
                } else {
                    // fData is null until setData runs, and taps made while a request is pending
                    // are ignored.
                    if (!fLoading && fData != null) {
                        if (alreadyLike()) {
                            requestDislikeComment();
                        } else {
                            requestLikeComment();
                        }
                    }
                }

            }

            private boolean alreadyLike() {
                return fData.getAlreadyLike() == 1;
            }

            private void requestDislikeComment() {
                fLoading = true;
                // The tapped comment is held in a local so the callback updates that comment even
                // if the row has since been rebound to another one.
                final Comment comment = fData;
                ApiHelper.disLikeComment(getContext(), comment, new ApiListener<ApiResponse>() {
                    @Override
                    public void onSuccess(ApiResponse result) {
                        // Counts change only after the server accepts the request; setData then
                        // redraws the row if it still shows that comment.
                        comment.setLikeCount(comment.getLikeCount() - 1);
                        comment.setAlreadyLike(0);
                        if (fData == comment) {
                            setData(comment);
                        }
                        fLoading = false;
                    }

                    @Override
                    public void onError(Exception e) {
                        showErrorPopup(e);
                        fLoading = false;
                    }
                });
            }

            private void requestLikeComment() {
                // Comments in Error or Waiting status cannot be liked, and the tap is dropped with
                // no feedback; the unlike path has no such check.
                if (fData.getStatus() != Comment.Status.Error && fData.getStatus() != Comment.Status.Waiting) {
                    fLoading = true;
                    final Comment comment = fData;
                    ApiHelper.likeComment(getContext(), comment, new ApiListener<ApiResponse>() {
                        @Override
                        public void onSuccess(ApiResponse result) {
                            comment.setLikeCount(comment.getLikeCount() + 1);
                            comment.setAlreadyLike(1);
                            if (fData == comment) {
                                setData(comment);
                            }
                            fLoading = false;
                        }

                        @Override
                        public void onError(Exception e) {
                            fLoading = false;
                            showErrorPopup(e);
                        }
                    });
                }
            }

            // Only MyException is handled: a request-limit code shows a dialog and a not-found
            // code shows a toast, while other errors show nothing. The previous dialog is
            // dismissed even when nothing new is shown.
            private void showErrorPopup(Exception e) {
                if (fDialog != null) {
                    fDialog.dismiss();
                }
                if (e instanceof MyException) {
                    MyException ex = (MyException) e;
                    if (ex.getResultCode() == ApiResultCode.EXCEED_LIMIT_REQUEST) {
                        fDialog = new MaterialDialog.Builder(getContext())
                                .title(getContext().getString(R.string.like_block_msg1))
                                .content(getContext().getString(R.string.like_block_msg2))
                                .positiveText(R.string.com_ok)
                                .show();
                    } else if (ex.getResultCode() == ApiResultCode.NOT_FOUND) {
                        UIHelper.toast(getContext().getString(R.string.del_comm_msg));
                    }
                }
            }
        });
    }

    public void setData(Comment data) {
        fData = data;
        // The like button is selected only when alreadyLike is exactly 1.
        if (data.getAlreadyLike() == 1) {
            fLikebutton.setSelected(true);
        } else {
            fLikebutton.setSelected(false);
        }
        fTextView.setText(data.getContents());
        // Linkify runs after each setText, turning web addresses in the new text into links.
        Linkify.addLinks(fTextView, Linkify.WEB_URLS);
        fLikeCount.setText("" + data.getLikeCount());
        fName.setText(data.getAuthor().getDisplayName());
        String t = StringHelper.getElapsedTime(data.getCreateTime(), getContext());
        fTimeText.setText(t);

        // The avatar's tag keeps the last requested image URL, so rebinding the same author, as
        // after a like, does not reload the thumbnail.
        if (fUserImage.getTag() == null || !fUserImage.getTag().equals(data.getAuthor().getImageUrl())) {
            fUserImage.setTag(data.getAuthor().getImageUrl());
            ThumbnailHelper.showUserThumbnail(data.getAuthor().getImageUrl(), fUserImage);
        }

        // An Error comment shows the error button in place of the like area.
        if (fData.getStatus() == Comment.Status.Error) {
            getLike().setVisibility(GONE);
            getErrorView().setVisibility(VISIBLE);
        } else {
            getLike().setVisibility(VISIBLE);
            getErrorView().setVisibility(GONE);
        }
    }

    public Comment getData() {
        return fData;
    }

    /**
     * Both views are looked up on each call rather than cached.
     */
    public View getLike() {
        return findViewById(R.id.like_wrap);
    }

    public View getErrorView() {
        return findViewById(R.id.error_button);
    }

    public interface Listener {
        void onClickProfile(User user, View sender);

        void onClickError();
    }
}
