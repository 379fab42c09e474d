package com.dorrenix.minifc.miniawt;

import unnamed.Platform;

/**
 * The handset platform: platform 1 is Nokia, 0 any other; properties is the microedition.platform
 * string.
 */
public final class Device {

    public static int platform;
    public static String properties;

    /**
     * Runs after Platform.init.
     */
    static void init() {
        properties = System.getProperty( "microedition.platform" );
        platform = Platform.isNokia ? 1 : 0;
    }
}
