package unnamed;

import javax.microedition.m3g.Camera;
import javax.microedition.m3g.Transform;

public final class PerspectiveCamera2 extends CameraController {
    
    public Camera camera = new Camera();

    /**
     * camera exists from field initialisation, so setLookAt can configure it here.
     */
    public PerspectiveCamera2(Scene3D scene, int width, int height,
            int vfov, float fieldOfView, float nearClip, float farClip)
    {
        super(scene, vfov);
        setViewport(width, height);
        setLookAt(fieldOfView, nearClip, farClip);
    }

    public final void reset() {
        this.camera = null;
        super.reset();
    }

    /**
     * The field of view is in degrees, since it goes through toRadians. Non-positive values become
     * 1.
     */
    public final void setLookAt(float ledge, float upperLedge, float baseLedge) {
        if (ledge <= 0) {
            ledge = 1F;
        }
        this.targetSpeed = ledge;
        this.lastFrameDist = upperLedge;
        this.savedPower = baseLedge;
        // Fixed-point tan(fov / 2) scaled by 1024. For example, 90 degrees gives 1024.
        this.scaleDivisor = (int) ((float) Math.tan(FastMath.toRadians(this.targetSpeed) * 0.5F) * 1024.0F);
        float fov = this.targetSpeed;
        float x = this.scene.width;
        float ar = x / this.scene.height;
        float ledgeUD = this.lastFrameDist;
        float ledgeUD2 = this.savedPower;
        Matrix4 m = new Matrix4();
        m.setPerspective(fov, ar, ledgeUD, ledgeUD2);
        Transform t = new Transform();
        TextureHelper.applyMatrix(t, m);
        float sy = 1.0F;
        float sx = 1.0F;
        // Negates z on the projection.
        t.postScale(sx, sy, -1.0F);
        this.camera.setGeneric(t);
    }

    private void setViewport(int width, int height) {
        this.velocityCounter = width;
        this.sampleCount = height;
    }
}
