/*
 * Drives whole rounds of the first course in the emulator and checks the scorecard, the page shown
 * afterwards and the stored best scores. Each test clears the stored data before it starts the
 * program and calls Emulator.stop at the end. Holes are played without flying the ball: holeOut
 * adds strokes and sets the holed flag on the game thread, then presses FIRE on the hole-finished
 * dialog. records and save read and write the score RecordStore on the game thread. scoreRow
 * samples the best-scores box image, so a table can be compared pixel by pixel before and after a
 * round.
 */
package com.dorrenix.nineholegolfjava;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Map;
import java.util.TreeMap;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

import org.junit.Test;

import com.dorrenix.minifc.miniawt.Application;
import com.dorrenix.minifc.miniawt.Desktop;

import unnamed.KeyButton;
import unnamed.ScoreStore;

/**
 * Play past hole 1 behind the trial check: golden hill's holes 2-9 are test resources, and each
 * test clears App.cactusValleyMissing once the program has started.
 */
public class CourseTest {

    /** The score records by record id. */
    static Map<Integer, String> records() throws Exception {
        // Filled inside the Runnable and returned after onGameThread, so the result depends on
        // that call having run the Runnable first; a TreeMap keeps the entries ordered by record
        // id.
        final Map<Integer, String> map = new TreeMap<Integer, String>();
        Round.onGameThread( new Runnable() {
            public void run() {
                try {
                    // The store is named after the application plus ":Score"; with true an absent
                    // store is created, so empty stored data gives an empty map. An exception is
                    // only printed, leaving the map partly filled or empty.
                    RecordStore rs = RecordStore.openRecordStore( Application.appName + ":Score", true );
                    // No filter and no comparator, so every record is listed in whatever order the
                    // store gives; the map sorts them by id.
                    RecordEnumeration e = rs.enumerateRecords( null, null, false );
                    while ( e.hasNextElement() ) {
                        int id = e.nextRecordId();
                        // The record bytes are decoded with the platform's default charset, giving
                        // the key:value text that the test at the end compares whole.
                        map.put( id, new String( rs.getRecord( id ) ) );
                    }
                    rs.closeRecordStore();
                } catch ( Exception x ) {
                    x.printStackTrace();
                }
            }
        } );
        return map;
    }

    /**
     * Each score is saved to course "golden hill" under name plus its index (name0, name1, and so
     * on), with both extras null.
     */
    static void save( final String name, final int... scores ) throws Exception {
        Round.onGameThread( new Runnable() {
            public void run() {
                for ( int i = 0; i < scores.length; i++ ) {
                    ScoreStore.saveScore( "golden hill", name + i, scores[i], null, null );
                }
            }
        } );
    }

    /** Clears the trial check and waits until the hole is loaded. */
    private static GolfGameScreen play( App app ) throws Exception {
        // This is the trial check the class comment describes; once it is false, play goes on past
        // hole 1.
        app.cactusValleyMissing = false;
        return Round.waitReady( app.canvas );
    }

    private static String text( GolfGameScreen g, String widget ) {
        return g.getWidget( widget ).text.toString();
    }

    /** Counts the strokes, marks the ball holed as BallPhysics does, and presses OK on "Hole finished". */
    private static void holeOut( final GolfGameScreen g, final int strokes ) throws Exception {
        Round.onGameThread( new Runnable() {
            public void run() {
                for ( int i = 0; i < strokes; i++ ) {
                    g.shotManager.addStroke();
                }
                // Done after the strokes inside the same Runnable, so the screen sees the final
                // count when it reacts to the holed ball.
                g.shotManager.finished = true;
            }
        } );
        // Waits at most 100 × 50 ms = 5 s for the message scene; if it never shows, the assertion
        // below fails.
        for ( int i = 0; i < 100 && !g.findControl( "sceneMsg" ).visible; i++ ) {
            Emulator.waitMs( 50 );
        }
        assertEquals( "FINISHED_HOLE", text( g, "txtContext" ) );
        // Read before FIRE so that the wait below can tell when the next hole has loaded.
        int hole = g.holeIndex;
        Emulator.key( Emulator.FIRE );
        // After hole 9 no further hole loads, so the loop also stops when the course-finished
        // dialog is up; either way it gives up after 5 s.
        for ( int i = 0; i < 100 && !( g.ready && g.holeIndex > hole ) && !"COURSE_FINISHED".equals( text( g, "txtContext" ) ); i++ ) {
            Emulator.waitMs( 50 );
        }
    }

    /**
     * Nine holes of 5 strokes give the 45 strokes checked later, 9 over a par of 36.
     */
    private static void playCourse( GolfGameScreen g ) throws Exception {
        for ( int h = 1; h <= 9; h++ ) {
            holeOut( g, 5 );
        }
    }

    /** Which pixels of row k (0 = the first under the header) of the best-scores box carry text. */
    private static boolean[] scoreRow( App app, int k ) {
        KeyButton box = app.page.getWidget( "sptScoreBox" );
        // The row starts 2 pixel rows into the image, after the header line and k text lines; with
        // a font height of 12, row 0 starts at pixel row 2 + 12 = 14. The pixels are indexed with
        // the widget width as the stride.
        int w = box.width, ch = Desktop.font.getHeight(), at = box.normalImage.image.offset + ( 2 + ch * ( k + 1 ) ) * w;
        boolean[] text = new boolean[w * ch];
        for ( int i = 0; i < text.length; i++ ) {
            // Alpha is masked off; a pixel counts as text only if its colour matches this fixed
            // value exactly.
            text[i] = ( box.normalImage.image.pixels[at + i] & 0xFFFFFF ) == 0x963C50;
        }
        return text;
    }

    @Test
    public void afterHoleOneFinishesHoleTwoOfTheSameCourseLoadsAndTheScorecardCountsOn() throws Exception {
        Emulator.clearStore();
        GolfGameScreen g = play( Emulator.start( "Action=startGame,playerName=Ann,courseNo=0,playerNo=0" ) );
        // Kept so the test can check that hole 2 replaces the course node with a new one.
        Object hole1 = g.scene3D.getNode( "grpCourse" );
        holeOut( g, 5 );
        assertEquals( 2, g.holeIndex );
        // A scene index of 0 means the next hole comes from the same course.
        assertEquals( 0, g.sceneIndex );
        assertNotSame( hole1, g.scene3D.getNode( "grpCourse" ) );
        assertEquals( "Stroke:0\nHole2 Par4", text( g, "txtStrokeInfo" ) );
        holeOut( g, 4 );
        assertEquals( 3, g.holeIndex );
        assertEquals( "5", text( g, "txtStrokes0" ) );
        // Hole 1 took 5 strokes and shows "1" (one over); hole 2 took 4 and shows "E", so both are
        // par 4 and the totals are 9 and 8.
        assertEquals( "1", text( g, "txtStatus0" ) );
        assertEquals( "E", text( g, "txtStatus1" ) );
        assertEquals( "9", text( g, "sptTotalStrokes" ) );
        assertEquals( "8", text( g, "sptTotalPar" ) );
        Emulator.stop();
    }

    @Test
    public void afterHoleNineTheFinalScorecardAndCourseFinishedShowAndOkReturnsToTheMainMenu() throws Exception {
        Emulator.clearStore();
        App app = Emulator.start( "Action=startGame,playerName=Ann,courseNo=0,playerNo=0" );
        GolfGameScreen g = play( app );
        playCourse( g );
        // The index stays at 9, because no tenth hole loads.
        assertEquals( 9, g.holeIndex );
        assertEquals( "COURSE_FINISHED", text( g, "txtContext" ) );
        assertEquals( "Congratulations, this course is finished!", text( g, "txtMessage" ) );
        assertTrue( g.findControl( "sceneScorecard" ).visible );
        // On the final scorecard only OK moves on; the close button is hidden.
        assertFalse( g.getWidget( "btnCloseScoreCard" ).visible );
        assertEquals( "1", text( g, "txtStatus8" ) );
        assertEquals( "45", text( g, "sptTotalStrokes" ) );
        assertEquals( "36", text( g, "sptTotalPar" ) );
        // 45 strokes against par 36 gives +9.
        assertEquals( "9", text( g, "sptTotalStatus" ) );
        Emulator.key( Emulator.FIRE );
        assertSame( app.page, Application.desktop.currentScreen );
        assertEquals( "/gui/mainmenu.txt", app.page.currentFile() );
        Emulator.stop();
    }

    @Test
    public void theOverParTotalGoesIntoTheBestScoresOfTheCourseAndStaysThereAfterARestart() throws Exception {
        Emulator.clearStore();
        // No launch argument, so the program opens on the cover page.
        App app = Emulator.start( null );
        save( "Bob", 12, 15, 20 );
        // From the cover, two FIREs reach the page with the best-scores box, so the rows are
        // sampled with the stored scores on screen.
        Emulator.keys( Emulator.FIRE, 2 );
        boolean[][] before = { scoreRow( app, 0 ), scoreRow( app, 1 ), scoreRow( app, 2 ) };
        Emulator.keys( Emulator.DOWN, 5 );
        assertEquals( "btnStartGame", EntryMenuTest.focused( app, "sceneGUI" ) );
        Emulator.key( Emulator.FIRE );
        // The round ends at 9 over, lower than the stored 12, so it takes the top row and the old
        // rows shift down one; the asserts below check exactly that shift.
        playCourse( play( app ) );
        Emulator.key( Emulator.FIRE );
        assertEquals( "/gui/mainmenu.txt", app.page.currentFile() );
        boolean[][] after = { scoreRow( app, 0 ), scoreRow( app, 1 ), scoreRow( app, 2 ) };
        assertFalse( Arrays.equals( before[0], after[0] ) );
        assertArrayEquals( before[0], after[1] );
        assertArrayEquals( before[1], after[2] );
        Calendar c = Calendar.getInstance();
        // Two-digit year, month and day, each zero padded; Calendar months are 0-based, hence the
        // + 1.
        String date = String.format( "%02d-%02d-%02d", c.get( Calendar.YEAR ) % 100, c.get( Calendar.MONTH ) + 1, c.get( Calendar.DAY_OF_MONTH ) );
        assertTrue( records().containsValue( "group:golden hill,name:Player,score:9,extra1:,extra2:,timestamp:" + date ) );
        Emulator.stop();

        // The RecordStore is file based, so the rows drawn after a restart must match those
        // sampled before it.
        app = Emulator.start( "Action=gotoPage,templateName=mainmenu.txt" );
        assertArrayEquals( after, new boolean[][] { scoreRow( app, 0 ), scoreRow( app, 1 ), scoreRow( app, 2 ) } );
        Emulator.stop();
    }

    @Test
    public void aTotalThatDoesNotMakeTheFullTableLeavesItAsItWas() throws Exception {
        Emulator.clearStore();
        App app = Emulator.start( "Action=startGame,playerName=Ann,courseNo=0,playerNo=0" );
        // All five stored scores are lower than the round's 9, so the test expects the 9 to stay
        // out of the table.
        save( "Bob", -3, -2, -1, 0, 1 );
        Map<Integer, String> table = records();
        playCourse( play( app ) );
        Emulator.key( Emulator.FIRE );
        assertEquals( "/gui/mainmenu.txt", app.page.currentFile() );
        // Record ids and their text must be unchanged, so no record is added, dropped or
        // rewritten.
        assertEquals( table, records() );
        Emulator.stop();
    }
}
