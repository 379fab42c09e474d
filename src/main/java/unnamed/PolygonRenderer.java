/*
 * Renders a scene of object groups in software, one frame per call to update. Each frame it
 * animates and culls groups, picks a level-of-detail object list, gives each visible object a
 * depth sort key and queues it, then sorts the queue. For each object in queue order it converts
 * the object's matrices to integer fixed point, projects every vertex to the screen with clip
 * outcodes, and classifies each face. A face can be rejected, clipped at the near plane into one
 * or two triangles, or recursively subdivided when the object has a material, and the result goes
 * to the TriangleRasterizer. Vertices created during the frame go into vertexBuffer, which faces
 * refer to by negative indices -(i+1) and which is emptied at the end of update; BlockOwner builds
 * lit and specular colour tables from the scene lights once, at construction.
 */
package unnamed;

/**
 * Software 3D render stage: transforms, sorts, clips, subdivides and rasterizes the objects of the scene.
 */
public final class PolygonRenderer extends RenderStage {
	public boolean enabled;

    /**
     * Number of patch vertices generated during the last frame
     */
	public int vertexCount;

	/**
	 * Filled once in the constructor from the context's lights and ambient colour.
	 */
	public BlockOwner lightTable;
	/**
	 * Two rows of the object's rotation at 2048 per unit, set per object in update and used by
	 * computeUv to turn vertex normals into texture coordinates.
	 */
	public int lightAx;
	public int lightAy;
	public int lightAz;
	public int lightBx;
	public int lightBy;
	public int lightBz;
	/**
	 * Receives every finished triangle together with the material state and depth-write flag set
	 * in update.
	 */
	public TriangleRasterizer batcher;
	/**
	 * Vertices made by clipping and subdivision during one frame; a face index of -(i+1) refers to
	 * entry i.
	 */
	public ObjectBlock vertexBuffer;
	
	/**
	 * Recursion depth of splitTriangle, passed to the material's tryClip; reset to 0 for each
	 * object.
	 */
	private int clipDepth;
	/**
	 * Result of classifyFace for the face in progress: -1 rejected, 0 fully in front of the near
	 * plane, otherwise a bitmask of the vertices behind it.
	 */
	private int clipCase;
	/**
	 * Static, so the pools are shared by every renderer instance.
	 */
	public static ObjectPool vertexPool = new ObjectPool(new ScreenVertex().getClass(), 100);
	public static ObjectPool facePool = new ObjectPool(new Face().getClass(), 40);
	/**
	 * Viewport size in pixels, used as the right and bottom limits of the outcode tests.
	 */
	public int viewWidth2;
	public int viewHeight2;
	public int focalLength;
	public int centerX;
	public int centerY;
	/**
	 * True for objects whose material flags exceed 2; turns on normal interpolation and
	 * computeUv's texture coordinates.
	 */
	public boolean textured;
	public Vector3 tmpVector = new Vector3();
	public Vector3 tmpVector2 = new Vector3();
	public Matrix4 modelMatrix = new Matrix4();
	public Matrix4 viewMatrix = new Matrix4();
	public Matrix4 normalMatrix = new Matrix4();
	/**
	 * Object-to-view matrix in integers: rotation terms scaled by 8192 and translation terms by
	 * 65536.
	 */
	public int fixM00;
	public int fixM01;
	public int fixM02;
	public int fixM03;
	public int fixM10;
	public int fixM11;
	public int fixM12;
	public int fixM13;
	public int fixM20;
	public int fixM21;
	public int fixM22;
	public int fixM23;
	/**
	 * Shared outputs of clipTriangle, drawn or subdivided right away, so each face overwrites the
	 * previous face's results.
	 */
	private Face scratchFaceA = new Face();
	private Face scratchFaceB = new Face();
	/**
	 * Whether each of clipTriangle's two edge intersections succeeded; both must succeed or the
	 * face is dropped.
	 */
	private boolean splitFirst;
	private boolean splitSecond;
	/**
	 * Vertex indices of clipTriangle's first (A to C) and second (D to F) output triangle.
	 */
	private short idxA;
	private short idxB;
	private short idxC;
	private short idxD;
	private short idxE;
	private short idxF;
	/**
	 * Whether each output triangle exists; cases with two vertices behind the near plane produce
	 * only the first.
	 */
	private boolean visibleA;
	private boolean visibleB;
	/**
	 * Screen coordinates are clamped to this range before outcodes are computed.
	 */
	private int clipMin = -4096;
	private int clipMax = 4095;
	
	/**
	 * The light table reads context lights, so it is built after the super call that supplies the
	 * context.
	 */
	public PolygonRenderer(Scene3D activity) {
		super(0, activity);
		vertexBuffer = new ObjectBlock(256, 50, "RenderPipeline3DOmniG.patchVertices");
		lightTable = new BlockOwner();
		buildLightTable();
		batcher = new TriangleRasterizer(this);
	}

    /**
     * Sets vertexBuffer and lightTable to null; update and the clipping methods dereference
     * vertexBuffer.
     */
    public final void reset() {
        super.reset();

        vertexBuffer.release();
        vertexBuffer = null;
        lightTable = null;
        batcher.releaseBuffers();
    }

	/**
	 * Draws nothing; all per-frame work happens in update.
	 */
	public final void render(Group3D ncScreen) {
	}
	
	private void buildLightTable() {
		lightTable.buildTable(context.lights, context.ambient);
	}

    /**
     * Transforms, sorts, clips and draws all visible objects for one frame
     */
	public final void update(float delta) {
		// elapsed advances only on frames with positive delta and is passed to each group's
		// animate.
		if(delta > 0.0f) {
			elapsed++;
		}

		// Clearing the cached material makes the first queued object always call applyStyle.
		material = null;
		context.update();
		batcher.captureFrame();
		
		PerspectiveCamera camera = ((PerspectiveCamera) this.context.renderer);
		viewWidth2 = camera.viewWidth;
		viewHeight2 = camera.viewHeight;
		centerX = viewWidth2 >> 1;
		centerY = viewHeight2 >> 1;
		focalLength = camera.getFocalLength();
		modelMatrix.setMatrix(camera.getViewMatrix());
		// sortKey holds the near plane and depth the far plane, both at 65536 per unit, so they
		// compare directly with view z from projectVertex.
		sortKey = (int) (camera.nearClip * 65536.0f);
		depth = (int) (camera.farClip * 65536.0f);
		// Per-frame counters: frame counts groups that pass culling, viewWidth counts projected
		// object vertices, viewHeight counts faces that reach clipping.
		frame = 0;
		viewWidth = 0;
		viewHeight = 0;
		
        // Transform and sort object LOD levels
        final ObjectBlock ncObjects1 = context.children;
        for(int n = 0, size = ncObjects1.size; n < size; n++) {
			final Group3D ncScreen = (Group3D) ncObjects1.get(n);
			if(!ncScreen.visible) {
				continue;
			}

			// Animate and compute final model matrix for group
			ncScreen.animate(delta, elapsed);
			// offset ends up as the product of modelMatrix and the group transform, and is used
			// both for culling and for each child's matrices.
			ncScreen.pivot.setMatrix(ncScreen.transform);
			ncScreen.offset.multiply(modelMatrix, ncScreen.pivot);

			if(ncScreen.lodLevelCount != 0) {
				RenderStage.computeOrientation(ncScreen.lodLevelCount, modelMatrix, ncScreen.pivot, ncScreen.offset);
			}

			// Bounds test the group
			ncScreen.offset.getTranslation(tmpVector);
			// In lodMode 1 the whole group is culled by its translation and extent; in lodMode 2
			// each object is tested on its own below.
			if(ncScreen.lodMode == 1 && isClipped(tmpVector, ncScreen.extent)) {
				continue;
			}

			// Generate visibility set of the objects within the current LOD group
			frame++;
            ObjectBlock objects = ncScreen.objects;
			int end = objects.size;
			if(ncScreen.lodObjects != null) {
		        // Level from view distance: z -250 with lodDistance 100 gives 2.5, truncated to 2,
		        // minus 1 is level 1. Distances under one lodDistance give -1 and keep the base
		        // object list; large ones clamp to the last level.
		        float distance = tmpVector.z / ncScreen.lodDistance;
		        int lod = (int) Math.abs(distance) - 1;
				if(lod >= 0) {
					if(lod >= ncScreen.lodLevels) {
						lod = ncScreen.lodLevels - 1;
					}
                    objects = ncScreen.lodObjects[lod];
					end = objects.size;
				}
			}
			for(int i = 0; i < end; i++) {
	            Obj3D ncObject = (Obj3D) objects.get(i);
	            if(!ncObject.visible) {
	            	continue;
	            }

	            // Compute the sort key from the view depth; occluding objects get an inverted key
	            Material3 state = ncObject.bounds;
	            // Objects with sizeY 0 that have no previous frame, or are animating, count as
	            // occluders; the same test is repeated in the draw loop.
	            boolean canOcclude = state.sizeY == 0 && (state.prevFrame == null || state.animating);
            	this.normalMatrix.multiply(ncScreen.offset, ncObject.transform);
	            normalMatrix.transformPoint(ncObject.center, tmpVector2);
	            // Key is view z times 10, so z 12.5 gives 125; an occluder gets 65536 - 125 =
	            // 65411, which reverses its order relative to the other objects.
	            ncObject.count = (int) (tmpVector2.z * 10.0f);

	            if(canOcclude) {
	            	ncObject.count = 65536 - ncObject.count;
	            }

	            // Skip culled objects
	            if(ncScreen.lodMode == 2 && isClipped(tmpVector2, ncObject.radius)) {
	            	continue;
	            }
	            objectQueue.add(ncObject);
			}
		}
		
		// Depth sort visible object queue
		int queued = objectQueue.size;
        if(queued != 0) {
        	// quickSort orders the backing array in place between indices 0 and queued-1, and
        	// objectQueue.get then reads them in that order.
        	quickSort((Object[]) objectQueue.elements, objectQueue.offset, 0, queued - 1);
		}

        // Render queued objects in sorted order
        boolean sorted = true;
        // Depth writes stay on for the leading run of occluders in the sorted queue.
        batcher.depthWrite = true;
        for(int i = 0; i < queued; i++) {
			Obj3D ncObject = (Obj3D) objectQueue.get(i);
			Material3 state = ncObject.bounds;
			// Material flags 3 and above need per-vertex normals, built here the first time if the
			// object has none.
			boolean isEnvironment = state.flags > 2;
			if(isEnvironment && ncObject.normalBytes == null) {
				ncObject.applyNormals();
			}

			// Avoid writing depth if the material is transparent
			boolean canOcclude = state.sizeY == 0 && (state.prevFrame == null || state.animating);
			// At the first non-occluder depth writes are turned off unless flags are 1 or 3;
			// sorted then goes false so this runs once, and later objects keep whatever setting it
			// left.
			if(sorted && !canOcclude) {
				if(state.flags != 1 && state.flags != 3) {
					batcher.depthWrite = false;
				}
				sorted = false;
			}

			this.textured = isEnvironment;
			Group3D parent = ncObject.node;
			// viewMatrix combines the group pivot with the object transform, and normalMatrix
			// combines the group offset with it; only normalMatrix feeds the vertex transform.
			this.viewMatrix.multiply(parent.pivot, ncObject.transform);
			this.normalMatrix.multiply(parent.offset, ncObject.transform);

			// 8192 per unit for rotation leaves room for products with vertex coordinates in
			// 32-bit ints; translation uses 65536 to match view-space z and the clip planes.
			int fixedScale = 8192;
			this.fixM00 = (int) (this.normalMatrix.m00 * fixedScale);
			this.fixM01 = (int) (this.normalMatrix.m01 * fixedScale);
			this.fixM02 = (int) (this.normalMatrix.m02 * fixedScale);
			this.fixM03 = (int) (this.normalMatrix.m03 * 65536.0f);
			this.fixM10 = (int) (this.normalMatrix.m10 * fixedScale);
			this.fixM11 = (int) (this.normalMatrix.m11 * fixedScale);
			this.fixM12 = (int) (this.normalMatrix.m12 * fixedScale);
			this.fixM13 = (int) (this.normalMatrix.m13 * 65536.0f);
			this.fixM20 = (int) (this.normalMatrix.m20 * fixedScale);
			this.fixM21 = (int) (this.normalMatrix.m21 * fixedScale);
			this.fixM22 = (int) (this.normalMatrix.m22 * fixedScale);
			this.fixM23 = (int) (this.normalMatrix.m23 * 65536.0f);

			// Either source ends at 2048 per unit: 8192 >> 2, or 65536 >> 5.
			if(this.active) {
				this.lightAx = fixM00 >> 2;
				this.lightAy = fixM01 >> 2;
				this.lightAz = fixM02 >> 2;
				this.lightBx = fixM10 >> 2;
				this.lightBy = fixM11 >> 2;
				this.lightBz = fixM12 >> 2;
			} else {
				this.lightAx = (((int) (this.viewMatrix.m00 * 65536.0f)) >> 5);
				this.lightAy = (((int) (this.viewMatrix.m01 * 65536.0f)) >> 5);
				this.lightAz = (((int) (this.viewMatrix.m02 * 65536.0f)) >> 5);
				this.lightBx = (((int) (this.viewMatrix.m10 * 65536.0f)) >> 5);
				this.lightBy = (((int) (this.viewMatrix.m11 * 65536.0f)) >> 5);
				this.lightBz = (((int) (this.viewMatrix.m12 * 65536.0f)) >> 5);
			}
			
			// Since the queue is sorted, objects sharing a material in a row cost one applyStyle.
			if(material != state) {
				material = state;
				batcher.applyStyle(state);
			}

			// Transform vertices
            ObjectBlock vertices = ncObject.vertexObjects;
            // Every object vertex is projected first, so classifyFace can read outcodes and view
            // positions by index.
            for(int j = 0, vertexSize = vertices.size; j < vertexSize; j++) {
            	ScreenVertex manager = (ScreenVertex) vertices.get(j);
				projectVertex(manager);
            }
            this.viewWidth += vertices.size;

			// Emit visible faces
            ObjectBlock faces1 = ncObject.triangleObjects;
            int totalFaces = faces1.size;
            // A cached visible range of start 7 and end 2 with 10 faces becomes end 12, visiting
            // faces 7, 8, 9, 0, 1; a negative bound means all faces.
            int visibleStart = ncObject.cachedVersion;
            int visibleEnd = ncObject.cachedIndex;
            if(visibleStart < 0 || visibleEnd < 0) {
            	visibleStart = 0;
            	visibleEnd = totalFaces;
            } else if(visibleEnd < visibleStart) {
            	visibleEnd += totalFaces;
            }

            this.clipDepth = 0;
            Check ncQuad = ncObject.material;
            for(int j1 = visibleStart; j1 < visibleEnd; j1++) {
            	// The visible range may wrap around the end of the face list
            	Face ncTris = (Face) faces1.get(j1 >= totalFaces ? j1 - totalFaces : j1);
            	
            	// Bounds test the face
            	this.clipCase = classifyFace(ncObject, ncTris);
            	// Rejected faces are not counted in viewHeight.
            	if(this.clipCase == -1) {
            		continue;
            	}

            	// Clip the face
            	if(this.clipCase == 0) {
            		if(ncQuad != null) {
            			splitTriangle(ncObject, ncTris);
            		} else {
            			batcher.drawTriangle(ncObject, ncTris);
            		}
            	} else {
            		// Bit 1 of the result means scratchFaceA was filled and bit 2 means
            		// scratchFaceB was; 0 drops the face.
            		int splitCount = clipTriangle(ncObject, ncTris, this.scratchFaceA, this.scratchFaceB);
            		if(ncQuad != null) {
            			if((splitCount & 1) != 0) {
            				splitTriangle(ncObject, this.scratchFaceA);
            			}
            			if((splitCount & 2) != 0) {
            				splitTriangle(ncObject, this.scratchFaceB);
            			}
            		} else {
                		if((splitCount & 1) != 0) {
                			batcher.drawTriangle(ncObject, this.scratchFaceA);
                		}
                		if((splitCount & 2) != 0) {
                			batcher.drawTriangle(ncObject, this.scratchFaceB);
                		}
            		}
            	}
                // Counts every face that passed classifyFace, including ones clipping then
                // dropped.
                this.viewHeight++;
            }
        }
        // Leaves depth writes on for whatever uses the batcher next.
        batcher.depthWrite = true;
        
		// Blit output
        objectQueue.clear(false);
        // Read before clear, so it reports the vertices generated during this frame.
        this.vertexCount = this.vertexBuffer.size;
        vertexBuffer.clear(false);
		batcher.blit();
	}

	private int clipTriangle(Obj3D owner, Face ncTris, Face scratchTris1, Face scratchTris2) {
		// Both vertices are taken from the pool even when the case is not handled or an
		// intersection fails.
		ScreenVertex v1 = (ScreenVertex) PolygonRenderer.vertexPool.acquire();
		ScreenVertex v2 = (ScreenVertex) PolygonRenderer.vertexPool.acquire();
        ObjectBlock objects = owner.vertexObjects;
        ScreenVertex vA = (ScreenVertex) objects.get(ncTris.tag);
        ScreenVertex vB = (ScreenVertex) objects.get(ncTris.startIndex);
        ScreenVertex vC = (ScreenVertex) objects.get(ncTris.depth);
        // v1 will sit at vertexBuffer index size and v2 at size+1, so they encode as newIndex and
        // newIndex-1.
        short newIndex = (short) -(this.vertexBuffer.size + 1);
		switch(this.clipCase) {
		// Case 1, only A behind: v1 lies on B to A and v2 on C to A at the near plane; the quad B,
		// C, v2, v1 is split into triangles (v1, B, C) and (v2, v1, C).
		case 1:
			this.splitFirst = interpolateToClip(vB, vA, v1, this.sortKey, this.textured);
			this.splitSecond = interpolateToClip(vC, vA, v2, this.sortKey, this.textured);
			this.visibleA = true;
			this.idxA = newIndex;
			this.idxB = ncTris.startIndex;
			this.idxC = ncTris.depth;
			this.visibleB = true;
			this.idxD = (short) (newIndex - 1);
			this.idxE = newIndex;
			this.idxF = ncTris.depth;
			break;
		case 2:
			this.splitFirst = interpolateToClip(vC, vB, v1, this.sortKey, this.textured);
			this.splitSecond = interpolateToClip(vA, vB, v2, this.sortKey, this.textured);
			this.visibleA = true;
			this.idxA = newIndex;
			this.idxB = ncTris.depth;
			this.idxC = ncTris.tag;
			this.visibleB = true;
			this.idxD = (short) (newIndex - 1);
			this.idxE = newIndex;
			this.idxF = ncTris.tag;
			break;
		// Case 3, A and B behind: v1 on C to B and v2 on C to A leave the single triangle (C, v2,
		// v1).
		case 3:
			this.splitFirst = interpolateToClip(vC, vB, v1, this.sortKey, this.textured);
			this.splitSecond = interpolateToClip(vC, vA, v2, this.sortKey, this.textured);
			this.visibleA = true;
			this.idxA = ncTris.depth;
			this.idxB = (short) (newIndex - 1);
			this.idxC = newIndex;
			this.visibleB = false;
			break;
		case 4:
			this.splitFirst = interpolateToClip(vA, vC, v1, this.sortKey, this.textured);
			this.splitSecond = interpolateToClip(vB, vC, v2, this.sortKey, this.textured);
			this.visibleA = true;
			this.idxA = newIndex;
			this.idxB = ncTris.tag;
			this.idxC = ncTris.startIndex;
			this.visibleB = true;
			this.idxD = (short) (newIndex - 1);
			this.idxE = newIndex;
			this.idxF = ncTris.startIndex;
			break;
		case 5:
			this.splitFirst = interpolateToClip(vB, vA, v1, this.sortKey, this.textured);
			this.splitSecond = interpolateToClip(vB, vC, v2, this.sortKey, this.textured);
			this.visibleA = true;
			this.idxA = ncTris.startIndex;
			this.idxB = (short) (newIndex - 1);
			this.idxC = newIndex;
			this.visibleB = false;
			break;
		case 6:
			this.splitFirst = interpolateToClip(vA, vC, v1, this.sortKey, this.textured);
			this.splitSecond = interpolateToClip(vA, vB, v2, this.sortKey, this.textured);
			this.visibleA = true;
			this.idxA = ncTris.tag;
			this.idxB = (short) (newIndex - 1);
			this.idxC = newIndex;
			this.visibleB = false;
			break;
		// Any other value, such as all three vertices behind, yields nothing.
		default:
			return 0;
		}

		// Add new clip points and build the clipped triangles
		int returnCount = 0;
		// If either edge was too short in z, neither vertex is added and the face is dropped.
		if(this.splitFirst && this.splitSecond) {
            projectVertex(v1);
            computeUv(v1);
            projectVertex(v2);
            computeUv(v2);

			// The add order must match the indices chosen above: v1 first at newIndex, then v2.
			this.vertexBuffer.add(v1);
			this.vertexBuffer.add(v2);

            // These three fields carry the face normal, as classifyFace reads them, so the pieces
            // keep the parent's facing.
            int timeKey = ncTris.timeKey;
            int timeStart = ncTris.timeStart;
            int timeEnd = ncTris.timeEnd;
            if(this.visibleA) {
            	scratchTris1.tag = this.idxA;
            	scratchTris1.startIndex = this.idxB;
            	scratchTris1.depth = this.idxC;
            	scratchTris1.timeKey = timeKey;
            	scratchTris1.timeStart = timeStart;
            	scratchTris1.timeEnd = timeEnd;
            	returnCount = 1;
            }
            if(this.visibleB) {
            	scratchTris2.tag = this.idxD;
            	scratchTris2.startIndex = this.idxE;
            	scratchTris2.depth = this.idxF;
                scratchTris2.timeKey = timeKey;
                scratchTris2.timeStart = timeStart;
                scratchTris2.timeEnd = timeEnd;
                returnCount |= 2;
            }
		}
		return returnCount;
	}
	
	/**
	 * Recursively subdivides a face into four at its edge midpoints while the material's tryClip
	 * agrees, drawing each leaf face; indices may refer to object vertices or, when negative, to
	 * vertexBuffer.
	 */
	private void splitTriangle(Obj3D owner, Face ncTris) {
        short indexA = ncTris.tag;
        short indexB = ncTris.startIndex;
        short indexC = ncTris.depth;
        ObjectBlock points = owner.vertexObjects;
        ObjectBlock pointBlock = this.vertexBuffer;
        // A negative index -(i+1) refers to vertexBuffer entry i, which holds clip and midpoint
        // vertices.
        ScreenVertex vA = indexA >= 0 ? (ScreenVertex) points.get(indexA) : (ScreenVertex) pointBlock.get(-indexA - 1);
        ScreenVertex vB = indexB >= 0 ? (ScreenVertex) points.get(indexB) : (ScreenVertex) pointBlock.get(-indexB - 1);
        ScreenVertex vC = indexC >= 0 ? (ScreenVertex) points.get(indexC) : (ScreenVertex) pointBlock.get(-indexC - 1);
        Check state = owner.material;
        // tryClip gets whether the face came from near-plane clipping and the current depth, which
        // rises by one per level so it can stop the recursion.
        if(state.tryClip(owner, vA, vB, vC, this.clipCase > 0, this.clipDepth)) {
            this.clipDepth++;

            // Taken before any further adds; deeper calls only append, so these three indices stay
            // valid.
            int clipSize = this.vertexBuffer.size;
            short clipIndex_AB = (short) -(clipSize + 1);
            short clipIndex_BC = (short) -(clipSize + 2);
            short clipIndex_CA = (short) -(clipSize + 3);
            ScreenVertex vCat = (ScreenVertex) PolygonRenderer.vertexPool.acquire();
            ScreenVertex vBat = (ScreenVertex) PolygonRenderer.vertexPool.acquire();
            ScreenVertex vAat = (ScreenVertex) PolygonRenderer.vertexPool.acquire();

            // Compute midpoints between the three points
            interpolateMidpoint(vA, vB, vCat, this.textured);
            interpolateMidpoint(vB, vC, vBat, this.textured);
            interpolateMidpoint(vC, vA, vAat, this.textured);

            // Transform split vertices
            projectVertex(vCat);
            computeUv(vCat);
            projectVertex(vBat);
            computeUv(vBat);
            projectVertex(vAat);
            computeUv(vAat);
            this.vertexBuffer.add(vCat);
            this.vertexBuffer.add(vBat);
            this.vertexBuffer.add(vAat);

            // Push the 4 sub-faces, each with the face's normal
            int timeKey = ncTris.timeKey;
            int timeStart = ncTris.timeStart;
            int timeEnd = ncTris.timeEnd;

            // Four sub-faces: one per corner (A, AB, CA), (B, BC, AB), (C, CA, BC) plus the centre
            // (AB, BC, CA).
            Face ncTris1 = (Face) PolygonRenderer.facePool.acquire();
            ncTris1.tag = ncTris.tag;
            ncTris1.startIndex = clipIndex_AB;
            ncTris1.depth = clipIndex_CA;
            ncTris1.timeKey = timeKey;
            ncTris1.timeStart = timeStart;
            ncTris1.timeEnd = timeEnd;

            Face ncTris2 = (Face) PolygonRenderer.facePool.acquire();
            ncTris2.tag = ncTris.startIndex;
            ncTris2.startIndex = clipIndex_BC;
            ncTris2.depth = clipIndex_AB;
            ncTris2.timeKey = timeKey;
            ncTris2.timeStart = timeStart;
            ncTris2.timeEnd = timeEnd;

            Face ncTris3 = (Face) PolygonRenderer.facePool.acquire();
            ncTris3.tag = ncTris.depth;
            ncTris3.startIndex = clipIndex_CA;
            ncTris3.depth = clipIndex_BC;
            ncTris3.timeKey = timeKey;
            ncTris3.timeStart = timeStart;
            ncTris3.timeEnd = timeEnd;

            Face ncTris4 = (Face) PolygonRenderer.facePool.acquire();
            ncTris4.tag = clipIndex_AB;
            ncTris4.startIndex = clipIndex_BC;
            ncTris4.depth = clipIndex_CA;
            ncTris4.timeKey = timeKey;
            ncTris4.timeStart = timeStart;
            ncTris4.timeEnd = timeEnd;

            // Each sub-face is tested by tryClip again one level deeper, and drawn when it
            // declines.
            splitTriangle(owner, ncTris1);
            splitTriangle(owner, ncTris2);
            splitTriangle(owner, ncTris3);
            splitTriangle(owner, ncTris4);
            // Each pooled sub-face gets tag -32768 once its own subdivision and drawing are done.
            ncTris1.tag = -32768;
            ncTris2.tag = -32768;
            ncTris3.tag = -32768;
            ncTris4.tag = -32768;
            this.clipDepth--;

        } else {
    		// Leaf case: the face is drawn as it stands.
    		batcher.drawTriangle(owner, ncTris);
        }
	}
	
	/**
	 * Fills a vertex's view position (unless already set), screen position and outcode bits;
	 * sortDepth gets a sentinel that computeUv replaces.
	 */
	private void projectVertex(ScreenVertex vertex) {
        vertex.sortDepth = 0x80000000;
        // Flag 64 marks clip and midpoint vertices whose view coordinates were interpolated
        // directly, so the transform is skipped.
        if (vertex.clipFlags != 64) {
            int vx = vertex.x >> 9;
            int vy = vertex.y >> 9;
            int vz = vertex.z >> 9;
            int m00 = this.fixM00;
            int m01 = this.fixM01;
            int m02 = this.fixM02;
            int m03 = this.fixM03;
            int m10 = this.fixM10;
            int m11 = this.fixM11;
            int m12 = this.fixM12;
            int m13 = this.fixM13;
            int m20 = this.fixM20;
            int m21 = this.fixM21;
            int m22 = this.fixM22;
            int m23 = this.fixM23;
            // The shifts restore 65536 per unit: a coordinate 65536 becomes 128, times m00 = 8192
            // is 1048576, and >> 4 gives 65536, matching the m03 scale.
            vertex.viewX = (((((m00 * vx) + (m01 * vy)) + (m02 * vz)) >> 4) + m03);
            vertex.viewY = (((((m10 * vx) + (m11 * vy)) + (m12 * vz)) >> 4) + m13);
            vertex.viewZ = (((((m20 * vx) + (m21 * vy)) + (m22 * vz)) >> 4) + m23);
            // A vertex in front of the near plane gets only flag 16 and no screen position,
            // avoiding division by a small or negative z; classifyFace tests for exactly 16.
            if (vertex.viewZ < this.sortKey) {
            	vertex.clipFlags = 16;
                return;
            }
        }
        // Perspective divide on values shifted down by 5 to limit overflow: viewX 65536 and viewZ
        // 131072 with focal length 256 give 2048 * 256 / 4096 = 128 pixels right of centre.
        vertex.screenX = (vertex.viewX >> 5) * this.focalLength / (vertex.viewZ >> 5);
        // Negated because view y grows upward while screen y grows downward.
        vertex.screenY = -((vertex.viewY >> 5) * this.focalLength / (vertex.viewZ >> 5));
        vertex.screenX += this.centerX;
        vertex.screenY += this.centerY;
        
        // Clamping bounds far-off coordinates before rasterizing.
        if(vertex.screenX > this.clipMax) {
        	vertex.screenX = this.clipMax;
        } else if(vertex.screenX < this.clipMin) {
        	vertex.screenX = this.clipMin;
        }

        if(vertex.screenY > this.clipMax) {
        	vertex.screenY = this.clipMax;
        } else if(vertex.screenY < this.clipMin) {
        	vertex.screenY = this.clipMin;
        }

        // Outcodes: 1 left, 2 right, 4 top, 8 bottom, 16 nearer than the near plane, 32 beyond the
        // far plane.
        vertex.clipFlags = 0;
        if(vertex.screenX < 0.0) {
            vertex.clipFlags |= 1;
        } else if(vertex.screenX > this.viewWidth2) {
            vertex.clipFlags |= 2;
        }
        if(vertex.screenY < 0.0) {
            vertex.clipFlags |= 4;
        } else if(vertex.screenY > this.viewHeight2) {
            vertex.clipFlags |= 8;
        }
        if(vertex.viewZ < this.sortKey) {
            vertex.clipFlags |= 16;
        } else if(vertex.viewZ > this.depth) {
            vertex.clipFlags |= 32;
        }
	}
	
	/**
	 * For textured objects, maps the normal through the two light rows into coordinates 0 to 254,
	 * then stores the integer view depth that also marks the vertex as done.
	 */
	private void computeUv(ScreenVertex vertex) {
        if(this.textured) {
        	int lx = vertex.nx >> 5;
        	int ly = vertex.ny >> 5;
        	int lz = vertex.nz >> 5;
        	vertex.texU = (((((this.lightAx * lx) + (this.lightAy * ly)) + (this.lightAz * lz)) >> 6));
        	vertex.texV = (((((this.lightBx * lx) + (this.lightBy * ly)) + (this.lightBz * lz)) >> 6));
        	// (t << 7) - t is 127t, so t from -65536 to 65536 maps to 0 to 254: a unit normal
        	// (65536) along the row gives 2048 * 2048 >> 6 = 65536, then 127 + 127 = 254.
        	vertex.texU = ((vertex.texU << 7) - vertex.texU >> 16) + 127;
        	vertex.texV = ((vertex.texV << 7) - vertex.texV >> 16) + 127;
        }
        // Replaces the 0x80000000 sentinel, so classifyFace does not recompute this vertex.
        vertex.sortDepth = vertex.viewZ >> 16;
	}
	
	/**
	 * Returns -1 to skip a face, otherwise a bitmask of the vertices behind the near plane; reads
	 * object vertices only, so it takes the object's own faces.
	 */
	private int classifyFace(Obj3D owner, Face ncTris) {
        ObjectBlock objects = owner.vertexObjects;
        ScreenVertex vertexA = (ScreenVertex) objects.get(ncTris.tag);
        ScreenVertex vertexB = (ScreenVertex) objects.get(ncTris.startIndex);
        ScreenVertex vertexC = (ScreenVertex) objects.get(ncTris.depth);

        // Collect bitflags from vertex projection to see if the triangle is off-screen
        int visibleFlags = vertexA.clipFlags & vertexB.clipFlags & vertexC.clipFlags;
        if (visibleFlags != 0) {
            return -1;
        }
        Material3 state = owner.bounds;
        boolean backFacing = false;
        // Two-sided materials always go on; otherwise the face goes on only when d > 0.
        if (state.twoSided) {
            backFacing = true;
        } else {
            // The face normal is held in timeStart, timeEnd and timeKey and is rotated by the
            // matrix rows into view space.
            int fn_x = ncTris.timeStart >> 5;
            int fn_y = ncTris.timeEnd >> 5;
            int fn_z = ncTris.timeKey >> 5;
            int ta = this.fixM00;
            int tb = this.fixM01;
            int tc = this.fixM02;
            int te = this.fixM10;
            int tf = this.fixM11;
            int tg = this.fixM12;
            int ti = this.fixM20;
            int tj = this.fixM21;
            int tk = this.fixM22;

            // Perform back-face check
            int fixedForward = ((ta * fn_x) + (tb * fn_y) + (tc * fn_z)) >> 16;
            int fixedRight = ((te * fn_x) + (tf * fn_y) + (tg * fn_z)) >> 16;
            int fixedUp = ((ti * fn_x) + (tj * fn_y) + (tk * fn_z)) >> 16;
            // d is the dot product of the rotated normal with vertex A's view position.
            int d = ((fixedForward * (vertexA.viewX >> 5)) + (fixedRight * (vertexA.viewY >> 5)) + (fixedUp * (vertexA.viewZ >> 5))) >> 0;

            backFacing = d > 0;
        }
        if (!backFacing) {
            return -1;
        }

        // Compute lighting if necessary
        if (vertexA.sortDepth == 0x80000000) {
            computeUv(vertexA);
        }
        if (vertexB.sortDepth == 0x80000000) {
            computeUv(vertexB);
        }
        if (vertexC.sortDepth == 0x80000000) {
            computeUv(vertexC);
        }

        // Flag vertices that lie behind the near plane
        int totalFlags = 0;
        // Only vertices with exactly flag 16 count, which are those rejected early in
        // projectVertex.
        if (vertexA.clipFlags == 16) {
            totalFlags |= 1;
        }
        if (vertexB.clipFlags == 16) {
            totalFlags |= 2;
        }
        if (vertexC.clipFlags == 16){
            totalFlags |= 4;
        }

        return totalFlags;
	}
	
	/**
	 * Averages view position, u, v and, when textured, the normal; flag 64 then makes
	 * projectVertex project the result without transforming it again.
	 */
	private static void interpolateMidpoint(ScreenVertex source1, ScreenVertex source2, ScreenVertex dest, boolean textured) {
        dest.u = (source1.u + source2.u) >> 1;
        dest.v = (source1.v + source2.v) >> 1;
        dest.viewX = (source1.viewX + source2.viewX) >> 1;
        dest.viewY = (source1.viewY + source2.viewY) >> 1;
        dest.viewZ = (source1.viewZ + source2.viewZ) >> 1;
        if(textured) {
            dest.nx = (source1.nx + source2.nx) >> 1;
            dest.ny = (source1.ny + source2.ny) >> 1;
            dest.nz = (source1.nz + source2.nz) >> 1;
        }
        dest.clipFlags = 64;
	}
	
	/**
	 * Places dest where edge source1 to source2 meets view z, returning false when the edge spans
	 * under 4096 in z, about 1/16 unit.
	 */
	private static boolean interpolateToClip(ScreenVertex source1, ScreenVertex source2, ScreenVertex dest, int z, boolean textured) {
		int delta = source2.viewZ - source1.viewZ;
		if(Math.abs(delta) < 4096 || delta == 0) {
			return false;
		}
		
		// alpha has 5 fractional bits: source1 z 131072, source2 z 0 and plane 65536 give -65536
		// << 5 / -131072 = 16, halfway along the edge.
		int fixedAlpha = ((z - source1.viewZ) << 5) / delta;
		dest.viewX = (source1.viewX + (((source2.viewX - source1.viewX) * fixedAlpha) >> 5));
		dest.viewY = (source1.viewY + (((source2.viewY - source1.viewY) * fixedAlpha) >> 5));
		dest.viewZ = z;
		dest.u = (source1.u + (((source2.u - source1.u) * fixedAlpha) >> 5));
		dest.v = (source1.v + (((source2.v - source1.v) * fixedAlpha) >> 5));
		if(textured) {
			dest.nx = (source1.nx + (((source2.nx - source1.nx) * fixedAlpha) >> 5));
			dest.ny = (source1.ny + (((source2.ny - source1.ny) * fixedAlpha) >> 5));
			dest.nz = (source1.nz + (((source2.nz - source1.nz) * fixedAlpha) >> 5));
		}
		dest.clipFlags = 64;
		return true;
	}
	
	/**
	 * Two 16384-entry colour tables filled by buildTable.
	 */
	static final class BlockOwner {
		public int[] litColors;
		public int[] shadeColors;
		public BlockOwner() {
			this.litColors = new int[16384];
			this.shadeColors = new int[16384];
		}
		
		/**
		 * For a 64 by 64 grid of directions, stores ambient plus diffuse light in litColors and
		 * the summed specular term in shadeColors.
		 */
		public final void buildTable(ObjectBlock ncLights, int ambient) {
			Vector3 tempVector = new Vector3();
			int amR = ColorUtil.red(ambient);
			int amG = ColorUtil.green(ambient);
			int amB = ColorUtil.blue(ambient);
			int lightCount = ncLights.size;
			int[] R_diffuse = new int[lightCount];
			int[] G_diffuse = new int[lightCount];
			int[] B_diffuse = new int[lightCount];
			int[] R_specular = new int[lightCount];
			int[] G_specular = new int[lightCount];
			int[] B_specular = new int[lightCount];
			float[] intensity = new float[lightCount];
			float[] exponent = new float[lightCount];
			for(int i = 0; i < lightCount; i++) {
				Camera2 ncLight = (Camera2) ncLights.get(i);
				R_diffuse[i] = ColorUtil.red(ncLight.color);
				G_diffuse[i] = ColorUtil.green(ncLight.color);
				B_diffuse[i] = ColorUtil.blue(ncLight.color);
				R_specular[i] = ColorUtil.red(ncLight.specular);
				G_specular[i] = ColorUtil.green(ncLight.specular);
				B_specular[i] = ColorUtil.blue(ncLight.specular);
				intensity[i] = ncLight.intensity / 255.0f;
				// spread / 4096 is clamped to at least 0.01, then inverted, so the exponent is
				// at most 100. spread 1024 gives 4.
				exponent[i] = ncLight.spread / (float) 4096;
				exponent[i] = exponent[i] < 0.01f ? 0.01f : exponent[i];
				exponent[i] = 1.0f / exponent[i];
			}
			
			// Dimension of spectral map
			int vecScale = 5;
			float vecSize = (1.0f / (1 << vecScale));
			int vecRange = 1 << vecScale;
			// x and y run from -32 to 31, sampling -1 to just under 1 in steps of 1/32.
			for(int y = -vecRange; y < vecRange; y++) {
				float oy = y * vecSize;
				for(int x = -vecRange; x < vecRange; x++) {
					// Row-major index in 0 to 4095: x = y = -32 gives 0 and x = y = 0 gives 32 +
					// 32 * 64 = 2080.
					int index = vecRange + x + ((y + vecRange) << 6);
					float ox = x * vecSize;
					// z is one minus the quantized squared radius, floored at 0 outside the unit
					// circle.
					float oz = 1.0f - FastMath.quantize(ox * ox + oy * oy, 30);
					oz = oz > 0 ? oz : 0;
					int diffuseR = 0;
					int diffuseG = 0;
					int diffuseB = 0;
					int specularR = 0;
					int specularG = 0;
					int specularB = 0;
					int red = amR;
					int green = amG;
					int blue = amB; 
					for(int i = 0; i < lightCount; i++) {
						Camera2 ncLight = (Camera2) ncLights.get(i);
						tempVector.set(ox, oy, oz);
						// Cosine term scaled to 0 to 255, with negative values cut to 0.
						int dot = (int) (255.0f * Vector3.dot(ncLight.direction, tempVector));
						dot = dot > 0 ? dot : 0;
						
						// A diffuse channel of 200 under full light adds 200 * 255 >> 8 = 199.
						red += (R_diffuse[i] * dot) >> 8;
						green += (G_diffuse[i] * dot) >> 8;
						blue += (B_diffuse[i] * dot) >> 8;

						// The exponent is truncated to an integer, so spread 1500 (exponent 2.73)
						// uses power 2.
						float s = intensity[i] * FastMath.pow(dot / 255.0f, (int) exponent[i]);
						diffuseR += (int) (R_specular[i] * s);
						diffuseG += (int) (G_specular[i] * s);
						diffuseB += (int) (B_specular[i] * s);
					}
					// Channels are clamped at 255 after all lights are summed.
					red = Math.min(red, 255);
					green = Math.min(green, 255);
					blue = Math.min(blue, 255);
					specularR = Math.min(diffuseR, 255);
					specularG = Math.min(diffuseG, 255);
					specularB = Math.min(diffuseB, 255);
					litColors[index] = ColorUtil.rgb(red, green, blue);
					shadeColors[index] = ColorUtil.rgb(specularR, specularG, specularB);
				}
			}
			
			// Remove any objects left around by the light table generation
			System.gc();
		}
	}
}
