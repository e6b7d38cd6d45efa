/*
 * Raises image contrast with GPUImage's contrast filter set to 2.0.
 */
package com.elvivan.avf.filter;

import jp.co.cyberagent.android.gpuimage.GPUImageContrastFilter;

public class AVFContrastFilter extends GPUImageContrastFilter {


    public AVFContrastFilter() {
        setContrast(2.0f);
    }
}
