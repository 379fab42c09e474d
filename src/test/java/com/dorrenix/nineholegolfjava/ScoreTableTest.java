/*
 * Checks the high-score table through the running program. Each test clears the record store,
 * starts the emulated program and configures ScoreStore with a table size and a direction. It then
 * saves four scores and reads the stored records back with scores(). Finally it asks
 * qualifiesForScore on the game thread through qualifies().
 */
package com.dorrenix.nineholegolfjava;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Iterator;

import org.junit.Test;

import unnamed.ScoreStore;

/** The rules of the high-score table (ScoreStore) in the running program's record store. */
public class ScoreTableTest {

    /** The stored scores of golden hill in the order they were written. */
    private static String scores() throws Exception {
        StringBuffer b = new StringBuffer();
        for ( Iterator i = CourseTest.records().values().iterator(); i.hasNext(); ) {
            String r = (String) i.next();
            // The text between ",name:" (6 characters, hence the + 6) and ",extra1" holds both the
            // name and the score fields, so a record written for P1 with 1 yields "P1,score:1".
            b.append( r.substring( r.indexOf( ",name:" ) + 6, r.indexOf( ",extra1" ) ) ).append( ' ' );
        }
        return b.toString().trim();
    }

    private static boolean qualifies( final String course, final int score ) throws Exception {
        // A one-element array lets the anonymous Runnable hand its answer back, because a captured
        // local must be final.
        final boolean[] q = new boolean[1];
        // q[0] is read as soon as onGameThread returns, so the result depends on the Runnable
        // having run by then.
        Round.onGameThread( new Runnable() {
            public void run() {
                q[0] = ScoreStore.qualifiesForScore( course, score );
            }
        } );
        return q[0];
    }

    @Test
    public void withLowerWinsTheTableKeepsTheLowestScoresBestFirstAndOnlyABetterScoreQualifies() throws Exception {
        Emulator.clearStore();
        Emulator.start( null );
        // Keeps three entries, and the lower score wins.
        ScoreStore.configure( 3, false );
        // Of 5, 1, 7 and 3 the three lowest are 1, 3 and 5, so P2's 7 is dropped.
        CourseTest.save( "P", 5, 1, 7, 3 );
        assertEquals( "P1,score:1 P3,score:3 P0,score:5", scores() );
        // 5 only ties the worst kept entry, which does not qualify; 4 beats it.
        assertFalse( qualifies( "golden hill", 5 ) );
        assertTrue( qualifies( "golden hill", 4 ) );
        // A course with no stored scores accepts any score.
        assertTrue( qualifies( "sunny dale", 99 ) );
        Emulator.stop();
    }

    @Test
    public void withHigherWinsTheTableKeepsTheHighestScoresBestFirst() throws Exception {
        Emulator.clearStore();
        Emulator.start( null );
        ScoreStore.configure( 3, true );
        CourseTest.save( "P", 5, 1, 7, 3 );
        // With higher winning, 7, 5 and 3 are kept and 1 is dropped; 3 then ties the worst entry
        // and does not qualify.
        assertEquals( "P2,score:7 P0,score:5 P3,score:3", scores() );
        assertFalse( qualifies( "golden hill", 3 ) );
        assertTrue( qualifies( "golden hill", 4 ) );
        Emulator.stop();
    }
}
