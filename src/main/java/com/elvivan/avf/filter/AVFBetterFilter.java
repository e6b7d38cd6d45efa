/*
 * Colour-grades frames with GPUImage's lookup filter, using a table bitmap built by AVFHelper from
 * "filter/better.dat".
 */
package com.elvivan.avf.filter;

import com.elvivan.avf.AVFHelper;

import jp.co.cyberagent.android.gpuimage.GPUImageLookupFilter;

public class AVFBetterFilter extends GPUImageLookupFilter {
    public AVFBetterFilter() {
        setBitmap(AVFHelper.getBitmapFromLutAssets("filter/better.dat"));
    }
}
