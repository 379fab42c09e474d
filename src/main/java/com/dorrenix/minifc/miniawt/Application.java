package com.dorrenix.minifc.miniawt;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import unnamed.BlockOwner;
import unnamed.EventQueue;
import unnamed.ObjectBlock;
import unnamed.PerfMonitor;
import unnamed.Platform;
import unnamed.SoundManager;
import unnamed.XBufHeap;

/**
 * The MIDlet base. startApp sets the framework up once (heaps, event queue, platform data, the
 * desktop) and then calls onCreate. The command line is the JAD attribute "Command-Line".
 */
public abstract class Application extends MIDlet {

    private static final String COMMAND_LINE_ATTRIBUTE = "Command-Line";

    private static Application instance;
    public static Desktop desktop;
    public static EventQueue eventQueue;
    public static XBufHeap xBufHeap[];
    public static SoundManager speaker;
    public static String appName;
    public static int width;
    public static int height;
    public static boolean shouldHandleMessageLoopListener = true;

    private static String commandLine;
    private static ObjectBlock serialCalls;
    private boolean created;

    public void onCreate() {
    }

    protected void startApp() {
        if ( created ) {
            desktop.resume();
            return;
        }
        created = true;
        instance = this;

        // Heaps for Int, Short and Char; other types get plain arrays. A heap reads its own
        // block lists from index 0, so Obj and Long blocks never live in a heap.
        xBufHeap = new XBufHeap[6];
        xBufHeap[XBufHeap.INT]   = new XBufHeap( this, XBufHeap.INT,   32768 );
        xBufHeap[XBufHeap.SHORT] = new XBufHeap( this, XBufHeap.SHORT, 16384 );
        xBufHeap[XBufHeap.CHAR]  = new XBufHeap( this, XBufHeap.CHAR,  16384 );
        eventQueue = new EventQueue( 64 );
        serialCalls = new ObjectBlock( 8, 50, "Application.serialCalls" );

        // A MIDlet started by class name has no MIDlet-Name; its class name stands in.
        appName = getAppProperty( "MIDlet-Name" );
        if ( appName == null ) {
            appName = getClass().getName().substring( getClass().getName().lastIndexOf( '.' ) + 1 );
        }
        commandLine = getAppProperty( COMMAND_LINE_ATTRIBUTE );

        desktop = new Desktop();
        width = Desktop.screenWidth;
        height = Desktop.screenHeight;
        Platform.init( width, height );
        Device.init();
        DeviceInfo.touchScreen = desktop.hasPointerEvents();
        ScreenInfo.init( width, height );
        Display.getDisplay( this ).setCurrent( desktop );
        PerfMonitor.init();

        speaker = new SoundManager();

        onCreate();
        desktop.start();
    }

    protected void pauseApp() {
        desktop.pause();
    }

    protected void destroyApp( boolean unconditional ) {
        desktop.stop();
    }

    /**
     * Ends the MIDlet.
     */
    public static void exit() {
        instance.destroyApp( true );
        instance.notifyDestroyed();
    }

    /**
     * r runs later on the desktop's thread, before the next frame. The second argument is not used.
     */
    public static void callSerially( Runnable r, Object unused ) {
        synchronized ( serialCalls ) {
            serialCalls.add( r );
        }
    }

    static void runSerialCalls() {
        while ( true ) {
            Runnable r;
            synchronized ( serialCalls ) {
                if ( serialCalls.size == 0 ) {
                    return;
                }
                r = (Runnable) serialCalls.get( 0 );
                serialCalls.removeAt( 0 );
            }
            r.run();
        }
    }

    /**
     * Comma-separated key=value pairs, or null for a plain start.
     */
    public static String getCommandLine() {
        return commandLine;
    }

    /**
     * True when the resource can be opened.
     */
    public static boolean checkResourceExistence( String path ) {
        InputStream in = instance.getClass().getResourceAsStream( path );
        if ( in == null ) {
            return false;
        }
        try {
            in.close();
        } catch ( IOException e ) {
        }
        return true;
    }

    /**
     * The block's type (getType) picks the heap. Without that heap the block gets a plain
     * array of its own.
     */
    public static void allocBlock( BlockOwner block, int size, boolean keepData ) {
        int type = block.getType();
        XBufHeap heap = xBufHeap != null ? xBufHeap[type] : null;
        if ( heap != null ) {
            heap.reallocate( block, size, keepData );
            return;
        }
        Object oldData = block.getData();
        int oldOffset = block.getOffset();
        int oldSize = block.getSize();
        block.setData( XBufHeap.newArray( type, size ) );
        block.setOffset( 0 );
        block.setSize( size );
        if ( keepData && oldData != null ) {
            System.arraycopy( oldData, oldOffset, block.getData(), 0, Math.min( oldSize, size ) );
        }
    }

    public static void freeBlock( BlockOwner block ) {
        int type = block.getType();
        XBufHeap heap = xBufHeap != null ? xBufHeap[type] : null;
        if ( heap != null ) {
            heap.free( block );
        }
    }
}
