/*
 * Stand-in for the phone maker's com.siemens.mp.ui.Image, which no registry serves: only the
 * members the game calls, written for the MIDP host it runs in.
 *
 * createRGBImage takes one byte per pixel, width * height bytes, row by row. A byte is a colour
 * of 3-3-2 bits: bits 7-5 red, bits 4-2 green, bits 1-0 blue, each stretched to 8 bits
 * (0xE0 is red, 0x1C green, 0x03 blue, 0xFF white, 0 black). The bpp argument is not read.
 */
package com.siemens.mp.ui;

import javax.microedition.lcdui.Graphics;

public class Image {

    /** Returns a mutable image, so that its pixels can be rewritten later. */
    public static javax.microedition.lcdui.Image createRGBImage(byte[] data, int width, int height, int bpp) {
        int[] rgb = new int[width * height];
        for (int i = 0; i < rgb.length; i++) {
            int b = data[i] & 0xff;
            rgb[i] = ((b >> 5) * 255 / 7) << 16 | ((b >> 2 & 7) * 255 / 7) << 8 | (b & 3) * 255 / 3;
        }
        javax.microedition.lcdui.Image image = javax.microedition.lcdui.Image.createImage(width, height);
        fill(image, rgb);
        return image;
    }

    /** Flips the image left to right, in place. */
    public static void mirrorImageHorizontally(javax.microedition.lcdui.Image image) {
        int width = image.getWidth();
        int[] rgb = new int[width * image.getHeight()];
        image.getRGB(rgb, 0, width, 0, 0, width, image.getHeight());
        for (int row = 0; row < rgb.length; row += width) {
            for (int left = row, right = row + width - 1; left < right; left++, right--) {
                int t = rgb[left];
                rgb[left] = rgb[right];
                rgb[right] = t;
            }
        }
        fill(image, rgb);
    }

    // Paints the pixels row by row, one rectangle for each run of one colour
    private static void fill(javax.microedition.lcdui.Image image, int[] rgb) {
        Graphics g = image.getGraphics();
        int width = image.getWidth();
        for (int y = 0; y < image.getHeight(); y++) {
            for (int x = 0; x < width; ) {
                int colour = rgb[y * width + x];
                int run = 1;
                while (x + run < width && rgb[y * width + x + run] == colour) {
                    run++;
                }
                g.setColor(colour & 0xffffff);
                g.fillRect(x, y, run, 1);
                x += run;
            }
        }
    }
}
