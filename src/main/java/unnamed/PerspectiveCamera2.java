/*
 * Builds an M3G Camera with a perspective projection from a field of view in degrees, the scene's
 * aspect ratio and near and far clip distances. The constructor stores the viewport size, then
 * calls setProjection, which rebuilds the projection each time it is called.
 */
package unnamed;

import javax.microedition.m3g.Camera;
import javax.microedition.m3g.Transform;

public final class PerspectiveCamera2 extends CameraController {
    
    public Camera camera = new Camera();

    /**
     * camera exists from field initialisation, so setProjection can configure it here.
     */
    public PerspectiveCamera2(Scene3D scene, int width, int height,
            int mode, float fieldOfView, float nearClip, float farClip)
    {
        super(scene, mode);
        setViewport(width, height);
        setProjection(fieldOfView, nearClip, farClip);
    }

    public final void reset() {
        this.camera = null;
        super.reset();
    }

    public final void setProjection(float fieldOfView, float nearClip, float farClip) {
        // A field of view of zero or less, such as 0 or -30, becomes 1 degree, so the tangent
        // below stays positive.
        if (fieldOfView <= 0) {
            fieldOfView = 1F;
        }
        this.fieldOfView = fieldOfView;
        this.nearClip = nearClip;
        this.farClip = farClip;
        // Tangent of half the field of view in fixed point scaled by 1024: for 60 degrees, tan(30)
        // is about 0.577, and 0.577 times 1024 gives 591.
        this.tanHalfFov = (int) ((float) Math.tan(FastMath.toRadians(this.fieldOfView) * 0.5F) * 1024.0F);
        float fov = this.fieldOfView;
        float x = this.scene.width;
        // The aspect ratio comes from the scene size, not from the viewWidth and viewHeight that
        // setViewport stores.
        float ar = x / this.scene.height;
        float near = this.nearClip;
        float far = this.farClip;
        Matrix4 m = new Matrix4();
        m.setPerspective(fov, ar, near, far);
        Transform t = new Transform();
        TextureHelper.applyMatrix(t, m);
        float sy = 1.0F;
        float sx = 1.0F;
        // Scaling Z by -1 after the matrix is copied in flips the depth axis of the projection
        // before the camera receives it.
        t.postScale(sx, sy, -1.0F);
        this.camera.setGeneric(t);
    }

    private void setViewport(int width, int height) {
        this.viewWidth = width;
        this.viewHeight = height;
    }
}
