package unnamed;

/**
 * Terrain probe of a course model. The triangles of the selected objects are copied in world
 * units and sorted into a grid of cells over their bounds, so a probe tests only the triangles of
 * the column of cells under the point. Objects are selected by name as in Group3D.computeBounds.
 */
public final class CourseAnalyzer {

	public boolean verbose;

	private Obj3D[] owners;

	// x, y, z of the three corners, 9 floats per triangle
	private float[] corners;

	private int triangleCount;

	private int objectCount;

	private int cellsX, cellsY, cellsZ;

	private float minX, minY, minZ, maxX, maxZ;

	private float sizeX, sizeY, sizeZ;

	// triangle numbers per cell, null for an empty cell
	private int[][] cells;

	private static Vector3 v0 = new Vector3();

	private static Vector3 v1 = new Vector3();

	private static Vector3 v2 = new Vector3();

	private static Vector3 hit = new Vector3();

	/**
	 * The flag is false at the only caller and is not used.
	 */
	public CourseAnalyzer(Group3D course, boolean flag, int cellsX, int cellsY, int cellsZ, String include, String exclude) {
		this.cellsX = cellsX;
		this.cellsY = cellsY;
		this.cellsZ = cellsZ;
		ObjectBlock objects = course.objects;
		int count = 0;
		for (int pass = 0; pass < 2; pass++) {
			int t = 0;
			for (int i = 0; i < objects.size; i++) {
				Obj3D m = (Obj3D) objects.get(i);
				String name = m.name.toString();
				if ((include != null && include.indexOf(name) == -1) || (exclude != null && exclude.indexOf(name) != -1)) {
					continue;
				}
				int n = m.triangles.length / 3;
				if (pass == 0) {
					count += n;
					objectCount++;
					continue;
				}
				int[] idx = m.triangles.values;
				int[] vtx = m.vertices.values;
				int ti = m.triangles.offset;
				for (int j = 0; j < n * 3; j++) {
					int vi = m.vertices.offset + idx[ti++] * 3;
					int c = t * 9 + j * 3;
					// 16.16 fixed point to world units
					corners[c] = vtx[vi] / 65536.0F;
					corners[c + 1] = vtx[vi + 1] / 65536.0F;
					corners[c + 2] = vtx[vi + 2] / 65536.0F;
				}
				for (int j = 0; j < n; j++) {
					owners[t++] = m;
				}
			}
			if (pass == 0) {
				owners = new Obj3D[count];
				corners = new float[count * 9];
			}
		}
		triangleCount = count;
		if (count == 0) {
			return;
		}

		minX = maxX = corners[0];
		minY = corners[1];
		minZ = maxZ = corners[2];
		float maxY = minY;
		for (int c = 0; c < count * 9; c += 3) {
			minX = Math.min(minX, corners[c]);
			maxX = Math.max(maxX, corners[c]);
			minY = Math.min(minY, corners[c + 1]);
			maxY = Math.max(maxY, corners[c + 1]);
			minZ = Math.min(minZ, corners[c + 2]);
			maxZ = Math.max(maxZ, corners[c + 2]);
		}
		sizeX = Math.max(maxX - minX, 1.0E-3F) / cellsX;
		sizeY = Math.max(maxY - minY, 1.0E-3F) / cellsY;
		sizeZ = Math.max(maxZ - minZ, 1.0E-3F) / cellsZ;

		// First pass counts the triangles per cell, the second fills the lists.
		int[] used = new int[cellsX * cellsY * cellsZ];
		cells = new int[used.length][];
		for (int pass = 0; pass < 2; pass++) {
			for (int t = 0; t < count; t++) {
				int c = t * 9;
				int x0 = cell(Math.min(corners[c], Math.min(corners[c + 3], corners[c + 6])), minX, sizeX, cellsX);
				int x1 = cell(Math.max(corners[c], Math.max(corners[c + 3], corners[c + 6])), minX, sizeX, cellsX);
				int y0 = cell(Math.min(corners[c + 1], Math.min(corners[c + 4], corners[c + 7])), minY, sizeY, cellsY);
				int y1 = cell(Math.max(corners[c + 1], Math.max(corners[c + 4], corners[c + 7])), minY, sizeY, cellsY);
				int z0 = cell(Math.min(corners[c + 2], Math.min(corners[c + 5], corners[c + 8])), minZ, sizeZ, cellsZ);
				int z1 = cell(Math.max(corners[c + 2], Math.max(corners[c + 5], corners[c + 8])), minZ, sizeZ, cellsZ);
				for (int ix = x0; ix <= x1; ix++) {
					for (int iy = y0; iy <= y1; iy++) {
						for (int iz = z0; iz <= z1; iz++) {
							int k = (ix * cellsY + iy) * cellsZ + iz;
							if (pass == 0) {
								used[k]++;
							} else {
								cells[k][--used[k]] = t;
							}
						}
					}
				}
			}
			if (pass == 0) {
				for (int k = 0; k < used.length; k++) {
					if (used[k] > 0) {
						cells[k] = new int[used[k]];
					}
				}
			}
		}
	}

	private static int cell(float value, float min, float size, int count) {
		int i = (int) ((value - min) / size);
		return i < 0 ? 0 : (i >= count ? count - 1 : i);
	}

	/**
	 * Finds the highest course triangle on the vertical line through point. On a hit point.y is
	 * set to the ground height, normal to the upward unit normal of that triangle, and its object
	 * is returned. On a miss both are left as they are and null is returned.
	 */
	public final Obj3D snapToGround(Vector3 point, Vector3 normal) {
		if (cells == null || point.x < minX || point.x > maxX || point.z < minZ || point.z > maxZ) {
			return null;
		}
		int ix = cell(point.x, minX, sizeX, cellsX);
		int iz = cell(point.z, minZ, sizeZ, cellsZ);
		int best = -1;
		float bestY = 0.0F;
		for (int iy = 0; iy < cellsY; iy++) {
			int[] list = cells[(ix * cellsY + iy) * cellsZ + iz];
			if (list == null) {
				continue;
			}
			for (int i = 0; i < list.length; i++) {
				int c = list[i] * 9;
				v0.set(corners[c], corners[c + 1], corners[c + 2]);
				v1.set(corners[c + 3], corners[c + 4], corners[c + 5]);
				v2.set(corners[c + 6], corners[c + 7], corners[c + 8]);
				if (IntersectionUtil.rayTriangleIntersect(point, point, hit, v0, v1, v2, null, 1) && (best < 0 || hit.y > bestY)) {
					best = list[i];
					bestY = hit.y;
				}
			}
		}
		if (best < 0) {
			return null;
		}
		int c = best * 9;
		v0.set(corners[c], corners[c + 1], corners[c + 2]);
		v1.set(corners[c + 3] - v0.x, corners[c + 4] - v0.y, corners[c + 5] - v0.z);
		v2.set(corners[c + 6] - v0.x, corners[c + 7] - v0.y, corners[c + 8] - v0.z);
		normal.setCross(v1, v2);
		if (normal.y < 0.0F) {
			normal.negate();
		}
		normal.normalize();
		point.y = bestY;
		return owners[best];
	}

	public final String toString() {
		StringBuffer s = new StringBuffer();
		int usedCells = 0;
		int most = 0;
		if (cells != null) {
			for (int k = 0; k < cells.length; k++) {
				if (cells[k] != null) {
					usedCells++;
					most = Math.max(most, cells[k].length);
				}
			}
		}
		s.append(triangleCount).append(" triangles in ").append(objectCount).append(" objects, grid ")
				.append(cellsX).append('x').append(cellsY).append('x').append(cellsZ).append(", ")
				.append(usedCells).append(" cells used, at most ").append(most).append(" per cell");
		if (verbose && cells != null) {
			// One row per z cell: the triangles of each x column, summed over y.
			for (int iz = 0; iz < cellsZ; iz++) {
				s.append('\n');
				for (int ix = 0; ix < cellsX; ix++) {
					int n = 0;
					for (int iy = 0; iy < cellsY; iy++) {
						int[] list = cells[(ix * cellsY + iy) * cellsZ + iz];
						n += list != null ? list.length : 0;
					}
					s.append(' ').append(n);
				}
			}
		}
		return s.toString();
	}

	public final void dispose() {
		owners = null;
		corners = null;
		cells = null;
		triangleCount = 0;
	}
}
