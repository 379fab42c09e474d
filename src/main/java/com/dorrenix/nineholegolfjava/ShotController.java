/*
 * Keeps the per-hole stroke tally and the ball, aim and previous positions for the current golfer.
 * It turns positions into the distance to the cup and the distance travelled, and drives the
 * console widgets, golfer model and dialogs that show them. selectClub and selectStroke call each
 * other to keep club and stroke compatible, so either one can be called alone. Distances are world
 * lengths, multiplied by 0.645 when shown as yards; updateBallPosition refreshes them and is
 * called by onBallStopped and reportBallTravel. Hole numbers come from game.holeIndex, which is
 * 1-based.
 */
package com.dorrenix.nineholegolfjava;

import unnamed.Matrix4;
import unnamed.Material3;
import unnamed.Obj3D;
import unnamed.ChipGroup3D;
import unnamed.PooledCharBuffer;
import unnamed.Material2;
import unnamed.Callbacks;
import unnamed.Vector3;
import unnamed.KeyButton;

public final class ShotController {
    private GolfGameScreen game;
    /**
     * Indexes the columns of swingScales and chipScales and the pose and expression arrays.
     */
    public int swingType;
    public Vector3 aimPos = new Vector3();       
    public Vector3 ballPos = new Vector3();      
    /**
     * Last measured spot; ballTravel is measured from it, and it stands in for the ball when the
     * ball is outside the course.
     */
    private Vector3 prevPos = new Vector3();     
    public Vector3 restPos = new Vector3();      
    public boolean finished;                     
    /**
     * Horizontal distance from ballPos to the cup, in world units.
     */
    private float yardsToHole;                   
    private float ballTravel;                    
    /**
     * Height of the ball above the cup, scaled by 0.645 * 3, and shown with an ft suffix.
     */
    private float feetToHole;                    
    /**
     * Indexed by holeIndex - 1.
     */
    public int[] strokesPerHole = new int[App.HOLE_NUM];
    public int strokeCount;                      
    public int clubIndex;                        
    public int strokeType;                       
    public boolean holeFinished;                 
    /**
     * Rows are chosen by golferIndex and columns by swingType.
     */
    private float[][] swingScales;               
    private float[][] chipScales;                
    /**
     * Static scratch vectors, shared by every instance.
     */
    private static Vector3 tempVecA = new Vector3();
    private static Vector3 tempVecB = new Vector3();

    /**
     * Indexed by strokes minus par plus 3, so -3 gives Albatross and +2 gives Double Bogey.
     */
    private static final String[] scoreNames = {
        "Albatross!",
        "Eagle!",
        "Birdie!",
        "Par!",
        "Bogey!",
        "Double Bogey!"
    };

    // indices match clubIndex and strokeType
    private static String[] clubNames = { "Wood", "Iron", "Wedge", "Putter" };
    private static String[] strokeNames = { "Full", "Punch", "Flop", "Chip", "Putt" };

    public ShotController( GolfGameScreen parent, int golferNumber ) {
        game = parent;

        float[][] scales = {
            { 1.59F, 1.59F, 1.45F, 1.18F, 1.09F },
            { 1.45F, 1.45F, 1.45F, 1.18F, 1.09F }
        };

        float[][] chips = {
            { 1.17F, 1.23F, 1.17F },
            { 1.2F, 1.69F, 1.2F }
        };

        swingScales = scales;
        chipScales  = chips;

        for ( int i = 0; i < strokesPerHole.length; i++ ) {
            strokesPerHole[i] = 0;
        }

        // reset reads game.ball and the console widgets, so they must exist before construction.
        reset();
    }

    public final void reset() {
        aimPos.copy( game.ball.position );
        ballPos.copy( game.ball.position );
        finished = false;
        yardsToHole = 0.0F;
        prevPos.copy( ballPos );
        restPos.set( 0.0F, 0.0F, 0.0F );
        ballTravel = 0.0F;
        strokeCount = 0;
        holeFinished = false;
        selectStroke( 0 );
        selectClub  ( 0 );
    }

    public final void selectClub( int index ) {
        clubIndex = index;

        KeyButton widget = game.consoleScene.findChild( "iconClub" );
        Material2 tex = game.clubIcons[index];

        widget.setImages( tex,               
                          tex,               
                          null );            
        widget.setText( clubNames[ index ] );

        // Wood falls back to Full from Flop, Chip or Putt; Iron does the same from Flop or Putt;
        // Wedge does so only from Putt; Putter forces Putt. Each correction yields a pair that
        // selectStroke accepts, so the mutual calls stop after one round.
        if ( index == 0 ) {
            if ( strokeType == 3   ||
                 strokeType == 2   ||
                 strokeType == 4 ) {
                selectStroke( 0 );
            }
        } else if ( index == 1 ) {
            if ( strokeType == 2   ||
                 strokeType == 4 ) {
                selectStroke( 0 );
            }
        } else if ( index == 2 ) {
            if ( strokeType == 4 )
                selectStroke( 0 );
        } else if ( index == 3 ) {
            if ( strokeType != 4 )
                selectStroke( 4 );
        }

        game.consoleScene.invalidate();
    }

    public final void selectStroke( int type ) {
        strokeType = type;
        game.consoleScene.findChild( "iconStroke" ).setText( strokeNames[ type ] );

        // Full or Punch with the Putter switches to Wood, Flop forces Wedge, Chip with Wood or
        // Putter switches to Wedge, and Putt forces Putter.
        if ( type == 0 ) {
            if ( clubIndex == 3 )
                selectClub( 0 );
        } else if ( type == 1 ) {
            if ( clubIndex == 3 )
                selectClub( 0 );
        } else if ( type == 2 ) {
            if ( clubIndex != 2 )
                selectClub( 2 );
        } else if ( type == 3 ) {
            if ( clubIndex == 0 || clubIndex == 3 )
                selectClub( 2 );
        } else if ( type == 4 ) {
            if ( clubIndex != 3 )
                selectClub( 3 );
        }

        game.consoleScene.invalidate();
    }

    public final void showStrokeInfo() {
        KeyButton widget = game.infoScene.findChild( "txtStrokeInfo" );

        int holeIdx = game.holeIndex;
        // For hole 3 with 2 strokes and par 4, this shows "Stroke:2", then "Hole3 Par4".
        String info = new StringBuffer()
            .append( "Stroke:" ).append( strokesPerHole[ holeIdx - 1 ] )
            .append( "\nHole" ).append( holeIdx )
            .append( " Par" ).append( game.parScores[ holeIdx - 1 ] )
            .toString();

        widget.setText( info );
        game.infoScene.visible = true;
    }

    public final void addStroke() {
        int holeIdx = game.holeIndex - 1;
        // Increments while the count is at most 99, so the count stops at 100.
        if ( strokesPerHole[ holeIdx ] <= App.MAX_STROKES_PER_HOLE )
            strokesPerHole[ holeIdx ]++;
    }

    public final void updateBallPosition() {
        if ( !game.ball.outsideCourse ) {
            game.cupModel.transform.getTranslation( tempVecB );
            // Only measured while the ball is on the course, so the last value stays shown
            // otherwise.
            feetToHole = ( game.ball.position.y - tempVecB.y ) * 0.645F * 3.0F;
        }

        Vector3 cupPos = game.cupPosition;
        BallPhysics ball = game.ball;

        // finished measures from cupPosition, outside the course from the previous spot, and in
        // water from the ball itself. Otherwise ballPos is used as the caller left it.
        if ( finished ) {
            ballPos.copy( cupPos );
        } else if ( ball.outsideCourse ) {
            ballPos.copy( prevPos );
        } else if ( ball.inWater ) {
            ballPos.copy( ball.position );
        }

        // y is zeroed so both distances are horizontal.
        tempVecA.difference( cupPos, ballPos );
        tempVecA.y = 0.0F;
        yardsToHole = tempVecA.length();

        tempVecA.difference( prevPos, ballPos );
        tempVecA.y = 0.0F;
        ballTravel = tempVecA.length();

        // prevPos moves last, after ballTravel is measured from it, so the next call measures from
        // this spot.
        prevPos.copy( ballPos );
    }

    public final void showClubModel( boolean animate, int type, boolean playing, boolean showTip, Callbacks.ResultListener listener ) {
        swingType = type;

        Obj3D batch = ( (ChipGroup3D) game.golferModel ).getQuad();
        Material3 mat = ( (ChipGroup3D) game.golferModel ).getMaterial();
        Matrix4 xform = batch.transform;

        // animate uses the swing scale and pose, otherwise the chip scale and expression; for
        // example, golfer 0 with animate and type 0 stretches the model to 1.59 in y.
        float scale = animate ? swingScales[ game.golferIndex ][ swingType ]
                              : chipScales [ game.golferIndex ][ swingType ];

        xform.setScale( 1.0F, scale, 1.0F );

        // Type 3 places the model at a different position from every other type.
        if ( swingType == 3 )
            xform.setPosition( 0.29999995F, -0.28F, -0.5F );
        else
            xform.setPosition( -1.0F, -0.28F, -0.2F );

        mat.frame          = animate ? game.golferPoses[ swingType ]
                                     : game.golferExpressions[ swingType ];
        mat.prevFrame      = mat.frame;

        Material2 tex = mat.frame;
        tex.animated = playing;
        tex.looping = false;
        tex.setListener( listener );
        tex.looping = false;
        tex.setFrame( 0 );

        mat.beginTransition();

        // Type 4 loops once the transition has begun.
        if ( swingType == 4 )
            mat.frame.looping = true;
    }

    public final void showHoleInfo( boolean preview ) {
        if ( preview || finished )
            showStrokeInfo();

        // Rounds to whole yards: 100 world units gives 64.5 + 0.5, which becomes 65.
        int yards = (int)( yardsToHole * 0.645F + 0.5F );

        PooledCharBuffer tb = PooledCharBuffer.obtain();
        tb.appendInt( (int) feetToHole );
        tb.appendString( "ft\n" );
        tb.appendInt( yards );
        tb.appendString( "yds" );

        game.consoleScene.findChild( "iconHole" ).setText( tb );
        // The pooled buffer is returned right after setText uses it.
        tb.free();
        game.consoleScene.invalidate();

        game.shotPending = false;
        game.updateLieIcon();

        // A preview before the hole is finished shows pose 4 without playing it, with game as the
        // listener.
        if ( preview && !finished )
            showClubModel( true, 4, false, false, game );
    }

    public final void onBallStopped() {
        updateBallPosition();

        // A ball that is outside the course and at rest, or in water, costs a penalty stroke in
        // both the hole tally and strokeCount.
        if ( ( game.ball.outsideCourse && game.ball.atRest ) || game.ball.inWater ) {
            addStroke();
            strokeCount++;
        }
    }

    public final void autoSelectClub() {
        // Uses the distance from the last updateBallPosition. For example, 150 yards off the green
        // and out of sand selects Iron with Full; under 40 yards selects Wedge with Chip.
        float yards = yardsToHole * 0.645F;

        if ( game.ball.onGreen ) {
            selectStroke( 4 );
        } else if ( game.ball.inSandTrap ) {
            // In sand under 50 yards, Flop is selected, which forces the Wedge.
            if ( yards < 50.0F ) {
                selectStroke( 2 );
            } else {
                selectClub  ( 0 );
                selectStroke( 0 );
            }
        } else if ( yards > 200.0F ) {
            selectClub  ( 0 );
            selectStroke( 0 );
        } else if ( yards > 120.0F ) {
            selectClub  ( 1 );
            selectStroke( 0 );
        } else if ( yards > 40.0F ) {
            selectClub  ( 2 );
            selectStroke( 0 );
        } else {
            selectClub  ( 2 );
            selectStroke( 3 );
        }
    }

    public final void reportBallTravel() {
        BallPhysics ball = game.ball;

        // Nothing is reported after the hole is finished, or when the ball is in range, in water,
        // out of bounds or outside the course.
        if ( finished || ball.inRange || ball.inWater || ball.outOfBounds || ball.outsideCourse )
            return;

        ballPos.copy( ball.position );
        updateBallPosition();

        String message;
        int yards = (int)( ballTravel * 0.645F + 0.5F );

        // Beyond 220 yards a cheer and the congratulation text are used; for example, 350 units
        // gives 225.75 + 0.5, which becomes 226.
        if ( yards > 220 ) {
            game.playCheerSound( 3 );
            game.swing( 1 );
            message = new StringBuffer()
                .append( yards )
                .append( " yards! Wow!\nNice Shot!" )
                .toString();
        } else {
            message = new StringBuffer()
                .append( "Ball travelled " )
                .append( yards )
                .append( " yards" )
                .toString();
        }

        game.showDialog( message, "BALL_TRAVELLED", 1 );
    }

    public final int finishHole() {
        int holeIdx  = game.holeIndex - 1;
        int strokes  = strokesPerHole[ holeIdx ];
        int diff     = strokes - game.parScores[ holeIdx ];

        String label = null;

        // Differences from -3 to +2 get a named score.
        if ( diff >= -3 && diff <= 2 )
            label = scoreNames[ diff + 3 ];

        // One stroke overrides any named score.
        if ( strokesPerHole[ holeIdx ] == 1 )
            label = "Hole-in-one!";

        // Differences outside the named range show as a signed number, such as "+3," or "-4,".
        if ( label == null ) {
            label = new StringBuffer()
                .append( diff > 0 ? "+" : "" )
                .append( diff )
                .append( "," )
                .toString();
        }

        String message = new StringBuffer()
            .append( label )
            .append( "\nHole" )
            .append( game.holeIndex )
            .append( " Finished." )
            .toString();

        game.showDialog( message, "FINISHED_HOLE", 1 );
        holeFinished = true;

        return diff;
    }
}
