/*
 * Base for render stages created by type through createRenderer. Each stage holds its Scene3D,
 * that scene's image and an object queue that reset releases. Its helpers map points through the
 * scene renderer's view matrix and perspective, cull spheres against the depth range and view cone
 * in 16.16 fixed point, sort Obj3D arrays by count, and rebuild orientation matrices. All
 * instances share the static scratch vectors and matrix.
 */
package unnamed;

public abstract class RenderStage extends TimedEffect {
    public Scene3D context;
    public boolean active;

    public int frame;

    public int viewWidth;
    public int viewHeight;

    public PixelImage currentPage;
    public ObjectBlock objectQueue;
    public Material3 material;

    public int sortKey;
    public int depth;

    private static Vector3 tmpPoint = new Vector3();
    private static Vector3 tmpDir = new Vector3();
    private static Vector3 tmpUp = new Vector3();
    private static Vector3 tmpRight = new Vector3();
    private static Matrix4 tmpMatrix = new Matrix4();

    abstract public void render(Group3D scene);

    public RenderStage(int type, Scene3D pipeline) {
        super(type);
        context = pipeline;
        currentPage = context.getImage();
        objectQueue = new ObjectBlock(128, "RenderPipeline3D._objectQueue");
    }

    /**
     * Releases the queue and drops the scene before TimedEffect's own reset runs.
     */
    public void reset() {
        context = null;
        objectQueue.release();
        objectQueue = null;
        super.reset();
    }

    /**
     * Types other than 0 and 1 yield null.
     */
    public static RenderStage createRenderer(int type, Scene3D scene) {
        RenderStage stage = null;
        switch (type) {
        case 1:
            stage = new SceneRenderer(scene);
            break;
        case 0:
            stage = new PolygonRenderer(scene);
            break;
        }

        return stage;
    }

    public final void transformPoint(Vec3 point) {
        // Until the scene reports ready, the point is left unchanged.
        if (!context.isReady()) {
            return;
        }

        // The view matrix works on a Vector3, so the Vec3 is copied in, transformed and copied
        // back.
        tmpPoint.set(point.x, point.y, point.z);
        (context.renderer).getViewMatrix().transformPoint(tmpPoint);

        point.x = tmpPoint.x;
        point.y = tmpPoint.y;
        point.z = tmpPoint.z;
    }

    public final float projectPoint(IntVector3 screen, Vec3 point) {
        if (!context.isReady()) {
            return 0.0F;
        }

        // The point is transformed in place, so the caller's Vec3 holds view-space coordinates
        // afterwards.
        transformPoint(point);

        CameraController camera;
        int width = (camera = context.renderer).viewWidth;
        int height = camera.viewHeight;

        // Halving width and height gives the screen centre, for example 240x320 gives (120,160).
        int centerX = width >> 1;
        int centerY = height >> 1;
        
        // Perspective divide. Example: focal length 200 at z 50 gives scale 4, so x 10 lands 40 pixels
        // right of centre; z 0 gives an infinite scale.
        float scale = camera.getFocalLength() / point.z;

        screen.x = (int) (point.x * scale) + centerX;
        // y is negated because screen rows grow downward, and z is truncated for later depth use.
        screen.y = (int) (-point.y * scale) + centerY;
        screen.z = (int) point.z;
        return scale;
    }

    /**
     * Works on a view-space centre and radius, both converted to 16.16 fixed point with the radius
     * padded by 10 percent. Example: radius 1 becomes 72089.
     */
    public final boolean isClipped(Vector3 vertex, float radius) {
        // Reject objects outside of the viewing volume
        int fixedRadius = (int) (radius * 1.1f * 65536.0f);
        int z = (int) (vertex.z * 65536.0f);
        // sortKey and depth act as the near and far bounds in the same fixed-point units.
        if(z > this.depth + fixedRadius || z < this.sortKey - fixedRadius) {
        	return true;
        }

        int x = (int) (vertex.x * 65536.0f);
        int y = (int) (vertex.y * 65536.0f);
        int tanHalfFov = context.renderer.tanHalfFov;
        // The cone half-width at the sphere's far side is |z+r| shifted right 10 bits times
        // tanHalfFov. Absolute x and y are both tested against it.
        int width = (Math.abs(z + fixedRadius) >> 10) * tanHalfFov;
        x = Math.abs(x);
        y = Math.abs(y);

        return x - fixedRadius > width || y - fixedRadius > width;
    }

    /**
     * Sorts array[base+start..base+end] by Obj3D.count, largest first, using a Hoare-style
     * partition. Example: counts 5,1,3 take pivot 4, then the right part 1,3 is swapped to give
     * 5,3,1.
     */
    public final void quickSort(Object[] array, int base, int start, int end) {
        int i = start;
        int j = end;
        // The pivot is the mean of the two end counts. + binds before >>, so (a + b) is halved.
        int mid = ((Obj3D) array[base + start]).count + ((Obj3D) array[base + end]).count >> 1;

        do {
            while (((Obj3D) array[base + i]).count > mid)
                ++i;

            while (((Obj3D) array[base + j]).count < mid)
                --j;

            if (i <= j) {
                Object tmp;
                tmp = array[base + i];
                array[base + i] = array[base + j];
                array[base + j] = tmp;
                ++i;
                --j;
            }
        } while (j >= i);

        if (start < j) {
            quickSort(array, base, start, j);
        }

        if (end > i) {
            quickSort(array, base, i, end);
        }
    }

    /**
     * Type 2 resets out's rotation and keeps its translation. Type 1 reads out's current forward axis, rebuilds an upright basis
     * around world Y, and multiplies it into worldMatrix in place. Any other type leaves out
     * unchanged.
     */
    public static void computeOrientation(int type, Matrix4 baseMatrix, Matrix4 worldMatrix, Matrix4 out) {
        if (type == 2) {
            out.resetRotation();
            return;
        }
        
        workspace: {
            if (type != 1) break workspace;

            // Forward is +Z carried through out's current rotation.
            tmpDir.set(0.0F, 0.0F, 1.0F);
            out.transformDirection(tmpDir);
            tmpUp.set(0.0F, 1.0F, 0.0F);
            // right = up × forward and then forward = right × up, giving an orthonormal basis with
            // forward flattened onto the horizontal plane. A forward parallel to Y makes right
            // zero.
            tmpRight.setCross(tmpUp, tmpDir);
            tmpRight.normalize();
            tmpDir.setCross(tmpRight, tmpUp);
            tmpDir.normalize();
            // Rows are right, up and forward. Only the 3×3 part is written, so the other entries
            // keep their values from construction, since nothing else here writes them.
            tmpMatrix.m00 = tmpRight.x;
            tmpMatrix.m01 = tmpRight.y;
            tmpMatrix.m02 = tmpRight.z;
            tmpMatrix.m10 = tmpUp.x;
            tmpMatrix.m11 = tmpUp.y;
            tmpMatrix.m12 = tmpUp.z;
            tmpMatrix.m20 = tmpDir.x;
            tmpMatrix.m21 = tmpDir.y;
            tmpMatrix.m22 = tmpDir.z;
            worldMatrix.concat(tmpMatrix);
            // out is then rebuilt from baseMatrix and the worldMatrix just updated.
            out.multiply(baseMatrix, worldMatrix);
        }
    }
}
