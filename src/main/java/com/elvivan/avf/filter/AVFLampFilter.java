/*
 * Builds a three-stage grade applied in order: saturation 0.925, a tone curve read from the asset
 * "filter/rise_curve.acv", then a levels adjustment. AVF.CONTEXT must be set before construction
 * because the curve file is opened through its assets.
 */
package com.elvivan.avf.filter;

import com.elvivan.avf.AVF;

import java.io.IOException;

import jp.co.cyberagent.android.gpuimage.GPUImageFilterGroup;
import jp.co.cyberagent.android.gpuimage.GPUImageLevelsFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageSaturationFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageToneCurveFilter;

public class AVFLampFilter extends GPUImageFilterGroup {

    public AVFLampFilter() {
        try {
            addFilter(new GPUImageSaturationFilter(0.925f));
            GPUImageToneCurveFilter toneCurveFilter = new GPUImageToneCurveFilter();
            // If opening or parsing the curve throws IOException, the stack trace is printed and
            // the group keeps only the saturation stage already added.
            toneCurveFilter.setFromCurveFileInputStream(AVF.CONTEXT.getAssets().open("filter/rise_curve.acv"));
            addFilter(toneCurveFilter);
            GPUImageLevelsFilter levelsFilter = new GPUImageLevelsFilter();
            // Arguments follow GPUImageLevelsFilter.setMin order: input minimum, midtone, input
            // maximum, output minimum, output maximum.
            levelsFilter.setMin(0.08522727f, 1.203383f, 1.0f, 0.09090909f, 0.9943182f);
            addFilter(levelsFilter);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
