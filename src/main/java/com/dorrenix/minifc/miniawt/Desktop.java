package com.dorrenix.minifc.miniawt;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

import unnamed.EventQueue;
import unnamed.ObjectBlock;
import unnamed.PixelImage;
import unnamed.Screen;

/**
 * The one full-screen Canvas. Pages draw into backBuffer; a steady tick on the desktop's thread
 * dispatches the event queue, updates and paints the current page, draws the virtual pad and shows
 * the buffer. Keys and touches are queued and handled on that thread. The page's tick() runs
 * once per report interval of its frame timer.
 */
public final class Desktop extends Canvas implements Runnable {

    /**
     * Milliseconds per tick, about 30 per second.
     */
    private static final int FRAME_TIME = 33;

    public static int screenWidth;
    public static int screenHeight;
    public static Font font;
    public static int lineHeight;

    static int padColor;
    static int padPressedColor;
    static int padBorderColor;

    public boolean ready;
    public PixelImage backBuffer;
    public Screen currentScreen;

    private ObjectBlock screens = new ObjectBlock( 8, 50, "Desktop.screens" );
    private VirtualPad pad;
    private boolean firstPaint;
    private boolean running;
    private boolean paused;

    Desktop() {
        setFullScreenMode( true );
        screenWidth = getWidth();
        screenHeight = getHeight();
        DisplayScale.init( screenWidth, screenHeight );
        font = Font.getDefaultFont();
        lineHeight = font.getHeight();
        backBuffer = new PixelImage( screenWidth, screenHeight, false );
        ready = true;
    }

    final void start() {
        running = true;
        new Thread( this ).start();
    }

    final void stop() {
        running = false;
    }

    final void pause() {
        paused = true;
        if ( currentScreen != null ) {
            ( (Scene) currentScreen ).onPause();
        }
    }

    final void resume() {
        paused = false;
    }

    public final void run() {
        while ( running ) {
            long start = System.currentTimeMillis();
            if ( !paused ) {
                step();
            }
            long wait = FRAME_TIME - ( System.currentTimeMillis() - start );
            try {
                Thread.sleep( wait > 1 ? wait : 1 );
            } catch ( InterruptedException e ) {
            }
        }
    }

    private void step() {
        Application.runSerialCalls();
        long event;
        while ( ( event = Application.eventQueue.pop() ) != 0L ) {
            EventQueue.dispatch( event );
        }
        if ( currentScreen != null ) {
            Scene s = (Scene) currentScreen;
            boolean report = s.frameTimer.tick();
            float dt = s.frameTimer.deltaSeconds;
            s.updateInput( dt );
            s.update( dt );
            if ( report ) {
                s.tick();
            }
        }
        if ( currentScreen != null ) {
            Scene s = (Scene) currentScreen;
            s.paint( firstPaint );
            firstPaint = false;
        }
        if ( pad != null && pad.isEnabled() ) {
            pad.refreshButtons();
        }
        repaintNow();
    }

    protected final void paint( Graphics g ) {
        g.drawImage( backBuffer.image, 0, 0, Graphics.TOP | Graphics.LEFT );
    }

    /**
     * Shows the back buffer on the display before returning.
     */
    public final void repaintNow() {
        repaint();
        serviceRepaints();
    }

    /**
     * The graphics of the back buffer, which every page draws into.
     */
    public final Graphics getGraphics() {
        return backBuffer.graphics;
    }

    /**
     * The page that is updated, painted and gets the keys.
     */
    public final void setCurrent( Screen screen ) {
        currentScreen = screen;
        firstPaint = true;
    }

    public final void clearCurrent() {
        currentScreen = null;
    }

    public final void addScreen( Screen screen ) {
        if ( screens.indexOf( screen ) == -1 ) {
            screens.add( screen );
        }
    }

    public final void removeScreen( Screen screen ) {
        screens.remove( screen );
    }

    /**
     * -1 when the screen is not registered.
     */
    public final int indexOfScreen( Screen screen ) {
        return screens.indexOf( screen );
    }

    public final Screen getScreen( int index ) {
        return (Screen) screens.get( index );
    }

    /**
     * The screen becomes current when the queue reaches this event.
     */
    public final void postScreenEvent( Screen screen ) {
        Application.eventQueue.push( EventQueue.pack( 4, 0, indexOfScreen( screen ) ) );
    }

    /**
     * Queues a key event: down 1 = pressed, 0 = released.
     */
    public final void sendPadEvent( int down, int keyCode ) {
        Application.eventQueue.push( EventQueue.pack( 1, down, keyCode ) );
    }

    protected final void keyPressed( int keyCode ) {
        sendPadEvent( 1, keyCode );
    }

    protected final void keyReleased( int keyCode ) {
        sendPadEvent( 0, keyCode );
    }

    protected final void pointerPressed( int x, int y ) {
        Application.eventQueue.push( EventQueue.pack( 2, 1, x << 16 | y ) );
    }

    protected final void pointerReleased( int x, int y ) {
        Application.eventQueue.push( EventQueue.pack( 2, 0, x << 16 | y ) );
    }

    protected final void pointerDragged( int x, int y ) {
        Application.eventQueue.push( EventQueue.pack( 2, 3, x << 16 | y ) );
    }

    /**
     * Event type 1: a key goes down (1) or up (0) on the current page.
     */
    public final void dispatchKey( int down, int keyCode ) {
        if ( currentScreen == null ) {
            return;
        }
        if ( down == 1 ) {
            ( (Scene) currentScreen ).keyPressed( keyCode );
        } else {
            ( (Scene) currentScreen ).keyReleased( keyCode );
        }
    }

    /**
     * Event type 2: a touch (0 up, 1 down, 3 motion) goes to the virtual pad first; a press it does
     * not take goes to the current page.
     */
    public final void dispatchPointerAt( int event, int x, int y ) {
        if ( pad != null && pad.isEnabled() && pad.onTouch( event, x, y ) ) {
            return;
        }
        if ( event == 1 && currentScreen != null ) {
            currentScreen.onPointerPressed( x, y );
        }
    }

    /**
     * Null until setPadStyle has made the pad.
     */
    public final VirtualPad getVirtualPad() {
        return pad;
    }

    /**
     * Makes the pad with the given buttons (VirtualPad masks), moved by offsetY, drawn in these
     * colours.
     */
    public final void setPadStyle( int color, int pressedColor, int borderColor, int offsetY, int buttons ) {
        padColor = color;
        padPressedColor = pressedColor;
        padBorderColor = borderColor;
        pad = new VirtualPad( screenWidth, screenHeight, 0, offsetY, buttons, -1 );
    }
}
