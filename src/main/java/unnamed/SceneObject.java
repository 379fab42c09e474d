/*
 * The base for a drawable scene item: a current and previous material frame, a colour, a 16.16
 * fixed-point position and size, flags, and a pooled name buffer. equals matches a String by the
 * name's text and any other object by identity. releaseName hands the name buffer back to its
 * pool.
 */
package unnamed;

public abstract class SceneObject
{

    public Material2 frame;

    public Material2 prevFrame;

    public boolean animating;

    public int frameIndex;

    public int color;

    public int fixedX;

    public int fixedY;

    public int sizeX;

    public int sizeY;

    public int flags;

    public PooledCharBuffer name;

    public SceneObject()
    {
        frameIndex = 0;
        color = 0x808080;
        name = PooledCharBuffer.obtain();
    }

    public final void setPosition(float x, float y)
    {
        // Stored as 16.16 fixed point, so 1.5 becomes 98304.
        fixedX = (int) (x * 65536F);
        fixedY = (int) (y * 65536F);
    }

    public final void beginTransition()
    {
        // Only a frame whose image has alpha starts a transition, and it takes its starting index
        // from the image's flags.
        if(frame != null && frame.image.hasAlpha)
        {
            prevFrame = frame;
            animating = true;
            frameIndex = prevFrame.image.flags;
        }
    }

    public final boolean equals(Object obj)
    {
        if(obj instanceof String)
            if(name.compareTo((String) obj) == 0)
                return true;
            else
                return false;
        if(this == obj)
            return true;
        return false;
    }

    /**
     * After this the name is null, so equals with a String argument throws NullPointerException.
     */
    public void releaseName()
    {
        if(name != null)
        {
            name.free();
            name = null;
        }
    }
}
