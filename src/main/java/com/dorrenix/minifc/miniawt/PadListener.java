package com.dorrenix.minifc.miniawt;

/**
 * Draws the pad's buttons in place of PadButton.refresh.
 */
public interface PadListener {

    public void refresh( PadButton button );
}
