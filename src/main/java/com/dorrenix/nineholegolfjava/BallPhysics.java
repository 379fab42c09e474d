package com.dorrenix.nineholegolfjava;

import unnamed.Matrix4;
import unnamed.AxisAngle;
import unnamed.Material3;
import unnamed.FastMath;
import unnamed.IntersectionUtil;
import unnamed.Quaternion;
import unnamed.Obj3D;
import unnamed.Scene3D;
import unnamed.Group3D;
import unnamed.ChipGroup3D;
import unnamed.Vector3;

/**
 * Moves the golf ball using a fixed step of 0.0625 per update, not the passed dt. Handles flight,
 * bouncing, rolling, the cup, hazards, the shadow and the trail.
 */
public final class BallPhysics
    {
        // Scene graph //
        public Group3D ball;
        public Group3D shadow;
        private Material3 shadowMaterial;
        private Obj3D ballMesh;
        private Obj3D arrowMesh;

        // Runtime state //
        private static Vector3         tmpVector      = new Vector3();
        private static Vector3         tmpVector2     = new Vector3();

        private        Vector3         velocity       = new Vector3();
        public         Vector3         position       = new Vector3();
        private        Vector3         lastPosition   = new Vector3();
        private        Vector3         spin           = new Vector3();
        private        Vector3         up             = new Vector3();
        private        Vector3         lightDirection = new Vector3();

        private static AxisAngle          spinRotation   = new AxisAngle();
        private static Matrix4          tmpTransform   = new Matrix4();
        private static Quaternion          tmpRotation    = new Quaternion();
        private static Vector3          upVector       = new Vector3();

        public         Matrix4          transform;

        // Physics settings //
        private float radius;
        private float speed;
        
        public  float distanceToGround;

        // Motion state flags //
        public  boolean  atRest;
        private boolean  inFlight;
        public  boolean  inRange;

        // Surface detection flags //
        public  boolean  inSandTrap;
        public  boolean  inWater;
        public  boolean  onFairway;
        public  boolean  onRough;
        public  boolean  onGreen;
        public  boolean  onTee;
        public  boolean  outsideCourse;
        public  boolean  outOfBounds;
        
        // Update timers //
        private float settleTime;
        private GolfGameScreen game;

        // Physical forces //
        private float fallSpeed;
        private float rollSpeed;
        private float friction;
        private float windDrift;

        // Visual trail //
        private float     trailTimer;
        private float     trailInterval;
        private TrailFader[] trailSegments;

        // Initialize ball node with physics //
        public BallPhysics(GolfGameScreen game, Group3D ball)
            {
                this.game = game;
                this.ball = ball;

                this.ball.userData = this.ball;
                
                transform  = this.ball.transform;
                ballMesh   = this.ball.getObject("ball");
                arrowMesh  = this.ball.getObject("arrow");

                ballMesh.userData = this;
                arrowMesh.userData = this;

                // Build normals for lighting //
                buildNormals(ballMesh);
                
                // Setup physics state //
                reset();
                
                velocity.set(0, 0, 0);
                up.set(0, 1, 0);

                // Light direction used to cast the shadow //
                lightDirection = game.scene3D.findGroup("directionalLight").direction;
                
                // Create shadow decal //
                shadow = new ChipGroup3D(radius * 1.5f, 1, 1, 1,
                    null,
                    game.resources.loadImage("/scenes/golfball/ballshadow.png", true));
                ((ChipGroup3D)shadow).getQuad().scale = -8000;
                shadow.setZOffset(3276.0f);

                shadowMaterial = ((ChipGroup3D)shadow).getMaterial();
                shadowMaterial.color = 0;
                shadowMaterial.twoSided = true;

                game.scene3D.addChild("shadow", shadow);
                
                // The trail segments are sized from radius as well, so this must also run after
                // reset().
                createTrail();
            }

        // Reset ball object to initial state //
        public final void reset()
            {
                fallSpeed = 0;
                rollSpeed = 0;
                // friction scales both the gravity added in flight and the downhill pull while
                // rolling.
                friction = 0.98f;
                radius = ball.extent;

                atRest = true;
                inFlight = false;
                inRange = false;

                settleTime = 0;
                ball.visible = true;
            }

        // Generate normal vector data for a batch which is dynamically lit //
        private static void buildNormals(Obj3D batch)
            {
                batch.build();
        
                int [] vertexData = batch.vertices.values;
                byte [] normalData = batch.normalBytes.data;
        
                int numVertices = batch.vertices.length / 3;
                // Each vertex position, scaled and negated, becomes its normal, which gives radial
                // normals for a mesh centred on the origin. A component of batch.radius * 65536
                // maps to -127.
                float normalScale = -1.0f / batch.radius * 127 / 65536;
                int vIndex = batch.vertices.offset;
                int nIndex = batch.normalBytes.offset;
                        
                for (int i = 0; i < numVertices; i++)
                {
                    float x = vertexData[vIndex++] * normalScale;
                    float y = vertexData[vIndex++] * normalScale;
                    float z = vertexData[vIndex++] * normalScale;

                    // Components outside -128..127 would wrap in the byte cast.
                    normalData[nIndex++] = (byte)(x);
                    normalData[nIndex++] = (byte)(y);
                    normalData[nIndex++] = (byte)(z);
                }
            }

        // Create the pool of trail segments //
        private void createTrail()
            {
                Group3D node = null;
                Group3D template = null;
                trailTimer = 0;
                // 0.4 / 45 * 0.9 = 0.008 per segment.
                trailInterval = TrailFader.FADE_TIME / 45 * 0.9f;
                // Exactly 45 segments are preallocated. Both trail loops in update assume this
                // count.
                trailSegments = new TrailFader[45];
                
                Scene3D scene = game.scene3D;
                for (int i = 0; i < 45; i++)
                {
                    // Create the first segment, then copy the rest from it //
                    if (i == 0)
                    {            
                        // The first segment is built in full and the rest are copied from it, so
                        // all share its settings (1.3 times the radius).
                        node = new ChipGroup3D(radius * 1.3f, 1, 1, 2,
                            null,
                            game.resources.loadImage("/scenes/golfball/ballshadow.png", true));
                        node.lodLevelCount = 2;
                        node.visible = false;
                        ((ChipGroup3D)node).getQuad().scale = -10000;
                        Material3 m = ((ChipGroup3D)node).getMaterial();
                        m.color = 0xFFFFFF;
                        template = node;
                    }
                    else
                        node = template.copy();
                        
                    scene.addChild("trail", node);
                    trailSegments[i] = new TrailFader(node);
                }
            }
            
        // Update physics state in fixed steps //
        public final void update(float dt)
            {                
                // Get current speed //
                speed = velocity.length();
                atRest = speed == 0;

                // Don't do physics if ball is not in play //
                if (atRest && !inRange)
                {
                    distanceToGround = radius;
                }
                else      
                {
                    // Update dynamic forces //
                    if (inFlight)
                    {
                        // Accumulate falling speed //
                        float force = friction * 0.0625f;

                        if (inRange)
                            force *= 15;

                        fallSpeed += force;
                        
                        // Apply gravity //
                        tmpVector.set(0, -fallSpeed, 0);
                        velocity.add(tmpVector);
                        
                        // Apply wind effect //
                        float m = distanceToGround * 0.04f;
                        if (m > 1.0f) m = 1.0f;
                        windDrift = game.windSpeed * m * 3;
                    }
                    else
                    {
                        fallSpeed = 0;
                        windDrift = 0;
                    }
                    
                    // Advances position by velocity times the 0.0625 step.
                    tmpVector.scaledCopy(0.0625f, velocity);
                    position.add(tmpVector);

                    // Apply wind forces //
                    tmpVector.set(0, 0, windDrift * 0.0625f);
                    // Wind pushes along local z, turned by the aim angle.
                    tmpTransform.setRotationY(game.aimAngle);
                    tmpTransform.transformDirection(tmpVector);
                    position.add(tmpVector);
                    
                    // Get course surface below ball //
                    tmpVector.copy(position);
                    // The code below reads tmpVector.y as the ground height and up as the surface
                    // normal after this call.
                    Obj3D detectedSurface = game.courseAnalyzer.snapToGround(tmpVector, up);

                    // Ball has left the course: use a flat ground level //
                    if (detectedSurface == null)
                    {
                        // With no surface below, the ground is taken as y = 0 with a straight-up
                        // normal.
                        outsideCourse = true;
                        tmpVector.y = 0;
                        up.set(0, 1, 0);
                    }

                    // Update surface state //
                    updateSurface(detectedSurface);
                    
                    // Is the ball near the hole? //
                    if (inRange)
                    {
                        // Ball may lip out of the cup //
                        ShotController shot = game.shotManager;
                        // Lip-out happens only above speed 15: always with club 3, and with stroke
                        // type 3 about half the time.
                        if ((speed > 15) && (shot.clubIndex == 3 || (shot.strokeType == 3 &&  FastMath.randomInt(0, 100) > 50)))
                        {
                            float turnAngle = (FastMath.randomInt(0, 100) > 50 ? 1 : -1) * FastMath.randomFloat(0.5f, 1.0f);
                            tmpTransform.setRotationY(turnAngle);
                            transform.concat(tmpTransform);
                            inRange = false;

                            // Keeps 30–60% of the speed, at least 1. This only affects the rest of
                            // this step.
                            speed = Math.max(1.0f, FastMath.randomFloat(0.3f, 0.6f) * speed);
                        }
                        else
                        {
                            // Ball drops into the hole //
                            if (!shot.finished)
                            {
                                // Counts as holed once the ball sinks 2.5 radii below ground, or
                                // once settleTime passes 1.0 (16 steps of 0.0625).
                                if (position.y < tmpVector.y - radius * 2.5f || settleTime > 1.0f)
                                {
                                    shot.finished = true;
                                    game.playCheerSound(4);
                                    if (!atRest) settle();
                                }

                                // The camera switches only on the first step inside the cup.
                                if (settleTime == 0)
                                    game.setCameraView(2);

                                // The ball is held at cupPosition's x and z with zero velocity
                                // while it sinks.
                                position.x = game.cupPosition.x;
                                position.z = game.cupPosition.z;
                                velocity.set(0, 0, 0);
                                settleTime += 0.0625f;
                            }

                            // Lower the ground level inside the hole //
                            tmpVector.y -= radius * 6;
                        }
                    }

                    // Calculate the current distance from ground surface //
                    distanceToGround = position.y - tmpVector.y;

                    // Did we hit the ground? //
                    if (distanceToGround < radius * 2.0f)
                    {
                        // Keep the ball resting on the surface //
                        position.y = tmpVector.y + radius * 0.8f;
                        if (inSandTrap) position.y -= radius * 0.5f;
                        distanceToGround = position.y - tmpVector.y;

                        // Handle ground bouncing //
                        if (inFlight && (speed > 40.0f / game.hazardMultiplier) && detectedSurface != game.waterGroup)
                        {
                            tmpVector.copy(velocity);
                            tmpVector.negate();
                            Quaternion.setRotationBetween(tmpRotation, tmpVector, up);
                            tmpTransform.setRotation(tmpRotation);
                            tmpTransform.concat(tmpTransform);
                            tmpTransform.transformDirection(tmpVector);

                            // Find out bounce dir //
                            velocity.copy(tmpVector);

                            // Reduce speed on bounce //
                            float hardness = 0.85f;
                            // Hardness 0.85 keeps 15% of the speed. Hardness 0.99, in sand or off
                            // the course, keeps only 1%.
                            if (inSandTrap || outsideCourse) hardness = 0.99f;
                            velocity.scale(1.0f - hardness);

                            // Random spin after the bounce //
                            spin.set(FastMath.randomFloat(-1, 1), FastMath.randomFloat(-1, 1), FastMath.randomFloat(-1, 1));
                        }

                        // Rolling on the surface //
                        else
                        {
                            // Align ball with the surface normal //
                            tmpVector.set(0, 1, 0);
                            transform.transformDirection(tmpVector);
                            Quaternion.setRotationBetween(tmpRotation, tmpVector, up);
                            tmpTransform.setRotation(tmpRotation);

                            // The tilt is applied before the existing transform, so the ball's up
                            // turns to the surface normal while its heading is kept.
                            transform.multiply(tmpTransform, transform);

                            // Velocity is re-pointed along the ball's local forward at the current
                            // speed.
                            velocity.set(0, 0, speed);
                            transform.transformDirection(velocity);

                            // Drag per step is grip * 0.0625 times hazardMultiplier. Green or tee
                            // gives 0.5, sand 3.125, and 38 applies to any other surface.
                            float grip = 38;
                            if (onGreen || onTee)           grip = 8;
                            else
                                {
                                if      (onFairway)     grip = 18;
                                else if (onRough)       grip = 38;
                                else if (inSandTrap)    grip = 50;
                                }

                            float maxSpeed = grip * 0.0625f;
                            maxSpeed *= game.hazardMultiplier;

                            // Stop sliding on very low speeds //
                            if (speed < maxSpeed)
                                velocity.set(0, 0, 0);
                            else
                            {
                                // Slow down toward rest //
                                tmpVector.set(0, 0, 0);
                                velocity.moveTowardsSafe(tmpVector, maxSpeed);
                            }

                            // Apply downhill acceleration //
                            rollSpeed += friction * 0.0625f;

                            // Accelerate ball down swept terrain //
                            tmpVector.set(0, -rollSpeed * 3, 0);
                            // Only the part along the slope is kept, so flat ground adds no push.
                            IntersectionUtil.projectOntoPlane(tmpVector, up);
                            velocity.add(tmpVector);
                            
                            // Roll the ball mesh //
                            final float scale = speed * 0.0625f;
                            // Distance rolled divided by radius gives the mesh rotation in
                            // radians.
                            final float radian = scale / radius;
                            tmpTransform.setRotationX(radian);
                            ballMesh.transform.concat(tmpTransform);
                        }

                        inFlight = false;

                        // Stop ball from bouncing and sliding forever //
                        if (speed < 4)
                            recoverBall();
                    }
                    else
                    {
                        // Ball is in the air //
                        inFlight = true;

                        // Integrate angular motion //
                        spinRotation.set(spin, 0.125f);
                        tmpTransform.setFrom(spinRotation);
                        ballMesh.transform.concat(tmpTransform);
                    }

                    // Generate trail //
                    if (speed > 20)
                    {
                        float newSpeed = speed;

                        final float interval = 0.0625f;

                        final BallPhysics self = this;
                        
                        self.trailTimer += interval;
                        // Speed 100 gives 3 + 3 = 6. The cap keeps bursts between 3 and 6
                        // segments.
                        int amount = 3 + (int)(newSpeed * 0.03f);
                        amount = Math.min(amount, 6);
                        
                        // At most 6 * 0.008 = 0.048 is needed while the timer gains 0.0625, so a
                        // burst fires on every step above speed 20.
                        if (self.trailTimer > self.trailInterval * amount)
                        {
                            self.trailTimer = 0;
                            
                            int placed = 0;
                            for (int i = 0; i < 45; i++)
                            {
                                TrailFader t = self.trailSegments[i];

                                // Only hidden segments are reused. If too few are free, the burst
                                // is shorter.
                                if (!t.node.visible)
                                {
                                    tmpVector.copy(self.position);

                                    if (placed != 0)
                                        tmpVector.moveTowards(self.lastPosition, (float)placed / amount);

                                    t.start(tmpVector);

                                    if (++placed == amount)
                                        break;
                                }
                            }
                        }
                    }
                }
                
                // Is the ball in a water hazard or out of bounds? //
                if ((inWater || outOfBounds) && ball.visible && !inFlight && !outsideCourse)
                {
                    // Add a penalty stroke //
                    ShotController shot = game.shotManager;
                    shot.addStroke();
                    shot.strokeCount++;
                    shot.showStrokeInfo();

                    ball.visible = false;
                    position.y -= radius * 10;

                    tmpVector.set(0, 0, 1.0f);
                    transform.transformDirection(tmpVector);
                    tmpVector.normalize();
                    // Step of 25 radii backwards along the ball's facing.
                    tmpVector.scale(-25.0f * radius);
                    
                    // Step back until the ball is off the hazard //
                    Obj3D detectedSurface = null;
                    boolean hitWater = true, hitBank = true;
                    // Keeps stepping while the ray hits water or water bank.
                    while (hitWater || hitBank)
                    {
                        tmpVector2.copy(position);
                        tmpVector2.add(tmpVector);
                        
                        detectedSurface = game.courseAnalyzer.snapToGround(tmpVector2, up);
                        hitWater = detectedSurface == game.waterGroup;
                        hitBank = detectedSurface == game.waterBankGroup;
                        position.copy(tmpVector2);
                    }
                    
                    // Step once more past the hazard //
                    tmpVector2.copy(position);
                    tmpVector2.add(tmpVector);

                    // Drop ball //
                    position.copy(tmpVector2);
                    shot.restPos.copy(tmpVector2);
                    settle();
                    shadow.visible = false;
                    game.playCheerSound(5);
                    game.swing(0);
                    // Outside the course means out of bounds. Otherwise the ball is offered a
                    // water drop.
                    if (game.isOutsideCourse(position))
                        game.showDialog("Out of Bounds.", "O.B.", 1);
                    else
                        game.showDialog("In the water. Drop ball here?", "WATER_HAZARD", 2);
                }

                // Move ball node to its position //
                transform.setPosition(position);
                
                // Update trail //
                float deltaTime = 0.0625f;
                {
                    final BallPhysics self = this;
                    
                    for (int i = 0; i < 45; i++)
                    {
                        TrailFader t = self.trailSegments[i];
                        if (t.node.visible)
                            t.update(deltaTime);
                    }
                }

                // Update shadow //
                // The shadow is shifted horizontally by the light direction times the height,
                // towards where the light ray meets the ground.
                tmpVector.set(position.x + lightDirection.x * distanceToGround,
                              position.y,
                              position.z + lightDirection.z * distanceToGround);

                // tmpVector2 supplies the normal used to tilt the shadow.
                game.courseAnalyzer.snapToGround(tmpVector, tmpVector2);

                // At rest or in water, the shadow keeps its previous visibility.
                if (!atRest && !inWater)
                    shadow.visible = (!inRange && position.y > tmpVector.y);

                // Update shadow orientation to match slope normal //
                upVector.set(0, 1, 0);
                Quaternion.setRotationBetween(tmpRotation, upVector, tmpVector2);

                shadow.transform.setRotation(tmpRotation);
                shadow.transform.setPosition(tmpVector);

                // Track whether the ball is outside the course //
                outsideCourse = game.isOutsideCourse(position);
                // The trail placement on the next step uses this previous position.
                lastPosition.copy(position);
        }

        // Determine ball surface state based on input surface batch //
        private void updateSurface(Obj3D detectedSurface)
            {
                // No surface is treated as the rough group.
                if (detectedSurface == null)
                    {
                        detectedSurface = game.roughGroup;
                    }
                    
                onFairway  = detectedSurface == game.fairwayGroup;
                onRough    = detectedSurface == game.roughGroup;
                onGreen    = detectedSurface == game.greenGroup;
                onTee      = detectedSurface == game.tgroundGroup;
                inSandTrap = detectedSurface == game.bunkerGroup;
                // Water counts only once the ball is out of the air.
                inWater    = detectedSurface == game.waterGroup && !inFlight;
                outOfBounds = detectedSurface == game.waterBankGroup;
                    
                // Cup range is rechecked only while rolling. In flight or at rest it keeps its
                // last value.
                if (!atRest && !inFlight)
                    {
                        // Speed 4 gives 2, so the capture radius is 2 radii. It is clamped to
                        // 1.5–3.5 radii, so a faster ball gets a wider capture circle.
                        float rangeAdjust = FastMath.clampFloat(speed * 0.5f, 1.5f, 3.5f);
                        float rangeRadius = radius * rangeAdjust;

                        tmpVector2.difference(position, game.cupPosition);
                        tmpVector2.y = radius;
                        inRange = tmpVector2.lengthSquared() < rangeRadius * rangeRadius;
                    }
            }

        // Place the ball at a start position and orient it for the next shot //
        public final void placeAt(final Vector3 startPosition)
            {
                // Initialize ball position //
                Vector3 normal = new Vector3();

                Obj3D detectedSurface = game.courseAnalyzer.snapToGround(startPosition, normal);

                // Raised by one radius so the ball sits on the ground.
                startPosition.y += radius;

                // Adjust ball position for teeing off //
                tmpVector.difference(startPosition, game.teePosition);
                tmpVector.y = 0;

                float teeDistanceSq = tmpVector.lengthSquared();
                // Tee height is added only when the start is horizontally within 0.01 units of
                // teePosition and the tee model is shown.
                boolean teeing = (teeDistanceSq < 0.0001f && game.teeModel.visible);

                if (teeing)
                    startPosition.y += game.teeModel.extent;

                // Update surface state //
                updateSurface(detectedSurface);
                position.copy(startPosition);
                lastPosition.copy(startPosition);
                
                // Face the ball toward the target //
                Vector3 cupWay = new Vector3();
                cupWay.difference(game.cupPosition, position);
                cupWay.y = 0;
                
                tmpVector.set(0, 0, 1);
                // Turns the ball's forward (z) horizontally towards cupPosition.
                Quaternion.setRotationBetween(tmpRotation, tmpVector, cupWay);
                transform.setRotation(tmpRotation);
                
                // Orient ball to match input surface normal //
                tmpVector.set(0, 1, 0);
                Quaternion.setRotationBetween(tmpRotation, tmpVector, normal);
                tmpTransform.setRotation(tmpRotation);
                
                // The tilt goes after the facing, so the forward stays aimed while up follows the
                // ground normal.
                transform.multiply(tmpTransform, transform);
                transform.setPosition(position);
                
                // Initialize rendering states //
                arrowMesh.visible = true;
                game.rulerGauge.visible = true;
                game.powerGauge.visible = true;
                game.setCameraView(0);
                game.updateLieIcon();
            }

        // Stop the ball and update the shot distances //
        public final void settle()
            {
                // Also updates the shot and shows the HUD. Called on holing, on a hazard drop and
                // when the ball stops.
                atRest = true;
                fallSpeed = 0;
                rollSpeed = 0;
                velocity.set(0, 0, 0);

                ShotController shot = game.shotManager;
                game.setHudVisible(true);
                shot.updateBallPosition();
                shot.showHoleInfo(false);
            }

        // Ball has come to a stop: report the travel and settle //
        public final void recoverBall()
            {
                // Travel is reported before settle updates the shot state.
                game.shotManager.reportBallTravel();
                settle();
            }

        // Update ball angle and velocity with user input //
        public final void launch(float launchSpeed, float launchAngle)
            {
                // Aiming works only at rest and outside cup range.
                if (!atRest || inRange) return;
                
                // launchSpeed becomes the speed along the forward axis, and launchAngle tilts it
                // upwards.
                velocity.set(0, 0, launchSpeed);
                tmpTransform.setRotationX(-launchAngle);
                tmpTransform.multiply(transform, tmpTransform);
                tmpTransform.transformDirection(velocity);

                // Random spin for the flight //
                spin.set(FastMath.randomFloat(-1, 1), FastMath.randomFloat(-1, 1), FastMath.randomFloat(-1, 1));

                // Hide aim arrow when shooting //
                arrowMesh.visible = false;
            }

        // Turn the aim direction while the ball is at rest //
        public final void rotateAim(int direction, float degrees)
            {
                if (!atRest) return;
                    
                // A nonzero direction reverses the turn.
                if (direction != 0) degrees = -degrees;
                tmpTransform.setRotationY(-degrees);
                transform.concat(tmpTransform);
            }
    }
