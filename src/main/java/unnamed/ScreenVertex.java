package unnamed;

/**
 * A vertex of the software pipeline: model position, texture coordinates and normal in 16.16,
 * its view position, screen position, clip flags and light table coordinates. Pooled, so it
 * implements Animation: clipFlags 128 marks a generated vertex that has been drawn.
 */
public final class ScreenVertex implements Animation {
	public int x;
	public int y;
	public int z;
	public int u;
	public int v;
	public int nx;
	public int ny;
	public int nz;
	public int viewX;
	public int viewY;
	public int viewZ;
	public int screenX;
	public int screenY;
	public int clipFlags;
	public int sortDepth;
	public int texU;
	public int texV;

	public final boolean isFinished() {
		return clipFlags == 128;
	}

	public final void advance() {
	}
}
