/*
 * Reports the expanded layout for windows of at least 480×360 dp that have 600 dp smallest width
 * and width, or a known book axis and height 430.
 */
package com.dorralor.keinradio;

/**
 * Classifies geometry only.
 */
public final class ResponsiveLayoutPolicy {
    private ResponsiveLayoutPolicy() {}

    public static boolean expanded(
            int widthDp, int heightDp, int smallestWidthDp, boolean bookAxisKnown) {
        if (widthDp < 480 || heightDp < 360) return false;
        return (smallestWidthDp >= 600 && widthDp >= 600)
                || (bookAxisKnown && widthDp >= 480 && heightDp >= 430);
    }
}
