/*
 * Holds one unchecked total count as a primitive int, so it reads 0 until set.
 */
package com.linecorp.moments.model;

public class NotiInfo {
    private int fUnCheckedTotalCount;

    public int getUnCheckedTotalCount() {
        return fUnCheckedTotalCount;
    }

    public void setUnCheckedTotalCount(int unCheckedTotalCount) {
        this.fUnCheckedTotalCount = unCheckedTotalCount;
    }
}
