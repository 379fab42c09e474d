package com.dorrenix.minifc.miniawt;

/**
 * Design units to pixels: 240 design units span the shorter side of the screen.
 */
public final class DisplayScale {

    /**
     * True: the desktop draws with lcdui Graphics, not through GL.
     */
    public static boolean softwareRendering = true;

    /**
     * Pixels on the shorter side of the screen.
     */
    private static int base = 240;

    static void init( int width, int height ) {
        base = Math.min( width, height );
    }

    public static int scale( int value ) {
        return value * base / 240;
    }
}
