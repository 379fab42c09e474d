package com.dorrenix.nineholegolfjava;

import unnamed.Check;

/**
 * Splits a triangle of the course up to twice while the summed view depth of its three vertices
 * is under 100.
 */
final class TotalScoreCheck extends Check {
    TotalScoreCheck ( GolfGameScreen _game ) {
        super();
    }
    public final boolean isSatisfied () {
        
        int depth = first.sortDepth + second.sortDepth + third.sortDepth;

        // Under 100 it holds while count is below 2. At 100 or more it never holds.
        return count < ( ( depth < 100 ) ? 2 : 0 );
    }
}
