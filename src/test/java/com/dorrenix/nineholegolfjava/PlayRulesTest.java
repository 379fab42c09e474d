/*
 * Checks the rules of play on hole one of the START round. These cover the club and stroke chosen
 * for a ball position, the distance label, the power gauge's swing and drain, the aim's speed-up,
 * and the name and par difference of a finished hole. Each test starts a fresh round before it
 * runs and stops the emulator after. Balls are moved with Round.placeBall on the game thread, so
 * the HUD updates as it does after a real shot.
 */
package com.dorrenix.nineholegolfjava;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The rules play rests on: the club chosen for the distance and lie, the distance shown, the power
 * gauge, the aim's turn speed and the result of a hole against its par.
 */
public class PlayRulesTest {

    private GolfGameScreen g;

    @Before
    public void start() throws Exception {
        g = Round.start( RoundTest.START );
    }

    @After
    public void stop() throws Exception {
        Emulator.stop();
    }

    /**
     * Returns the club and stroke labels joined by a space, for example "Wedge Chip".
     */
    private String clubAt( float x, float z ) throws Exception {
        Round.placeBall( g, x, z );
        return Round.text( g, "sceneConsole", "iconClub" ) + " " + Round.text( g, "sceneConsole", "iconStroke" );
    }

    @Test
    public void theClubIsChosenByTheDistanceToTheCupAndByTheLie() throws Exception {
        // Along x = 0 the club shortens as z nears the cup, from Iron to Wedge Full, Wedge Chip
        // and then the putter. The two points off that line get Flop and Wood, showing that the
        // lie can override the choice made by distance.
        assertEquals( "Wood Full", clubAt( -75, -60 ) );
        assertEquals( "Iron Full", clubAt( 0, 0 ) );
        assertEquals( "Wedge Full", clubAt( 0, 150 ) );
        assertEquals( "Wedge Chip", clubAt( 0, 200 ) );
        assertEquals( "Putter Putt", clubAt( 0, 260 ) );
        assertEquals( "Wedge Flop", clubAt( 60, 240 ) );
        assertEquals( "Wood Full", clubAt( 75, 205 ) );
    }

    @Test
    public void theDistanceToTheCupIsShownInWholeYards() throws Exception {
        Round.placeBall( g, 0, -60 );
        // Moving 160 units along z, from -60 to 100, shortens the shown distance from 200 to 97
        // yards.
        assertEquals( "0ft\n200yds", Round.text( g, "sceneConsole", "iconHole" ) );
        Round.placeBall( g, 0, 100 );
        assertEquals( "0ft\n97yds", Round.text( g, "sceneConsole", "iconHole" ) );
    }

    @Test
    public void heldFireSwingsTheGaugeUpAndDownAndALoneReleaseDrainsItWithoutAShot() throws Exception {
        Round.press( Emulator.FIRE );
        int max = 0;
        // Polls until the gauge drops below the highest value seen, which means it has peaked and
        // started back down.
        while ( g.powerGauge.value >= max ) {
            max = g.powerGauge.value;
            Thread.sleep( 2 );
        }
        // The 3D scene stays hidden while the gauge is charging.
        assertFalse( g.scene3D.visible );
        Emulator.waitMs( 200 );
        int falling = g.powerGauge.value;
        Round.release( Emulator.FIRE );
        // The peak reaches at least 98, and 200 ms later the value has fallen more than 5 below
        // it.
        assertTrue( max >= 98 && falling < max - 5 );
        Emulator.waitMs( 1500 );
        // A release with no second FIRE drains the gauge to 0 within 1.5 s, counts no stroke, and
        // leaves the ball on the tee with the scene shown again.
        assertEquals( 0, g.powerGauge.value );
        assertEquals( 0, g.shotManager.strokesPerHole[0] );
        assertTrue( g.ball.onTee && g.scene3D.visible );
    }

    @Test
    public void theAimTurnsFasterTheLongerTheKeyIsHeld() throws Exception {
        double tee = Round.heading( g );
        Round.hold( Emulator.LEFT, 250 );
        double shortTurn = tee - Round.heading( g );
        // '0' then '2' is the system menu's auto-aim, which turns the aim back toward the cup
        // before the long hold.
        Emulator.key( '0' );
        Emulator.key( '2' );
        Round.hold( Emulator.LEFT, 1250 );
        double longTurn = tee - Round.heading( g );
        // A hold five times longer must turn more than six times as far, which holds only if turn
        // speed rises with hold time. Turning right for almost as long must come back to within
        // 30% of the long turn.
        assertTrue( shortTurn + " " + longTurn, shortTurn > 0 && longTurn > 6 * shortTurn );
        Round.hold( Emulator.RIGHT, 1200 );
        assertEquals( tee, Round.heading( g ), 0.3 * longTurn );
    }

    private String resultOf( final int strokes ) throws Exception {
        // A one-element array carries the result out of the anonymous Runnable, which can only
        // capture final locals.
        final int[] diff = new int[1];
        Round.onGameThread( new Runnable() {
            public void run() {
                g.shotManager.strokesPerHole[0] = strokes;
                diff[0] = g.shotManager.finishHole();
            }
        } );
        return diff[0] + " " + Round.message( g );
    }

    @Test
    public void aHoleIsNamedByItsStrokesAgainstPar() throws Exception {
        // Hole one is par 4, so 1, 2, 4, 5, 6 and 7 strokes give differences of -3, -2, 0, 1, 2
        // and 3. Past double bogey, the name is the signed difference.
        assertEquals( "-3 Hole-in-one!\nHole1 Finished.", resultOf( 1 ) );
        assertEquals( "-2 Eagle!\nHole1 Finished.", resultOf( 2 ) );
        assertEquals( "0 Par!\nHole1 Finished.", resultOf( 4 ) );
        assertEquals( "1 Bogey!\nHole1 Finished.", resultOf( 5 ) );
        assertEquals( "2 Double Bogey!\nHole1 Finished.", resultOf( 6 ) );
        assertEquals( "3 +3,\nHole1 Finished.", resultOf( 7 ) );
    }

    @Test
    public void theScorecardKeepsStrokesAndTheDifferenceToParOfFinishedHoles() throws Exception {
        Emulator.app().cactusValleyMissing = false;
        // Two units from the cup with four strokes already counted, a power-50 shot is expected to
        // hole out as the fifth stroke, a bogey.
        Round.placeBall( g, g.cupPosition.x, g.cupPosition.z + 2.0F );
        g.shotManager.strokesPerHole[0] = 4;
        Round.shoot( g, 50 );
        // Waits up to 200 x 50 ms for the message box.
        for ( int i = 0; i < 200 && Round.message( g ) == null; i++ ) {
            Emulator.waitMs( 50 );
        }
        assertEquals( "Bogey!\nHole1 Finished.", Round.message( g ) );
        Emulator.key( Emulator.FIRE );
        Emulator.waitMs( 500 );
        Round.waitReady( g );
        assertEquals( "Stroke:0\nHole2 Par4", Round.text( g, "sceneInfo", "txtStrokeInfo" ) );
        // FIRE has dismissed the message and loaded hole two. '0', '1' then opens the scorecard to
        // check hole one's 5 strokes, its +1, and the totals.
        Emulator.key( '0' );
        Emulator.key( '1' );
        assertEquals( "5", Round.text( g, "sceneScorecard", "txtStrokes0" ) );
        assertEquals( "1", Round.text( g, "sceneScorecard", "txtStatus0" ) );
        assertEquals( "5", Round.text( g, "sceneScorecard", "sptTotalStrokes" ) );
        assertEquals( "4", Round.text( g, "sceneScorecard", "sptTotalPar" ) );
        assertEquals( "1", Round.text( g, "sceneScorecard", "sptTotalStatus" ) );
    }
}
