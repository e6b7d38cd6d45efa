package net.dalraria.japng;

/**
 * An APNG fcTL chunk: where a frame goes, how long it shows, and how it is disposed of and blended.
 */
public class PngFrameControl {
    /** Dispose op 0 (none): the frame stays on the canvas. */
    public static final byte DISPOSE_NONE = 0;
    /** Blend op 0 (source): the frame replaces the pixels under it. */
    public static final byte BLEND_SOURCE = 0;

    public final int width;
    public final int height;
    public final int xOffset;
    public final int yOffset;
    public final int delayNumerator;
    public final int delayDenominator;
    public final byte disposeOp;
    public final byte blendOp;

    public PngFrameControl(int width, int height, int xOffset, int yOffset,
                           int delayNumerator, int delayDenominator, byte disposeOp, byte blendOp) {
        this.width = width;
        this.height = height;
        this.xOffset = xOffset;
        this.yOffset = yOffset;
        this.delayNumerator = delayNumerator;
        this.delayDenominator = delayDenominator;
        this.disposeOp = disposeOp;
        this.blendOp = blendOp;
    }

    /**
     * The delay is delayNumerator / delayDenominator seconds; a denominator of 0 means 100.
     */
    public int getDelayMilliseconds() {
        int denominator = delayDenominator == 0 ? 100 : delayDenominator;
        return delayNumerator * 1000 / denominator;
    }
}
