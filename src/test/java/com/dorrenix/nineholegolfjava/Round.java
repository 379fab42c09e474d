package com.dorrenix.nineholegolfjava;

import static org.junit.Assert.assertTrue;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.microemu.MIDletBridge;

import com.dorrenix.minifc.miniawt.Application;

import unnamed.DirectionalPad;
import unnamed.KeyButton;

/**
 * Test helper for play: a round started through App, keys held down, and work done on the game's
 * own thread between two frames.
 */
final class Round {

    private Round() {
    }

    /** Starts the program with this command line and waits until the hole is loaded. */
    static GolfGameScreen start( String commandLine ) throws Exception {
        Emulator.clearStore();
        return waitReady( Emulator.start( commandLine ).canvas );
    }

    static GolfGameScreen waitReady( GolfGameScreen g ) throws Exception {
        for ( int i = 0; i < 200 && !( g.ready && Application.desktop.currentScreen == g ); i++ ) {
            Emulator.waitMs( 50 );
        }
        Emulator.waitMs( 300 );
        return g;
    }

    static void press( int keyCode ) {
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed( keyCode );
    }

    static void release( int keyCode ) {
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased( keyCode );
    }

    static void hold( int keyCode, long ms ) throws Exception {
        press( keyCode );
        Emulator.waitMs( ms );
        release( keyCode );
        Emulator.waitMs( 100 );
    }

    /** Holds FIRE until the power gauge reaches the value, lets go, and presses FIRE again. */
    static void shoot( GolfGameScreen g, int power ) throws Exception {
        press( Emulator.FIRE );
        while ( g.powerGauge.value < power ) {
            Thread.sleep( 2 );
        }
        release( Emulator.FIRE );
        Emulator.waitMs( 50 );
        press( Emulator.FIRE );
        Emulator.waitMs( 60 );
        release( Emulator.FIRE );
    }

    /** Runs r on the game's thread before the next frame and waits for it. */
    static void onGameThread( final Runnable r ) throws Exception {
        final CountDownLatch done = new CountDownLatch( 1 );
        Application.callSerially( new Runnable() {
            public void run() {
                r.run();
                done.countDown();
            }
        }, null );
        assertTrue( done.await( 5, TimeUnit.SECONDS ) );
        Emulator.waitMs( 100 );
    }

    /** Puts the ball at x, z and readies the next shot there, as the game does after a shot. */
    static void placeBall( final GolfGameScreen g, final float x, final float z ) throws Exception {
        onGameThread( new Runnable() {
            public void run() {
                g.ball.position.set( x, 0.0F, z );
                g.ball.placeAt( g.ball.position );
                g.shotManager.ballPos.copy( g.ball.position );
                g.shotManager.updateBallPosition();
                g.shotManager.autoSelectClub();
                g.shotManager.showHoleInfo( true );
            }
        } );
    }

    static void waitStroke( GolfGameScreen g, int strokes ) throws Exception {
        for ( int i = 0; i < 60 && g.shotManager.strokesPerHole[g.holeIndex - 1] < strokes; i++ ) {
            Emulator.waitMs( 50 );
        }
    }

    static boolean waitFor( GolfGameScreen g, String container, long ms ) throws Exception {
        for ( long t = 0; t < ms && !g.findControl( container ).visible; t += 50 ) {
            Emulator.waitMs( 50 );
        }
        return g.findControl( container ).visible;
    }

    static KeyButton widget( GolfGameScreen g, String container, String name ) {
        return ( (DirectionalPad) g.findControl( container ) ).findChild( name );
    }

    static String text( GolfGameScreen g, String container, String name ) {
        return widget( g, container, name ).text.toString();
    }

    /** The message box's text, or null while it is hidden. */
    static String message( GolfGameScreen g ) {
        return g.findControl( "sceneMsg" ).visible ? text( g, "sceneMsg", "txtMessage" ) : null;
    }

    /** The aim's heading in radians: 0 along +z, towards the cup on the tee. */
    static double heading( GolfGameScreen g ) {
        return Math.atan2( g.ball.transform.m02, g.ball.transform.m22 );
    }

    static double headingToCup( GolfGameScreen g ) {
        return Math.atan2( g.cupPosition.x - g.ball.position.x, g.cupPosition.z - g.ball.position.z );
    }
}
