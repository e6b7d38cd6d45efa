package com.elvivan.avf.filter;

import android.opengl.GLES20;

import jp.co.cyberagent.android.gpuimage.GPUImageFilter;

/**
 * Base filter whose vertex shader hands the fragment shader the eight neighbouring texel
 * coordinates around each pixel. The fragment shader is supplied by the caller, and by default it
 * is GPUImage's pass-through shader. The step is either derived from a line size divided by the
 * output size, which is redone on each output resize, or fixed by explicit texel setters that stop
 * that recomputation. Values are pushed to the shader through queued draw tasks.
 */
public class AVFKernel8Filter extends GPUImageFilter {

    /**
     * Neighbour offsets are one texel step, indexed 0 to 7 as TL, TC, TR, ML, MR, BL, BC, BR. A
     * fragment shader must declare the same texelCoordinateKernel0[8] varying to read them.
     */
    public static final String KERNEL8_VERTEX_SHADER = "" +
                    "   attribute vec4 position; \n" +
                    "    attribute vec2 inputTextureCoordinate; \n" +
                    "   //\tattribute vec2 aTexelCoordinateMask; \n" +
                    "   //\tattribute vec2 aTexelCoordinateAlternated; \n" +
                    "   \n" +
                    "  \tvarying highp vec2 textureCoordinate; \n" +
                    "   //\tvarying vec2 texelCoordinateMask; \n" +
                    "   //\tvarying vec2 texelCoordinateAlternated; \n" +
                    "  \tvarying highp vec2 texelCoordinateKernel0[8]; \n" +
                    "  \t \n" +
                    "  \tuniform highp float texelWidth; \n" +
                    "  \tuniform highp float texelHeight; \n" +
                    "    \n" +
                    "  \tvoid main() { \n" +
                    "          textureCoordinate           = inputTextureCoordinate ; \n" +
                    "          //        texelCoordinateMask       = aTexelCoordinateMask; \n" +
                    "          //        texelCoordinateAlternated = aTexelCoordinateAlternated; \n" +
                    "          \n" +
                    "          texelCoordinateKernel0[0] = inputTextureCoordinate + vec2(-texelWidth, texelHeight ); // TL \n" +
                    "          texelCoordinateKernel0[1] = inputTextureCoordinate + vec2( 0.0             , texelHeight ); // TC \n" +
                    "          texelCoordinateKernel0[2] = inputTextureCoordinate + vec2( texelWidth, texelHeight ); // TR \n" +
                    "          \n" +
                    "          texelCoordinateKernel0[3] = inputTextureCoordinate + vec2(-texelWidth, 0.0               ); // ML \n" +
                    "          texelCoordinateKernel0[4] = inputTextureCoordinate + vec2( texelWidth, 0.0               ); // MR \n" +
                    "           \n" +
                    "          texelCoordinateKernel0[5] = inputTextureCoordinate + vec2(-texelWidth,-texelHeight); // BL \n" +
                    "          texelCoordinateKernel0[6] = inputTextureCoordinate + vec2( 0.0             ,-texelHeight); // BC \n" +
                    "          texelCoordinateKernel0[7] = inputTextureCoordinate + vec2( texelWidth,-texelHeight ); // BR \n" +
                    "           \n" +
                    "          gl_Position = position; \n" +
                    "      } \n " ;



    /**
     * Uniform locations are known only after onInit links the program.
     */
    private int mUniformTexelWidthLocation;
    private int mUniformTexelHeightLocation;
    /**
     * Current step in texture-coordinate units; zero means no step has been computed or set yet.
     */
    private float mTexelWidth;
    private float mTexelHeight;
    /**
     * Once true, output resizes no longer recompute the step from mLineSize; setLineSize does not
     * clear it.
     */
    private boolean mHasOverriddenImageSizeFactor = false;
    /**
     * Step size in output pixels, defaulting to one pixel.
     */
    private float mLineSize = 1f;

    public AVFKernel8Filter(String fragmentShader) {
        super(KERNEL8_VERTEX_SHADER, fragmentShader);
    }

    public AVFKernel8Filter() {
        this(NO_FILTER_FRAGMENT_SHADER);
    }

    /**
     * After the program is linked, the locations are looked up and any step already held is queued
     * again under those locations. A zero width means none has been derived yet, so the push is
     * skipped.
     */
    @Override
    public void onInit() {
        super.onInit();
        mUniformTexelWidthLocation = GLES20.glGetUniformLocation(getProgram(), "texelWidth");
        mUniformTexelHeightLocation = GLES20.glGetUniformLocation(getProgram(), "texelHeight");
        if (mTexelWidth != 0) {
            updateTexelValues();
        }
    }

    /**
     * Recomputes the step for the new size unless a texel setter has fixed it. With lineSize 1 at
     * 720x1280 the step becomes 1/720 ≈ 0.00139 by 1/1280 ≈ 0.00078.
     */
    @Override
    public void onOutputSizeChanged(final int width, final int height) {
        super.onOutputSizeChanged(width, height);
        if (!mHasOverriddenImageSizeFactor) {
            setLineSize(mLineSize);
        }
    }

    /**
     * An explicit width overrides automatic sizing from then on and is queued to the shader
     * immediately.
     */
    public void setTexelWidth(final float texelWidth) {
        mHasOverriddenImageSizeFactor = true;
        mTexelWidth = texelWidth;
        setFloat(mUniformTexelWidthLocation, mTexelWidth);
    }

    public void setTexelHeight(final float texelHeight) {
        mHasOverriddenImageSizeFactor = true;
        mTexelHeight = texelHeight;
        setFloat(mUniformTexelHeightLocation, mTexelHeight);
    }

    /**
     * Divides by the current output size, so the result is meaningful only once that size is
     * non-zero. Calling this does not undo an earlier explicit texel override.
     */
    public void setLineSize(final float size) {
        mLineSize = size;
        mTexelWidth = size / getOutputWidth();
        mTexelHeight = size / getOutputHeight();
        updateTexelValues();
    }

    private void updateTexelValues() {
        setFloat(mUniformTexelWidthLocation, mTexelWidth);
        setFloat(mUniformTexelHeightLocation, mTexelHeight);
    }

    /**
     * Overload that resolves the uniform by name inside the queued task, at draw time, instead of
     * using a location cached at init.
     */
    public void setFloat(final String uniformName, final float floatValue) {
        runOnDraw(new Runnable() {
            @Override
            public void run() {
                int location = GLES20.glGetUniformLocation(mGLProgId, uniformName);
                GLES20.glUniform1f(location, floatValue);
            }
        });
    }
}
