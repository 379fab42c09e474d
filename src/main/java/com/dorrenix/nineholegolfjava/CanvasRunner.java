/*
 * Runnable that advances the given game screen to its next hole.
 */
package com.dorrenix.nineholegolfjava;

final class CanvasRunner implements Runnable {
    private final GolfGameScreen canvas;
    
    CanvasRunner ( GolfGameScreen screen ) { canvas = screen; }
    public final void run () { GolfGameScreen.startNextHole( canvas ); }
}
