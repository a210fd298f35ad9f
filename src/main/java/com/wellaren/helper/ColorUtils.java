/*
 * Picks a readable text colour for a given background colour.
 */
package com.wellaren.helper;

import android.graphics.Color;

public final class ColorUtils {
    /** White for a dark colour, black for a light one. */
    public static int getContrastColor(int color) {
        // Green weighs most: pure green gives 149.7, so black, and pure red gives 76.2, so white.
        double brightness = 0.299 * Color.red(color) + 0.587 * Color.green(color) + 0.114 * Color.blue(color);
        return brightness < 128 ? Color.WHITE : Color.BLACK;
    }
}
