/*
 * Colour-grades frames with GPUImage's lookup filter, using a table image read through AVFHelper
 * from asset "avf/ballet.png".
 */
package com.elvivan.avf.filter;

import com.elvivan.avf.AVFHelper;

import jp.co.cyberagent.android.gpuimage.GPUImageLookupFilter;

public class AVFBalletFilter extends GPUImageLookupFilter {

    public AVFBalletFilter() {
        setBitmap(AVFHelper.getBitmapFromAssets("avf/ballet.png"));
    }
}
