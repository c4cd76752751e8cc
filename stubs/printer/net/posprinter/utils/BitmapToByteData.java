/*
 * Stand-in for the printer vendor's SDK: how an image becomes black and white, and where it stands
 * on the paper.
 */
package net.posprinter.utils;

public final class BitmapToByteData {
    private BitmapToByteData() {}

    /** Threshold at mid grey, or Floyd-Steinberg error diffusion. */
    public enum BmpType { Threshold, Dithering }

    /** The app centres its receipts. */
    public enum AlignType { Center }
}
