package com.dorrenix.nineholegolfjava;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;

import javax.microedition.lcdui.Display;

import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceFactory;
import org.microemu.device.MutableImage;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.util.JadProperties;

import com.dorrenix.minifc.miniawt.Application;

/**
 * Test helper: starts the App MIDlet in MicroEmulator's headless device, in this JVM, the way
 * Headless.main does, with the launch argument set as the MIDlet's Command-Line attribute, and
 * presses keys. RecordStores are files under user.home, so stored data outlives a restart.
 */
public final class Emulator {

    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5;

    private Emulator() {
    }

    /** Starts the program; commandLine may be null. Returns once the first frames are drawn. */
    public static App start( String commandLine ) throws Exception {
        Headless headless = new Headless();
        Common common = (Common) field( Headless.class, "emulator" ).get( headless );
        common.initParams( new ArrayList( Arrays.asList( new String[] { "--rms", "file", "--appclassloader", "system",
                "com.dorrenix.nineholegolfjava.App" } ) ),
                new DeviceEntry( "Default device", null, "org/microemu/device/default/device.xml", true, false ),
                J2SEDevice.class );
        if ( commandLine != null ) {
            JadProperties jad = (JadProperties) field( Common.class, "jad" ).get( common );
            jad.getMainAttributes().putValue( "Command-Line", commandLine );
        }
        common.initMIDlet( true );
        waitMs( 1500 );
        settle();
        return app();
    }

    private static Field field( Class c, String name ) throws Exception {
        Field f = c.getDeclaredField( name );
        f.setAccessible( true );
        return f;
    }

    public static App app() {
        return (App) MIDletBridge.getCurrentMIDlet();
    }

    /** Ends the running MIDlet, as the device would. */
    public static void stop() throws Exception {
        if ( MIDletBridge.getMIDletAccess() != null ) {
            MIDletBridge.getMIDletAccess().destroyApp( true );
        }
        waitMs( 300 );
    }

    /** Forgets all stored data (call before the program starts). */
    public static void clearStore() {
        delete( new File( System.getProperty( "user.home" ), ".microemulator" ) );
    }

    private static void delete( File f ) {
        File[] children = f.listFiles();
        if ( children != null ) {
            for ( int i = 0; i < children.length; i++ ) {
                delete( children[i] );
            }
        }
        f.delete();
    }

    /** Presses and releases a key, then lets a few frames run. */
    public static void key( int keyCode ) throws Exception {
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed( keyCode );
        waitMs( 100 );
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased( keyCode );
        waitMs( 250 );
        settle();
    }

    /**
     * Waits (at most 10 s a round) until the device has handed the keys sent to the canvas and the
     * desktop's thread has ended the tick that handled them, however slow the machine.
     */
    public static void settle() throws Exception {
        for ( int round = 0; round < 3 && MIDletBridge.getCurrentMIDlet() instanceof App; round++ ) {
            final Object done = new Object();
            Runnable r = new Runnable() {
                public void run() {
                    synchronized ( done ) {
                        done.notify();
                    }
                }
            };
            synchronized ( done ) {
                if ( round == 0 ) {
                    Display.getDisplay( app() ).callSerially( r );
                } else {
                    Application.callSerially( r, null );
                }
                done.wait( 10000 );
            }
        }
    }

    public static void keys( int keyCode, int times ) throws Exception {
        for ( int i = 0; i < times; i++ ) {
            key( keyCode );
        }
    }

    public static void waitMs( long ms ) throws InterruptedException {
        Thread.sleep( ms );
    }

    /** The colour (0xRRGGBB) of the screen pixel at x, y. */
    public static int pixel( int x, int y ) {
        MutableImage img = ( (J2SEDeviceDisplay) DeviceFactory.getDevice().getDeviceDisplay() ).getDisplayImage();
        return screen()[y * img.getWidth() + x] & 0xFFFFFF;
    }

    /** The device screen's pixels, row by row. */
    public static int[] screen() {
        MutableImage img = ( (J2SEDeviceDisplay) DeviceFactory.getDevice().getDeviceDisplay() ).getDisplayImage();
        int w = img.getWidth(), h = img.getHeight();
        int[] px = new int[w * h];
        img.getRGB( px, 0, w, 0, 0, w, h );
        return px;
    }
}
