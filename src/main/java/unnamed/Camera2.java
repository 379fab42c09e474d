package unnamed;

public final class Camera2
{

    public Vector3 upVector;
    public int viewX;
    public int viewY;
    public int viewWidth;
    public int viewHeight;
    public PooledCharBuffer label;

    public Camera2(Vector3 up, int x, int y)
    {
	// Defaults the view size to 320 by 120.
	this(up, x, y, 320, 120);
    }

    private Camera2(Vector3 up, int x, int y, int w, int h)
    {
	upVector = new Vector3(0.0F, -1.0F, 0.0F);
	label = PooledCharBuffer.obtain();
	upVector.copy(up);
	// The stored up vector is unit length.
	upVector.normalize();

	viewX = x;
	viewY = y;
	viewWidth = w;
	viewHeight = h;
    }

     /**
      * A String matches by label text; any other object only by identity.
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
	if(label != null)
	{
	    label.free();
	    label = null;
	}
    }
}
