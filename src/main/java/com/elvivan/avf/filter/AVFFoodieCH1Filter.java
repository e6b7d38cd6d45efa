/*
 * Colour-grades frames with GPUImage's lookup filter, using a table image read through AVFHelper
 * from "avf/foodie_ch1.png".
 */
package com.elvivan.avf.filter;

import com.elvivan.avf.AVFHelper;

import jp.co.cyberagent.android.gpuimage.GPUImageLookupFilter;

public class AVFFoodieCH1Filter extends GPUImageLookupFilter {

    public AVFFoodieCH1Filter() {
        setBitmap(AVFHelper.getBitmapFromAssets("avf/foodie_ch1.png"));
    }
}
