/*
 * Drives the whole program through the emulator with key presses and checks the main menu: the
 * course and golfer pickers, the name keypad, the choices kept in the store, and how focus moves
 * between buttons. Each test empties the store first and stops the emulator last, so a saved score
 * or choice cannot carry into the next test. The mainMenu helpers get from start to the menu page.
 * The preview helpers sample one pixel of the course or golfer picture. scoreRow cuts one text row
 * out of the score table's image so rows can be compared without reading their text.
 */
package com.dorrenix.nineholegolfjava;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

import com.dorrenix.minifc.miniawt.Application;
import com.dorrenix.minifc.miniawt.Desktop;
import com.dorrenix.minifc.miniawt.DisplayScale;

import unnamed.KeyButton;
import unnamed.KeypadDialog;
import unnamed.ScoreStore;

public class MainMenuTest {

    /**
     * Character codes of '#', '1' and '0', passed to the emulator the same way as the arrow and
     * fire codes.
     */
    private static final int HASH = 35, KEY_1 = 49, KEY_0 = 48;

    /** Starts the program and goes cover -> intro -> main menu. */
    private static App mainMenu() throws Exception {
        return mainMenu( Emulator.start( null ) );
    }

    private static App mainMenu( App app ) throws Exception {
        // Two FIRE presses leave the cover and the intro; the assertion stops a test early if the
        // menu page did not load.
        Emulator.keys( Emulator.FIRE, 2 );
        assertEquals( "/gui/mainmenu.txt", app.page.currentFile() );
        return app;
    }

    private static String focused( App app ) {
        return EntryMenuTest.focused( app, "sceneGUI" );
    }

    /**
     * Logical coordinates go through DisplayScale so the same spot is sampled at any display
     * scale; y 60 falls on the course picture, and y 224 in golferPreview falls on the golfer
     * picture.
     */
    private static int coursePreview() {
        return Emulator.pixel( DisplayScale.scale( 120 ), DisplayScale.scale( 60 ) );
    }

    private static int golferPreview() {
        return Emulator.pixel( DisplayScale.scale( 120 ), DisplayScale.scale( 224 ) );
    }

    /** The pixels of the score table's row k (0 = first row under the header). */
    private static int[] scoreRow( KeyButton box, int k ) {
        // Rows are one font height tall and start 2 pixels below the top, after the header row, so
        // row k begins at pixel row 2 + ch * (k + 1). With ch = 10, row 0 starts at pixel row 12
        // and spans w * 10 pixels. The copy treats the image as w pixels per row, counted from its
        // offset.
        int w = box.width, ch = Desktop.font.getHeight();
        int[] row = new int[w * ch];
        System.arraycopy( box.normalImage.image.pixels, box.normalImage.image.offset + ( 2 + ch * ( k + 1 ) ) * w, row, 0, row.length );
        return row;
    }

    private static String name( App app ) {
        return app.page.getWidget( "txtPlayerName" ).text.toString();
    }

    @Test
    public void theCourseButtonsStepThroughTheThreeCoursesWithWrapAroundAndShowTheirBestThreeScores() throws Exception {
        Emulator.clearStore();
        App app = Emulator.start( null );
        // Queued on the application thread while the cover shows, so sunny dale has one entry in
        // its best-three table.
        Application.callSerially( new Runnable() {
            public void run() {
                ScoreStore.saveScore( "sunny dale", "Ann", 38, null, null );
            }
        }, null );
        mainMenu( app );
        KeyButton preview = app.page.getWidget( "sptCoursePreview" ), box = app.page.getWidget( "sptScoreBox" );
        assertEquals( "golden hill", preview.text.toString() );
        assertEquals( 0xC8B43C, coursePreview() );
        // A header plus three score rows, with 4 pixels of margin.
        assertEquals( 4 * Desktop.font.getHeight() + 4, box.height );
        // Golden hill has no scores, so its first and third rows draw the same empty pixels.
        assertArrayEquals( scoreRow( box, 0 ), scoreRow( box, 2 ) );
        // Focus starts on btnLastCourse, so FIRE steps back from golden hill and wraps to cactus
        // valley. RIGHT then moves to btnNextCourse, whose presses go forward to golden hill and
        // then to sunny dale.
        Emulator.key( Emulator.FIRE );
        assertEquals( "cactus valley", preview.text.toString() );
        assertEquals( 0xC8965A, coursePreview() );
        Emulator.key( Emulator.RIGHT );
        Emulator.key( Emulator.FIRE );
        assertEquals( "golden hill", preview.text.toString() );
        Emulator.key( Emulator.FIRE );
        assertEquals( "sunny dale", preview.text.toString() );
        assertEquals( 0x5AAA3C, coursePreview() );
        // Ann's 38 fills only sunny dale's first row, so that row now differs from the empty third
        // row.
        assertFalse( Arrays.equals( scoreRow( box, 0 ), scoreRow( box, 2 ) ) );
        Emulator.stop();
    }

    @Test
    public void theGolferButtonsStepThroughTheTwoGolfersWithWrapAroundAndShowTheirPicture() throws Exception {
        Emulator.clearStore();
        App app = mainMenu();
        assertEquals( 0xDCC8A0, golferPreview() );
        // Three DOWN presses from btnLastCourse reach btnNextPlayer. With two golfers, a second
        // press returns to the first picture, and btnLastPlayer, one UP away, also reaches the
        // other golfer.
        Emulator.keys( Emulator.DOWN, 3 );
        assertEquals( "btnNextPlayer", focused( app ) );
        Emulator.key( Emulator.FIRE );
        assertEquals( 0xA0C8DC, golferPreview() );
        Emulator.key( Emulator.FIRE );
        assertEquals( 0xDCC8A0, golferPreview() );
        Emulator.key( Emulator.UP );
        Emulator.key( Emulator.FIRE );
        assertEquals( 0xA0C8DC, golferPreview() );
        Emulator.stop();
    }

    @Test
    public void theNameKeypadTypesUpToTheLengthLimitAndReturnsTheNameOnlyOnOkWithText() throws Exception {
        Emulator.clearStore();
        App app = mainMenu();
        // Four DOWN presses reach the name button; FIRE opens the keypad dialog over the menu,
        // filled with the current name.
        Emulator.keys( Emulator.DOWN, 4 );
        Emulator.key( Emulator.FIRE );
        KeypadDialog keypad = (KeypadDialog) Application.desktop.currentScreen;
        KeyButton input = keypad.getWidget( "sptInput" );
        assertEquals( "Player", input.text.toString() );
        // The test expects '#' to empty the field, so after a keypad move and FIRE the field holds
        // only the typed W. '1' then confirms and returns to the menu page with the new name.
        Emulator.key( HASH );
        Emulator.key( Emulator.RIGHT );
        Emulator.key( Emulator.DOWN );
        Emulator.key( Emulator.FIRE );
        assertEquals( "W", input.text.toString() );
        Emulator.key( KEY_1 );
        assertSame( app.page, Application.desktop.currentScreen );
        assertEquals( "W", name( app ) );

        Emulator.key( Emulator.FIRE );
        input = ( (KeypadDialog) Application.desktop.currentScreen ).getWidget( "sptInput" );
        // Twelve presses add only eleven characters, so the field stops at twelve. '0' then leaves
        // the keypad and the name stays W.
        Emulator.keys( Emulator.FIRE, 12 );
        assertEquals( "W11111111111", input.text.toString() );
        Emulator.key( KEY_0 );
        assertEquals( "W", name( app ) );

        Emulator.key( Emulator.FIRE );
        // '#' empties the field, and '1' with no text returns to the menu without changing the
        // name.
        Emulator.key( HASH );
        Emulator.key( KEY_1 );
        assertSame( app.page, Application.desktop.currentScreen );
        assertEquals( "W", name( app ) );
        Emulator.stop();
    }

    @Test
    public void courseGolferAndNameChosenComeBackOnTheNextVisitAndAfterARestart() throws Exception {
        Emulator.clearStore();
        App app = mainMenu();
        // These keys pick the next course, the second golfer and the name Q through the keypad,
        // then press a button two rows below the name button, which leads back to the intro page.
        Emulator.key( Emulator.RIGHT );
        Emulator.key( Emulator.FIRE );
        Emulator.keys( Emulator.DOWN, 2 );
        Emulator.key( Emulator.FIRE );
        Emulator.key( Emulator.DOWN );
        Emulator.key( Emulator.FIRE );
        Emulator.key( HASH );
        Emulator.key( Emulator.DOWN );
        Emulator.key( Emulator.FIRE );
        Emulator.key( KEY_1 );
        Emulator.keys( Emulator.DOWN, 2 );
        Emulator.key( Emulator.FIRE );
        assertEquals( "/gui/intro.txt", app.page.currentFile() );
        // Visit 0 only goes on from the intro. Visit 1 restarts the emulator without clearing the
        // store and passes the cover and intro. Both paths must bring back the same three choices.
        for ( int visit = 0; visit < 2; visit++ ) {
            if ( visit == 1 ) {
                Emulator.stop();
                app = Emulator.start( null );
                Emulator.key( Emulator.FIRE );
            }
            Emulator.key( Emulator.FIRE );
            assertEquals( "sunny dale", app.page.getWidget( "sptCoursePreview" ).text.toString() );
            assertEquals( 0xA0C8DC, golferPreview() );
            assertEquals( "Q", name( app ) );
        }
        Emulator.stop();
    }

    @Test
    public void theFocusSkipsPicturesAndHiddenButtonsAndWrapsAroundAtBothEnds() throws Exception {
        Emulator.clearStore();
        App app = mainMenu();
        // Focus opens on btnLastCourse. From btnNextCourse, one UP returns to btnLastCourse and a
        // second UP wraps past the top to btnCloseHelp; DOWN from there wraps back.
        assertEquals( "btnLastCourse", focused( app ) );
        Emulator.key( Emulator.DOWN );
        assertEquals( "btnNextCourse", focused( app ) );
        Emulator.keys( Emulator.UP, 2 );
        assertEquals( "btnCloseHelp", focused( app ) );
        Emulator.key( Emulator.DOWN );
        assertEquals( "btnLastCourse", focused( app ) );
        // With btnLastPlayer hidden, two RIGHT presses go to btnNextCourse and then skip straight
        // to btnNextPlayer. State 1 marks the focused button and 0 the button focus left.
        app.page.getWidget( "btnLastPlayer" ).visible = false;
        Emulator.keys( Emulator.RIGHT, 2 );
        assertEquals( "btnNextPlayer", focused( app ) );
        assertTrue( app.page.getWidget( "btnNextPlayer" ).state == 1 && app.page.getWidget( "btnNextCourse" ).state == 0 );
        Emulator.stop();
    }
}
