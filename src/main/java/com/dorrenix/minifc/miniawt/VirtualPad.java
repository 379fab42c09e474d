/*
 * Builds and drives an on-screen directional pad. The constructor sizes the pad to three quarters
 * of the shorter screen side, places it by layout and offset, and creates one PadButton for each
 * button whose bit is set in the Buttons mask. onTouch hit-tests touches against the active
 * buttons and forwards presses and releases to Application.desktop as pad events. The mode-switch
 * button either drags the whole pad or, on a short tap, toggles the mode: mode 0 activates every
 * button, and any other mode leaves only the mode-switch button active. The static helpers at the
 * end expose private state such as the graphics, canvas size and hint timing to other classes in
 * the package.
 */
package com.dorrenix.minifc.miniawt;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

import unnamed.ObjectBlock;

public final class VirtualPad {
    /**
     * PadButtons in creation order; that order decides hit-test priority in onTouch and which
     * match findButton returns.
     */
    private ObjectBlock buttons = new ObjectBlock(16, 50, "Virtual T-Pad");
    /**
     * Starts at 1, so after construction only the mode-switch button is active.
     */
    private int mode = 1;
    boolean enabled = false;
    /**
     * Kept so that layout 1 can take the offset back out of originX and originY when it places the
     * side columns.
     */
    private int offsetX;
    private int offsetY;
    /**
     * Top-left corner of the pad in screen pixels; button positions are added to it, and dragging
     * moves it.
     */
    public int originX;
    public int originY;
    public int width;
    public int height;
    private long hintStartTime = 0L;
    private boolean hintPending = true;
    private boolean ready = true;
    private String label = "Virtual T-Pad >> ";
    private Graphics graphics;
    private int canvasWidth;
    private int canvasHeight;
    private boolean dragging = false;
    private int dragOffsetX;
    private int dragOffsetY;
    /**
     * Largest single motion step, on either axis, since the last reset; onTouch uses it to tell a
     * tap from a drag.
     */
    private int maxDrag = 0;
    private int layout;

    VirtualPad ( int CanvasWidth, int CanvasHeight, int OffsetX, int OffsetY, int Buttons, int Layout ) {
        
        offsetX = OffsetX;
        offsetY = OffsetY;
        
        // -1 picks layout 1 when the screen is wider than it is tall and 0 otherwise; for example,
        // 320x240 gives 1.
        if ( Layout == -1 ) {
            layout = ( Desktop.screenWidth > Desktop.screenHeight ) ? 1 : 0;
        } else {
            layout = Layout;
        }
        
        final int SCRN_MIN = Math.min( Desktop.screenWidth, Desktop.screenHeight );
        final int SCRN_MAX = Math.max( Desktop.screenWidth, Desktop.screenHeight );
        
        if ( layout == 0 ) {
            // Both sides are 3/4 of the shorter screen side, so 240x320 gives 180. The shift binds
            // after the subtraction, so originX is (screenWidth - width) / 2; layout 0 centres the
            // pad horizontally at the bottom, giving an origin of (30,140).
            width = SCRN_MIN * 3 >> 2;
            height = SCRN_MIN * 3 >> 2;
            originX = Desktop.screenWidth - width >> 1;
            originY = Desktop.screenHeight - height;
        } else {
            height = SCRN_MIN * 3 >> 2;
            width = SCRN_MIN * 3 >> 2;
            originX = Desktop.screenWidth - width >> 1;
            // Layout 1 centres the pad on both axes, so 320x240 gives an origin of (70,30).
            originY = Desktop.screenHeight - height >> 1;
        }
        
        // The offset is applied after centring, so it shifts the whole pad.
        originX += offsetX;
        originY += offsetY;
        
        Desktop d = Application.desktop;
        
        // Game-action key codes from the desktop; each button carries one, and it is sent through
        // sendPadEvent.
        final int key_A = d.getKeyCode( Canvas.FIRE );
        final int key_L = d.getKeyCode( Canvas.LEFT );
        final int key_R = d.getKeyCode( Canvas.RIGHT );
        final int key_U = d.getKeyCode( Canvas.UP );
        final int key_D = d.getKeyCode( Canvas.DOWN );
        
        // Bit 5 (value 32) selects the action button.
        boolean noActionButton = ( Buttons & ( 1 << 5 ) ) == 0;
            
        // button masks: 1 = mode switch, 2, 4, 8, 16 = direction keys, 32 = action key
        if ( layout == 0 ) {
            // Without an action button, left and right move down to 50 and up moves down to 39.
            final int ly = noActionButton ? 50 : 41;
            final int uy = noActionButton ? 39 : 14;
            
            addButton( Buttons, 78, 78, 9, 9, 1, 0 );
            addButton( Buttons, 41, 41, 18, 18, 32, key_A );
            addButton( Buttons, 5, ly, 18, 18, 2, key_L );
            addButton( Buttons, 77, ly, 18, 18, 4, key_R );
            addButton( Buttons, 41, uy, 18, 18, 8, key_U );
            addButton( Buttons, 41, 68, 18, 18, 16, key_D );
            
        } else {
            // Pixel distances are converted to percent of the pad size by *100/width. originX -
            // offsetX is the centred origin, so the offset does not move these columns relative to
            // the screen. For 320x240 with zero offsets: width 180, originX 70, rx1 = -7000/180 +
            // 10 = -28, rx2 = 25000/180 - 30 = 108, ry = 21000/180 - 30 = 86.
            final int rx1 = ( 0 - originX + offsetX ) * 100 / width + 10;
            final int rx2 = ( Desktop.screenWidth - originX + offsetX ) * 100 / width - 30;
            final int ry = ( Desktop.screenHeight - originY + offsetY ) * 100 / height - 30;
            
            // Up and down get one button in each side column; findButton(8) and findButton(16)
            // return the left one because it is added first.
            addButton( Buttons, rx2 + 10, ry + 15, 9, 9, 1, 0 );
            addButton( Buttons, 41, ry, 18, 18, 32, key_A );
            addButton( Buttons, rx1, 10, 18, 18, 2, key_L );
            addButton( Buttons, rx2, 10, 18, 18, 4, key_R );
            addButton( Buttons, rx1, 41, 18, 18, 8, key_U );
            addButton( Buttons, rx2, 41, 18, 18, 8, key_U );
            addButton( Buttons, rx1, 72, 18, 18, 16, key_D );
            addButton( Buttons, rx2, 72, 18, 18, 16, key_D );
        }

        // The desktop graphics and canvas size are kept for the static helpers below.
        graphics = d.getGraphics();
        canvasWidth  = CanvasWidth;
        canvasHeight = CanvasHeight;
        // Applies the initial mode so that button activity matches it from the start.
        setMode( mode );
    }

    /**
     * Records the flag. Whichever way the flag goes, it sends a key-up for every button still
     * marked pressed, so no key stays held, then clears every pressed flag.
     */
    public final void setEnabled ( boolean flag ) {
        enabled = flag;
        for ( int i = 0; i < buttons.size; i++ ) {
            PadButton button = (PadButton) buttons.get( i );
            if ( button.pressed == 1 ) {
                Application.desktop.sendPadEvent( 0, button.keyCode );
            }
            button.pressed = 0;
        }
    }
    
    public final boolean isEnabled()            { return enabled;  }
    public final int getMode()                  { return mode;     }
    public final long getHintStartTime()        { return hintStartTime; }
    public final boolean isReady()              { return ready;  }
    public final void clearReady( boolean flag ){ ready = false; }
    
    /**
     * Mode 0 activates all buttons and, when any button exists, clears ready. Any other value
     * leaves only the mask-1 button active, which removes the direction and action keys from hit
     * tests and refreshes.
     */
    public final void setMode ( int flag ) {
        mode = flag;

        if ( mode == 0 ) {
            for ( int i = 0; i < buttons.size; i++ ) {
                PadButton button = (PadButton) buttons.get( i );
                button.active = true;
                ready = false;
            }
        } else {
            for ( int i = 0; i < buttons.size; i++ ) {
                PadButton button = (PadButton) buttons.get( i );
                button.active = ( button.mask == 1 );
            }
        }
    }

    /**
     * Redraws each active button through the listener when one is set, otherwise through
     * PadButton.refresh; inactive buttons are skipped.
     */
    public final void refreshButtons() {
        if ( listener == null ) {
            for ( int i = 0; i < buttons.size; i++ ) {
                PadButton button = (PadButton) buttons.get( i );
                if ( button.active ) PadButton.refresh( button );
            }
        } else {
            for ( int i = 0; i < buttons.size; i++ ) {
                PadButton button = (PadButton) buttons.get( i );
                if ( button.active ) listener.refresh( button );
            }    
        }
    }
    
    /**
     * Returns the first button with that mask in creation order, or null when the mask's bit was
     * not in Buttons.
     */
    public final PadButton findButton ( int mask ) {
        int count = buttons.size;
        for ( int i = 0; i < count; i++ ) {
            PadButton button = (PadButton) buttons.get( i );
            if ( button.mask == mask ) return button;
        }
        return null;
    }
    
    /**
     * Null unless set; refreshButtons picks its drawing path from it.
     */
    public PadListener listener;
    
    // adds the button only if its mask bit is set in Buttons
    private void addButton ( int Buttons, int X, int Y, int Width, int Height, int Mask, int KeyCode ) {
        // Any set bit of Mask in Buttons creates the button; unset masks create nothing.
        if ( ( Buttons & Mask ) != 0 ) {
            PadButton button = new PadButton( this, X, Y, Width, Height, Mask, KeyCode );
            buttons.add( button );
        }
    }

    // event: 0 = up, 1 = down, 3 = motion
    final boolean onTouch ( int event, int touchX, int touchY ) {
        
        // While a drag started on the mode-switch button is in progress, motion only moves the pad
        // so the touch keeps its offset from the origin, and no button is tested. For example, a
        // step from (30,140) to (33,150) records 10 in maxDrag.
        if ( event == 3 && dragging ) {
            final int oldX = originX, oldY = originY;
            originX = touchX - dragOffsetX;
            originY = touchY - dragOffsetY;
            
            int dragDist = Math.max( Math.abs( originX - oldX ), Math.abs( originY - oldY ) );
            if ( maxDrag < dragDist ) maxDrag = dragDist;
            
            return false;
        }
        
        // Buttons are tested in creation order, and the first hit ends the call with true; buttons
        // after it are not visited in that call.
        for ( int i = 0; i < buttons.size; i++ ) {
            final PadButton button = (PadButton) buttons.get( i );
            
            if ( button.active ) {
                final int buttonX      = originX + button.offsetX;
                final int buttonY      = originY + button.offsetY;
                final int buttonWidth  = button.width;
                final int buttonHeight = button.height;

                // The mode-switch button's hit area grows by half its width on every side, so a
                // 9-wide button accepts touches 4 beyond each edge.
                final int margin = ( button.mask == 1 ) ? ( buttonWidth >> 1 ) : 0;
                
                if ( touchX >= buttonX - margin 
                  && touchX <= buttonX + buttonWidth  + margin
                  && touchY >= buttonY - margin 
                  && touchY <= buttonY + buttonHeight + margin ) {
                    
                    // Down and motion mark the button pressed, and up clears it.
                    button.pressed = ( event == 1 || event == 3 ) ? 1 : 0;
                    
                    if ( button.mask == 1 ) {
                        if ( event == 0 ) {
                            dragging = false;
                            
                            // An up with no step larger than 12 counts as a tap and flips the mode
                            // between 0 and 1; after a longer drag only maxDrag is reset.
                            if ( maxDrag <= 12 ) {
                               button.pressed = 0;
                               setMode( mode == 0 ? 1 : 0 );
                            } else {
                                maxDrag = 0;
                            }
                            
                        } else if ( event == 1 ) {
                            // Down stores the touch position relative to the origin, so later
                            // motion moves the pad without a jump.
                            dragOffsetX = touchX - originX;
                            dragOffsetY = touchY - originY;
                            dragging = true;
                        }
                    } else {
                        // Keys send key-down on down and key-up on up; motion onto a key marks it
                        // pressed but sends nothing.
                        if ( event == 1 ) {
                            Application.desktop.sendPadEvent( 1, button.keyCode );
                        } else if ( event == 0 ) {
                            Application.desktop.sendPadEvent( 0, button.keyCode );
                        }
                    }
                    
                    return true;
                } else if ( button.pressed == 1 ) {
                    button.pressed = 0;
                    if ( button.keyCode != 0 ) Application.desktop.sendPadEvent( 0, button.keyCode );
                }
            }
        }
        
        return false;
    }

    /**
     * Package-level accessors and setters for private pad state; the setters return the value they
     * store.
     */
    static Graphics graphicsOf ( VirtualPad pad ) {
        return pad.graphics;
    }

    static int canvasWidthOf ( VirtualPad pad ) {
        return pad.canvasWidth;
    }

    static int canvasHeightOf ( VirtualPad pad ) {
        return pad.canvasHeight;
    }

    static int modeOf ( VirtualPad pad ) {
        return pad.mode;
    }

    static boolean readyOf ( VirtualPad pad ) {
        return pad.ready;
    }

    static boolean hintPendingOf ( VirtualPad pad ) {
        return pad.hintPending;
    }

    static long setHintStartTime ( VirtualPad pad, long time ) {
        pad.hintStartTime = time;
        return time;
    }

    static boolean clearHintPending ( VirtualPad pad ) {
        pad.hintPending = false;
        return false;
    }

    static long hintStartTimeOf ( VirtualPad pad ) {
        return pad.hintStartTime;
    }

    static boolean resetReady ( VirtualPad pad ) {
        pad.ready = false;
        return false;
    }

    static String labelOf ( VirtualPad pad ) {
        return pad.label;
    }
}
