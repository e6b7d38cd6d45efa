/*
 * Shows and edits the comment list of one feed. createInstance captures the feed, its starting
 * comment count and a blurred snapshot; onCreateView builds a Holder and binds the long-lived
 * paging adapter, whose pages come from ApiHelper.getComment. Sending, deleting and reporting each
 * go through ApiHelper with callbacks that change the Comment's status, redraw through the adapter
 * and adjust fCommentCount before posting it. The fragment is on EventBus from onCreate to
 * onDestroy, so it hears LoginEvent even while its view is gone.
 */
package com.linecorp.moments.ui.end;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.elvivan.avf.AsyncListener;
import com.linecorp.moments.R;
import com.linecorp.moments.api.ApiHelper;
import com.linecorp.moments.api.ApiListener;
import com.linecorp.moments.api.ApiResultCode;
import com.linecorp.moments.api.model.AddCommentsResponse;
import com.linecorp.moments.api.model.ApiResponse;
import com.linecorp.moments.api.model.CommentsResponse;
import com.linecorp.moments.model.AddComment;
import com.linecorp.moments.model.Comment;
import com.linecorp.moments.model.User;
import com.linecorp.moments.ui.BaseNestedFragment;
import com.linecorp.moments.ui.MainActivity;
import com.linecorp.moments.ui.common.CommonSlideDialog;
import com.linecorp.moments.ui.common.ReportDialog;
import com.linecorp.moments.ui.common.adapter.Page;
import com.linecorp.moments.ui.common.adapter.PageResult;
import com.linecorp.moments.ui.common.adapter.RecyclerPagingAdapter;
import com.linecorp.moments.ui.common.event.CommentEvent;
import com.linecorp.moments.ui.common.event.LoginEvent;
import com.linecorp.moments.ui.common.widget.RoundImageView;
import com.linecorp.moments.ui.end.view.CommentCell;
import com.linecorp.moments.ui.profile.UserProfileFragment;
import com.linecorp.moments.util.AccountHelper;
import com.linecorp.moments.util.UIHelper;
import com.linecorp.moments.util.volley.MyException;
import com.naver.maroon.feature.Feature;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

/**
 * The comments of one feed, newest first, over a blurred snapshot of the screen it was opened
 * from. Comments written here are shown at the top at once, as Waiting, until the server takes
 * them; a failed one shows the cell's retry button. A long press offers delete for one's own
 * comment and report for anyone else's. Every change of the count is posted as a CommentEvent.
 */
public class CommentFragment extends BaseNestedFragment {

    /**
     * Passed to RecyclerPagingAdapter as the number of comments asked for per page.
     */
    private static final int PAGE_SIZE = 50;

    /**
     * The feed whose id is the parent id of every comment written here and the key of each
     * CommentEvent.
     */
    private Feature fFeature;
    /**
     * Null when the snapshot failed; both onCreateView and reportComment then leave their
     * background unset.
     */
    private Bitmap fBackgroundBitmap;
    /**
     * True when opened from the full-screen viewer, whose navigation bar stays hidden.
     */
    private boolean fFromEnd;
    /**
     * Starts from the feature's "commentCount" (0 when absent); a post replaces it with the
     * server's count when one comes back, a delete lowers it by one.
     */
    private long fCommentCount;

    /**
     * Created once and kept across view recreation, so loaded pages and comments written here
     * survive a return from a profile.
     */
    private RecyclerPagingAdapter<Comment, CommentCell> fAdapter;
    /**
     * Null between onDestroyView and the next onCreateView; hideKeyboard checks for that.
     */
    private Holder fHolder;

    /**
     * The snapshot of rootView is taken here, before this fragment replaces it.
     */
    public static CommentFragment createInstance(Feature feature, View rootView, boolean fromEnd) {
        CommentFragment f = new CommentFragment();
        f.fFeature = feature;
        f.fFromEnd = fromEnd;
        f.fCommentCount = feature.getLong("commentCount", 0);
        Bitmap snapshot = UIHelper.viewToBitmap(rootView);
        if (snapshot != null) {
            f.fBackgroundBitmap = UIHelper.blur(snapshot, 0.1f, 20);
        }
        return f;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registered here rather than with the view, so a LoginEvent that arrives while a profile
        // covers this fragment still refreshes the list; onDestroy unregisters.
        EventBus.getDefault().register(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        if (fAdapter == null) {
            fAdapter = createAdapter();
        }
        fHolder = new Holder(getContext());
        // The adapter is attached to each new RecyclerView here and detached in onDestroyView, so
        // one adapter serves every view this fragment creates.
        fAdapter.bindView(fHolder.fRv);

        if (fBackgroundBitmap != null) {
            fHolder.fBackground.setImageBitmap(fBackgroundBitmap);
        }
        fHolder.fClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The keyboard is hidden while fHolder still exists, before the back press tears
                // the view down.
                hideKeyboard();
                getActivity().onBackPressed();
            }
        });
        fHolder.fSend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendComment();
            }
        });
        return fHolder;
    }

    /**
     * Over the viewer the navigation bar stays hidden; over a list it shows as usual.
     */
    @Override
    public void setLayout() {
        if (fFromEnd) {
            ((MainActivity) getActivity()).hideGnb();
        } else {
            super.setLayout();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Only the view is let go; the adapter and its items stay for the next onCreateView.
        fAdapter.releaseView();
        fHolder = null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    @Subscribe
    public void onEvent(LoginEvent event) {
        // alreadyLike is per user, so the list is loaded again for the new account.
        if (fAdapter != null) {
            // The adapter is created in the first onCreateView, but the fragment listens from
            // onCreate, so an early event finds it null.
            fAdapter.refresh();
        }
    }

    /**
     * Login gate, then the comment goes at the top of the list as Waiting and is posted.
     * Blank text is ignored.
     */
    private void sendComment() {
        // Without a login the text stays in the box and nothing is added.
        if (!AccountHelper.isLogin()) {
            UIHelper.loginConfirm(getContext());
            return;
        }
        // Trimmed text is what gets sent; input of only spaces trims to empty and is dropped.
        String text = fHolder.fEdit.getText().toString().trim();
        if (text.isEmpty()) {
            return;
        }

        // No id is set, so it stays 0 until the server answers with one.
        Comment comment = new Comment();
        comment.setParentId(fFeature.getId());
        comment.setContents(text);
        comment.setAuthor(AccountHelper.getCurrentUser());
        // The device's time is shown until the server's createTime replaces it.
        comment.setCreateTime(System.currentTimeMillis());
        comment.setStatus(Comment.Status.Waiting);

        // The box is cleared before the post, so a failed comment is sent again from its cell, not
        // from here.
        fHolder.fEdit.setText("");
        hideKeyboard();

        // addFirstItem puts it ahead of the loaded pages; scrolling to 0 brings it into view.
        fAdapter.addFirstItem(comment);
        fAdapter.notifyDataSetChanged();
        fHolder.fRv.scrollToPosition(0);

        postComment(comment);
    }

    /**
     * The cell is redrawn from the comment after either answer. On success the server's id, time
     * and comment count replace the local ones and the count is posted.
     */
    private void postComment(final Comment comment) {
        // Needed for a retry from the Error cell, which must show Waiting again; on the first send
        // the status is already Waiting.
        comment.setStatus(Comment.Status.Waiting);
        fAdapter.updateView();

        ApiHelper.addComment(getContext(), comment, new ApiListener<AddCommentsResponse>() {
            @Override
            public void onSuccess(AddCommentsResponse response) {
                // Without a result the count only goes up by one, e.g. 7 becomes 8; with one the
                // server's count wins, which also counts comments others added meanwhile.
                AddComment result = response.getResult();
                if (result != null) {
                    comment.setId(result.getId());
                    comment.setCreateTime(result.getCreateTime());
                    fCommentCount = result.getCommentCount();
                } else {
                    fCommentCount++;
                }
                comment.setStatus(Comment.Status.Normal);
                fAdapter.updateView();

                // The count is posted only on success.
                EventBus.getDefault().post(new CommentEvent(fFeature.getId(), fCommentCount));
            }

            @Override
            public void onError(Exception e) {
                // Error makes the cell offer retry, whose onClickError calls postComment again
                // with this same object.
                comment.setStatus(Comment.Status.Error);
                fAdapter.updateView();
                // A NOT_FOUND result code toasts R.string.del_video_msg; any other error toasts
                // the exception.
                if (e instanceof MyException && ApiResultCode.NOT_FOUND.equals(((MyException) e).getResultCode())) {
                    UIHelper.toast(UIHelper.CONTEXT.getString(R.string.del_video_msg));
                } else {
                    UIHelper.toast(e);
                }
            }
        });
    }

    private void showMenu(final Comment comment) {
        if (!AccountHelper.isLogin()) {
            UIHelper.loginConfirm(getContext());
            return;
        }
        // A comment still being posted has no id yet.
        if (comment.getStatus() == Comment.Status.Waiting) {
            return;
        }

        // The dialog has a single item, delete when the comment is one's own and report otherwise,
        // so any click runs that one action.
        final boolean mine = isMine(comment);
        CommonSlideDialog dialog = new CommonSlideDialog(getContext(),
                new int[]{mine ? R.string.com_delete : R.string.com_report});
        dialog.setDialogListener(new CommonSlideDialog.CommonSlideDialogListener() {
            @Override
            public void onClick(int which) {
                if (mine) {
                    deleteComment(comment);
                } else {
                    reportComment(comment);
                }
            }
        });
        dialog.show();
    }

    /**
     * Compares user ids with equals; false when there is no current user, no user id or no author.
     */
    private boolean isMine(Comment comment) {
        User me = AccountHelper.getCurrentUser();
        return me != null && me.getUserId() != null && comment.getAuthor() != null
                && me.getUserId().equals(comment.getAuthor().getUserId());
    }

    /**
     * A comment that never reached the server is only taken off the list.
     */
    private void deleteComment(final Comment comment) {
        // Error status is set only on the device, so such a comment is dropped from the list with
        // no server call and no change to the count.
        if (comment.getStatus() == Comment.Status.Error) {
            fAdapter.deleteAddedItem(comment);
            fAdapter.notifyDataSetChanged();
            return;
        }

        ApiHelper.delComment(getContext(), comment, new ApiListener<ApiResponse>() {
            @Override
            public void onSuccess(ApiResponse response) {
                // Math.max keeps the count from going below 0, e.g. 0 stays 0 while 5 becomes 4.
                fCommentCount = Math.max(0, fCommentCount - 1);
                EventBus.getDefault().post(new CommentEvent(fFeature.getId(), fCommentCount));
                // The list is reloaded from the server rather than edited in place.
                fAdapter.refresh();
            }

            @Override
            public void onError(Exception e) {
                // NOT_FOUND means the comment is already gone: a toast, then a reload; the count
                // is left as it was.
                if (e instanceof MyException && ApiResultCode.NOT_FOUND.equals(((MyException) e).getResultCode())) {
                    UIHelper.toast(UIHelper.CONTEXT.getString(R.string.del_comm_msg));
                    fAdapter.refresh();
                } else {
                    UIHelper.toast(e);
                }
            }
        });
    }

    private void reportComment(final Comment comment) {
        ReportDialog reportDialog = new ReportDialog(getContext());
        reportDialog.addEventListener(new ReportDialog.ReportDialogListener() {
            @Override
            public void onClickReport(int reason) {
                // Waiting comments never get here, as showMenu returns for them, so the id sent is
                // the one the server gave.
                ApiHelper.reportComment(comment.getParentId(), comment.getId(), reason, new ApiListener<ApiResponse>() {
                    @Override
                    public void onSuccess(ApiResponse response) {
                        // The answer can come after the fragment has left its activity, so the
                        // alert is shown only while one is attached.
                        if (getActivity() != null) {
                            UIHelper.alert(getActivity(), getString(R.string.rpt_done));
                        }
                    }

                    @Override
                    public void onError(Exception e) {
                        UIHelper.toast(e);
                    }
                });
            }
        });
        if (fBackgroundBitmap != null) {
            reportDialog.setBackImage(fBackgroundBitmap);
        }
        reportDialog.show();
    }

    private void openProfile(final User user, final View sender) {
        final String userId = String.valueOf(user.getUserId());
        UserProfileFragment.newInstance(userId, user.getImageUrl(), userId, new AsyncListener<UserProfileFragment>() {
            @Override
            public void onResult(UserProfileFragment result) {
                // The profile is built asynchronously; if the fragment is no longer added by then,
                // nothing is shown.
                if (result != null && isAdded()) {
                    hideKeyboard();
                    FragmentTransaction ft = getCurrentFragmentManager().beginTransaction();
                    // Shared-element transitions exist only from Lollipop; older devices get a
                    // plain replace.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        // Named after the user id to pair with the profile fragment's shared
                        // element.
                        sender.setTransitionName(userId);
                        UIHelper.setUserProfileFragmentTransition((RoundImageView) sender, ft, result);
                    }
                    // Going back pops this transaction and recreates this fragment's view, which
                    // rebinds the kept adapter.
                    ft.replace(R.id.contents_frame, result);
                    ft.addToBackStack(null);
                    // Allows the commit after the state has been saved, as this callback may
                    // arrive then, instead of throwing.
                    ft.commitAllowingStateLoss();
                }
            }
        });
    }

    private void hideKeyboard() {
        if (fHolder != null) {
            InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(fHolder.fEdit.getWindowToken(), 0);
        }
    }

    private RecyclerPagingAdapter<Comment, CommentCell> createAdapter() {
        return new RecyclerPagingAdapter<Comment, CommentCell>(PAGE_SIZE) {

            @Override
            protected void onRequestPageAsync(Page<Comment> page, final ApiListener<PageResult<Comment>> listener) {
                // Each page is fetched for this feed's id; the page object is passed on as the
                // adapter gave it.
                ApiHelper.getComment(CommentFragment.this.getContext(), fFeature.getId(), page, new ApiListener<CommentsResponse>() {
                    @Override
                    public void onSuccess(CommentsResponse result) {
                        listener.onSuccess(result.getResult());
                    }

                    @Override
                    public void onError(Exception e) {
                        // Errors never reach the page listener, so a failed page is not asked
                        // for again in a loop. A deleted feed says so.
                        if (e instanceof MyException && ApiResultCode.NOT_FOUND.equals(((MyException) e).getResultCode())) {
                            UIHelper.toast(UIHelper.CONTEXT.getString(R.string.del_video_msg));
                        } else {
                            UIHelper.toast(e);
                        }
                    }
                });
            }

            @Override
            protected CommentCell onCreateView() {
                return new CommentCell(CommentFragment.this.getContext());
            }

            // Listeners are set again on each bind, so a recycled cell always acts for the comment
            // it now shows.
            @Override
            protected void onBindData(final CommentCell view, final Comment data, int position) {
                // Undoes the INVISIBLE that onLoadingView may have left on a reused cell.
                view.setVisibility(View.VISIBLE);
                view.setData(data);
                view.setListener(new CommentCell.Listener() {
                    @Override
                    public void onClickProfile(User user, View sender) {
                        openProfile(user, sender);
                    }

                    @Override
                    public void onClickError() {
                        postComment(data);
                    }
                });
                view.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        showMenu(data);
                        // Returning true consumes the long press, so it does not also count as a
                        // click.
                        return true;
                    }
                });
            }

            @Override
            protected void onUpdateView(CommentCell view) {
                // Redraws from the comment the cell already holds; this is how updateView shows a
                // change of status.
                if (view.getData() != null) {
                    view.setData(view.getData());
                }
            }

            @Override
            protected void onLoadingView(CommentCell view) {
                // A row whose page is still loading has nothing to show yet.
                view.setVisibility(View.INVISIBLE);
            }

            // Left empty: the count shown elsewhere comes from fCommentCount, not from the pages.
            @Override
            protected void onTotalCountChange(long totalCount) {
            }
        };
    }

    /**
     * The fragment's root view, inflating the layout into itself and keeping the views that
     * onCreateView wires up.
     */
    public static class Holder extends FrameLayout {
        private ImageView fBackground;
        private View fClose;
        private RecyclerView fRv;
        private EditText fEdit;
        private View fSend;

        public Holder(Context context) {
            super(context);
            View.inflate(context, R.layout.fragment_comment, this);
            fBackground = (ImageView) findViewById(R.id.comment_background);
            fClose = findViewById(R.id.comment_close);
            fRv = (RecyclerView) findViewById(R.id.comment_list);
            // The list gets its layout manager here, before onCreateView binds the adapter to it.
            fRv.setLayoutManager(new LinearLayoutManagerOld(getContext()));
            fEdit = (EditText) findViewById(R.id.comment_edit);
            fSend = findViewById(R.id.comment_send);
        }
    }
}
