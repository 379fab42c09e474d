package com.dorrenix.minifc.miniawt;

import unnamed.KeyButton;

/**
 * A page that is a FocusListener hears each focus move from widget to targetWidget (either may be
 * null).
 */
public interface FocusListener {

    void onFocusChange(KeyButton widget, KeyButton targetWidget);
}
