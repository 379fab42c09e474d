/*
 * Walks the pages reached from the cover with key presses: the intro slides, focus moves through
 * the entry buttons, the settings, leave and main-menu pages, and the leave prompt's scrolling and
 * exit. focused gives the name of the focused widget in a container, found by name on the current
 * page.
 */
package com.dorrenix.nineholegolfjava;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.HashSet;
import java.util.Set;

import org.junit.Test;
import org.microemu.MIDletBridge;

import com.dorrenix.minifc.miniawt.DisplayScale;

import unnamed.DirectionalPad;

public class EntryMenuTest {

    static String focused( App app, String container ) {
        // The cast fails with ClassCastException if the named control is not a DirectionalPad.
        return ( (DirectionalPad) app.page.findControl( container ) ).focusedWidget.nameTable.toString();
    }

    @Test
    public void theCoverButtonOpensTheIntroWhichShowsTheThreeCourseSlidesOneASecond() throws Exception {
        Emulator.clearStore();
        App app = Emulator.start( null );
        Emulator.key( Emulator.FIRE );
        assertEquals( "/gui/intro.txt", app.page.currentFile() );
        Set colours = new HashSet();
        // Samples one scaled screen point 16 times at 250 ms intervals, about 4 s. At one slide a
        // second that covers all three slides, and each gives a different colour.
        for ( int i = 0; i < 16; i++ ) {
            colours.add( Integer.valueOf( Emulator.pixel( DisplayScale.scale( 120 ), DisplayScale.scale( 91 ) ) ) );
            Emulator.waitMs( 250 );
        }
        assertEquals( 3, colours.size() );
        assertEquals( "btnEntry_EnterGame", focused( app, "sceneGUI" ) );
        Emulator.stop();
    }

    @Test
    public void theEntryMenuOpensTheSettingsTheLeavePageAndTheMainMenuWithTheFocusMovedByKeys() throws Exception {
        Emulator.clearStore();
        App app = Emulator.start( null );
        Emulator.key( Emulator.FIRE );
        // UP from the first button lands on the exit button, and two DOWNs from there reach
        // settings.
        Emulator.key( Emulator.UP );
        assertEquals( "btnEntry_ExitGame", focused( app, "sceneGUI" ) );
        Emulator.key( Emulator.DOWN );
        Emulator.key( Emulator.DOWN );
        assertEquals( "btnEntry_GSetting", focused( app, "sceneGUI" ) );
        Emulator.key( Emulator.FIRE );
        assertEquals( "/gui/gsetting.txt", app.page.currentFile() );
        Emulator.key( Emulator.FIRE );
        Emulator.keys( Emulator.DOWN, 2 );
        Emulator.key( Emulator.FIRE );
        assertEquals( "/gui/back.txt", app.page.currentFile() );
        Emulator.key( Emulator.RIGHT );
        Emulator.key( Emulator.FIRE );
        Emulator.key( Emulator.FIRE );
        assertEquals( "/gui/mainmenu.txt", app.page.currentFile() );
        Emulator.stop();
    }

    @Test
    public void theLeavePagePromptScrollsAndItsExitButtonEndsTheProgram() throws Exception {
        Emulator.clearStore();
        App app = Emulator.start( null );
        Emulator.key( Emulator.FIRE );
        Emulator.key( Emulator.UP );
        Emulator.key( Emulator.FIRE );
        DirectionalPad prompt = (DirectionalPad) app.page.findControl( "scenePrompt" );
        int y = prompt.y;
        Emulator.waitMs( 500 );
        // Within half a second the prompt must move up by more than 10 scaled pixels.
        assertTrue( prompt.y < y - DisplayScale.scale( 10 ) );
        Emulator.key( Emulator.FIRE );
        // A null context means FIRE on the exit button destroyed the MIDlet.
        assertNull( MIDletBridge.getMIDletContext( app ) );
        Emulator.stop();
    }
}
