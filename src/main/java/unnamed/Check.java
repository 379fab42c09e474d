package unnamed;

/**
 * Per-object rule of the software renderer that decides whether a triangle is split into four.
 * tryClip stores the triangle's three vertices and the current split depth, then asks
 * isSatisfied.
 */
public abstract class Check {

	public ScreenVertex first;

	public ScreenVertex second;

	public ScreenVertex third;

	// split depth of the triangle, 0 for a face of the object
	public int count;

	public abstract boolean isSatisfied();

	/**
	 * Asked by the M3G renderer before it draws the object. A check only rules the splitting of
	 * the software renderer, so it never hides its object.
	 */
	public boolean isHidden() {
		return false;
	}

	public final boolean tryClip(Obj3D owner, ScreenVertex a, ScreenVertex b, ScreenVertex c, boolean clipped, int depth) {
		first = a;
		second = b;
		third = c;
		count = depth;
		return isSatisfied();
	}
}
