/*
 * Renders one notification row. setData picks the background, elapsed time, thumbnail and message
 * from a Notification, then splits the message into explicit lines so that a display name can be
 * bolded by character index. The constructor inflates the layout, looks up the child views and
 * then attaches click handlers, in that order, because the handlers use the looked-up views. Taps
 * on the row and on the profile image go to a Listener set through setListener, along with the
 * Notification kept from the last setData call.
 */
package com.linecorp.moments.ui.notification.view;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.support.v4.content.ContextCompat;
import android.text.SpannableString;
import android.text.style.StyleSpan;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.linecorp.moments.R;
import com.linecorp.moments.model.Notification;
import com.linecorp.moments.model.User;
import com.linecorp.moments.ui.common.widget.RoundImageView;
import com.linecorp.moments.util.AnalyticsTrackers;
import com.linecorp.moments.util.StringHelper;
import com.linecorp.moments.util.ThumbnailHelper;
import com.linecorp.moments.util.UIHelper;

import jp.naver.common.android.notice.commons.StringUtils;

public class NotificationCellView extends RelativeLayout {

    /**
     * Receives row and profile-image taps; it must be set through setListener before any tap
     * reaches this view.
     */
    private Listener fListener;
    private RoundImageView fProfileImage;
    private TextView fMessage;
    private TextView fTime;
    private ImageView fFeedImage;

    /**
     * Last non-null notification passed to setData; it is null until then, and both click handlers
     * ignore taps while it is null.
     */
    private Notification fData;

    public NotificationCellView(Context context) {
        super(context);
        inflate(context, R.layout.notification_cell, this);
        setView();
        setEvent();
    }

    private void setView() {
        fProfileImage = (RoundImageView) findViewById(R.id.profile_image);
        fMessage = (TextView) findViewById(R.id.message);
        fTime = (TextView) findViewById(R.id.time);
        fFeedImage = (ImageView) findViewById(R.id.feed_image);
    }

    /**
     * Exposes the feed thumbnail view, which setData hides when the notification has no feed hash.
     */
    public ImageView getImageView() {
        return fFeedImage;
    }

    private void setEvent() {
        setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                AnalyticsTrackers.getInstance().trackEvent(R.array.event_notifications_tap_noti_list);
                if (fData != null) {
                    fListener.onClickCell(fData);
                }
            }
        });

        fProfileImage.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                AnalyticsTrackers.getInstance().trackEvent(R.array.event_notifications_tap_profile_image);
                if (fData != null) {
                    Notification.Keycode keycode = fData.getType().getKeycodeEnum();
                    // A tap on the profile image of a deleted-video report is ignored, since that
                    // row shows the exclamation icon rather than a user's picture.
                    if (keycode != Notification.Keycode.rpt_videodel_msg) {
                        fListener.onClickProfileImage(fData.getOtherUser(), v);
                    }
                }
            }
        });
    }

    /**
     * Rewrites the text as explicit lines joined by newlines, each as long as Paint.breakText fits
     * into the view's max width; setData sets that max width before every call. The paint measures
     * at one unit above the message's text size and is restored afterwards, so each chunk is
     * chosen with slightly wider glyphs than are drawn. The cast needs the current text to be a
     * String, and empty text gives empty output.
     */
    private void applyNewLineCharacter(TextView textView) {
        float textSize = fMessage.getTextSize();
        Paint paint = textView.getPaint();
        paint.setTextSize(textSize + 1);

        String text = (String) textView.getText();
        int availTextWidth = textView.getMaxWidth();

        boolean isFirst = true;
        String modifyText = "";
        int end;
        while (true) {
            // breakText returns how many leading characters fit, and zero ends the loop; for
            // "abcdef" with room for four characters, the result is "abcd\nef".
            end = paint.breakText(text, true, availTextWidth, null);
            if (end > 0) {
                modifyText = modifyText + (isFirst ? "" : "\n") + text.substring(0, end);
                isFirst = false;
                text = text.substring(end);
            } else {
                break;
            }
        }

        textView.setText(modifyText);
        textView.getPaint().setTextSize(textSize);
    }

    // Maps an index in the unwrapped text to the matching index in the wrapped text.
    private static int toWrappedIndex(String original, CharSequence wrapped, int index) {
        // Walks the wrapped text in step with the original and skips any character that was
        // inserted. For original "ab cd", wrapped "ab \ncd" and index 4, j is 3 after "ab "
        // matches, the newline at 3 is skipped, 'c' matches at 4, and 5 is returned. The wrapped
        // text must hold the original's characters in the same order, or charAt runs past its end.
        int j = 0;
        for (int k = 0; k < index; k++) {
            while (wrapped.charAt(j) != original.charAt(k)) {
                j++;
            }
            j++;
        }
        return j;
    }

    private String getString(String keycode) {
        // Looks up a string resource whose name equals the keycode name; when there is none,
        // getIdentifier returns 0 and getString throws Resources.NotFoundException.
        int stringResId = getResources().getIdentifier(keycode, "string", getContext().getPackageName());
        return getResources().getString(stringResId);
    }

    public void setListener(Listener listener) {
        fListener = listener;
    }

    public interface Listener {
        void onClickCell(Notification data);

        void onClickProfileImage(User user, View sharedImage);
    }

    public Notification getData() {
        return fData;
    }

    /**
     * A null argument is ignored and the row keeps its previous content; when the type has no
     * keycode, only the background and time are updated.
     */
    public void setData(Notification data) {

        if (data != null) {
            fData = data;

            //unread notifications get a highlighted background
            setBackgroundColor(ContextCompat.getColor(getContext(),
                    fData.getChecked() == 1 ? R.color.white : R.color.yellow_02));

            // A checked value of 1 gives a white background and black50 time; any other value
            // gives yellow_02 and blue_03.
            fTime.setText(StringHelper.getElapsedTime(fData.getCreateTime(), getContext()));
            fTime.setTextColor(ContextCompat.getColor(getContext(),
                    fData.getChecked() == 1 ? R.color.black50 : R.color.blue_03));

            Notification.Keycode keycode = data.getType().getKeycodeEnum();

            if (keycode != null) {

                // The message gets 250dp without a thumbnail and 210dp with one, to leave room for
                // the image; this must happen before applyNewLineCharacter, which reads the max
                // width.
                if (StringUtils.isEmpty(fData.getFeedObsHash())) {
                    fFeedImage.setImageDrawable(null);
                    fFeedImage.setVisibility(GONE);
                    fMessage.setMaxWidth(UIHelper.dp2px(250));
                } else {
                    ThumbnailHelper.showContentThumbnail(fData.getFeedObsHash(), fFeedImage);
                    fFeedImage.setVisibility(VISIBLE);
                    fMessage.setMaxWidth(UIHelper.dp2px(210));
                }

                switch (keycode) {
                    case noti_follow_msg:
                    case noti_like_msg:
                    case noti_comm_msg:
                    case noti_clike_msg:

                        // For follow, like, comment and comment-like rows, the resource string is
                        // formatted with the other user's display name, which is then bolded.
                        User user = fData.getOtherUser();
                        ThumbnailHelper.showUserThumbnail(user.getImageUrl(), fProfileImage);
                        String message = String.format(getString(keycode.name()), user.getDisplayName());
                        fMessage.setText(message);
                        applyNewLineCharacter(fMessage);

                        // Span positions come from the unwrapped message: indexOf finds the first
                        // occurrence of the name there, and toWrappedIndex shifts both ends past
                        // the inserted newlines. end is computed first because it needs the
                        // unwrapped start, which the next line overwrites.
                        SpannableString ss = new SpannableString(fMessage.getText());
                        int start = message.indexOf(user.getDisplayName());
                        int end = toWrappedIndex(message, ss, start + user.getDisplayName().length());
                        start = toWrappedIndex(message, ss, start);
                        ss.setSpan(new StyleSpan(Typeface.BOLD), start, end, 0);
                        fMessage.setText(ss);
                        break;
                    case rpt_prodel_msg:
                    case rpt_biodel_msg:
                    case rpt_nmdel_msg:
                    case rpt_videodel_msg:
                        // Report rows show a fixed exclamation icon instead of a user thumbnail,
                        // and their message has no name placeholder.
                        fProfileImage.setImageResource(R.drawable.noti_cell_ic_exclamation);
                        fMessage.setText(getString(keycode.name()));
                        applyNewLineCharacter(fMessage);
                        break;
                    case unformatted:
                        // Unformatted rows show the app logo and use the message text carried in
                        // the notification as is.
                        fProfileImage.setImageResource(R.drawable.noti_cell_ic_logo);
                        fMessage.setText(data.getMessage());
                        applyNewLineCharacter(fMessage);
                        break;
                    default:
                        fMessage.setText(getString(keycode.name()));
                        applyNewLineCharacter(fMessage);
                        break;
                }
            }
        }
    }
}
