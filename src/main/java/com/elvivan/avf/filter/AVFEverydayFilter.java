/*
 * Chains two stages in order: desaturation to 0.5125, then the colour table from
 * "filter/everyday.tbl". The table sees the already-desaturated colours.
 */
package com.elvivan.avf.filter;

import jp.co.cyberagent.android.gpuimage.GPUImageFilterGroup;
import jp.co.cyberagent.android.gpuimage.GPUImageSaturationFilter;

public class AVFEverydayFilter extends GPUImageFilterGroup {

    public AVFEverydayFilter() {
        addFilter(new GPUImageSaturationFilter(0.5125f));
        addFilter(new AVFColorTableFilter("filter/everyday.tbl"));
    }
}
