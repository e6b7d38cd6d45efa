/*
 * Colour-grades frames with GPUImage's lookup filter, using a table bitmap built by AVFHelper from
 * "filter/china.dat".
 */
package com.elvivan.avf.filter;

import com.elvivan.avf.AVFHelper;

import jp.co.cyberagent.android.gpuimage.GPUImageLookupFilter;

public class AVFChinaFilter extends GPUImageLookupFilter {
    public AVFChinaFilter() {
        setBitmap(AVFHelper.getBitmapFromLutAssets("filter/china.dat"));
    }
}
