package com.dorrenix.minifc.miniawt;

import javax.microedition.lcdui.Graphics;

/**
 * One button of the VirtualPad. Position and size are pixels; offsetX/offsetY are relative to the
 * pad's origin.
 */
public final class PadButton {

    public VirtualPad owner;
    public int offsetX;
    public int offsetY;
    public int width;
    public int height;
    /**
     * 1 mode switch, 2 left, 4 right, 8 up, 16 down, 32 action.
     */
    public int mask;
    public int keyCode;
    /**
     * 1 while held, else 0.
     */
    public int pressed;
    public boolean active;

    /**
     * x, y, w and h are hundredths of the pad's size.
     */
    PadButton( VirtualPad owner, int x, int y, int w, int h, int mask, int keyCode ) {
        this.owner = owner;
        offsetX = x * owner.width / 100;
        offsetY = y * owner.height / 100;
        width = w * owner.width / 100;
        height = h * owner.height / 100;
        this.mask = mask;
        this.keyCode = keyCode;
    }

    /**
     * The default drawing, in the desktop's pad colours. The mode switch shows the pad's label to
     * its left for 6 seconds from its first drawing, until the pad is opened; it is filled while
     * the pad is folded (mode 1). A key is filled, in the pressed colour while held, with an arrow
     * for a direction.
     */
    static void refresh( PadButton btn ) {
        VirtualPad pad = btn.owner;
        Graphics g = VirtualPad.graphicsOf( pad );
        int x = pad.originX + btn.offsetX;
        int y = pad.originY + btn.offsetY;
        int w = btn.width;
        int h = btn.height;

        if ( btn.mask == 1 ) {
            long now = System.currentTimeMillis();
            if ( VirtualPad.hintPendingOf( pad ) ) {
                VirtualPad.setHintStartTime( pad, now );
                VirtualPad.clearHintPending( pad );
            }
            if ( VirtualPad.readyOf( pad ) ) {
                if ( now - VirtualPad.hintStartTimeOf( pad ) > 6000L ) {
                    VirtualPad.resetReady( pad );
                } else {
                    g.setFont( Desktop.font );
                    g.setColor( Desktop.padBorderColor );
                    g.fillRect( x - DisplayScale.scale( 130 ), y, DisplayScale.scale( 128 ), Desktop.lineHeight );
                    g.setColor( Desktop.padColor );
                    g.drawString( VirtualPad.labelOf( pad ), x - DisplayScale.scale( 130 ), y, Graphics.TOP | Graphics.LEFT );
                }
            }
            g.setColor( Desktop.padColor );
            if ( VirtualPad.modeOf( pad ) == 1 ) {
                g.fillRect( x, y, w, h );
            } else {
                g.drawRect( x, y, w, h );
            }
            g.setColor( Desktop.padBorderColor );
            g.drawRect( x - 1, y - 1, w + 2, h + 2 );
            return;
        }

        g.setColor( btn.pressed == 1 ? Desktop.padPressedColor : Desktop.padColor );
        g.fillRect( x, y, w, h );
        g.setColor( Desktop.padBorderColor );
        g.drawRect( x, y, w, h );

        int cx = x + ( w >> 1 );
        int cy = y + ( h >> 1 );
        int r = Math.min( w, h ) >> 2;
        if ( btn.mask == 2 ) {
            g.fillTriangle( cx - r, cy, cx + r, cy - r, cx + r, cy + r );
        } else if ( btn.mask == 4 ) {
            g.fillTriangle( cx + r, cy, cx - r, cy - r, cx - r, cy + r );
        } else if ( btn.mask == 8 ) {
            g.fillTriangle( cx, cy - r, cx - r, cy + r, cx + r, cy + r );
        } else if ( btn.mask == 16 ) {
            g.fillTriangle( cx, cy + r, cx - r, cy - r, cx + r, cy - r );
        } else {
            g.fillArc( cx - r, cy - r, r << 1, r << 1, 0, 360 );
        }
    }
}
