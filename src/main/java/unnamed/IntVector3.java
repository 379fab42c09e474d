package unnamed;

/**
 * Integer point: a projected screen position (x, y) and its depth z.
 */
public final class IntVector3 {
	public int x;
	public int y;
	public int z;
}
