/*
 * Drives the game's on-screen pad through pointer events sent to the emulator's display. touch()
 * presses or releases at a button's centre, and tap() wraps a press, a hold and a release.
 * afterTick() waits out the once-a-second release of held buttons, so that a hold is not cut
 * short. The test turns the aim left and right, then charges and plays one stroke.
 */
package com.dorrenix.nineholegolfjava;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;

import com.dorrenix.minifc.miniawt.Application;
import com.dorrenix.minifc.miniawt.DeviceInfo;
import com.dorrenix.minifc.miniawt.PadButton;
import com.dorrenix.minifc.miniawt.VirtualPad;

/**
 * MicroEmulator's default device reports pointer events (haspointerevents in its device.xml), so
 * the game sets up its touch pad there.
 */
public class TouchPadTest {

    static void touch( PadButton b, boolean down ) {
        DisplayAccess d = MIDletBridge.getMIDletAccess().getDisplayAccess();
        // The centre in screen coordinates is the owner's origin plus the button's offset plus
        // half its size; an owner at (0, 200) with a 40 x 30 button at offset (10, 5) gives (30,
        // 220).
        int x = b.owner.originX + b.offsetX + b.width / 2, y = b.owner.originY + b.offsetY + b.height / 2;
        if ( down ) {
            d.pointerPressed( x, y );
        } else {
            d.pointerReleased( x, y );
        }
    }

    /**
     * Holds for ms, releases, then allows 100 ms for the release to be handled.
     */
    static void tap( PadButton b, long ms ) throws Exception {
        touch( b, true );
        Emulator.waitMs( ms );
        touch( b, false );
        Emulator.waitMs( 100 );
    }

    /** The game's tick lets go of held pad buttons once a second; this waits until one has passed. */
    static void afterTick( GolfGameScreen g ) throws Exception {
        // The loop ends only when elapsedMs drops below the last reading, that is, when the timer
        // has been reset by a tick.
        long last = g.frameTimer.elapsedMs;
        while ( g.frameTimer.elapsedMs >= last ) {
            last = g.frameTimer.elapsedMs;
            Thread.sleep( 2 );
        }
    }

    @Test
    public void thePadButtonsTurnTheAimAndShoot() throws Exception {
        GolfGameScreen g = Round.start( RoundTest.START );
        assertTrue( DeviceInfo.touchScreen );
        VirtualPad pad = Application.desktop.getVirtualPad();
        assertTrue( pad.isEnabled() );
        tap( pad.findButton( 1 ), 50 );
        // Tapping button 1 leaves the pad in mode 0.
        assertEquals( 0, pad.getMode() );

        double tee = Round.heading( g );
        afterTick( g );
        // A 500 ms hold of button 2 must lower the heading by more than 0.05, and the 800 ms hold
        // of button 4 must raise it more than 0.1 past that.
        tap( pad.findButton( 2 ), 500 );
        double left = Round.heading( g );
        assertTrue( left < tee - 0.05 );
        afterTick( g );
        tap( pad.findButton( 4 ), 800 );
        assertTrue( Round.heading( g ) > left + 0.1 );

        afterTick( g );
        touch( pad.findButton( 32 ), true );
        // Button 32 stays held until the power gauge reaches 60, then is released.
        while ( g.powerGauge.value < 60 ) {
            Thread.sleep( 2 );
        }
        touch( pad.findButton( 32 ), false );
        Emulator.waitMs( 50 );
        // A second short tap of the same button follows, and the test then waits until hole index
        // 0 counts one stroke.
        tap( pad.findButton( 32 ), 60 );
        Round.waitStroke( g, 1 );
        assertEquals( 1, g.shotManager.strokesPerHole[0] );
        Emulator.stop();
    }
}
