// Stand-in for the LINE Notice SDK (jp.naver.common.android.notice.board.NoticeBoardActivity), the maker's own SDK: the notice
// board screen, set in the config but never opened by the app (its notice board is the web page at LAN_NOTICE_URL).
package jp.naver.common.android.notice.board;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

public class NoticeBoardActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView empty = new TextView(this);
        empty.setText("No notices");
        setContentView(empty);
    }
}
