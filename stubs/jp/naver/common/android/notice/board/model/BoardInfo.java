// Stand-in for the LINE Notice SDK (jp.naver.common.android.notice.board.model.BoardInfo), the maker's own SDK.
package jp.naver.common.android.notice.board.model;

public class BoardInfo {
    public String category;
    public String headerTitle;
    public int listSize;

    public BoardInfo() {
    }
}
