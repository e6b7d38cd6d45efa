// Stand-in for the LINE Notice SDK (jp.naver.common.android.notice.notification.NoticeNotificationActivity), the maker's own SDK:
// the screen a notice pops up in. It shows the notices LineNotice found one after another, each with a Close button
// (id notice_close); when the last is closed and the screen has gone, it tells LineNotice.
package jp.naver.common.android.notice.notification;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

import jp.naver.common.android.notice.LineNotice;

public class NoticeNotificationActivity extends Activity {

    public static final String EXTRA_TITLES = "titles";
    public static final String EXTRA_BODIES = "bodies";
    public static final String EXTRA_FORCED = "forced";

    private ArrayList<String> fTitles;
    private ArrayList<String> fBodies;
    private int fIndex;
    private TextView fTitle;
    private TextView fBody;
    private boolean fClosed;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        fTitles = getIntent().getStringArrayListExtra(EXTRA_TITLES);
        fBodies = getIntent().getStringArrayListExtra(EXTRA_BODIES);
        if (fTitles == null || fTitles.isEmpty()) {
            finish();
            return;
        }
        LinearLayout panel = new LinearLayout(this);
        panel.setOrientation(LinearLayout.VERTICAL);
        panel.setBackgroundColor(Color.WHITE);
        int pad = (int) (20 * getResources().getDisplayMetrics().density);
        panel.setPadding(pad, pad, pad, pad);
        fTitle = new TextView(this);
        fTitle.setTextColor(Color.BLACK);
        fTitle.setTextSize(20);
        fTitle.setTypeface(Typeface.DEFAULT_BOLD);
        panel.addView(fTitle);
        fBody = new TextView(this);
        fBody.setTextColor(Color.DKGRAY);
        fBody.setTextSize(16);
        fBody.setPadding(0, pad / 2, 0, pad);
        panel.addView(fBody);
        Button close = new Button(this);
        close.setText("Close");
        int id = getResources().getIdentifier("notice_close", "id", getPackageName());
        close.setId(id != 0 ? id : View.generateViewId());
        close.setOnClickListener(v -> next());
        panel.addView(close);

        LinearLayout root = new LinearLayout(this);
        root.setGravity(Gravity.CENTER);
        root.setBackgroundColor(0x99000000);
        root.setPadding(pad, pad, pad, pad);
        root.addView(panel, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));
        setContentView(root);
        showNotice();
    }

    private void showNotice() {
        fTitle.setText(fTitles.get(fIndex));
        fBody.setText(fBodies.get(fIndex));
    }

    private void next() {
        if (++fIndex < fTitles.size()) {
            showNotice();
        } else {
            fClosed = true;
            finish();
        }
    }

    /** Back closes the notice shown, as Close does. */
    @Override
    public void onBackPressed() {
        next();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (fClosed) {
            LineNotice.onNoticesClosed(getIntent().getBooleanExtra(EXTRA_FORCED, false));
        }
    }
}
