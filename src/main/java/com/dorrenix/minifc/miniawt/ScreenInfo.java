package com.dorrenix.minifc.miniawt;

/**
 * The shape of the screen.
 */
public final class ScreenInfo {

    /**
     * 0 portrait, 1 landscape, 2 landscape wider than 4:3.
     */
    public static int orientation;

    /**
     * 1 when a portrait screen is taller than 4:3, otherwise 0.
     */
    public static int sizeClass;

    static void init( int width, int height ) {
        if ( width <= height ) {
            orientation = 0;
        } else {
            orientation = ( width * 3 > height * 4 ) ? 2 : 1;
        }
        sizeClass = ( height * 3 > width * 4 ) ? 1 : 0;
    }
}
