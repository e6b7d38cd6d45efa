/*
 * One page of feed Features filled by Gson from the feeds, totalCount, hotTime, baseTime and seed
 * keys. Each optional value counts as present only past a sentinel. Total count must be above -1,
 * and hot time, base time and seed must be above zero. A reply that omits a key leaves its field
 * at that sentinel, so the matching has check reports false.
 */
package com.linecorp.moments.api.model.page;

import com.google.gson.annotations.SerializedName;
import com.linecorp.moments.ui.common.adapter.PageResult;
import com.naver.maroon.feature.Feature;

import java.util.List;

public class FeaturePage implements PageResult<Feature> {

    @SerializedName("feeds")
    private List<Feature> fFeatures;

    /**
     * Starts at -1 so a reply without totalCount reads as no hint, while an explicit 0 counts as a
     * real hint.
     */
    @SerializedName("totalCount")
    private long fTotalCountHint = -1;

    @SerializedName("hotTime")
    private long fHotTime;

    @SerializedName("baseTime")
    private long fBaseTime;

    @SerializedName("seed")
    private int fSeed;

    @Override
    public List<Feature> getItems() {
        return fFeatures;
    }

    public void setItems(List<Feature> features) {
        this.fFeatures = features;
    }

    @Override
    public long getTotalCountHint() {
        return fTotalCountHint;
    }

    @Override
    public boolean hasTotalCountHint() {
        return fTotalCountHint > -1;
    }

    /**
     * A hotTime of 0 or below counts as absent; for example, a reply without hotTime leaves 0 here
     * and this returns false.
     */
    @Override
    public boolean hasHotTime() {
        return fHotTime > 0L;
    }

    @Override
    public boolean hasBaseTime() {
        return fBaseTime > 0L;
    }

    @Override
    public boolean hasSeed() {
        return fSeed > 0;
    }

    @Override
    public int getSeed() {
        return fSeed;
    }

    @Override
    public long getBaseTime() {
        return fBaseTime;
    }

    @Override
    public long getHotTime() {
        return fHotTime;
    }

}
