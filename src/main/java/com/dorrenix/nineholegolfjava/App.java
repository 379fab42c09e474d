/*
 * Wires the menu page and the golf game screen together and switches the desktop between them.
 * onCreate detects the platform, preloads the pad images, sizes the score store by screen height,
 * notes whether the third course's last hole exists and reads the sound option. It then builds the
 * game screen inactive and the menu. With an empty command line it shows the cover page; otherwise
 * it schedules an AppLauncher. startGame and exitGame hand the desktop from one side to the other,
 * unloading the side being left.
 */
package com.dorrenix.nineholegolfjava;

import com.dorrenix.minifc.miniawt.Application;
import com.dorrenix.minifc.miniawt.Desktop;

import unnamed.ImageCache;
import unnamed.TextConfig;
import unnamed.ScoreStore;
import unnamed.PropertyFile;
import unnamed.ManagedResource;
import unnamed.PooledCharBuffer;

public class App extends Application {

    public static final int COURSE_NUM = 3;
    public static final int PLAYER_NUM = 2;
    public static final int HOLE_NUM = 9;
    public static final int MAX_STROKES_PER_HOLE = 99;

    public MenuController page;
    public GolfGameScreen canvas;
    public int graphicsEngineType;         
    public boolean isNokiaS605th;          
    /**
     * The names match folders under /scenes/, as the cactus valley resource check shows.
     */
    public static final String sceneName[] = {
        "golden hill",
        "sunny dale",
        "cactus valley"
    };
    /**
     * True when the third scene's hole9.3ds resource is absent.
     */
    boolean cactusValleyMissing;

    private String commandLine;

    public void onCreate() {
        isNokiaS605th = PadRenderer.isS60Fifth();

        graphicsEngineType = 1;

        ImageCache.preload( "/gui/", 0, "inputpad.gif", "inputkey.gif", "inputpadbtn.gif" );
        // The first argument is 4 for screens under 200 pixels high and 5 otherwise.
        ScoreStore.configure( Desktop.screenHeight < 200 ? 4 : 5, false );

        cactusValleyMissing = !Application.checkResourceExistence( "/scenes/cactus valley/hole9.3ds" );

        PropertyFile option = new PropertyFile();
        option.loadResource( "/gui/gsetting.txt" );
        // Sound effects are enabled when the soundEffect option's selected value is 0; the parsed
        // file is cleared right after.
        ManagedResource.setEnabled( option.getInt( "soundEffect", "selected" ) == 0 );
        option.clear();
        
        canvas = new GolfGameScreen( this );
        canvas.init();
        // The game screen is built up front but stays inactive until startGame.
        canvas.active = false;

        page = new MenuController( this );
        page.init();

        commandLine = Application.getCommandLine();

        if ( commandLine == null || commandLine.length() == 0 ) {
            page.load( "/gui/", "cover.txt" );
            Application.desktop.setCurrent( page );
            page.show();
        } else {
            // A non-empty command line skips the cover page, and its work is deferred to a serial
            // callback.
            Application.callSerially( new AppLauncher( this ) , null );
        }
    }

    public void startGame( int sceneIdx, int golferIdx, String name ) {
        page.visible = false;
        page.active = false;
        page.unload();

        // Clearing the scene and setting hole 1 before loadScene makes each game start fresh;
        // holeIndex is 1-based and ShotController reads index holeIndex - 1.
        canvas.scene3D = null;
        canvas.holeIndex = 1;
        canvas.sceneIndex = sceneIdx;
        canvas.golferIndex = golferIdx;
        canvas.playerName = name;

        canvas.active = true;
        Application.desktop.setCurrent( canvas );

        canvas.loadScene();
        canvas.show();
    }

    public void exitGame() {
        // The game screen is detached and marked not ready and inactive before unload, so it stops
        // drawing and handling input during teardown.
        Application.desktop.clearCurrent();
        canvas.visible = false;
        canvas.ready = false;
        canvas.active = false;
        canvas.unload();

        page.active = true;

        Application.desktop.setCurrent( page );
        page.load( "/gui/", "mainmenu.txt" );
        page.show();
    }

    /**
     * Parses comma-separated key=value pairs. Action=startGame,playerName=P1,courseNo=2,playerNo=1
     * starts course 2 (courseNo and playerNo default to 0), and Action=gotoPage,templateName=X
     * loads page X from /gui/. A missing or other action does nothing. The pooled buffer and the
     * parsed table are released at the end in every case.
     */
    static void handleCommandLine( App self ) {
        PooledCharBuffer cmd = PooledCharBuffer.obtainFrom( self.commandLine );
        TextConfig p = new TextConfig();
        p.parseWith( cmd, ',', '=' );

        PooledCharBuffer action = p.getString( "Action" );

        if ( action != null ) {
            if ( action.compareTo( "startGame" ) == 0 ) {
                String playerName = p.getString( "playerName" ).toString();
                int courseNo  = p.getInt( "courseNo", 0 );
                int playerNo  = p.getInt( "playerNo", 0 );
                self.startGame( courseNo, playerNo, playerName );
            } else if ( action.compareTo( "gotoPage" ) == 0 ) {

                String templateName = p.getString( "templateName" ).toString();
                self.page.load( "/gui/", templateName );
                Application.desktop.setCurrent( self.page );
                self.page.show();
            }
        }

        cmd.free();
        p.clear();
    }
}
