/*
 * Colour-grades frames with GPUImage's lookup filter, using a table bitmap built by AVFHelper from
 * "filter/light1.dat".
 */
package com.elvivan.avf.filter;

import com.elvivan.avf.AVFHelper;

import jp.co.cyberagent.android.gpuimage.GPUImageLookupFilter;

public class AVFLightFilter extends GPUImageLookupFilter {
    public AVFLightFilter() {
        setBitmap(AVFHelper.getBitmapFromLutAssets("filter/light1.dat"));
    }
}
