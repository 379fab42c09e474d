/*
 * Plays hole one of each of the three courses in the trial build. Each time it places the ball
 * near the cup and putts. It then checks the hole message and the trial dialog, which both close
 * with FIRE and return to the main menu. From the menu, key presses start the next course.
 */
package com.dorrenix.nineholegolfjava;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import com.dorrenix.minifc.miniawt.Application;

/**
 * The trial version (no ninth hole of cactus valley packaged) ends play after the first hole.
 */
public class TrialEndTest {

    @Test
    public void afterHoleOneOfEachCourseTheTrialDialogLeadsBackToTheMainMenu() throws Exception {
        GolfGameScreen g = Round.start( "Action=startGame,playerName=Ann,courseNo=0,playerNo=0" );
        App app = Emulator.app();
        // The flag marks the build as the trial, which ends play after the first hole.
        assertTrue( app.cactusValleyMissing );
        for ( int course = 0; course < 3; course++ ) {
            assertEquals( course, g.sceneIndex );
            // The ball sits 2 units along z from the cup, close enough for the stroke icon to read
            // "Putt".
            Round.placeBall( g, g.cupPosition.x, g.cupPosition.z + 2.0F );
            assertEquals( "Putt", Round.text( g, "sceneConsole", "iconStroke" ) );
            Round.shoot( g, 50 );
            // Polls at most 200 times at 50 ms, about ten seconds, for the hole message.
            for ( int i = 0; i < 200 && Round.message( g ) == null; i++ ) {
                Emulator.waitMs( 50 );
            }
            assertEquals( "Hole-in-one!\nHole1 Finished.", Round.message( g ) );
            Emulator.key( Emulator.FIRE );
            assertEquals( "Thank you for trying Nine Hole Golf!", Round.message( g ) );
            Emulator.key( Emulator.FIRE );
            assertSame( app.page, Application.desktop.currentScreen );
            assertEquals( "/gui/mainmenu.txt", app.page.currentFile() );
            // After the last course there is no next course to start, so only the first two
            // navigate on.
            if ( course < 2 ) {
                Emulator.key( Emulator.DOWN );
                Emulator.key( Emulator.FIRE );
                // The key path DOWN, FIRE, four DOWNs, FIRE must reach the next course, because
                // the check at the top of the loop expects sceneIndex to equal the course number.
                Emulator.keys( Emulator.DOWN, 4 );
                Emulator.key( Emulator.FIRE );
                Round.waitReady( g );
            }
        }
        Emulator.stop();
    }
}
