/*
 * Stand-in for the printer vendor's SDK: ESC/POS commands for an 80 mm printer, from the public
 * command set.
 */
package net.posprinter.utils;

import android.graphics.Bitmap;
import android.graphics.Color;

public final class DataForSendToPrinterPos80 {
    private DataForSendToPrinterPos80() {}

    /** ESC @ */
    public static byte[] initializePrinter() {
        return new byte[] {0x1B, 0x40};
    }

    /** DLE DC4 1 m t: a real-time pulse to drawer pin m. */
    public static byte[] openCashboxRealtime(int m, int t) {
        return new byte[] {0x10, 0x14, 0x01, (byte) m, (byte) t};
    }

    /** ESC J n: print, then feed n dots. */
    public static byte[] printAndFeed(int n) {
        return new byte[] {0x1B, 0x4A, (byte) n};
    }

    /** GS V m: 0 full cut, 1 partial cut. */
    public static byte[] selectCutPagerModerAndCutPager(int m) {
        return new byte[] {0x1D, 0x56, (byte) m};
    }

    /**
     * GS v 0 m xL xH yL yH d…: the bitmap as a raster, one bit a dot (1 black), rows of
     * ceil(pageWidth / 8) bytes, centred on the page.
     */
    public static byte[] printRasterBmp(int m, Bitmap bmp, BitmapToByteData.BmpType type,
                                        BitmapToByteData.AlignType align, int pageWidth) {
        int w = bmp.getWidth(), h = bmp.getHeight();
        int page = Math.max(pageWidth, w);
        int left = (page - w) / 2;   // Center, the one alignment
        int rowBytes = (page + 7) / 8;
        boolean[] black = blackAndWhite(bmp, type == BitmapToByteData.BmpType.Dithering);
        byte[] out = new byte[8 + rowBytes * h];
        out[0] = 0x1D;
        out[1] = 0x76;
        out[2] = 0x30;
        out[3] = (byte) m;
        out[4] = (byte) (rowBytes & 0xFF);
        out[5] = (byte) (rowBytes >> 8);
        out[6] = (byte) (h & 0xFF);
        out[7] = (byte) (h >> 8);
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                if (!black[y * w + x]) continue;
                int dot = left + x;
                out[8 + y * rowBytes + dot / 8] |= (byte) (0x80 >> (dot % 8));
            }
        }
        return out;
    }

    /** Grey levels over white paper, then a threshold at 128 or error diffusion. */
    private static boolean[] blackAndWhite(Bitmap bmp, boolean dither) {
        int w = bmp.getWidth(), h = bmp.getHeight();
        int[] px = new int[w * h];
        bmp.getPixels(px, 0, w, 0, 0, w, h);
        float[] grey = new float[px.length];
        for (int i = 0; i < px.length; i++) {
            int c = px[i];
            float a = Color.alpha(c) / 255f;
            float lum = 0.299f * Color.red(c) + 0.587f * Color.green(c) + 0.114f * Color.blue(c);
            grey[i] = lum * a + 255f * (1 - a);
        }
        boolean[] black = new boolean[px.length];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int i = y * w + x;
                black[i] = grey[i] < 128f;
                if (!dither) continue;
                float err = grey[i] - (black[i] ? 0f : 255f);
                if (x + 1 < w) grey[i + 1] += err * 7 / 16;
                if (y + 1 < h) {
                    if (x > 0) grey[i + w - 1] += err * 3 / 16;
                    grey[i + w] += err * 5 / 16;
                    if (x + 1 < w) grey[i + w + 1] += err / 16;
                }
            }
        }
        return black;
    }
}
