/*
 * Colour-grades frames with GPUImage's lookup filter, using a table image read through AVFHelper
 * from "avf/foodie_ro5.png".
 */
package com.elvivan.avf.filter;

import com.elvivan.avf.AVFHelper;

import jp.co.cyberagent.android.gpuimage.GPUImageLookupFilter;

public class AVFFoodieRO5Filter extends GPUImageLookupFilter {

    public AVFFoodieRO5Filter() {
        setBitmap(AVFHelper.getBitmapFromAssets("avf/foodie_ro5.png"));
    }
}
