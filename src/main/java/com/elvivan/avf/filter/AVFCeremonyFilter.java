/*
 * Colour-grades frames with GPUImage's lookup filter, using a table bitmap built by AVFHelper from
 * "filter/ceremony.dat".
 */
package com.elvivan.avf.filter;

import com.elvivan.avf.AVFHelper;

import jp.co.cyberagent.android.gpuimage.GPUImageLookupFilter;

public class AVFCeremonyFilter extends GPUImageLookupFilter {
    public AVFCeremonyFilter() {
        setBitmap(AVFHelper.getBitmapFromLutAssets("filter/ceremony.dat"));
    }
}
