/*
 * Plays from program start, through the menus or the command line, and checks what a player sees
 * and can do on hole one. This covers the course and golfer loaded, the aim and wind, the club and
 * stroke menus, a shot, the HUD, and the system menu with its quit question. Most tests start from
 * START through Round.start. stop runs after each test and shuts the emulator down.
 */
package com.dorrenix.nineholegolfjava;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

import com.dorrenix.minifc.miniawt.Application;
import com.dorrenix.minifc.miniawt.Desktop;

import unnamed.Vector3;

/**
 * A hole played from the program's start, with the keys a player presses.
 */
public class RoundTest {

    /**
     * Comma-separated key=value pairs given as the command line; PlayRulesTest uses it too.
     */
    static final String START = "Action=startGame,playerName=Ann,courseNo=0,playerNo=0";

    @After
    public void stop() throws Exception {
        Emulator.stop();
    }

    @Test
    public void theStartButtonLoadsHoleOneOfTheChosenCourseWithTheChosenGolfer() throws Exception {
        Emulator.clearStore();
        App app = Emulator.start( null );
        // Two FIREs reach the main menu. DOWN and FIRE press btnNextCourse, two DOWNs and FIRE
        // press btnNextPlayer, and two more DOWNs and FIRE press the start button. So course 1,
        // golfer 1 and the default name Player are expected.
        Emulator.key( Emulator.FIRE );
        Emulator.key( Emulator.FIRE );
        Emulator.key( Emulator.DOWN );
        Emulator.key( Emulator.FIRE );
        Emulator.keys( Emulator.DOWN, 2 );
        Emulator.key( Emulator.FIRE );
        Emulator.keys( Emulator.DOWN, 2 );
        Emulator.key( Emulator.FIRE );
        GolfGameScreen g = Round.waitReady( app.canvas );

        assertSame( g, Application.desktop.currentScreen );
        assertEquals( 1, g.sceneIndex );
        assertEquals( 1, g.golferIndex );
        assertEquals( "Player", g.playerName );
        assertEquals( "Stroke:0\nHole1 Par4", Round.text( g, "sceneInfo", "txtStrokeInfo" ) );
        // A pixel at the left edge, halfway down, shows the ground colour the chosen course draws
        // there.
        assertEquals( 0x467828, Emulator.pixel( 2, Desktop.screenHeight / 2 ) );
        assertTrue( g.ball.onTee );
        // The ball starts on the tee and the cup model sits at the cup position, both checked by
        // their z values.
        assertEquals( g.teePosition.z, g.ball.position.z, 0.001 );
        Vector3 cup = new Vector3();
        g.cupModel.transform.getTranslation( cup );
        assertEquals( g.cupPosition.z, cup.z, 0.001 );
        // On the tee the aim points at the cup and the Iron is chosen.
        assertEquals( Round.headingToCup( g ), Round.heading( g ), 0.01 );
        assertEquals( "Iron", Round.text( g, "sceneConsole", "iconClub" ) );
    }

    @Test
    public void theCommandLineStartsTheRoundWithoutTheMenus() throws Exception {
        GolfGameScreen g = Round.start( "Action=startGame,playerName=Bob,courseNo=2,playerNo=1" );
        assertSame( g, Application.desktop.currentScreen );
        // No menu page file is loaded when the command line starts the round.
        assertNull( Emulator.app().page.currentFile() );
        assertEquals( "Bob", g.playerName );
        assertEquals( 1, g.golferIndex );
        assertEquals( "Stroke:0\nHole1 Par5", Round.text( g, "sceneInfo", "txtStrokeInfo" ) );
        // Course 2 is par 5 on hole one and paints a different ground colour from course 1.
        assertEquals( 0x967846, Emulator.pixel( 2, Desktop.screenHeight / 2 ) );
    }

    @Test
    public void leftAndRightTurnTheAimAndTheWindIsShownFromTheStart() throws Exception {
        GolfGameScreen g = Round.start( START );
        assertTrue( Round.widget( g, "sceneInfo", "sptWindInfo" ).visible );
        // The wind speed is between 2 and 4. The label may appear later, so the loop waits up to
        // 200 x 50 ms for its text.
        assertTrue( g.windSpeed >= 2 && g.windSpeed <= 4 );
        for ( int i = 0; i < 200 && !Round.text( g, "sceneInfo", "sptWindInfo" ).matches( "Wind:[234]mph" ); i++ ) {
            Emulator.waitMs( 50 );
        }
        assertTrue( Round.text( g, "sceneInfo", "sptWindInfo" ).matches( "Wind:[234]mph" ) );
        double tee = Round.heading( g );
        // Held LEFT lowers the heading and held RIGHT raises it, as measured with Round.heading.
        Round.hold( Emulator.LEFT, 500 );
        double left = Round.heading( g );
        assertTrue( left < tee - 0.05 );
        Round.hold( Emulator.RIGHT, 1000 );
        assertTrue( Round.heading( g ) > left + 0.1 );
    }

    @Test
    public void theClubAndStrokeMenusOpenOnDigitsAndTheirItemsChangeClubAndStroke() throws Exception {
        GolfGameScreen g = Round.start( START );
        // '7' opens the club menu, and '3' picks the Wedge and closes it, leaving the stroke at
        // Full. '9' opens the stroke menu, where Putt also switches the club to Putter and Punch
        // switches it to Wood.
        Emulator.key( '7' );
        assertTrue( g.findControl( "sceneClubMenu" ).visible );
        Emulator.key( '3' );
        assertFalse( g.findControl( "sceneClubMenu" ).visible );
        assertEquals( "Wedge", Round.text( g, "sceneConsole", "iconClub" ) );
        assertEquals( "Full", Round.text( g, "sceneConsole", "iconStroke" ) );
        Emulator.key( '9' );
        assertTrue( g.findControl( "sceneStrokeMenu" ).visible );
        Emulator.key( '5' );
        assertEquals( "Putt", Round.text( g, "sceneConsole", "iconStroke" ) );
        assertEquals( "Putter", Round.text( g, "sceneConsole", "iconClub" ) );
        Emulator.key( '9' );
        Emulator.key( '2' );
        assertEquals( "Punch", Round.text( g, "sceneConsole", "iconStroke" ) );
        assertEquals( "Wood", Round.text( g, "sceneConsole", "iconClub" ) );
    }

    @Test
    public void fireStartsThePowerGaugeAndFireAgainShoots() throws Exception {
        GolfGameScreen g = Round.start( START );
        // Holding FIRE raises the gauge. It is released once it reaches at least 60, and a second
        // FIRE shoots.
        Round.press( Emulator.FIRE );
        Emulator.waitMs( 300 );
        assertTrue( g.powerGauge.value > 0 );
        while ( g.powerGauge.value < 60 ) {
            Thread.sleep( 2 );
        }
        Round.release( Emulator.FIRE );
        Emulator.waitMs( 50 );
        Emulator.key( Emulator.FIRE );
        // The stroke is counted, the gauge is hidden, and the ball must move more than 10 units
        // along +z within 100 x 50 ms.
        Round.waitStroke( g, 1 );
        assertEquals( 1, g.shotManager.strokesPerHole[0] );
        assertFalse( g.powerGauge.visible );
        for ( int i = 0; i < 100 && g.ball.position.z < g.teePosition.z + 10; i++ ) {
            Emulator.waitMs( 50 );
        }
        assertTrue( g.ball.position.z > g.teePosition.z + 10 );
    }

    @Test
    public void theHudShowsStrokesDistanceWindTheMinimapAndTheCupMarker() throws Exception {
        GolfGameScreen g = Round.start( START );
        assertEquals( "0ft\n161yds", Round.text( g, "sceneConsole", "iconHole" ) );
        int[] screen = Emulator.screen();
        int w = Desktop.screenWidth;
        int markerLeft = 0, mapWhite = 0, mapYellow = 0;
        // Scans the top half of the screen, counting columns beyond two thirds of the width as the
        // minimap; at width 240, columns 161 to 239 are map. Yellow outside the map is the cup
        // marker, and both yellow and white must appear inside it.
        for ( int i = 0; i < screen.length / 2; i++ ) {
            int c = screen[i] & 0xFFFFFF;
            boolean map = i % w > w * 2 / 3;
            markerLeft += !map && c == 0xFFFF00 ? 1 : 0;
            mapYellow += map && c == 0xFFFF00 ? 1 : 0;
            mapWhite += map && c == 0xFFFFFF ? 1 : 0;
        }
        assertTrue( markerLeft > 0 && mapYellow > 0 && mapWhite > 0 );
        Round.shoot( g, 70 );
        // The shot must end with a message box within 15 s, and FIRE dismisses it.
        assertTrue( Round.waitFor( g, "sceneMsg", 15000 ) );
        Emulator.key( Emulator.FIRE );
        assertEquals( "Stroke:1\nHole1 Par4", Round.text( g, "sceneInfo", "txtStrokeInfo" ) );
        String distance = Round.text( g, "sceneConsole", "iconHole" );
        assertTrue( distance, distance.matches( "0ft\n\\d+yds" ) );
        // substring drops the four characters of "0ft\n" and the three of "yds". For example,
        // "0ft\n120yds" gives 120, which must be below the 161 shown on the tee.
        assertTrue( Integer.parseInt( distance.substring( 4, distance.length() - 3 ) ) < 161 );
        for ( int i = 0; i < 200 && !Round.text( g, "sceneInfo", "sptWindInfo" ).matches( "Wind:[234]mph" ); i++ ) {
            Emulator.waitMs( 50 );
        }
        assertTrue( Round.text( g, "sceneInfo", "sptWindInfo" ).matches( "Wind:[234]mph" ) );
    }

    @Test
    public void theSystemMenuAutoAimsChecksTheViewShowsTheScorecardAndQuits() throws Exception {
        GolfGameScreen g = Round.start( START );
        // The aim is turned off the cup first so that '0', '2' (auto-aim) has something to undo.
        Round.hold( Emulator.LEFT, 500 );
        Emulator.key( '0' );
        assertTrue( g.findControl( "sceneSysMenu" ).visible );
        Emulator.key( '2' );
        assertEquals( Round.headingToCup( g ), Round.heading( g ), 0.01 );

        // '0', '3' hides the info panel for a view check, and it comes back within 5 s.
        Emulator.key( '0' );
        Emulator.key( '3' );
        assertFalse( g.findControl( "sceneInfo" ).visible );
        Emulator.waitMs( 5000 );
        assertTrue( g.findControl( "sceneInfo" ).visible );

        // '0', '1' shows the scorecard with par 4 and no strokes for hole one, and '0' closes it.
        Emulator.key( '0' );
        Emulator.key( '1' );
        assertTrue( g.findControl( "sceneScorecard" ).visible );
        assertEquals( "4", Round.text( g, "sceneScorecard", "txtPar1" ) );
        assertEquals( "0", Round.text( g, "sceneScorecard", "txtStrokes0" ) );
        Emulator.key( '0' );
        assertFalse( g.findControl( "sceneScorecard" ).visible );

        // '0', '4' asks whether to quit. RIGHT then FIRE answers so the game goes on, while FIRE
        // alone confirms and returns to the main menu page.
        Emulator.key( '0' );
        Emulator.key( '4' );
        assertEquals( "Quit the Game?", Round.message( g ) );
        Emulator.key( Emulator.RIGHT );
        Emulator.key( Emulator.FIRE );
        assertNull( Round.message( g ) );
        assertSame( g, Application.desktop.currentScreen );
        Emulator.key( '0' );
        Emulator.key( '4' );
        Emulator.key( Emulator.FIRE );
        App app = Emulator.app();
        assertSame( app.page, Application.desktop.currentScreen );
        assertEquals( "/gui/mainmenu.txt", app.page.currentFile() );
    }
}
