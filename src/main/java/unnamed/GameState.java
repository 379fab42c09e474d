/*
 * Simulates a golf ball frame by frame and keeps its scene nodes in step. launch places the ball
 * and faces it toward the hole, adjustAim gives it a starting velocity, and each update call then
 * moves it under gravity and wind drift. update probes the terrain, classifies the surface, and
 * handles capture at the hole, bounces, rolling friction and water or hazard drops. It ends by
 * moving the ball's transform, trail sprites and shadow. All methods share static temporaries and
 * the game's club selector, so a value left in tmpVector does not survive a call to another method
 * here.
 */
package unnamed;

public final class GameState {
    /**
     * The ball's group. Its transform, held in camera, carries both the ball's orientation and its
     * world position.
     */
    public Group3D scene;
    public Group3D shadowNode;
    public Material3 shadowMaterial;
    public Obj3D ballMesh;
    public Obj3D arrowNode;
    /**
     * Units per second. Its length gives speed, and a zero vector means the ball is at rest.
     */
    public Vector3 velocity = new Vector3();
    public Vector3 ballPosition = new Vector3();
    /**
     * Ball position copied at the end of each update, so during the next frame it holds the
     * previous frame's position. Trail sprites are interpolated toward it.
     */
    public Vector3 positionHistory = new Vector3();
    /**
     * Random axis drawn at each shot and each bounce; the mesh tumbles around it while airborne.
     */
    public Vector3 wobble = new Vector3();
    public Vector3 upNormal = new Vector3();
    public Vector3 lightDirection = new Vector3();
    public Matrix4 camera;
    public float radius;
    public float speed;
    /**
     * Ball height minus ground height under it. It also sets the shadow's offset along the light
     * direction.
     */
    public float heightAboveGround;
    public boolean atRest;
    public boolean airborne;
    /**
     * True while the ball is within the capture distance of the hole, as decided in updateSurface.
     */
    public boolean onSurface;
    public boolean onSand;
    public boolean inWater;
    public boolean onGreen;
    public boolean onTee;
    public boolean onRough;
    public boolean onFringe;
    public boolean outOfBounds;
    public boolean onHazard;
    /**
     * Seconds spent captured at the hole. Zero marks the first captured frame, and above 2 the
     * hole is scored.
     */
    private float rollTimer;
    private Scene3D.Game game;
    /**
     * Downward speed built up while airborne and subtracted from velocity each frame, so the fall
     * accelerates.
     */
    private float fallSpeed;
    /**
     * Downhill pull built up while rolling; its vertical push is projected onto the ground plane.
     */
    private float dropDistance;
    /**
     * Used as the rate at which fallSpeed and dropDistance grow per second, not as a multiplier on
     * velocity.
     */
    private float damping;
    /**
     * Wind drift speed along the wind angle, set only while airborne.
     */
    private float slopeAccel;
    /**
     * Time since the last trail burst, compared against trailInterval times the burst size.
     */
    private float trailTimer;
    private float trailInterval;
    /**
     * Fixed pool of 36 trail sprites; a sprite is free when its owner node is hidden.
     */
    private FrameTicker[] trailSprites;
    /**
     * Shared scratch objects. After a terrain probe in update, tmpVector.y is used as the ground
     * height below the ball.
     */
    private static Vector3 tmpVector = new Vector3();
    private static Vector3 tmpVector2 = new Vector3();
    private static AxisAngle tmpImpulse = new AxisAngle();
    private static Matrix4 tmpMatrix = new Matrix4();
    private static Quaternion tmpRotation = new Quaternion();
    private static Vector3 tmpUp = new Vector3();

    /**
     * Order matters here: packNormals needs ballMesh, and reset must set radius from scene.extent
     * before createShadow and createTrail size their sprites from it.
     */
    public GameState(Scene3D.Game game, Group3D scene) {
        this.game = game;
        this.scene = scene;
        camera = scene.transform;
        ballMesh = scene.getObject("ball");
        arrowNode = scene.getObject("arrow");
        packNormals(ballMesh);
        Material3 material;
        (material = arrowNode.material).flags = 2;
        material.sizeY = 100;
        material.shine = 11;
        reset();
        createShadow();
        createTrail();
    }

    public final void reset() {
        fallSpeed = 0.0F;
        dropDistance = 0.0F;
        damping = 0.98F;
        radius = scene.extent;
        atRest = true;
        airborne = false;
        onSurface = false;
        rollTimer = 0.0F;
    }

    /**
     * Builds the mesh, then writes one signed byte per vertex coordinate into its normal array,
     * reading and writing from each array's offset.
     */
    private static void packNormals(Obj3D mesh) {
        mesh.build();
        int[] values = mesh.vertices.values;
        byte[] normalData = mesh.normalBytes.values;
        int count = mesh.vertices.length / 3;
        // Scale that maps a coordinate of 65536 times radius to -127: 65536*r * (-1/r * 127/65536)
        // = -127.
        float scale = -1.0F / mesh.radius * 127.0F / 65536.0F;
        int vertexOffset = mesh.vertices.offset;
        int normalOffset = mesh.normalBytes.offset;
        for (int v = 0; v < count; v++) {
            normalData[normalOffset++] = (byte) (int) (values[vertexOffset++] * scale);
            normalData[normalOffset++] = (byte) (int) (values[vertexOffset++] * scale);
            normalData[normalOffset++] = (byte) (int) (values[vertexOffset++] * scale);
        }
    }

    /**
     * Clears velocity and the ground normal, takes the light direction from the scene's
     * "directionalLight" group, and attaches a black, two-sided shadow sprite 1.5 radii wide.
     */
    private void createShadow() {
        velocity.set(0.0F, 0.0F, 0.0F);
        upNormal.set(0.0F, 1.0F, 0.0F);
        lightDirection = game.scene.findGroup("directionalLight").direction;
        shadowNode = new ChipGroup3D(radius * 1.5F, 1, 1, 1, null, game.imageCache.loadImage("/scenes/golfball/ballshadow.gif", true));
        shadowNode.setZOffset(3276.0F);
        shadowMaterial = ((ChipGroup3D) shadowNode).getMaterial();
        shadowMaterial.color = 0;
        shadowMaterial.twoSided = true;
        shadowMaterial.flags = 2;
        game.scene.attachNode("shadow", shadowNode);
    }

    /**
     * Attaches 36 hidden trail sprites, each wrapped in a FrameTicker. Only the first is built and
     * configured, white with flags 1 and two LOD levels; the other 35 are copies of it.
     */
    private void createTrail() {
        trailTimer = 0.0F;
        // Spacing between trail bursts; spawnTrail multiplies it by the burst size.
        trailInterval = FrameTicker.THRESHOLD / 36.0F * 0.9F;
        trailSprites = new FrameTicker[36];
        Scene3D scene3D = game.scene;
        Object placeholder = null;
        Group3D previous = null;
        for (int i = 0; i < 36; i++) {
            Group3D trail;
            if (i == 0) {
                (trail = new ChipGroup3D(radius * 1.3F, 1, 1, 2, null, game.imageCache.loadImage("/scenes/golfball/ballshadow.gif", true))).lodLevelCount = 2;
                trail.visible = false;
                SceneObject trailMaterial;
                (trailMaterial = ((ChipGroup3D) trail).getMaterial()).color = 16777215;
                trailMaterial.flags = 1;
                previous = trail;
            } else {
                trail = previous.copy();
            }
            scene3D.attachNode("trail", trail);
            trailSprites[i] = new FrameTicker(trail);
        }
    }

    /**
     * Runs one frame of motion, dt in seconds. A ball at rest outside the hole area skips all
     * physics and only re-syncs its nodes.
     */
    public final void update(float dt) {
        speed = velocity.length();
        atRest = speed == 0.0F;
        if (atRest && !onSurface) {
            heightAboveGround = radius;
        } else {
            // Gravity builds only in flight. Inside the hole area it grows 15 times faster so a
            // captured ball drops quickly.
            if (airborne) {
                float accel = damping * dt;
                if (onSurface) {
                    accel *= 15.0F;
                }
                fallSpeed += accel;
                tmpVector.set(0.0F, -fallSpeed, 0.0F);
                this.velocity.add((Vec3) tmpVector);
                float slope;
                // Wind drift scales with height up to 25 units: at height 10 the factor is 0.4,
                // and at 25 or more it stays at 1.
                if ((slope = heightAboveGround * 0.04F) > 1.0F) {
                    slope = 1.0F;
                }
                slopeAccel = game.windSpeed * slope * 3.0F;
            } else {
                // On the ground, accumulated fall speed and wind drift are dropped.
                fallSpeed = 0.0F;
                slopeAccel = 0.0F;
            }
            tmpVector.setScaled(dt, this.velocity);
            ballPosition.add((Vec3) tmpVector);
            // The drift is built along +z and then turned about y by the wind angle.
            tmpVector.set(0.0F, 0.0F, slopeAccel * dt);
            tmpMatrix.setRotationY(game.windAngle);
            tmpMatrix.transform(tmpVector);
            ballPosition.add((Vec3) tmpVector);
            tmpVector.setFrom((Vec3) ballPosition);
            Obj3D surface;
            // With no terrain under the ball, ground height is taken as 0 with a flat up normal,
            // and the ball is marked out of bounds.
            if ((surface = game.terrain.probe(tmpVector, upNormal)) == null) {
                outOfBounds = true;
                tmpVector.y = 0.0F;
                upNormal.set(0.0F, 1.0F, 0.0F);
            }
            updateSurface(surface);
            if (onSurface) {
                ClubSelector club = game.clubSelector;
                // A ball faster than 15 at the hole lips out on club 3, or on stroke 3 about half
                // the time. It turns by 0.5 to 1 radian either way, and speed drops to
                // 30–60% but not below 1.
                if (speed > 15.0F && (club.clubIndex == 3 || club.strokeIndex == 3 && FastMath.randomInt(0, 100) > 50)) {
                    tmpMatrix.setRotationY((FastMath.randomInt(0, 100) > 50 ? 1.0F : -1.0F) * FastMath.randomFloat(0.5F, 1.0F));
                    camera.multiply(tmpMatrix);
                    // A lip-out leaves the hole area; the reduced speed takes effect through the
                    // ground branch below.
                    onSurface = false;
                    speed = Math.max(1.0F, FastMath.randomFloat(0.3F, 0.6F) * speed);
                } else {
                    // Scoring happens once per hole, after the ball sinks 4 radii below ground or
                    // has stayed captured for over 2 seconds.
                    if (!club.ballMoved && (ballPosition.y < tmpVector.y - radius * 4.0F || rollTimer > 2.0F)) {
                        club.ballMoved = true;
                        game.setState(4);
                        if (!atRest) {
                            comeToRest();
                        }
                    }
                    if (rollTimer == 0.0F) {
                        game.setView(2);
                    }
                    // Lowering the ground reference by 6 radii lets the ball sink into the cup
                    // while x and z stay pinned to the hole.
                    tmpVector.y -= radius * 6.0F;
                    ballPosition.x = game.holePosition.x;
                    ballPosition.z = game.holePosition.z;
                    velocity.set(0.0F, 0.0F, 0.0F);
                    rollTimer += dt;
                }
            }
            heightAboveGround = ballPosition.y - tmpVector.y;
            // Contact is counted within two radii of the ground. The ball is then seated 0.8
            // radius above it, or 0.3 radius on sand.
            if (heightAboveGround < radius * 2.0) {
                ballPosition.y = tmpVector.y + radius * 0.8F;
                if (onSand) {
                    ballPosition.y -= radius * 0.5F;
                }
                heightAboveGround = ballPosition.y - tmpVector.y;
                // A bounce needs a fast airborne ball on anything but water. Otherwise the ball
                // rolls.
                if (airborne && speed > 40.0F / game.speedScale && surface != game.waterSurface) {
                    tmpVector.setFrom((Vec3) velocity);
                    tmpVector.negate();
                    // Applying the rotation that turns the reversed velocity onto the ground
                    // normal twice swings it past the normal to its mirror image, so the ball
                    // leaves the ground reflected.
                    Quaternion.setRotationBetween(tmpRotation, tmpVector, upNormal);
                    tmpMatrix.setRotation(tmpRotation);
                    tmpMatrix.multiply(tmpMatrix);
                    tmpMatrix.transform(tmpVector);
                    velocity.setFrom((Vec3) tmpVector);
                    float keep = 0.85F;
                    if (onSand || outOfBounds) {
                        keep = 0.99F;
                    }
                    // Keeps a fraction of the bounce speed: 0.15 normally, or 0.01 on sand or out
                    // of bounds.
                    velocity.scale(1.0F - keep);
                    wobble.set(FastMath.randomFloat(-1.0F, 1.0F), FastMath.randomFloat(-1.0F, 1.0F), FastMath.randomFloat(-1.0F, 1.0F));
                } else {
                    // Tilts the ball's frame so its up axis matches the ground normal, then points
                    // the velocity along the frame's forward axis at the current speed.
                    tmpVector.set(0.0F, 1.0F, 0.0F);
                    camera.transform(tmpVector);
                    Quaternion.setRotationBetween(tmpRotation, tmpVector, upNormal);
                    tmpMatrix.setRotation(tmpRotation);
                    camera.setProduct(tmpMatrix, camera);
                    velocity.set(0.0F, 0.0F, speed);
                    camera.transform(velocity);
                    // Rolling friction per second by surface: 8 on rough or fringe, 18 on tee, 50
                    // on sand, and 38 on green or anything else.
                    float limit = 38.0F;
                    if (!onRough && !onFringe) {
                        if (onTee) {
                            limit = 18.0F;
                        } else if (onGreen) {
                            limit = 38.0F;
                        } else if (onSand) {
                            limit = 50.0F;
                        }
                    } else {
                        limit = 8.0F;
                    }
                    // Friction removed this frame. For example, limit 38, dt 0.05 and speedScale 1
                    // give 1.9: slower balls stop outright, faster ones lose 1.9 of speed.
                    float threshold = limit * dt * game.speedScale;
                    if (speed < threshold) {
                        velocity.set(0.0F, 0.0F, 0.0F);
                    } else {
                        tmpVector.set(0.0F, 0.0F, 0.0F);
                        velocity.approach(tmpVector, threshold);
                    }
                    // Gravity's vertical pull is projected onto the ground plane, so slopes draw
                    // the ball downhill and flat ground adds nothing.
                    dropDistance += damping * dt;
                    tmpVector.set(0.0F, -dropDistance * 3.0F, 0.0F);
                    IntersectionUtil.projectOntoPlane(tmpVector, upNormal);
                    velocity.add((Vec3) tmpVector);
                    float distance;
                    // Rolling without slipping: the mesh turns by distance over radius radians
                    // about x.
                    float angle = (distance = speed * dt) / radius;
                    tmpMatrix.setRotationX(angle);
                    ballMesh.transform.multiply(tmpMatrix);
                }
                airborne = false;
                // Below speed 4 the shot is over and the club selector is told through reposition.
                if (speed < 4.0F) {
                    reposition();
                }
            } else {
                airborne = true;
                // Tumbles the mesh around the random wobble axis at 2 radians per second.
                tmpImpulse.set(wobble, 2.0F * dt);
                tmpMatrix.setAxisAngle(tmpImpulse);
                ballMesh.transform.multiply(tmpMatrix);
            }
            // Trail bursts appear only above speed 20.
            if (speed > 20.0F) {
                spawnTrail(dt, speed);
            }
        }
        // A ball that settles in water or a hazard costs a stroke. Hiding the scene keeps this
        // from firing again on later frames.
        if ((inWater || onHazard) && scene.visible && !airborne && !outOfBounds) {
            ClubSelector club;
            (club = game.clubSelector).incrementStrokes();
            club.shotCount++;
            club.updateStrokeInfo();
            scene.visible = false;
            ballPosition.y -= radius * 10.0F;
            // Step of 25 radii backward along the ball's horizontal facing.
            tmpVector.set(0.0F, 0.0F, 1.0F);
            camera.transform(tmpVector);
            tmpVector.normalize();
            tmpVector.scale(-25.0F * radius);
            int hitWater = 1;
            int hitHazard = 1;
            // Steps back until a probe lands on neither water nor hazard. The loop ends only if
            // such ground lies along that line.
            while (hitWater != 0 || hitHazard != 0) {
                tmpVector2.setFrom((Vec3) ballPosition);
                tmpVector2.add((Vec3) tmpVector);
                Obj3D surface;
                hitWater = (surface = game.terrain.probe(tmpVector2, upNormal)) == game.waterSurface ? 1 : 0;
                hitHazard = surface == game.hazardSurface ? 1 : 0;
                ballPosition.setFrom((Vec3) tmpVector2);
            }
            // One more step past the first dry point gives some clearance before the drop.
            tmpVector2.setFrom((Vec3) ballPosition);
            tmpVector2.add((Vec3) tmpVector);
            ballPosition.setFrom((Vec3) tmpVector2);
            club.velocity.setFrom((Vec3) tmpVector2);
            comeToRest();
            shadowNode.visible = false;
            game.setState(5);
            game.setSelection(0);
            // Chooses between the out-of-bounds prompt and the water drop prompt.
            if (game.isOutOfBounds(ballPosition)) {
                game.showPrompt("Out of Bounds.", "O.B.", 1);
            } else {
                game.showPrompt("In the water. Drop ball here?", "WATER_HAZARD", 2);
            }
        }
        camera.setTranslation(ballPosition);
        updateTrail(dt);
        updateShadow(heightAboveGround);
        // Out of bounds is recomputed after moving; positionHistory is then set for the next
        // frame's trail.
        outOfBounds = game.isOutOfBounds(ballPosition);
        positionHistory.setFrom((Vec3) ballPosition);
    }

    /**
     * Sets the surface flags from the probed object, treating a null surface as green. Water
     * counts only when the ball is not airborne.
     */
    private void updateSurface(Obj3D surface) {
        if (surface == null) {
            surface = game.greenSurface;
        }
        onGreen = surface == game.greenSurface;
        onTee = surface == game.teeSurface;
        onRough = surface == game.roughSurface;
        onFringe = surface == game.fringeSurface;
        onSand = surface == game.sandSurface;
        inWater = surface == game.waterSurface && !airborne;
        onHazard = surface == game.hazardSurface;
        // The capture test runs only while the ball moves on the ground, so onSurface keeps its
        // last value in flight or at rest.
        if (!atRest && !airborne) {
            // The capture distance grows with speed, clamped to 1.5–3.5 radii. With y forced to
            // radius the test becomes dx²+dz²+r² < limit². For speed 5 the limit is 2.5r, so
            // dx²+dz² must be under 5.25r².
            float limit = FastMath.clampFloat(speed * 0.5F, 1.5F, 3.5F) * radius;
            tmpVector2.setDifference((Vec3) ballPosition, (Vec3) game.holePosition);
            tmpVector2.y = radius;
            onSurface = tmpVector2.lengthSquared() < limit * limit;
        }
    }

    /**
     * Places the ball at the given point, which this method moves upward, and makes it ready to
     * aim.
     */
    public final void launch(Vector3 impulse) {
        Vector3 surfaceNormal = new Vector3();
        Obj3D surface = game.terrain.probe(impulse, surfaceNormal);
        // Lifts the ball one radius above the point, plus the tee marker's extent when the point
        // lies within 0.01 horizontally of the tee and the marker is shown.
        impulse.y += radius;
        tmpVector.setDifference((Vec3) impulse, (Vec3) game.teePosition);
        tmpVector.y = 0.0F;
        float speedSq;
        if ((speedSq = tmpVector.lengthSquared()) < 0.0001F && game.teeMarker.visible) {
            impulse.y += game.teeMarker.extent;
        }
        updateSurface(surface);
        ballPosition.setFrom((Vec3) impulse);
        positionHistory.setFrom((Vec3) impulse);
        // Faces the frame's +z toward the hole horizontally, then tilts it so up follows the
        // surface normal found by the probe.
        Vector3 normal;
        (normal = new Vector3()).setDifference((Vec3) game.holePosition, (Vec3) ballPosition);
        normal.y = 0.0F;
        tmpVector.set(0.0F, 0.0F, 1.0F);
        Quaternion.setRotationBetween(tmpRotation, tmpVector, normal);
        camera.setRotation(tmpRotation);
        tmpVector.set(0.0F, 1.0F, 0.0F);
        Quaternion.setRotationBetween(tmpRotation, tmpVector, surfaceNormal);
        tmpMatrix.setRotation(tmpRotation);
        camera.setProduct(tmpMatrix, camera);
        camera.setTranslation(ballPosition);
        arrowNode.visible = true;
        game.guideLine.visible = true;
        game.guideArrow.visible = true;
        game.guideTarget.visible = true;
        game.setView(0);
        game.onBallPlaced();
    }

    /**
     * Clears motion and gravity build-up, re-enables input and reports the ball and shot end to
     * the club selector.
     */
    public final void comeToRest() {
        atRest = true;
        fallSpeed = 0.0F;
        dropDistance = 0.0F;
        velocity.set(0.0F, 0.0F, 0.0F);
        ClubSelector club = game.clubSelector;
        game.setInputEnabled(true);
        club.updateBall();
        club.onShotEnd(false);
    }

    /**
     * Tells the club selector the ball stopped before coming to rest.
     */
    public final void reposition() {
        game.clubSelector.onBallStopped();
        comeToRest();
    }

    /**
     * Starts a shot only from rest outside the hole area. The dt argument becomes the forward
     * speed, and the shot is pitched up by angle about x in the ball's frame.
     */
    public final void adjustAim(float dt, float angle) {
        if (atRest && !onSurface) {
            velocity.set(0.0F, 0.0F, dt);
            tmpMatrix.setRotationX(-angle);
            tmpMatrix.setProduct(camera, tmpMatrix);
            tmpMatrix.transform(velocity);
            // Draws a new tumble axis for the flight and hides the aim arrow; the nonzero velocity
            // clears atRest on the next update.
            wobble.set(FastMath.randomFloat(-1.0F, 1.0F), FastMath.randomFloat(-1.0F, 1.0F), FastMath.randomFloat(-1.0F, 1.0F));
            arrowNode.visible = false;
            return;
        }
    }

    /**
     * Yaws the ball's frame only while at rest. A nonzero direction reverses the turn.
     */
    public final void rotateAim(int direction, float angle) {
        if (!atRest) {
            return;
        }
        if (direction != 0) {
            angle = -angle;
        }
        tmpMatrix.setRotationY(-angle);
        camera.multiply(tmpMatrix);
    }

    /**
     * Shows a burst of trail sprites once enough time has passed for the current speed.
     */
    private void spawnTrail(float dt, float speed) {
        trailTimer += dt;
        int count;
        // Burst size is 3 plus 3% of speed, capped at 6. For example, speed 50 gives 4 and speed
        // 100 gives 6.
        if ((count = 3 + (int) (speed * 0.03F)) > 6) {
            count = 6;
        }
        // Faster balls emit bigger bursts but wait proportionally longer between them.
        if (trailTimer > trailInterval * count) {
            trailTimer = 0.0F;
            int spawned = 0;
            for (int j = 0; j < 36; j++) {
                FrameTicker sprite;
                // Uses free sprites only. If fewer than count are hidden, the burst is smaller.
                if (!(sprite = trailSprites[j]).owner.visible) {
                    tmpVector.setFrom((Vec3) ballPosition);
                    // The first sprite sits at the ball, and each later one moves spawned/count of
                    // the way toward last frame's position, filling the gap between frames.
                    if (spawned != 0) {
                        tmpVector.interpolate(positionHistory, (float) spawned / count);
                    }
                    sprite.begin(tmpVector);
                    if (++spawned == count) {
                        return;
                    }
                }
            }
        }
    }

    /**
     * Ticks only visible sprites; hidden ones are free for spawnTrail.
     */
    private void updateTrail(float dt) {
        for (int i = 0; i < 36; i++) {
            FrameTicker sprite;
            if ((sprite = trailSprites[i]).owner.visible) {
                sprite.tick(dt);
            }
        }
    }

    /**
     * The parameter is the ball's height. The shadow shifts that far along the light's horizontal
     * direction, is placed on the ground there and is tilted to the ground normal.
     */
    private void updateShadow(float dt) {
        tmpVector.set(ballPosition.x + lightDirection.x * dt, ballPosition.y, ballPosition.z + lightDirection.z * dt);
        game.terrain.probe(tmpVector, tmpVector2);
        // Visibility is left unchanged at rest or in water. While moving, the shadow shows only
        // outside the hole area and when the ball is above the ground point.
        if (!atRest && !inWater) {
            shadowNode.visible = !onSurface && ballPosition.y > tmpVector.y;
        }
        tmpUp.set(0.0F, 1.0F, 0.0F);
        Quaternion.setRotationBetween(tmpRotation, tmpUp, tmpVector2);
        shadowNode.transform.setRotation(tmpRotation);
        shadowNode.transform.setTranslation(tmpVector);
    }
}
