package com.bririzo.core.utils;

/**
 * Stand-in for the absent PDF core engine: colour helpers.
 */
public class ColorUtils {

    /** The RGB of color with alpha (0..255) as its alpha. */
    public static int argbToRGB(int color, int alpha) {
        return (alpha & 0xFF) << 24 | (color & 0xFFFFFF);
    }
}
