/*
 * Keeps a look-at camera (position, target, up) and a view matrix cached from them, rebuilt only
 * after a setter marks it dirty. create() picks a concrete subclass by pipeline type. startSwing
 * records a follow matrix, a ball direction, a distance and a power. Each update() call then moves
 * target, position and up relative to that matrix's translation in the way the mode selects. Mode
 * -2 or a null matrix makes update() do nothing. The static scratch vectors are shared by every
 * instance, so updates on different cameras must not run at the same time.
 */
package unnamed;

public abstract class CameraController
{

    public Scene3D scene;

    public Vector3 position;

    public Vector3 target;

    public Vector3 up;

    public float followDistance;

    public float power;

    public Vector3 ballPos;

    public Vector3 offset;

    public float fieldOfView;

    /**
     * getFocalLength shifts half the view width left 10 bits before dividing by this, so 1024 here
     * stands for 1.0.
     */
    public int tanHalfFov;

    public float nearClip;

    public float farClip;

    public int viewWidth;

    public int viewHeight;

    private float startPower;

    /**
     * Set by every setter and cleared by getViewMatrix, so the cached matrix is rebuilt once per
     * batch of changes.
     */
    private boolean dirty;

    private Matrix4 viewMatrix;

    public int mode;

    private Matrix4 matrix;

    private static Matrix4 tmpMatrix = new Matrix4();

    private static Vector3 scratch1 = new Vector3();

    private static Vector3 scratch2 = new Vector3();

    private static Vector3 scratch3 = new Vector3();

    private static Vector3 scratch4 = new Vector3();

    public void reset()
    {
        scene = null;
        position = null;
        target = null;
        up = null;
        ballPos = null;
        offset = null;
        viewMatrix = null;
        matrix = null;
    }

    public abstract void setProjection(float fieldOfView, float nearClip, float farClip);

    /**
     * Type 0 and type 1 each give a different camera class, and any other type returns null.
     */
    public static CameraController create(int type, Scene3D scene, int width, int height, float fieldOfView,
            float nearClip, float farClip, int mode)
    {
        CameraController rs = null;
        switch(type)
        {
            default:
                break;

            case 0: // '\0'
                rs = new PerspectiveCamera(scene, width, height, mode, fieldOfView, nearClip, farClip);
                break;

            case 1: // '\001'
                rs = new PerspectiveCamera2(scene, width, height, mode, fieldOfView, nearClip, farClip);
                break;
        }
        return rs;
    }

    public CameraController(Scene3D scene, int mode)
    {
        position = new Vector3();
        target = new Vector3();
        up = new Vector3();
        viewMatrix = new Matrix4();
        ballPos = new Vector3();
        offset = new Vector3();
        this.scene = scene;
        // Default view is from z = -10 toward the origin, with +y as up.
        position.set(0.0F, 0.0F, -10F);
        target.set(0.0F, 0.0F, 0.0F);
        up.set(0.0F, 1.0F, 0.0F);
        dirty = true;
        followDistance = 10F;
        power = 0.0F;
        this.mode = mode;
    }

    public final int getFocalLength()
    {
        int i = viewWidth >> 1;
        // With viewWidth 20 and tanHalfFov 512, this gives (10 << 10) / 512 = 20. A zero
        // divisor throws ArithmeticException.
        return (i << 10) / tanHalfFov;
    }

    /**
     * Writes into the shared static matrix without touching the cache, so the result is
     * overwritten by the next call on any camera.
     */
    public final Matrix4 computeViewMatrix()
    {
        tmpMatrix.setLookAt(position, target, up, false);
        return tmpMatrix;
    }

    public final Matrix4 getViewMatrix()
    {
        if(dirty)
        {
            // The cached matrix is built with the flag true, unlike computeViewMatrix.
            viewMatrix.setLookAt(position, target, up, true);
            dirty = false;
        }
        return viewMatrix;
    }

    public final void setPosition(float x, float y, float z)
    {
        position.x = x;
        position.y = y;
        position.z = z;
        dirty = true;
    }

    public final void setPositionVec(Vector3 vec)
    {
        position.x = vec.x;
        position.y = vec.y;
        position.z = vec.z;
        dirty = true;
    }

    public final void setTarget(float x, float y, float z)
    {
        target.x = x;
        target.y = y;
        target.z = z;
        dirty = true;
    }

    public final void setTargetVec(Vector3 vec)
    {
        target.x = vec.x;
        target.y = vec.y;
        target.z = vec.z;
        dirty = true;
    }

    public final void setUp(float x, float y, float z)
    {
        up.x = x;
        up.y = y;
        up.z = z;
        dirty = true;
    }

    public final void setUpVec(Vector3 vec)
    {
        up.x = vec.x;
        up.y = vec.y;
        up.z = vec.z;
        dirty = true;
    }

    public final void start(int mode, Matrix4 matrix, float distance, float power, Vector3 ballDir)
    {
        startSwing(mode, matrix, distance, power, ballDir, null);
    }

    public final void startSwing(int mode, Matrix4 matrix, float distance, float power, Vector3 ballDir, Vector3 swingOffset)
    {
        this.mode = mode;
        // Mode -2 clears the matrix and returns before the other fields are stored, so later
        // updates return at once.
        if(this.mode == -2)
        {
            this.matrix = null;
            return;
        }
        this.matrix = matrix;
        followDistance = distance;
        this.power = power;
        startPower = power;
        // Mode -1 keeps the caller's vector at its length, which becomes the target's offset from
        // the translation; other modes normalize the caller's own vector in place.
        if(mode != -1)
            ballDir.normalize();
        ballPos.copy(ballDir);
        if(swingOffset != null)
            offset.copy(swingOffset);
        else
            offset.set(0.0F, 0.0F, 0.0F);
        // Mode 0 places the camera at once, so the first frame does not start from the old
        // position.
        if(this.mode == 0)
            alignBehindBall();
    }

    /**
     * Puts the camera followDistance units back along -ballPos in the matrix's space, with world
     * up. For example, ballPos (0,0,1) and distance 10 give the local point (0,0,-10), which the
     * matrix then maps. A zero distance leaves the camera where it is.
     */
    private void alignBehindBall()
    {
        if(followDistance == 0.0F)
            return;
        scratch1.copy(ballPos);
        scratch1.scale(-followDistance);
        matrix.transformPoint(scratch1);
        setPositionVec(scratch1);
        scratch1.set(0.0F, 1.0F, 0.0F);
        setUpVec(scratch1);
    }

    public final void update(float factor)
    {
        if(this.mode == -2 || matrix == null)
            return;
        switch(this.mode)
        {
        case -1: 
            // Mode -1 only moves the target to translation + ballPos + offset, and the position
            // stays put.
            matrix.getTranslation(scratch1);
            scratch1.add(ballPos);
            scratch4.sum(scratch1, offset);
            setTargetVec(scratch4);
            break;

        case 0: // '\0'
            matrix.getTranslation(scratch1);
            scratch4.sum(scratch1, offset);
            setTargetVec(scratch4);
            // scratch1 now holds translation minus camera position, and squared lengths are
            // compared so no square root is needed.
            scratch1.subtract(position);
            float distance = scratch1.lengthSquared();
            float followDistanceSq = followDistance * followDistance;
            if(distance > followDistanceSq)
                alignBehindBall();
            break;

        case 1: // '\001'
        case 2: // '\002'
        case 3: // '\003'
            matrix.getTranslation(scratch1);
            scratch4.sum(scratch1, offset);
            setTargetVec(scratch4);
            scratch2.copy(ballPos);
            // The ball direction is turned into the matrix's orientation to find which side to
            // place the camera.
            matrix.transformDirection(scratch2);
            // Mode 2 drops x and sets a tiny negative z, leaving almost only the rotated y. Modes
            // 1 and 3 restore the unrotated height ballPos.y.
            if(this.mode == 2)
            {
                scratch2.x = 0.0F;
                scratch2.z = -0.001F;
            } else
            {
                scratch2.y = ballPos.y;
            }
            float lengthSq = scratch2.lengthSquared();
            // When the direction is too short to normalize, the camera sits on the translation
            // itself.
            if(lengthSq > 1E-18F)
            {
                scratch2.normalize();
                scratch2.scale(followDistance);
                scratch1.add(scratch2);
            }
            setPositionVec(scratch1);
            setUp(0.0F, 1.0F, 0.0F);
            break;

        case 4: // '\004'
            scratch1.scaledCopy(followDistance, ballPos);
            matrix.transformPoint(scratch1);
            setPositionVec(scratch1);
            // Target depth is the mean of the position's absolute coordinates, at least 10. A
            // position of (30,0,0) gives (30+0+0)*0.33333, about 10.
            distance = (Math.abs(scratch1.x) + Math.abs(scratch1.y) + Math.abs(scratch1.z)) * 0.33333F;
            if(distance < 10F)
                distance = 10F;
            scratch1.scaledCopy(distance, ballPos);
            matrix.transformPoint(scratch1);
            setTargetVec(scratch1);
            scratch1.set(0.0F, 1.0F, 0.0F);
            matrix.transformDirection(scratch1);
            setUpVec(scratch1);
            break;

        case 5: // '\005'
        case 6: // '\006'
        case 7: // '\007'
            // Power 100 gives ease 0, so the camera does not move. Power 0 gives ease 1, so it
            // jumps to the goal point in one step.
            float ease = 1.0F - power * 0.01F;
            matrix.getTranslation(scratch1);
            scratch4.sum(scratch1, offset);
            setTargetVec(scratch4);
            scratch1.copy(ballPos);
            scratch1.scale(followDistance);
            // Mode 7 offsets the goal from the current target in world axes. Modes 5 and 6 map it
            // through the matrix.
            if(this.mode == 7)
                scratch1.add(target);
            else
                matrix.transformPoint(scratch1);
            scratch2.copy(position);
            scratch2.moveTowards(scratch1, ease);
            setPositionVec(scratch2);
            scratch3.difference(position, target);
            distance = scratch3.lengthSquared();
            followDistanceSq = followDistance * followDistance;
            // Power falls as the camera moves past followDistance. For example, with
            // followDistance 10, squared distance 200 and factor 5, overshoot is (200-100)/100*5 =
            // 5, so startPower 50 gives power 45 and the next call eases by 0.55.
            float overshoot = (distance - followDistanceSq) / followDistanceSq;
            overshoot *= factor;
            power = startPower - overshoot;
            power = FastMath.clampFloat(power, 0.0F, 100F);
            scratch1.set(0.0F, 1.0F, 0.0F);
            // Only mode 6 eases up toward the matrix's rotated +y. Modes 5 and 7 snap to world up.
            if(this.mode == 6)
            {
                matrix.transformDirection(scratch1);
                scratch2.copy(up);
                scratch2.moveTowards(scratch1, ease);
                setUpVec(scratch2);
            } else
            {
                setUpVec(scratch1);
            }
            break;
        }
    }
}
