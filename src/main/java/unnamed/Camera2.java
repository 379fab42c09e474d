/*
 * Holds a unit-length direction with colour, specular, intensity and spread values, plus a pooled
 * label buffer that equals can match against a String and dispose returns to its pool.
 */
package unnamed;

public final class Camera2
{

    public Vector3 direction;
    public int color;
    public int specular;
    public int intensity;
    public int spread;
    public PooledCharBuffer label;

    public Camera2(Vector3 dir, int color, int specular)
    {
	// Defaults the intensity to 320 and the spread to 120.
	this(dir, color, specular, 320, 120);
    }

    private Camera2(Vector3 dir, int color, int specular, int intensity, int spread)
    {
	direction = new Vector3(0.0F, -1.0F, 0.0F);
	label = PooledCharBuffer.obtain();
	direction.copy(dir);
	// The stored direction is unit length.
	direction.normalize();

	this.color = color;
	this.specular = specular;
	this.intensity = intensity;
	this.spread = spread;
    }

     /**
      * A String argument matches when the label compares equal to it; any other argument matches
      * only by identity.
      */
     public final boolean equals(Object o)
    {
	if(o instanceof String)
	{
	    if(label.compareTo((String)o) == 0)
		return true;
	}
	else
	{
	    if(this == o)
		return true;
	}
	return false;
    }

    public final void dispose()
    {
	// Nulling the label after freeing it turns a second dispose call into a no-op.
	if(label != null)
	{
	    label.free();
	    label = null;
	}
    }
}
