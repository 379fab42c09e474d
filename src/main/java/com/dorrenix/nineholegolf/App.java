/*
 * Starts and switches the golf game's two screens. onCreate sets the keypad textures and score
 * store, reads sound and graphics choices from a settings file, then builds a hidden game canvas
 * and an intro menu screen showing the cover layout. startGame hides and releases the menu, sets
 * the course, player count and first hole on the canvas, and starts a new game. exitGame stops and
 * releases the canvas and brings the menu back with the main-menu layout. Both need onCreate to
 * have run first, since they use canvas and page without null checks.
 */
package com.dorrenix.nineholegolf;

import com.dorrenix.minifc.miniawt.Application;

import unnamed.Callbacks;
import unnamed.GameCanvas;
import unnamed.IntroMenuScreen;
import unnamed.KeypadDialog;
import unnamed.ManagedResource;
import unnamed.PropertyFile;
import unnamed.ScoreStore;

public class App extends Application
{

    public static final int COURSE_NUM = 3;

    public static final int PLAYER_NUM = 2;

    public static final int HOLE_NUM = 9;

    public static final int MAX_STROKES_PER_HOLE = 99;

    public static final String sceneName[] = {
        "golden hill", "sunny dale", "cactus valley"};

    public int graphicsEngineType;

    public Callbacks.Game canvas;

    public IntroMenuScreen page;

    public App()
    {
        graphicsEngineType = -1;
    }

    public void onCreate()
    {
        KeypadDialog.bkgTexture = "/gui/inputpad.gif";
        KeypadDialog.buttonTexture = "/gui/inputpadbtn.gif";
        KeypadDialog.keyTexture = "/gui/inputkey.gif";
        // Views 200 or more pixels tall pass 5, shorter views pass 4.
        ScoreStore.configure(GameCanvas.viewHeight >= 200 ? 5 : 4, false);
        PropertyFile propertyfile;
        (propertyfile = new PropertyFile()).loadResource("/gui/gsetting.txt");
        // Sound is on only when the stored selection is 0.
        ManagedResource.setSoundEnabled(propertyfile.getInt("soundEffect", "selected") == 0);
        // A nonzero selection gives type 0, and a zero selection leaves the constructor's default
        // of -1.
        graphicsEngineType = propertyfile.getInt("graphicsEngine", "selected") != 0 ? 0 : -1;
        // The settings are only read here, so the table is emptied once the two values are taken.
        propertyfile.clear();
        canvas = new Callbacks.Game(this);
        canvas.show();
        // The canvas is shown first so it exists, then hidden until startGame makes it visible.
        canvas.visible = false;
        page = new IntroMenuScreen(this);
        page.show();
        page.load((Object) "/gui/cover.txt");
        page.detach();
        page.activate();
    }

    public void startGame(int course, int players)
    {
        page.deactivate();
        page.visible = false;
        page.release();
        // The saved game is dropped and the hole, course and player fields are set before
        // newGame() runs.
        canvas.savedGame = null;
        canvas.currentHole = 1;
        canvas.course = course;
        canvas.players = players;
        canvas.visible = true;
        canvas.detach();
        canvas.newGame();
        canvas.activate();
    }

    public void exitGame()
    {
        canvas.deactivate();
        canvas.running = false;
        canvas.visible = false;
        canvas.release();
        page.visible = true;
        page.detach();
        page.load((Object) "/gui/mainmenu.txt");
        page.activate();
    }
}
