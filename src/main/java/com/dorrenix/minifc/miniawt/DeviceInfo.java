package com.dorrenix.minifc.miniawt;

/**
 * What the handset can do.
 */
public final class DeviceInfo {

    /**
     * True when the desktop gets pointer events.
     */
    public static boolean touchScreen;
}
