/*
 * Follows a sound setting from the settings page to the next start. The test reads
 * ManagedResource's private static flag, chooses "sound off" with key presses and checks that the
 * flag changes only when the page is left. It then restarts the program to see that the stored
 * choice is read again.
 */
package com.dorrenix.nineholegolfjava;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import org.junit.Test;

import unnamed.ManagedResource;

public class SettingsTest {

    private static boolean soundOn() throws Exception {
        // The flag is private and static, so it is read by reflection with a null instance.
        Field f = ManagedResource.class.getDeclaredField( "enabled" );
        f.setAccessible( true );
        return f.getBoolean( null );
    }

    @Test
    public void soundOffChosenInTheSettingsIsAppliedOnLeavingAndReadAgainAtTheNextStart() throws Exception {
        Emulator.clearStore();
        App app = Emulator.start( null );
        assertTrue( soundOn() );
        Emulator.key( Emulator.FIRE );
        Emulator.key( Emulator.DOWN );
        Emulator.key( Emulator.FIRE );
        // The FIRE, DOWN, FIRE presses lead from the opening page to the settings page.
        assertEquals( "/gui/gsetting.txt", app.page.currentFile() );
        Emulator.key( Emulator.UP );
        Emulator.key( Emulator.FIRE );
        assertEquals( 1, app.page.getWidget( "rdoSoundOff" ).state );
        // Selecting the radio button alone leaves sound on; the choice is not applied yet.
        assertTrue( soundOn() );
        Emulator.key( Emulator.DOWN );
        Emulator.key( Emulator.FIRE );
        assertEquals( "/gui/intro.txt", app.page.currentFile() );
        // Leaving for the intro page is the step that switches sound off.
        assertFalse( soundOn() );
        Emulator.stop();

        // The static flag is forced back on before restarting, so the next check can only pass if
        // startup reads the saved choice.
        ManagedResource.setEnabled( true );
        Emulator.start( null );
        assertFalse( soundOn() );
        Emulator.stop();
    }
}
