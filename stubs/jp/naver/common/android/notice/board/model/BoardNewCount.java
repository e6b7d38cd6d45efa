// Stand-in for the LINE Notice SDK (jp.naver.common.android.notice.board.model.BoardNewCount), the maker's own SDK.
package jp.naver.common.android.notice.board.model;

public class BoardNewCount {

    private final int fNewCount;

    public BoardNewCount(int newCount) {
        fNewCount = newCount;
    }

    public int getNewCount() {
        return fNewCount;
    }
}
