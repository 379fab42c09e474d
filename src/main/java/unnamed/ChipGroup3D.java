package unnamed;

/**
 * A group holding a single textured quad with its material.
 */
public final class ChipGroup3D
extends Group3D
{
	/**
	 * Shared scratch arrays: every buildQuad call overwrites all four entries, so two builds must
	 * not run at the same time.
	 */
	private static float[] xs;
	private static float[] ys;
	private static float[] zs;
	private static short[] us;
	private static short[] vs;

	static
	{
		xs = new float[4];
		ys = new float[4];
		zs = new float[4];
		us = new short[4];
		vs = new short[4];
    }

    public ChipGroup3D(float frame, int width, int height, int texture, Material2 material, Material2 prevFrame)
    {
        this(frame, width, height, texture, material, prevFrame, false);
    }

    /**
     * Creates a new Chip with the given dimensions and texture orientation.
     *
     * @param z the factor applied to the larger side to get the fit size
     * @param width the width of this chip
     * @param height the height of this chip
     * @param orientation the plane of the quad (0 = YZ, 2 = XY, other = XZ)
     * @param mirror whether to flip the texture coordinates
     */
    public ChipGroup3D(float z, int width, int height, int orientation, Material2 material, Material2 prevFrame, boolean mirror)
    {
        super();
		Material3 bounds = new Material3();
        bounds.frame = material;
		bounds.prevFrame = prevFrame;
		bounds.beginTransition();
		bounds.selfIllum = true;
		bounds.twoSided = true;

		// Build the quad
		buildQuad(z, width, height, orientation, bounds, mirror);
    }

	/**
	 * Builds a quad using the given material and texture orientation.
	 *
	 * @param z the factor applied to the larger side to get the fit size
	 * @param width the width of this quad
	 * @param height the height of this quad
	 * @param orientation the plane of the quad (0 = YZ, 2 = XY, other = XZ)
	 * @param mtl the material of this quad
	 * @param mirror whether to flip the texture coordinates
	 */
	private void buildQuad(float z, int width, int height, int orientation, Material3 mtl, boolean mirror)
	{
		// Use the given material
		Obj3D m = new Obj3D();
		m.bounds = mtl;

		// Determine the positions of this quad's vertices
		float w = Math.abs(width) * 0.5f;
		float h = Math.abs(height) * 0.5f;
		if (orientation == 2)
		{
			xs[0] = w;
			ys[0] = h;
			zs[0] = 0.0f;
			xs[1] = w;
			ys[1] = -h;
			zs[1] = 0.0f;
			xs[2] = -w;
			ys[2] = -h;
			zs[2] = 0.0f;
			xs[3] = -w;
			ys[3] = h;
			zs[3] = 0.0f;
		}
		else if (orientation == 0)
		{
			zs[0] = w;
			ys[0] = h;
			xs[0] = 0.0f;
			zs[1] = w;
			ys[1] = -h;
			xs[1] = 0.0f;
			zs[2] = -w;
			ys[2] = -h;
			xs[2] = 0.0f;
			zs[3] = -w;
			ys[3] = h;
			xs[3] = 0.0f;
		}
		else
		{
			xs[0] = w;
			zs[0] = h;
			ys[0] = 0.0f;
			xs[1] = w;
			zs[1] = -h;
			ys[1] = 0.0f;
			xs[2] = -w;
			zs[2] = -h;
			ys[2] = 0.0f;
			xs[3] = -w;
			zs[3] = h;
			ys[3] = 0.0f;
		}

		// Determine the texture coordinates
		if (!mirror)
		{
			// Coordinates run from 0 to 256 across the texture. Mirroring flips u only; v is the
			// same in both cases.
			us[0] = 0;
			us[1] = 0;
			us[2] = 256;
			us[3] = 256;
			vs[0] = 0;
			vs[1] = 256;
			vs[2] = 256;
			vs[3] = 0;
		}
		else
		{
			us[3] = 0;
			us[2] = 0;
			us[1] = 256;
			us[0] = 256;
			vs[3] = 0;
			vs[2] = 256;
			vs[1] = 256;
			vs[0] = 0;
		}

		// Create and add the vertices
		int i = 0;
		while (i < 4)
		{
			m.addVertexWithUv(xs[i], ys[i], zs[i], us[i], vs[i]);
			i++;
		}

		// Add triangles to complete the quad object
		m.addTriangle(0, 1, 2);
		m.addTriangle(2, 3, 0);

		// Size the quad is fitted to
		m.radius = Math.max(width, height) * z;

		// Add the object to this group
		addMaterial("chipMtl", mtl);
		addObject("chip", m);

		// Center and fit the chip
		fit(m.radius);
    }

	/**
	 * The group holds only the quad, at index 0, and its material, also at index 0.
	 */
	public final Obj3D getQuad()
	{
		return (Obj3D)super.objects.get(0);
	}

	public final Material3 getMaterial()
	{
		return (Material3)super.materials.get(0);
	}
}
