package com.elvivan.avf.filter;

import jp.co.cyberagent.android.gpuimage.GPUImageToonFilter;

/**
 * Cartoon look in one pass: colours posterized to a few levels, with black outlines on the Sobel
 * edges. Single-pass, so it draws into whatever framebuffer is bound (AVFCartoonBlend70Filter draws
 * it into its own).
 */
public class AVFCartoonFilter extends GPUImageToonFilter {
    private static final float THRESHOLD = 0.25f;
    private static final float QUANTIZATION_LEVELS = 8.0f;

    public AVFCartoonFilter() {
        super(THRESHOLD, QUANTIZATION_LEVELS);
    }
}
