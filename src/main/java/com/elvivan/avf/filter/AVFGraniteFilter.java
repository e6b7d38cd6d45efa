/*
 * Colour-grades frames with GPUImage's lookup filter, using a table bitmap built by AVFHelper from
 * "filter/granite.dat".
 */
package com.elvivan.avf.filter;

import com.elvivan.avf.AVFHelper;

import jp.co.cyberagent.android.gpuimage.GPUImageLookupFilter;

public class AVFGraniteFilter extends GPUImageLookupFilter {
    public AVFGraniteFilter() {
        setBitmap(AVFHelper.getBitmapFromLutAssets("filter/granite.dat"));
    }
}
