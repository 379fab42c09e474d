/*
 * Tests ball physics, trail, lie detection, water drops and the cup on hole 1 by calling the
 * ball's update directly. The class starts one round for all its tests and sets ready to false, so
 * the game does not move the ball between test steps. calm runs before each test and resets the
 * ball, hides any dialog, turns the wind off and clears the hole-finished flag. Private fields and
 * methods are reached through the reflection helpers of HoleTest.
 */
package com.dorrenix.nineholegolfjava;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import unnamed.Vector3;

/**
 * The rules under jobs 6-10 (club choice and scoring: PlayRulesTest), on hole 1 of golden hill as the program loads it, with the game held
 * (ready false) so that the test steps the ball itself, 1/16 s a step.
 */
public class HoleRulesTest {

    /**
     * Shared by every test in the class; calm, not a new start, returns it to a known state.
     */
    static GolfGameScreen g;

    @BeforeClass
    public static void startRound() throws Exception {
        g = HoleTest.start();
        g.ready = false;
        Emulator.waitMs( 200 );
    }

    @AfterClass
    public static void stop() throws Exception {
        Emulator.stop();
    }

    @Before
    public void calm() throws Exception {
        g.ball.settle();
        g.ball.reset();
        // hideDialog is private, so it is called by reflection.
        HoleTest.call( g, "hideDialog" );
        g.windSpeed = 0;
        g.hazardMultiplier = 1;
        g.shotManager.finished = false;
        g.ball.ball.visible = true;
    }

    static float speed() throws Exception {
        // The velocity field is private and read through reflection.
        return ( (Vector3) HoleTest.get( g.ball, "velocity" ) ).length();
    }

    static float distance( Vector3 a, Vector3 b ) {
        Vector3 d = new Vector3();
        d.difference( a, b );
        return d.length();
    }

    /** Steps until the ball rests, at most n steps; returns the steps taken. */
    static int steps( int n ) {
        int i = 0;
        // Returns n if the ball never comes to rest within n steps, so callers assert atRest
        // themselves.
        while ( i < n ) {
            g.ball.update( 0.0625F );
            i++;
            if ( g.ball.atRest ) {
                break;
            }
        }
        return i;
    }

    @Test
    public void flightBuildsGravityThenBouncesRollsAndStops() throws Exception {
        HoleTest.aim( g, 0, 60, 0, 250 );
        g.ball.launch( 63, 0.154F );
        float y0 = g.ball.position.y, y1, y2;
        g.ball.update( 0.0625F );
        y1 = g.ball.position.y;
        g.ball.update( 0.0625F );
        y2 = g.ball.position.y;
        float rise1 = y1 - y0, rise2 = y2 - y1;
        g.ball.update( 0.0625F );
        // gravity grows each step: fallSpeed 0.06125, 0.1225, 0.18375 off the vertical speed
        assertEquals( ( rise1 - rise2 ) + 0.06125F * 0.0625F, ( y2 - y1 ) - ( g.ball.position.y - y2 ), 0.001 );
        float before = 0;
        // Keeps the speed of the last step above 0.6, so the ratio below compares the speed after
        // the bounce with the speed before it.
        while ( g.ball.distanceToGround >= 0.6F ) {
            before = speed();
            g.ball.update( 0.0625F );
        }
        float bounced = speed();
        // The bounce must keep between 10 % and 20 % of the speed.
        assertTrue( "bounce " + bounced / before, bounced / before > 0.1 && bounced / before < 0.2 );
        while ( !( g.ball.distanceToGround < 0.25F && g.ball.onFairway ) ) {
            g.ball.update( 0.0625F );
        }
        float s = speed();
        g.ball.update( 0.0625F );
        // fairway drag: 18 * 1/16 a step
        assertEquals( s - 18 * 0.0625F, speed(), 0.01 );
        steps( 500 );
        assertTrue( g.ball.atRest );
        // Yards are distance down the hole from z 60, times 0.645, rounded half up: z 160 gives
        // 100 × 0.645 + 0.5 = 65.
        int yards = (int) ( ( g.ball.position.z - 60 ) * 0.645F + 0.5F );
        assertEquals( "Ball travelled " + yards + " yards|BALL_TRAVELLED", HoleTest.dialog( g ) );
        HoleTest.call( g, "hideDialog" );

        // the same shot with a 6 mph wind blowing to +x lands to the side, further in the air
        HoleTest.aim( g, 0, 60, 0, 250 );
        // With aimAngle π/2, sin is 1, so the wind pushes toward +x, as the wind check in HoleTest
        // expects.
        g.aimAngle = (float) ( Math.PI / 2 );
        g.windSpeed = 6;
        g.ball.launch( 63, 0.154F );
        steps( 500 );
        assertTrue( "x " + g.ball.position.x, Math.abs( g.ball.position.x ) > 5 );
    }

    @Test
    public void aFastBallLaysItsTrailBetweenItsLastAndItsNewPosition() throws Exception {
        // Hidden first, so the only visible segments are the ones laid by the step below.
        TrailFader[] segments = (TrailFader[]) HoleTest.get( g.ball, "trailSegments" );
        for ( int i = 0; i < segments.length; i++ ) {
            segments[i].node.visible = false;
        }
        HoleTest.aim( g, 0, 60, 0, 250 );
        g.ball.launch( 63, 0.154F );
        Vector3 from = new Vector3(), p = new Vector3();
        from.copy( g.ball.position );
        g.ball.update( 0.0625F );
        Vector3 to = g.ball.position;
        float span = distance( from, to );
        // speed 63: a burst of 3 + 1 segments, the k-th k/4 of the way back from the new position
        for ( int k = 0; k < 4; k++ ) {
            assertTrue( "segment " + k, segments[k].node.visible );
            segments[k].node.transform.getTranslation( p );
            // k = 0 sits at the new position and k = 3 sits three quarters of the way back; the
            // distances to both ends must add up to the step's span.
            assertEquals( "segment " + k, span * k / 4, distance( to, p ), 0.01 );
            assertEquals( "segment " + k, span * ( 4 - k ) / 4, distance( from, p ), 0.01 );
        }
        assertFalse( segments[4].node.visible );
    }

    @Test
    public void theGroundUnderTheBallNamesItsLie() throws Exception {
        // Spots, surfaces and lie flags line up by index, so at spot i only flag i may be true.
        float[][] spots = { { 0, 0 }, { 10, 160 }, { -175, 10 }, { 75, 225 }, { 10, 310 }, { -125, 140 }, { -125, 75 } };
        Object[] surfaces = { g.tgroundGroup, g.fairwayGroup, g.roughGroup, g.bunkerGroup, g.greenGroup, g.waterGroup, g.waterBankGroup };
        for ( int i = 0; i < spots.length; i++ ) {
            Vector3 p = new Vector3( spots[i][0], 50, spots[i][1] ), normal = new Vector3();
            assertSame( "spot " + i, surfaces[i], g.courseAnalyzer.snapToGround( p, normal ) );
            assertEquals( 0, p.y, 0.001 );
            // The snapped point is at height 0 with a straight-up normal, so these spots lie on
            // flat ground.
            assertEquals( 1, normal.y, 0.001 );
            g.ball.position.set( spots[i][0], 0, spots[i][1] );
            g.ball.placeAt( g.ball.position );
            boolean[] flags = { g.ball.onTee, g.ball.onFairway, g.ball.onRough, g.ball.inSandTrap, g.ball.onGreen, g.ball.inWater,
                    g.ball.outOfBounds };
            for ( int k = 0; k < flags.length; k++ ) {
                assertEquals( "spot " + i + " flag " + k, i == k, flags[k] );
            }
        }
        // x −250 is off every surface, so snapToGround returns null.
        assertNull( g.courseAnalyzer.snapToGround( new Vector3( -250, 50, 0 ), new Vector3() ) );
        assertFalse( g.isOutsideCourse( new Vector3( -160, 0, 0 ) ) );
        // The course-mask edge lies between x −160 and −180.
        assertTrue( g.isOutsideCourse( new Vector3( -180, 0, 0 ) ) );
    }

    @Test
    public void aBallInTheWaterOrOnItsBankIsDroppedBehindItWithAPenalty() throws Exception {
        // Backing off in steps of 7.5 gives the drop points: 146 − 14 × 7.5 = 41 and 75 − 5 × 7.5
        // = 37.5.
        float[] from = { 146, 75 }, drop = { 41, 37.5F };
        for ( int i = 0; i < from.length; i++ ) {
            HoleTest.aim( g, -125, from[i], -125, 300 );
            int strokes = g.shotManager.strokesPerHole[0];
            // A single step on water or bank adds the penalty stroke and hides the ball.
            g.ball.update( 0.0625F );
            assertEquals( strokes + 1, g.shotManager.strokesPerHole[0] );
            assertFalse( g.ball.ball.visible );
            // back 25 radii (7.5) a step against the facing until off water and bank, then one step more
            assertEquals( -125, g.shotManager.restPos.x, 0.5 );
            assertEquals( drop[i], g.shotManager.restPos.z, 0.1 );
            assertEquals( "In the water. Drop ball here?|WATER_HAZARD", HoleTest.dialog( g ) );
            calm();
        }
    }

    @Test
    public void aBallRollingOverTheCupDropsInAndAShortOneStops() throws Exception {
        // The ball starts 6 units past the cup and rolls toward it at speed 12 with no launch
        // angle.
        HoleTest.aim( g, 0.01F, 256, 0.01F, 250.01F );
        g.ball.launch( 12, 0 );
        for ( int i = 0; i < 30; i++ ) {
            g.ball.update( 0.0625F );
        }
        assertTrue( g.shotManager.finished );
        assertEquals( g.cupPosition.x, g.ball.position.x, 0 );
        assertEquals( g.cupPosition.z, g.ball.position.z, 0 );
        assertTrue( g.ball.position.y < g.cupPosition.y - 0.3F * 2.5F );

        calm();
        HoleTest.aim( g, 0.01F, 256, 0.01F, 250.01F );
        g.ball.launch( 7, 0 );
        steps( 100 );
        assertTrue( g.ball.atRest );
        assertFalse( g.shotManager.finished );
        // A speed of 7 stops the ball before the cup, more than 2 units short, and the hole stays
        // unfinished.
        assertTrue( g.ball.position.z > 252 );
    }
}
