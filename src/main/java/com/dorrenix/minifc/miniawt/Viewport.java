package com.dorrenix.minifc.miniawt;

/**
 * Where the desktop lies on the physical screen (Application.width x height). The desktop fills
 * the screen, so there are no bars.
 */
public final class Viewport {

    public static boolean fillsScreen;
    public static int x;
    public static int y;
    public static int width;
    public static int height;

    static void init( int screenWidth, int screenHeight ) {
        fillsScreen = true;
        x = 0;
        y = 0;
        width = screenWidth;
        height = screenHeight;
    }
}
