/*
 * Tracks the current golf shot and the score for each hole: ball positions, shot distance and
 * carry, the chosen club and stroke, and strokes per hole. setClub and setStroke keep the pair
 * compatible by calling each other and update HUD buttons. updateBall derives distance and carry
 * from game.target, lastPosition and startPosition, and onShotEnd, announceCarry and finishHole
 * turn the results into HUD text and announcements. The constructor runs reset, so game.state and
 * game.hud must exist before construction.
 */
package unnamed;

public final class ShotState {

	public Vector3 ballPosition = new Vector3();

	public Vector3 lastPosition = new Vector3();

	public Vector3 startPosition = new Vector3();

	public Vector3 velocity = new Vector3();

	public boolean ballMoved;

	public float distance;

	public float carryDistance;

	public float distanceToHole;

	public int[] strokesPerHole;

	public int shotCount;

	public int clubIndex;

	public int strokeIndex;

	public int lieType;

	public float[][] clubPowerScale;

	public float[][] chipScale;

	public boolean holeFinished;

	public Game game;

	// scratch vectors, reused to avoid creating vector objects
    private static Vector3 scratchVectorA = new Vector3();

	private static Vector3 scratchVectorB = new Vector3();

	private static final String[] scoreNames = { "Albatross!", "Eagle!", "Birdie!",
			"Par!", "Bogey!", "Double Bogey!" };

	private static String[] clubNames = { "Wood", "Iron", "Wedge", "Putter" };

	private static String[] strokeNames = { "Full", "Punch", "Flop", "Chip", "Putt" };

	public ShotState(Game game, int holeCount)
	{
		// Y scales for the overlay in setupView, indexed by game.surfaceIndex and then by lie
		// type; clubPowerScale is used for power views and chipScale otherwise.
		this.clubPowerScale = new float[][] {	//
				new float[] { 1.59F, 1.59F, 1.45F, 1.20F, 1.09F },
				new float[] { 1.59F, 1.59F, 1.45F, 1.20F, 1.09F },
				new float[] { 1.59F, 1.59F, 1.45F, 1.20F, 1.09F },
		};
		this.chipScale = new float[][] {	//
				new float[] { 1.17F, 1.23F, 1.17F },
				new float[] { 1.2F, 1.69F, 1.2F },
				new float[] { 1.2F, 1.69F, 1.2F },
		};

		this.strokesPerHole = new int[9];
		this.game = game;

		for (int i = 0; i < 9; i++) {
			strokesPerHole[i] = 0; 
		}
		reset();
	}

	public final void reset() {
		ballPosition.set((Vec3) game.state.ballPosition);
		lastPosition.set((Vec3) game.state.ballPosition);
		ballMoved = false;
		distance = 0;
		startPosition.set((Vec3) lastPosition);
		velocity.set(0f, 0f, 0f);
		carryDistance = 0f;
		shotCount = 0;
		holeFinished = false;
		setStroke(0);
		setClub(0);
	}

	/**
	 * Moves the stroke to one the club allows: the wood keeps only full or punch, the iron drops
	 * flop and putt, the wedge drops putt, and the putter forces putt. The mutual calls settle at
	 * once: setClub(3) with stroke 0 calls setStroke(4), which sees club 3 and makes no further
	 * call.
	 */
	public final void setClub(int club) {
		clubIndex = club;
		KeyButton button = game.hud.getButton("iconClub");
		button.icon = game.clubs[club];
		button.setCaption(clubNames[club]);
		if (club == 0) {
			if ((strokeIndex == 3) || (strokeIndex == 2) || (strokeIndex == 4)) {
				setStroke(0);
			}
		} else if (club == 1) {
			if ((strokeIndex == 2) || (strokeIndex == 4)) {
				setStroke(0);
			}
		} else if (club == 2) {
			if (strokeIndex == 4) {
				setStroke(0);
			}
		} else if (club == 3) {
			if (strokeIndex != 4) {
				setStroke(4);
			}
		}
		game.hud.commit();
	}

	/**
	 * Mirrors setClub: full and punch move the putter to the wood, flop needs the wedge, chip
	 * moves the wood or putter to the wedge, and putt needs the putter.
	 */
	public final void setStroke(int stroke) {
		strokeIndex = stroke;
		game.hud.getButton("iconStroke")
				.setCaption(strokeNames[stroke]);
		if (stroke == 0) {
			if (clubIndex == 3) {
				setClub(0);
			}
		} else if (stroke == 1) {
			if (clubIndex == 3) {
				setClub(0);
			}
		} else if (stroke == 2) {
			if (clubIndex != 2) {
				setClub(2);
			}
		} else if (stroke == 3) {
			if ((clubIndex == 0) || (clubIndex == 3)) {
				setClub(2);
			}
		} else if (stroke == 4) {
			if (clubIndex != 3) {
				setClub(3);
			}
		}
		game.hud.commit();
	}
	
	public final void updateStrokeInfo() {
		KeyButton text = game.infoHud.getButton("txtStrokeInfo");
		int hole = game.hole;
		// hole is 1-based, so the arrays are read at hole - 1.
		text.setCaption("Stroke:" + strokesPerHole[hole-1]
		           	       +"\nHo" + hole + " Pr" + game.pars[hole - 1]);
	}

	public final void updateBall() {		
		updateDistanceToHole();
		updateBallPosition();
	}

	private void updateDistanceToHole() {
		// Keeps the previous value while the ball is out of bounds.
		if (game.state.outOfBounds) {
			return;
		}
		game.holeFlag.position.copyTo(scratchVectorB);
        //-- convert to feet (0.645 = scale, 3 = meters to feet)
		distanceToHole = (game.state.ballPosition.y - scratchVectorB.y) * 0.645F * 3;
	}

	/**
	 * Picks the reference point: target when the ball moved, startPosition when out of bounds, the
	 * ball position when in water, and otherwise lastPosition unchanged. distance is the
	 * horizontal gap from that point to target, and carry is the gap from the previous start. For
	 * a start of (0,0,0) and a point at (30,5,40), carry is sqrt(900 + 1600) = 50, with Y ignored.
	 * That point then becomes the next start.
	 */
	private void updateBallPosition() {
		Vector3 target = game.target;
		GameState state = game.state;
		if (ballMoved) {
			lastPosition.set((Vec3) target);
		} else {
			if (state.outOfBounds) {
				lastPosition.set((Vec3) startPosition);
			} else {
				if (state.inWater) {
					lastPosition.set((Vec3) state.ballPosition);
				}
			}
		}
		scratchVectorA.sub(target, lastPosition);
		scratchVectorA.y = 0f;
		distance = scratchVectorA.length();
		scratchVectorA.sub((Vec3) startPosition, (Vec3) lastPosition);
		scratchVectorA.y = 0f;
		carryDistance = scratchVectorA.length();
		startPosition.set((Vec3) lastPosition);
	}

	private void showHoleDistance() {
		// -- convert distance to yards (0.645 = scale)
		int f = (int) (distance * 0.645F + 0.5F);
		// distanceToHole is truncated, while distance is rounded: 155 units times 0.645 is 99.975,
		// plus 0.5 gives 100 yards.
		int t = (int) distanceToHole;
		PooledCharBuffer s = PooledCharBuffer.obtain();
		s.appendInt(t);
		s.appendString("ft\n");
		s.appendInt(f);
		s.appendString("yds");
		game.hud.getButton("iconHole").setCaption(s);
		s.free();
		game.hud.commit();
	}

	/**
	 * Sets the overlay quad's Y scale from the power or chip table, offsets it differently for lie
	 * 3, and selects a club or lie texture as its frame. The tables come from this.game, while the
	 * game parameter is passed to the material's attach.
	 */
	public final void setupView(boolean power, int surface, boolean filtered,
			boolean lit, Game game) {
		lieType = surface;
		ChipGroup3D chipGroup = (ChipGroup3D) this.game.viewGroup;
		Obj3D obj3d = chipGroup.getQuad();
		SceneObject view = chipGroup.getMaterial();
		Matrix4 m = obj3d.transform;
		m.setScale(1F, (power) ? clubPowerScale[this.game.surfaceIndex][lieType]
				: chipScale[this.game.surfaceIndex][lieType], 1F);
		if (lieType == 3) {
			m.updateTranslation(0.29999995F, -0.3F, -0.5F);
		} else {
			m.updateTranslation(-1F, -0.3F, -0.2F);
		}
		view.prevFrame = (power) ? this.game.clubTextures[lieType] : this.game.lieTextures[lieType];
		view.frame = view.prevFrame;
		Material2 material = view.frame;
		material.smooth = filtered;
		material.lit = lit;
		material.attach(game);
		material.setFrameIndex(0);
		view.beginTransition();
		// Set after beginTransition, so lie 4 is lit whatever the lit argument was.
		if (lieType == 4) {
			view.frame.lit = true;
		}
	}

	public final void incrementStrokes() {
		int index = game.hole - 1;
		// Caps the count at 100, because 99 is the last value still incremented.
		if (strokesPerHole[index] <= 99) {
			strokesPerHole[index]++;
		}
	}

	public final void onShotEnd(boolean power) {
		if (power || ballMoved) {
			updateStrokeInfo();
		}
		showHoleDistance();
		game.waitingForInput = false;
		game.refreshView();
		// After a power shot that left the ball in place, the overlay switches to the power view
		// for lie 4.
		if (power && !ballMoved) {
			setupView(true, 4, false, false, game);
		}
	}

	public final void tick() {
		updateBall();
		GameState state = game.state;
		// Out of bounds at rest, or in water, adds a penalty stroke and a shot.
		if ((state.outOfBounds && state.atRest)
				|| state.inWater) {
			incrementStrokes();
			shotCount++;
		}
	}

	/**
	 * Chooses from the shot distance in yards. Rough always selects putt, which forces the putter.
	 * Sand selects flop (wedge) under 50 yards and the wood with a full stroke otherwise.
	 * Elsewhere: over 200 yards the wood, over 120 the iron, over 40 a full wedge, and a wedge
	 * chip below that. For example, 250 units is 161 yards, which selects the iron.
	 */
	public final void chooseClub() {
		float yards = distance * 0.645F;
		if (game.state.onRough) {
			setStroke(4);
			return;
		}
		if (game.state.onSand) {
			if (yards < 50) {
				setStroke(2);
			} else {
				setClub(0);
				setStroke(0);
			}
			return;
		}
		if (yards > 200) {
			setClub(0);
			setStroke(0);
			return;
		}
		if (yards > 120) {
			setClub(1);
			setStroke(0);
			return;
		}
		if (yards > 40) {
			setClub(2);
			setStroke(0);
			return;
		}
		setClub(2);
		setStroke(3);
	}

	public final void announceCarry() {
		GameState state = game.state;
		// Only a ball that did not move and is not on the surface, in water, in a hazard or out of
		// bounds is announced. lastPosition becomes the landing point before updateBall, so carry
		// is measured from startPosition.
		if ((ballMoved == false) && (state.onSurface == false)
				&& (state.inWater == false) && (state.onHazard == false)
				&& (state.outOfBounds == false)) {
			lastPosition.set((Vec3) state.ballPosition);
			updateBall();
			String s;
			int t = (int) (carryDistance * 0.645F + 0.5F);
			// Carries over 220 yards also show banner 3 and set voice 1.
			if (t > 220) {
				game.showBanner(3);
				game.setVoice(1);
				s = t + " yards! Wow!\nNice Shot!";
			} else {
				s = "Ball travelled " + t + " yards";
			}
			game.announce(s, "BALL_TRAVELLED", 1);
		}
	}

	public final int finishHole() {
		// s is strokes minus par, and -3 to 2 index scoreNames: 3 strokes on a par 4 gives s = -1
		// and index 2, "Birdie!". One stroke overrides this with the hole-in-one text; any other
		// value shows as a signed number such as "+3,". The method returns s.
		int s = strokesPerHole[game.hole - 1] - game.pars[game.hole - 1];
		String s2 = null;
		if ((s >= -3) && (s <= 2)) {
			s2 = scoreNames[s + 3];
		}
		if (strokesPerHole[game.hole - 1] == 1) {
			s2 = "Hole-in-one!";
		}
		if (s2 == null) {
			s2 = (s > 0) ? ("+" + s) : s + "";
			s2 += ",";
		}
		// The ninth hole gets the course-finished text instead of the hole number.
		s2 += (game.hole < 9) ? ("  Hole" + game.hole + " Finished.")
				: "  Congrats! Course Finished.";
		game.announce(s2, "FINISHED_HOLE", 1);
		holeFinished = true;
		return s;
	}
}
