/*
 * Colour-grades frames with GPUImage's lookup filter, using a table bitmap built by AVFHelper from
 * "filter/earth.dat".
 */
package com.elvivan.avf.filter;

import com.elvivan.avf.AVFHelper;

import jp.co.cyberagent.android.gpuimage.GPUImageLookupFilter;

public class AVFEarthFilter extends GPUImageLookupFilter {
    public AVFEarthFilter() {
        setBitmap(AVFHelper.getBitmapFromLutAssets("filter/earth.dat"));
    }
}
