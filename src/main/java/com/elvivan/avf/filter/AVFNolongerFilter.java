/*
 * Colour-grades frames with GPUImage's lookup filter, using a table bitmap built by AVFHelper from
 * "filter/nolonger1.dat".
 */
package com.elvivan.avf.filter;

import com.elvivan.avf.AVFHelper;

import jp.co.cyberagent.android.gpuimage.GPUImageLookupFilter;

public class AVFNolongerFilter extends GPUImageLookupFilter {
    public AVFNolongerFilter() {
        setBitmap(AVFHelper.getBitmapFromLutAssets("filter/nolonger1.dat"));
    }
}
