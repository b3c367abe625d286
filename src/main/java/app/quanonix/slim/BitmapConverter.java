/*
 * Converts 8-bit grey data into an opaque ARGB_8888 bitmap by copying each unsigned byte into red,
 * green and blue, so 60 becomes 0xff3c3c3c; gray must hold at least width*height bytes.
 */
package app.quanonix.slim;

import android.graphics.Bitmap;

/**
 * Turns an 8-bit grey image into a bitmap.
 */
public class BitmapConverter {

    public static Bitmap toBitmap(byte[] gray, int width, int height) {
        int[] pixels = new int[width * height];
        for (int i = 0; i < pixels.length; i++) {
            int v = gray[i] & 0xff;
            pixels[i] = 0xff000000 | (v << 16) | (v << 8) | v;
        }
        return Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);
    }
}
