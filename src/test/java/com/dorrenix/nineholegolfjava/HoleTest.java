/*
 * Plays shots on hole 1 of a round started by a launch argument, with the game running, and checks
 * flight, trail, lie icon, power cuts, water and out-of-bounds penalties, and holing a putt. place
 * and shoot set up a shot: each sets ready to false, changes private state through the reflection
 * helpers, then sets ready back to true. The tests then poll the dialog, through dialog and
 * waitDialog, to see how the shot ended. force reads back the strength of the last swing. Each
 * test starts its own round, and stop ends it after the test.
 */
package com.dorrenix.nineholegolfjava;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.junit.After;
import org.junit.Test;

import unnamed.ChipGroup3D;
import unnamed.DirectionalPad;
import unnamed.Vector3;

/**
 * Jobs 6-10 of issue 7: a round of golden hill started from the command line, shots played on hole 1
 * (tee at the origin, cup at z 250, a pond with banks at x -150..-100, z 50..250, the course mask
 * inside x -170..160).
 */
public class HoleTest {

    static GolfGameScreen start() throws Exception {
        // The launch argument starts a round at once with course 0 and player 0.
        return Round.start( "Action=startGame,playerName=Ann,courseNo=0,playerNo=0" );
    }

    @After
    public void stop() throws Exception {
        Emulator.stop();
    }

    static Object get( Object o, String name ) throws Exception {
        // getDeclaredField looks only at the runtime class itself, so a field declared in a
        // superclass throws NoSuchFieldException; the same holds for set and call.
        Field f = o.getClass().getDeclaredField( name );
        f.setAccessible( true );
        return f.get( o );
    }

    static void set( Object o, String name, Object value ) throws Exception {
        Field f = o.getClass().getDeclaredField( name );
        f.setAccessible( true );
        f.set( o, value );
    }

    static void call( Object o, String name ) throws Exception {
        Method m = o.getClass().getDeclaredMethod( name );
        m.setAccessible( true );
        m.invoke( o );
    }

    /** "text|context" of the dialog on screen, or null. */
    static String dialog( GolfGameScreen g ) throws Exception {
        DirectionalPad msg = (DirectionalPad) get( g, "msgScene" );
        // The message text and its context are joined with "|", so one string equality checks
        // both.
        return msg.visible ? msg.findChild( "txtMessage" ).text + "|" + msg.findChild( "txtContext" ).text : null;
    }

    static String waitDialog( GolfGameScreen g ) throws Exception {
        // Polls up to 150 × 100 ms = 15 s and returns null if no dialog has appeared by then.
        for ( int i = 0; i < 150 && dialog( g ) == null; i++ ) {
            Emulator.waitMs( 100 );
        }
        return dialog( g );
    }

    static String lieIcon( GolfGameScreen g ) {
        return g.consoleScene.findChild( "iconLie" ).normalImage.name.toString();
    }

    /** No wind; the ball at x, z (as autoAim places it, club chosen), turned to face tx, tz. */
    static void place( GolfGameScreen g, float x, float z, float tx, float tz ) throws Exception {
        // Holds the game and waits 100 ms before changing the wind and the ball, then releases it
        // at the end.
        g.ready = false;
        Emulator.waitMs( 100 );
        set( g, "windStrength", new Integer( 0 ) );
        g.windSpeed = 0;
        aim( g, x, z, tx, tz );
        g.ready = true;
    }

    static void aim( GolfGameScreen g, float x, float z, float tx, float tz ) throws Exception {
        g.ball.position.set( x, 0, z );
        g.ball.placeAt( g.ball.position );
        g.shotManager.ballPos.copy( g.ball.position );
        g.shotManager.updateBallPosition();
        call( g, "prepareShot" );
        // This is the bearing to the target minus the bearing to the cup, both measured with
        // atan2(dx, dz) from +z toward +x.
        float angle = (float) ( Math.atan2( tx - x, tz - z ) - Math.atan2( g.cupPosition.x - x, g.cupPosition.z - z ) );
        g.ball.rotateAim( 0, angle );
        Vector3 forward = new Vector3( 0, 0, 1 );
        g.ball.transform.transformDirection( forward );
        // If turning by angle moved the aim the wrong way, the aim is now at cup − angle; turning
        // by −2 × angle then brings it to cup + angle, the target bearing.
        if ( Math.abs( Math.atan2( forward.x, forward.z ) - Math.atan2( tx - x, tz - z ) ) > 0.01 ) {
            g.ball.rotateAim( 0, -2 * angle );
        }
    }

    /** FIRE with the gauge at percent: the gauge drains and the golfer swings. */
    static void shoot( GolfGameScreen g, int percent ) throws Exception {
        // Holds the game while the gauge, percent, drain rate and charging flag change, so the
        // next tick sees them all together.
        g.ready = false;
        Emulator.waitMs( 100 );
        g.powerGauge.value = 0;
        set( g, "powerPercent", new Integer( percent ) );
        set( g, "powerDecrement", new Integer( 20 ) );
        set( g, "powerCharging", Boolean.TRUE );
        g.ready = true;
    }

    @Test
    public void aShotFliesWithTheWindLeavesATrailStopsAndIsCounted() throws Exception {
        GolfGameScreen g = start();
        assertEquals( 0, g.shotManager.strokesPerHole[0] );
        // This is Round's shoot, not this class's own shoot.
        Round.shoot( g, 95 );
        float top = 0;
        boolean trail = false;
        // Polls up to 100 × 50 ms until a dialog shows, noting the highest point and whether any
        // trail segment was ever visible.
        for ( int i = 0; i < 100 && dialog( g ) == null; i++ ) {
            top = Math.max( top, g.ball.position.y );
            TrailFader[] segments = (TrailFader[]) get( g.ball, "trailSegments" );
            for ( int k = 0; k < segments.length; k++ ) {
                trail |= segments[k].node.visible;
            }
            Emulator.waitMs( 50 );
        }
        Vector3 rest = g.ball.position;
        assertTrue( g.ball.atRest );
        assertTrue( "flew " + top, top > 2 );
        assertTrue( trail );
        // Distance from the tee at the origin, times 0.645, rounded; past 220 yards the dialog
        // uses the longer praise text.
        int yards = (int) ( Math.sqrt( rest.x * rest.x + rest.z * rest.z ) * 0.645F + 0.5F );
        assertEquals( ( yards > 220 ? yards + " yards! Wow!\nNice Shot!" : "Ball travelled " + yards + " yards" ) + "|BALL_TRAVELLED",
                waitDialog( g ) );
        // the wind (2..4 mph, blowing along aimAngle) has pushed the ball off the line to the cup
        assertTrue( Math.abs( rest.x ) > 1 );
        // The ball must land on the side that sin(aimAngle) points to.
        assertEquals( Math.signum( Math.sin( g.aimAngle ) ), Math.signum( rest.x ), 0 );
        assertEquals( "Stroke:1\nHole1 Par4", g.infoScene.findChild( "txtStrokeInfo" ).text.toString() );
        Emulator.key( Emulator.FIRE );
        assertNull( dialog( g ) );
        // Closing the dialog leaves the count at the single stroke.
        assertEquals( 1, g.shotManager.strokesPerHole[0] );
    }

    /** The F of a shot: the drained gauge's force, kept by the program as shotSpeed = F * 0.9. */
    static float force( GolfGameScreen g ) throws Exception {
        // Waits up to 2.5 s for the gauge to finish draining, then undoes the 0.9 factor.
        for ( int i = 0; i < 50 && ( (Boolean) get( g, "powerCharging" ) ).booleanValue(); i++ ) {
            Emulator.waitMs( 50 );
        }
        return ( (Float) get( g, "shotSpeed" ) ).floatValue() / 0.9F;
    }

    @Test
    public void theLieIconFollowsTheBallAndBunkerAndRoughCutThePower() throws Exception {
        GolfGameScreen g = start();
        assertTrue( lieIcon( g ).endsWith( "icon_tee.gif" ) );
        place( g, 0, 0, 0, 250 );
        shoot( g, 67 );
        assertTrue( waitDialog( g ).startsWith( "Ball travelled" ) );
        assertTrue( g.ball.onFairway );
        assertTrue( lieIcon( g ).endsWith( "icon_fairway.gif" ) );
        Emulator.key( Emulator.FIRE );
        place( g, 0, 300, 0, 250 );
        assertTrue( lieIcon( g ).endsWith( "icon_green.gif" ) );
        // bunker, 51 yards out: wood, full; 80 % is halved to 40, then 40 * 107 % * 110 % = 46, +-4 %
        place( g, 75, 225, 0, 250 );
        assertTrue( lieIcon( g ).endsWith( "icon_bunker.gif" ) );
        // Club 0 is the wood that the comment above names.
        assertEquals( 0, g.shotManager.clubIndex );
        shoot( g, 80 );
        float f = force( g );
        assertTrue( "F " + f, f >= 44 && f <= 47 );
        // Waits for the ball to leave rest, so the dialog checked next belongs to this shot.
        while ( g.ball.atRest ) {
            Emulator.waitMs( 50 );
        }
        assertTrue( waitDialog( g ).startsWith( "Ball travelled" ) );
        Emulator.key( Emulator.FIRE );
        // rough, 240 yards out: wood, full; 80 % less 10 % is 72, then 72 * 107 % * 110 % = 84, +-4 %
        place( g, -125, -100, 0, 250 );
        assertTrue( lieIcon( g ).endsWith( "icon_rough.gif" ) );
        shoot( g, 80 );
        f = force( g );
        assertTrue( "F " + f, f >= 80 && f <= 87 );
    }

    @Test
    public void inTheWaterYesDropsTheBallWithAPenaltyAndNoReplays() throws Exception {
        GolfGameScreen g = start();
        // from the rough in front of the pond, straight over the bank into the water: iron, F about 73
        place( g, -125, 20, -125, 150 );
        shoot( g, 79 );
        assertEquals( "In the water. Drop ball here?|WATER_HAZARD", waitDialog( g ) );
        // Two strokes after one shot: the shot plus the penalty.
        assertEquals( 2, g.shotManager.strokesPerHole[0] );
        assertFalse( g.ball.ball.visible );
        Vector3 drop = new Vector3( g.shotManager.restPos.x, 0, g.shotManager.restPos.z );
        assertEquals( -125, drop.x, 0.5 );
        // The drop lies between the shot's start at z 20 and the pond's near edge at z 50.
        assertTrue( "drop " + drop.z, drop.z > 20 && drop.z < 50 );
        // FIRE on the dialog accepts the drop; the ball shows again at restPos and no stroke is
        // added.
        Emulator.key( Emulator.FIRE );
        assertNull( dialog( g ) );
        assertTrue( g.ball.ball.visible );
        assertEquals( drop.x, g.ball.position.x, 0.01 );
        assertEquals( drop.z, g.ball.position.z, 0.01 );
        assertTrue( lieIcon( g ).endsWith( "icon_rough.gif" ) );
        assertEquals( 2, g.shotManager.strokesPerHole[0] );

        place( g, drop.x, drop.z, -125, 150 );
        shoot( g, 79 );
        assertEquals( "In the water. Drop ball here?|WATER_HAZARD", waitDialog( g ) );
        assertEquals( 4, g.shotManager.strokesPerHole[0] );
        // RIGHT moves the focus to the other answer; this replays from the drop point and keeps
        // the count at 4.
        Emulator.key( Emulator.RIGHT );
        Emulator.key( Emulator.FIRE );
        assertNull( dialog( g ) );
        assertTrue( g.ball.ball.visible );
        assertEquals( drop.x, g.ball.position.x, 0.01 );
        assertEquals( drop.z, g.ball.position.z, 0.01 );
        assertEquals( 4, g.shotManager.strokesPerHole[0] );
    }

    @Test
    public void outOfBoundsIsReplayedFromTheTeeWithOnePenalty() throws Exception {
        GolfGameScreen g = start();
        // from the tee to the left, over the woods: iron, F about 89
        place( g, 0, 0, -250, 0 );
        shoot( g, 86 );
        assertEquals( "Out of Bounds|O.B.", waitDialog( g ) );
        // The ball came to rest past the mask edge at x −170.
        assertTrue( g.ball.position.x < -170 );
        assertEquals( 2, g.shotManager.strokesPerHole[0] );
        Emulator.key( Emulator.FIRE );
        // Gives the ball time to return to the tee before the checks.
        Emulator.waitMs( 1000 );
        assertNull( dialog( g ) );
        // The count stays at 2 after the return: the shot plus one penalty.
        assertEquals( 2, g.shotManager.strokesPerHole[0] );
        assertEquals( 0, g.ball.position.x, 0 );
        assertEquals( 0, g.ball.position.z, 0 );
        assertTrue( lieIcon( g ).endsWith( "icon_tee.gif" ) );
    }

    @Test
    public void aPuttIsHoledTheCrowdCheersAndTheHoleIsFinished() throws Exception {
        GolfGameScreen g = start();
        // on the green, 12 units behind the cup: putter, F 19..20
        place( g, 0.01F, 262, 0.01F, 250.01F );
        // Club 3 is the putter that the comment above names.
        assertEquals( 3, g.shotManager.clubIndex );
        shoot( g, 76 );
        // The putt is the hole's first stroke, so the hole-in-one text shows.
        assertEquals( "Hole-in-one!\nHole1 Finished.|FINISHED_HOLE", waitDialog( g ) );
        assertTrue( g.shotManager.finished );
        assertEquals( 1, g.shotManager.strokesPerHole[0] );
        assertEquals( g.cupPosition.x, g.ball.position.x, 0 );
        assertEquals( g.cupPosition.z, g.ball.position.z, 0 );
        assertSame( g.golferExpressions[1], ( (ChipGroup3D) g.golferModel ).getMaterial().frame );
        Emulator.key( Emulator.FIRE );
        // This test leaves the trial check set, so after hole 1 the next dialog is the one with
        // the TRIAL context.
        assertTrue( waitDialog( g ).endsWith( "|TRIAL" ) );
    }
}
