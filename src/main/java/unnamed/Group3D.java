package unnamed;

/**
 * A named set of Obj3D objects and Material3 materials, with optional LOD object sets that share
 * the materials.
 */
public class Group3D
extends NamedObject
{
    public ObjectBlock objects;
    public ObjectBlock materials;
    public Matrix4 transform;
    public int lodLevelCount;
    public int lodMode;

	/**
	 * Half the width of the square area inside which this model was fitted; callers use it as the
	 * model's radius.
	 */
	public float extent;

	/**
	 * The bounds (width, height, depth) of the model after fit.
	 */
	public Vector3 bounds;

	public ObjectBlock[] lodObjects;
	public int lodLevels;
	public float lodDistance;
	public Animation controller;

	public Object userData;

	/**
	 * Near and far planes for this group's objects; a value above 0 replaces the camera's.
	 */
	public float nearClip;

	public float farClip;

	public Matrix4 pivot;

	public Matrix4 offset;

    public Group3D()
    {
        super();
        this.objects = new ObjectBlock(8, "Group3D.objects");
        this.materials = new ObjectBlock(8, "Group3D.materials");
        this.transform = new Matrix4();
        this.lodLevelCount = 0;
        this.lodMode = 1;
		this.bounds = new Vector3();
		this.pivot = new Matrix4();
		this.offset = new Matrix4();
		this.x = 2;
    }

	public final Group3D copy()
	{
		return copy(false);
	}

	/**
	 * Objects are always copied and reparented to the copy. Materials are either copied, with
	 * objects remapped, or shared as one block. The LOD array is always shared.
	 */
	public final Group3D copy(boolean copyMaterials)
	{
		Group3D copy = new Group3D();
		copy.nameTable.setBuffer(nameTable);
		copy.lodLevelCount = lodLevelCount;
		copy.lodMode = lodMode;
		copy.extent = extent;
		copy.bounds.copy(bounds);
		copy.transform.setMatrix(transform);
		copy.visible = visible;
		copy.x = x;
		copy.y = y;
		int n = objects.size;
		int i = 0;
		while (i < n)
		{
			Obj3D src = (Obj3D)objects.get(i);
			Obj3D dest = src.copy();
			copy.objects.add(dest);
			dest.node = copy;
			i++;
		}
		if (copyMaterials)
		{
			n = materials.size;
			i = 0;
			while (i < n)
			{
				Material3 m = (Material3)materials.get(i);
				copy.materials.add(m.copy());
				i++;
			}
			// Point the copied objects to the copied materials
			if (n > 0)
			{
				i = copy.objects.size;
				ObjectBlock objects = copy.objects;
				ObjectBlock materials = copy.materials;
				int j = 0;
				while (j < i)
				{
					Obj3D o = (Obj3D)objects.get(j);
					if (o.bounds != null)
					{
						// Materials were copied in the same order, so an index into this group's
						// list also selects the matching copy. Objects whose material is not
						// listed here keep the original.
						int oi = this.materials.indexOf(o.bounds);
						if (oi != -1)
						{
							((Obj3D)objects.get(j)).bounds = (Material3)materials.get(oi);
						}
					}
					j++;
				}
			}
		}
		else
		{
			// Both groups then hold the same materials block.
			copy.materials.release();
			copy.materials = materials;
		}
		copy.lodLevels = lodLevels;
		copy.lodDistance = lodDistance;
		copy.lodObjects = lodObjects;
		return copy;
	}

    /**
     * Objects from source are moved by reference, not copied, and reparented to this group. A
     * material is added only if no material of that name exists yet. source needs at least levels
     * entries. Invalid arguments leave the previous LODs in place.
     */
    public final void addLods(Group3D[] source, int levels, float maxDistance)
    {
        if (levels <= 0 || maxDistance <= 0.0f)
        {
            return;
        }
        lodLevels = levels;
        lodDistance = maxDistance;
        lodObjects = new ObjectBlock[levels];
        int i = 0;
        while (i < levels)
        {
            lodObjects[i] = new ObjectBlock(4, "Group3D.LODObjects");
            ObjectBlock objects = source[i].objects;
            int n = objects.size;
            int j = 0;
            while (j < n)
            {
                Obj3D obj = (Obj3D)objects.get(j);
                SceneObject mtl = obj.bounds;
                if (mtl != null && getMaterial(mtl.name.toString()) == null)
                {
                    materials.add(source[i].getMaterial(mtl.name.toString()));
                }
                lodObjects[i].add(obj);
                obj.node = this;
                j++;
            }
            i++;
        }
    }

	/**
	 * Sums xyz triples in the vertex arrays.
	 */
	public final int countTriangles()
	{
		int sum = 0;
		int i = objects.size - 1;
		while (i >= 0)
		{
			sum += ((Obj3D)objects.get(i)).vertices.length / 3;
			i--;
		}
		return sum;
	}

	public final int countPolygons()
	{
		int sum = 0;
		int i = objects.size - 1;
		while (i >= 0)
		{
			// Sums triangles.length / 3 for each object.
			sum += ((Obj3D)objects.get(i)).triangles.length / 3;
			i--;
		}
		return sum;
	}

	/**
	 * An object is measured when its name occurs inside startName and not inside endName; null
	 * disables either test. If no object matches, v1 and v2 are left untouched.
	 */
	public final void computeBounds(Vector3 v1, Vector3 v2, String startName, String endName)
	{
		Vector3 a = new Vector3();
		Vector3 b = new Vector3();
		boolean first = true;
		int i = 0;
		int len = objects.size;
		while (i < len)
		{
			Obj3D m = (Obj3D)objects.get(i);
			if ((startName == null || startName.indexOf(m.name.toString()) != -1) && (endName == null || endName.indexOf(m.name.toString()) == -1))
			{
				if (first)
				{
					m.computeBounds(v1, v2);
					first = false;
				}
				else
				{
					m.computeBounds(a, b);
					if (b.x > v2.x)
					{
						v2.x = b.x;
					}
					if (b.y > v2.y)
					{
						v2.y = b.y;
					}
					if (b.z > v2.z)
					{
						v2.z = b.z;
					}
					if (a.x < v1.x)
					{
						v1.x = a.x;
					}
					if (a.y < v1.y)
					{
						v1.y = a.y;
					}
					if (a.z < v1.z)
					{
						v1.z = a.z;
					}
				}
			}
			i++;
		}
	}

    public final void addObject(String name, Obj3D object)
    {
        object.name.setText(name);
        objects.add(object);
        object.node = this;
    }

    public final Obj3D getObject(String name)
    {
        return (Obj3D)objects.lookup(name);
    }
    
    /**
     * Returns the first object contained in this group.
     */
	public final Obj3D getFirstObject()
    {
        return (Obj3D)objects.get(0);
    }

    public final void addMaterial(String name, Material3 material)
    {
        material.name.setText(name);
        materials.add(material);
    }

    public final Material3 getMaterial(String name)
    {
        return (Material3)materials.lookup(name);
    }

	public final void invalidate()
    {
        invalidateObjects(true);
    }
    
	public final void invalidateObjects(boolean data)
    {
        Obj3D o;
        int i;
        i = objects.size - 1;
        for (; i >= 0; i--)
        {
            o = (Obj3D)objects.get(i);
            o.buildMesh(data);
        }

        // LODs
        if (lodObjects != null)
        {
            i = 0;
            for (; i < lodLevels; i++)
            {
                ObjectBlock objs = lodObjects[i];
                for (int j = objs.size - 1; j >= 0; j--)
                {
                    o = (Obj3D)objs.get(j);
                    o.buildMesh(data);
                }
            }
        }
    }

	/**
	 * Scales and translates the vertices of this wrapper so that the resulting
	 * object fits in a square reaching size from the centre each way. For
	 * fitting complex objects, see fitToBounds.
	 *
	 * @param size half the side of the square where this object is to be fitted
	 */
	public final void fit(float size)
	{
		fitToBounds(size, null, null);
	}

	/**
	 * Transforms the vertices of this object by scaling them appropriately to
	 * fit in a square reaching size from the centre each way and translating
	 * them to be centered in this square.
	 *
	 * @param size half the side of the square where this object is to be fitted
	 * @param startName names of the objects to measure, or null for all
	 * @param endName names of the objects not to measure, or null
	 */
	public final void fitToBounds(float size, String startName, String endName)
	{
		extent = size;
		if (objects.size == 0)
		{
			return;
		}
		Vector3 bmin = new Vector3();
		Vector3 bmax = new Vector3();
		computeBounds(bmin, bmax, startName, endName);
		bounds.difference(bmax, bmin);

		// Take the maximum measured size and scale all vertices according to
		// this size
		float max = bounds.x;
		if (bounds.y > max)
		{
			max = bounds.y;
		}
		if (bounds.z > max)
		{
			max = bounds.z;
		}
		// With no measured object, or one of no size, the vertices are left as they are.
		if (max == 0.0f)
		{
			return;
		}
		// The largest side becomes twice extent. Example: max 4 and extent 10 give scale 5, so
		// that side spans 20, from -10 to 10.
		float scale = extent / (max * 0.5f);
		bounds.scale(scale);

		// Translate the model back to the origin
		Vec3 trans = new Vector3();
		trans.sum(bmax, bmin);
		trans.scale(0.5f);
		// The centre is converted to 16.16 fixed point before it is subtracted from the int
		// vertices; for example, 1.5 becomes 98304.
		int tx = (int)(trans.x * 65536.0f + 0.5f);
		int ty = (int)(trans.y * 65536.0f + 0.5f);
		int tz = (int)(trans.z * 65536.0f + 0.5f);

		// Every object is moved, including those left out of the measurement. LOD meshes are not
		// moved.
		int i = 0;
		int len = objects.size;
		while (i < len)
		{
			Obj3D m = (Obj3D)objects.get(i);
			IntDataArray vertices = m.vertices;
			int n = vertices.length / 3;
			int[] valArray = vertices.values;
			int pos = vertices.offset;

			int j = 0;
			while (j < n)
			{
				valArray[pos + 0] = (int)((valArray[pos + 0] - tx) * scale);
				valArray[pos + 1] = (int)((valArray[pos + 1] - ty) * scale);
				valArray[pos + 2] = (int)((valArray[pos + 2] - tz) * scale);
				pos += 3;
				j++;
			}
			i++;
		}
	}

	/**
	 * Transforms the vertices and normals with the given matrix.
	 *
	 * @param matrix the matrix to apply
	 */
	public final void transform(Matrix4 matrix)
	{
		transform(matrix, null, null, true);
	}

	/**
	 * Transforms the selected objects, including the LOD meshes, with the
	 * given matrix.
	 *
	 * @param matrix the matrix to apply
	 * @param startName names of the objects to transform, or null for all
	 * @param endName names of the objects not to transform, or null
	 * @param translations whether the translations of the matrix should be applied
	 */
	public final void transform(Matrix4 matrix, String startName, String endName, boolean translations)
	{
		Obj3D m;
		int i;
		i = 0;
		int len = objects.size;
		while (i < len)
		{
			m = (Obj3D)objects.get(i);
			if ((startName == null || startName.indexOf(m.name.toString()) != -1) && (endName == null || endName.indexOf(m.name.toString()) == -1))
			{
				m.transform(matrix, translations);
			}
			i++;
		}

		// Edit the LOD meshes as well, if any LODs are defined
		if (lodObjects != null)
		{
			i = 0;
			while (i < lodLevels)
			{
				ObjectBlock objects = lodObjects[i];
				int j = objects.size - 1;
				while (j >= 0)
				{
					m = (Obj3D)objects.get(j);
					if ((startName == null || startName.indexOf(m.name.toString()) != -1) && (endName == null || endName.indexOf(m.name.toString()) == -1))
					{
						m.transform(matrix, translations);
					}
					j--;
				}
				i++;
			}
		}
	}

	public final void setFilter(float anisotropy, int filter)
	{
		int n = materials.size;
		int i = 0;
		while (i < n)
		{
			Material3 m = (Material3)materials.get(i);
			Material2 frame = m.frame;
			// Only filterable frames whose mode differs are updated, for both the current and the
			// previous frame.
			if (frame != null && frame.filterable && frame.filterMode != filter)
			{
				frame.applyFilter(anisotropy);
				frame.filterMode = filter;
			}
			frame = m.prevFrame;
			if (frame != null && frame.filterable && frame.filterMode != filter)
			{
				frame.applyFilter(anisotropy);
				frame.filterMode = filter;
			}
			i++;
		}
	}

    public final void setShading(int shading)
    {
        for (int i = 0; i < materials.size; i++)
        {
            Material3 m = (Material3)materials.get(i);
            m.flags = shading;
        }
    }

    public final void setCulling(boolean culling)
    {
        for (int i = 0; i < materials.size; i++)
        {
            Material3 m = (Material3)materials.get(i);
            m.twoSided = culling;
        }
    }

	public final void setZOffset(float f1)
	{
		int n = objects.size;
		int i = 0;
		while (i < n)
		{
			Obj3D m = (Obj3D)objects.get(i);
			m.scale = f1;
			i++;
		}
	}

	public final void setFogEnabled(boolean enabled)
	{
		int n = objects.size;
		int i = 0;
		while (i < n)
		{
			Obj3D m = (Obj3D)objects.get(i);
			m.fogEnabled = enabled;
			i++;
		}
	}

	public final void setBlendMode(Check m)
	{
		int n = objects.size;
		int i = 0;
		while (i < n)
		{
			Obj3D m2 = (Obj3D)objects.get(i);
			m2.material = m;
			i++;
		}
	}

	/**
	 * A copy made with copy(false) holds this same materials block and LOD array, so releasing
	 * either group releases them for both. Fields are nulled, so a second call skips those steps.
	 */
	public final void release()
	{
        super.release();
		if (objects != null)
		{
			int n = objects.size;
			int i = 0;
			while (i < n)
			{
				Obj3D obj = (Obj3D)objects.get(i);
				obj.dispose();
				i++;
			}
			objects.release();
			objects = null;
		}
		if (materials != null)
		{
			int n = materials.size;
			int i = 0;
			while (i < n)
			{
				Material3 mtl = (Material3)materials.get(i);
				mtl.releaseName();
				i++;
			}
			materials.release();
			materials = null;
		}
		if (lodObjects != null)
		{
			int n = lodObjects.length;
			int i = 0;
			while (i < n)
			{
				ObjectBlock objects = lodObjects[i];
				int count = objects.size;
				int j = 0;
				while (j < count)
				{
					Obj3D obj = (Obj3D)objects.get(j);
					obj.dispose();
					j++;
				}
				objects.release();
				lodObjects[i] = null;
				i++;
			}
			lodObjects = null;
		}
		if (controller != null)
		{
			controller.advance();
			controller = null;
		}
    }

    /**
     * Advances the animated textures of the materials. lastFrame makes a texture that several
     * groups share advance only once per frame.
     */
    public final void animate(float delta, int frame)
    {
        for (int i = 0; i < materials.size; i++)
        {
            Material2 tex = ((Material3)materials.get(i)).frame;
            if (tex != null && tex.animated && tex.lastFrame != frame)
            {
                tex.update(delta);
                tex.lastFrame = frame;
            }
        }
    }

    public final void setLit(boolean ambient)
    {
        int len = objects.size;
        int i = 0;
        while (i < len)
        {
            Obj3D obj = (Obj3D)objects.get(i);
            obj.buildDataObjects(ambient);
            i++;
        }
        if (lodObjects != null)
        {
            i = 0;
            while (i < lodLevels)
            {
                ObjectBlock objects = lodObjects[i];
                int count = objects.size;
                int j = 0;
                while (j < count)
                {
                    Obj3D obj = (Obj3D)objects.get(j);
                    obj.buildDataObjects(ambient);
                j++;
                }
            i++;
			}
		}
	}
}
