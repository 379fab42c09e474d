/*
 * Checks which page the program shows first. Without arguments it opens the cover page. With a
 * command line of comma-separated Key=value pairs, gotoPage opens the named template under /gui,
 * while an unrecognised action leaves no current screen.
 */
package com.dorrenix.nineholegolfjava;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import org.junit.Test;

import com.dorrenix.minifc.miniawt.Application;

public class StartTest {

    @Test
    public void theProgramStartsOnTheCoverPage() throws Exception {
        // The store is cleared so that settings saved by earlier tests cannot change the first
        // page.
        Emulator.clearStore();
        App app = Emulator.start( null );
        assertSame( app.page, Application.desktop.currentScreen );
        assertEquals( "/gui/cover.txt", app.page.currentFile() );
        assertEquals( "Version 1.2 (Trial Version)", app.page.getWidget( "txtVerion" ).text.toString() );
        Emulator.stop();
    }

    @Test
    public void theCommandLineOpensTheNamedPageAndAnUnknownActionShowsNothing() throws Exception {
        App app = Emulator.start( "Action=gotoPage,templateName=mainmenu.txt" );
        assertSame( app.page, Application.desktop.currentScreen );
        assertEquals( "/gui/mainmenu.txt", app.page.currentFile() );
        Emulator.stop();

        // showPage is not an action the program acts on, so neither a screen nor a page file is
        // set.
        app = Emulator.start( "Action=showPage,templateName=mainmenu.txt" );
        assertNull( Application.desktop.currentScreen );
        assertNull( app.page.currentFile() );
        Emulator.stop();
    }
}
