/*
 * Copies a bitmap's pixels into a row-major int array, indexed y * width + x, and rebuilds a
 * bitmap from it after any quarter-turn rotations. Each rotation replaces the array, and the
 * 90-degree ones also swap width and height.
 */
package com.garnetro.smartaligner;

import android.graphics.Bitmap;

/**
 * Keeps its own copy of a bitmap's pixels, so the source bitmap may be recycled, and rotates them
 * by quarter turns (clockwise).
 */
public class JniBitmapHolder {
    private int[] pixels;
    private int width;
    private int height;
    private final Bitmap.Config config;

    public JniBitmapHolder(final Bitmap bitmap) {
        width = bitmap.getWidth();
        height = bitmap.getHeight();
        // getConfig() can return null, and in that case the pixels are rebuilt as ARGB_8888.
        config = bitmap.getConfig() != null ? bitmap.getConfig() : Bitmap.Config.ARGB_8888;
        pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
    }

    public void rotate90() {
        int[] rotated = new int[pixels.length];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                // A pixel at (x, y) moves to row x, column height-1-y of the new width-height
                // grid. For example, with width 3 and height 2, the pixel at (0,0) lands at index
                // 1, which is the top-right corner.
                rotated[x * height + (height - 1 - y)] = pixels[y * width + x];
            }
        }
        pixels = rotated;
        int w = width;
        width = height;
        height = w;
    }

    public void rotate180() {
        int[] rotated = new int[pixels.length];
        for (int i = 0; i < pixels.length; i++) {
            // Reversing the array turns both rows and columns around, and the dimensions stay the
            // same.
            rotated[pixels.length - 1 - i] = pixels[i];
        }
        pixels = rotated;
    }

    public void rotate270() {
        // A half turn followed by a quarter turn clockwise gives three quarter turns.
        rotate180();
        rotate90();
    }

    public Bitmap getBitmap() {
        return Bitmap.createBitmap(pixels, width, height, config);
    }
}
