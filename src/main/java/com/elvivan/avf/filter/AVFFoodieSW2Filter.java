/*
 * Colour-grades frames with GPUImage's lookup filter, using a table image read through AVFHelper
 * from "avf/foodie_sw2_60.png".
 */
package com.elvivan.avf.filter;

import com.elvivan.avf.AVFHelper;

import jp.co.cyberagent.android.gpuimage.GPUImageLookupFilter;

public class AVFFoodieSW2Filter extends GPUImageLookupFilter {
    public AVFFoodieSW2Filter() {
        setBitmap(AVFHelper.getBitmapFromAssets("avf/foodie_sw2_60.png"));
    }
}
