/*
 * Sets up a camera controller with a fixed viewport size and a perspective projection whose
 * half-angle tangent is kept as an integer scaled by 1024.
 */
package unnamed;

public final class PerspectiveCamera extends CameraController {

    /**
     * Construct a new camera.
     */
    public PerspectiveCamera(Scene3D scene, int width, int height, int mode, float fieldOfView, float nearClip, float farClip) {
        super(scene, mode);

        this.setViewport(width, height);
        this.setProjection(fieldOfView, nearClip, farClip);
    }

    public final void reset() {
        super.reset();
    }

    public final void setProjection(float fieldOfView, float nearClip, float farClip) {
        // A non-positive angle is replaced by 1 so the tangent below stays defined.
        if (fieldOfView <= 0f) fieldOfView = 1f;

        this.fieldOfView = fieldOfView;
        this.nearClip = nearClip;
        this.farClip = farClip;
        // tangent of half the angle, scaled by 1024
        this.tanHalfFov = (int) ((float) Math.tan(FastMath.toRadians(this.fieldOfView) * 0.5f) * 1024f);
    }

    private void setViewport(int width, int height) {
        this.viewWidth = width;
        this.viewHeight = height;
    }

}
