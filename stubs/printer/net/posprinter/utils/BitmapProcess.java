/*
 * Stand-in for the printer vendor's SDK: scaling a receipt image to the paper and cutting it into
 * strips.
 */
package net.posprinter.utils;

import android.graphics.Bitmap;

import java.util.ArrayList;
import java.util.List;

public final class BitmapProcess {
    private BitmapProcess() {}

    /** The bitmap scaled to the given width in dots, keeping its aspect. */
    public static Bitmap compressBmpByYourWidth(Bitmap src, int width) {
        int height = Math.max(1, Math.round(src.getHeight() * (width / (float) src.getWidth())));
        return Bitmap.createScaledBitmap(src, width, height, true);
    }

    /** Strips of at most {@code height} rows, top to bottom. */
    public static List<Bitmap> cutBitmap(int height, Bitmap bmp) {
        List<Bitmap> strips = new ArrayList<>();
        for (int y = 0; y < bmp.getHeight(); y += height) {
            strips.add(Bitmap.createBitmap(bmp, 0, y, bmp.getWidth(), Math.min(height, bmp.getHeight() - y)));
        }
        return strips;
    }
}
