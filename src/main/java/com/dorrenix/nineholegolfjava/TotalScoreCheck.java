package com.dorrenix.nineholegolfjava;

import unnamed.Check;

/**
 * Check on the summed total of three scores.
 */
final class TotalScoreCheck extends Check {
    TotalScoreCheck ( GolfGameScreen _game ) {
        super();
    }
    public final boolean isSatisfied () {
        
        int score = first.total + second.total + third.total;

        // Under 100 it holds while count is below 2. At 100 or more it never holds.
        return count < ( ( score < 100 ) ? 2 : 0 );
    }
}
