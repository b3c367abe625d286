/*
 * Plain Java version of the scanner library's native image routines, which can't be had here:
 * frame correlation, preprocessing and background compensation.
 */
package com.suprema.android;

import java.util.Arrays;

public class QuanoNixJni {

    // 1 when the Pearson correlation of the two frames is at least threshold percent, else 0. A
    // flat frame correlates with nothing but itself.
    public static int CheckCorrelation(byte[] a, byte[] b, int threshold) {
        // Identical arrays, flat or empty ones included, give 1 here; otherwise a flat frame's
        // deviation term is zero, the covariance is zero, and the covariance > 0 test gives 0.
        if (Arrays.equals(a, b)) return 1;
        double n = a.length, sumA = 0, sumB = 0, sumAB = 0, sumAA = 0, sumBB = 0;
        for (int i = 0; i < a.length; i++) {
            int x = a[i] & 0xff, y = b[i] & 0xff;
            sumA += x;
            sumB += y;
            sumAB += x * y;
            sumAA += x * x;
            sumBB += y * y;
        }
        // Both sides carry a factor of n squared, and the threshold multiplies the deviations
        // instead of dividing by them, so a zero deviation never divides by zero; a negative
        // correlation always gives 0. b must be at least as long as a.
        double covariance = n * sumAB - sumA * sumB;
        return covariance > 0 && covariance * 100 >= threshold * Math.sqrt(n * sumAA - sumA * sumA) * Math.sqrt(n * sumBB - sumB * sumB) ? 1 : 0;
    }

    // Each out pixel is 255 less the weighted darkness of image and second against the background.
    // w3 and the int parameters are taken and unused by this version.
    public static void GetPreprocessedImage(byte[] background, byte[] image, byte[] second, byte[] out,
            float w1, float w2, float w3, int p1, int p2, int p3, int p4) {
        for (int i = 0; i < out.length; i++) {
            int bg = background[i] & 0xff;
            float darkness = w1 * (bg - (image[i] & 0xff)) + w2 * (bg - (second[i] & 0xff));
            // Darkness is truncated to int and clamped to 0..255: background 230, image 60, second
            // 230 and weights 1.0 and 0.4 give 170, so out is 85, while a pixel brighter than the
            // background gives 255.
            out[i] = (byte) (255 - Math.max(0, Math.min(255, (int) darkness)));
        }
    }

    // Estimates the background from the frame itself, as the mean of the 17x17 window around each
    // pixel, and writes the frame with that background taken out.
    public static void BKCompensateSelf2D(byte[] image, byte[] background, byte[] out, int width, int height) {
        int radius = 8;
        // Summed-area table with a zero border row and column; at 255 per pixel its totals fit in
        // an int up to about 8.4 million pixels.
        int[] sum = new int[(width + 1) * (height + 1)];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                sum[(y + 1) * (width + 1) + x + 1] = (image[y * width + x] & 0xff) + sum[y * (width + 1) + x + 1]
                        + sum[(y + 1) * (width + 1) + x] - sum[y * (width + 1) + x];
            }
        }
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                // Windows are clipped at the edges and the mean divides by the clipped area, so
                // pixel (0,0) averages a 9x9 block of 81 pixels.
                int y0 = Math.max(0, y - radius), y1 = Math.min(height, y + radius + 1);
                int x0 = Math.max(0, x - radius), x1 = Math.min(width, x + radius + 1);
                int mean = (sum[y1 * (width + 1) + x1] - sum[y0 * (width + 1) + x1] - sum[y1 * (width + 1) + x0]
                        + sum[y0 * (width + 1) + x0]) / ((y1 - y0) * (x1 - x0));
                int i = y * width + x;
                background[i] = (byte) mean;
                out[i] = (byte) (255 - Math.max(0, Math.min(255, mean - (image[i] & 0xff))));
            }
        }
    }
}
