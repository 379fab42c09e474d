package unnamed;

public final class PerspectiveCamera extends CameraController {

    /**
     * Construct a new camera.
     */
    public PerspectiveCamera(Scene3D scene, int vertFov, int horFov, int mode, float rotVel, float scaleIncr, float initScale) {
        super(scene, mode);

        this.setOffset(vertFov, horFov);
        this.setLookAt(rotVel, scaleIncr, initScale);
    }

    public final void reset() {
        super.reset();
    }

    public final void setLookAt(float rotVel, float scaleIncr, float initScale) {
        // A non-positive value becomes 1, so the tangent below is never taken of a zero or
        // negative angle.
        if (rotVel <= 0f) rotVel = 1f;

        this.targetSpeed = rotVel;
        this.lastFrameDist = scaleIncr;
        this.savedPower = initScale;
        // tangent of half the angle, scaled by 1024
        this.scaleDivisor = (int) ((float) Math.tan(FastMath.toRadians(this.targetSpeed) * 0.5f) * 1024f);
    }

    private void setOffset(int vertFov, int horFov) {
        this.velocityCounter = vertFov;
        this.sampleCount = horFov;
    }

}
