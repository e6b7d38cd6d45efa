/*
 * Holds an availability flag and a remaining time as boxed Boolean and Long, so each may be null
 * when absent and callers must check before unboxing.
 */
package com.linecorp.moments.model;

public class BlockInfo {
    private Boolean fAvailable;
    private Long fRemainTime;

    public Boolean getAvailable() {
        return fAvailable;
    }

    public void setAvailable(Boolean available) {
        this.fAvailable = available;
    }

    public Long getRemainTime() {
        return fRemainTime;
    }

    public void setRemainTime(Long remainTime) {
        this.fRemainTime = remainTime;
    }
}
