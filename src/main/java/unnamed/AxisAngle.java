/*
 * Mutable axis and strength, defaulting to the z axis with zero strength; set copies a vector's
 * components.
 */
package unnamed;

public final class AxisAngle {
    public float x = 0.0F;
    public float y = 0.0F;
    public float z = 1.0F;
    public float strength = 0.0F;

    public final void set(Vector3 axis, float strength) {
        this.x = axis.x;
        this.y = axis.y;
        this.z = axis.z;
        this.strength = strength;
    }
}
