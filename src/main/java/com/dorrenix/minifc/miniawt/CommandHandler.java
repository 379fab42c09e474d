package com.dorrenix.minifc.miniawt;

/**
 * Hears the actions of a page; id 0 fires the page's activeWidget().
 */
public interface CommandHandler {

    void onAction(int id);
}
