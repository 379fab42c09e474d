package unnamed;

/**
 * Base of rotation values with four components, such as Quaternion.
 */
public abstract class Rotation {
	public float x;
	public float y;
	public float z;
	public float w;
}
