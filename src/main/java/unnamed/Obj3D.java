/*
 * Holds one mesh built from 16.16 fixed-point vertex positions, short texture coordinates and
 * triangle index triples. From these it derives bounds, per-face normals, per-vertex normals
 * packed into bytes, and render data. Callers add vertices and triangles, then call build or
 * buildMesh, then buildDataObjects. With true, buildDataObjects fills an M3G VertexBuffer and
 * TriangleStripArray; otherwise it fills lists of ScreenVertex and Face objects. copy() makes an
 * instance holding the same array and buffer references with the original in source, and the
 * normal, buffer and strip builders then take the source's results instead of computing their own.
 */
package unnamed;

import javax.microedition.m3g.TriangleStripArray;
import javax.microedition.m3g.VertexArray;
import javax.microedition.m3g.VertexBuffer;

public final class Obj3D {

    public Matrix4 transform = new Matrix4();

    public Group3D node;

    public VertexBuffer vertexBuffer = null;

    public TriangleStripArray stripArray = null;

    public boolean visible = true;

    public float radius = 0.0f;

    public Vec3 center = new Vec3();

    public Vec3 extent = new Vec3();

    public boolean fogEnabled = true;

    public float scale;

    public int texMode = 2;

    public int cachedVersion = -1;

    public int cachedIndex = -1;

    /**
     * Set once buildMesh finishes; while set, buildMesh does nothing, and only transform with
     * resetBounds true clears it.
     */
    private boolean bounded = false;

    public boolean smooth = false;

    public int vertexCount;

    public int count;

    public Object userData;

    public int fogColor = -1;

    public int layer;

    public int groupIndex;

    public PooledCharBuffer name = PooledCharBuffer.obtain();

    public Material3 bounds;

    // vertex positions as 16.16 fixed-point x, y, z triples
    public IntDataArray vertices;

    public Check material;

    public ShortDataArray texCoords;

    // per-vertex normals packed into signed bytes
    public ByteBlock normalBytes;

    // vertex indices, three per triangle
    public IntDataArray triangles;

    // per-triangle normals as 16.16 fixed-point triples
    public IntDataArray normals;

    public ObjectBlock vertexObjects;

    public ObjectBlock triangleObjects;

    /**
     * Set by copy() to the instance it was copied from; buildNormals, buildPackedNormals,
     * buildVertexBuffer and buildStrips reuse that instance's results when they exist.
     */
    public Obj3D source;

    /**
     * Shared by all instances; buildPackedNormals allocates it to hold per-vertex normal sums and
     * frees it when done.
     */
    private static IntBlock scratch = new IntBlock(2);

    /**
     * Holds one chunk of 128 vertices at three shorts each for buildVertexBuffer.
     */
    private static short[] shortScratch = new short[384];

    /**
     * Reused by buildStrips for meshes of exactly two triangles, together with smallStripLengths,
     * which the static block sets to two strips of three indices.
     */
    private static int[] smallIndices = new int[6];

    private static int[] smallStripLengths = new int[2];


    static {
        smallStripLengths[1] = 3;
        smallStripLengths[0] = 3;
    }

    public Obj3D() {
        this(false);
    }

    /**
     * A shallow instance allocates no arrays because copy() assigns the original's references
     * right after.
     */
    private Obj3D(boolean shallow) {
        if (!shallow) {
            this.vertices = new IntDataArray(32, 50);
            this.texCoords = new ShortDataArray(32, 50);
            this.triangles = new IntDataArray(16, 50);
        }
    }

    /**
     * Only references are copied for the arrays, vertex buffer, strip array, material and bounds,
     * so a change made through either instance, such as transform on the shared vertices, is seen
     * by both. vertexObjects, triangleObjects, node and userData are not carried over.
     */
    public final Obj3D copy() {
        Obj3D result = new Obj3D(true);
        result.name.setBuffer(this.name);
        result.radius = this.radius;
        result.center.copy((Vec3) this.center);
        result.extent.copy((Vec3) this.extent);
        result.material = this.material;
        result.scale = this.scale;
        result.cachedVersion = this.cachedVersion;
        result.cachedIndex = this.cachedIndex;
        result.bounded = this.bounded;
        result.visible = this.visible;
        result.fogEnabled = this.fogEnabled;
        result.smooth = this.smooth;
        result.transform.setMatrix(this.transform);
        result.vertexCount = this.vertexCount;
        result.bounds = this.bounds;
        result.vertices = this.vertices;
        result.texCoords = this.texCoords;
        result.normalBytes = this.normalBytes;
        result.triangles = this.triangles;
        result.normals = this.normals;
        result.vertexBuffer = this.vertexBuffer;
        result.stripArray = this.stripArray;
        result.groupIndex = this.groupIndex;
        result.source = this;
        return result;
    }

    public final void addVertex(float x, float y, float z) {
        this.addVertexWithUv(x, y, z, (short)0, (short)0);
    }

    /**
     * Each coordinate is scaled by 65536 and truncated toward zero, so 1.5 is stored as 98304. The
     * vertex's index for addTriangle is its place in the order of these calls, starting at 0.
     */
    public final void addVertexWithUv(float x, float y, float z, short u, short v) {
        this.vertices.add((int)(x * 65536.0F));
        this.vertices.add((int)(y * 65536.0F));
        this.vertices.add((int)(z * 65536.0F));
        this.texCoords.add(u);
        this.texCoords.add(v);
    }

    /**
     * The winding order of the three indices sets the direction of the face normal computed later.
     */
    public final void addTriangle(int i0, int i1, int i2) {
        this.triangles.add(i0);
        this.triangles.add(i1);
        this.triangles.add(i2);
    }

    public final void build() {
        this.buildMesh(true);
    }

    /**
     * Runs once. Later calls return until transform(..., true) clears bounded. Normals are only
     * packed when bounds.flags exceeds 2.
     */
    public final void buildMesh(boolean updateBounds) {
        if (bounded) {
            return;
        }
        if (bounds == null) {
            bounds = new Material3();
        }
        // Uses the same test as buildVertexBuffer, which attaches normalBytes to the vertex buffer
        // only in this case.
        boolean useNormals = bounds.flags > 2;
        if (useNormals) {
            this.buildPackedNormals();
        }
        if (updateBounds) {
            Vec3 min = new Vec3();
            Vec3 max = new Vec3();
            // computeBounds converts the fixed-point values to floats, so vertices spanning -1 to 1
            // on x give extent.x 2 and center.x 0.
            // Radius is half the largest extent.
            this.computeBounds(min, max);
            // Example: extents of 2, 4 and 1 give radius 2.
            radius = Math.max(Math.max(max.x - min.x, max.y - min.y), max.z - min.z) * 0.5F;
            extent.set(max.x - min.x, max.y - min.y, max.z - min.z);
            center.set((max.x + min.x) * 0.5F, (max.y + min.y) * 0.5F, (max.z + min.z) * 0.5F);
        }
        this.vertices.trimToSize();
        this.texCoords.trimToSize();
        this.triangles.trimToSize();
        if (normalBytes != null) {
            normalBytes.trim();
        }
        if (normals != null) {
            normals.trimToSize();
        }
        System.gc();
        bounded = true;
    }

    /**
     * Produces one unit normal per triangle as a 16.16 triple, in triangle order. values and
     * offset are read only after all the zero adds, so they refer to the array at its final
     * length.
     */
    public final void buildNormals() {
        if (this.source != null && this.source.normals != null) {
            this.normals = this.source.normals;
            return;
        }
        this.normals = new IntDataArray(16, 50);
        Vec3 faceNormal = new Vec3();
        int faceTotal = this.triangles.length / 3;
        for (int i = 0; i < faceTotal; i++) {
            this.normals.add(0);
            this.normals.add(0);
            this.normals.add(0);
        }
        int[] values = this.normals.values;
        int offset = this.normals.offset;
        int index = 0;
        // computeFaceNormal takes the position of the triangle's first index in triangles, so
        // index steps by 3 rather than by 1.
        for (int i = 0; i < faceTotal; i++) {
            this.computeFaceNormal(index, faceNormal);
            values[offset++] = (int)(faceNormal.x * 65536.0F);
            values[offset++] = (int)(faceNormal.y * 65536.0F);
            values[offset++] = (int)(faceNormal.z * 65536.0F);
            index += 3;
        }
    }

    /**
     * Each vertex normal is the sum of the face normals of every triangle that uses the vertex,
     * scaled to signed bytes, three per vertex. Face normals are only computed when normals is
     * null, so after transform the existing face normals are reused.
     */
    public final void buildPackedNormals() {
        if (this.source != null && this.source.normalBytes != null) {
            this.normalBytes = this.source.normalBytes;
            return;
        }
        if (this.normals == null) {
            this.buildNormals();
        }
        // count is the number of ints in vertices, three per vertex, so normalBytes gets one byte
        // per coordinate.
        int count = this.vertices.length;
        this.normalBytes = new ByteBlock(count, 50);
        for (int i = 0; i < count; i++) {
            this.normalBytes.write((byte) 0);
        }
        // sum the face normals of all triangles touching each vertex
        scratch.allocate(this.vertices.length);
        int[] sums = (int[]) scratch.elements;
        int base = scratch.offset;
        FastMath.fillInts(sums, base, scratch.capacity, 0);
        int[] triValues = this.triangles.values;
        int[] normalValues = this.normals.values;
        int faceTotal = this.triangles.length / 3;
        int ti = this.triangles.offset;
        int ni = this.normals.offset;
        for (int face = 0; face < faceTotal; face++) {
            int nx = normalValues[ni++];
            int ny = normalValues[ni++];
            int nz = normalValues[ni++];
            int v0 = base + triValues[ti++] * 3;
            sums[v0++] += nx;
            sums[v0++] += ny;
            sums[v0] += nz;
            int v1 = base + triValues[ti++] * 3;
            sums[v1++] += nx;
            sums[v1++] += ny;
            sums[v1] += nz;
            int v2 = base + triValues[ti++] * 3;
            sums[v2++] += nx;
            sums[v2++] += ny;
            sums[v2] += nz;
        }
        int vertexTotal = count / 3;
        int si = base;
        byte[] data = this.normalBytes.data;
        int out = this.normalBytes.offset;
        for (int i = 0; i < vertexTotal; i++) {
            // Shifting by 5 shrinks each sum before squaring: a unit component of 65536 becomes
            // 2048, whose square is about 4.2 million, leaving room in int range for several
            // summed faces.
            int x = sums[si++] >> 5;
            int y = sums[si++] >> 5;
            int z = sums[si++] >> 5;
            int length = FastMath.isqrt(x * x + y * y + z * z);
            // Each component is scaled so the vector's length becomes 127; a sum pointing along x
            // gives bytes 127, 0, 0. A vertex used by no triangle, or whose face normals cancel,
            // has length 0 and keeps three zero bytes.
            if (length != 0) {
                data[out + 0] = (byte)(x * 127 / length);
                data[out + 1] = (byte)(y * 127 / length);
                data[out + 2] = (byte)(z * 127 / length);
            }
            out += 3;
        }
        scratch.free();
    }

    /**
     * Writes the 16.16 values into min and max as floats. With no vertices it returns and leaves
     * them untouched.
     */
    public final void computeBounds(Vec3 min, Vec3 max) {
        int vertexTotal;
        if ((vertexTotal = this.vertices.length / 3) == 0) {
            return;
        }
        // Starting from the extreme int values lets the first vertex set both min and max on every
        // axis.
        int minX = Integer.MAX_VALUE;
        int minY = Integer.MAX_VALUE;
        int minZ = Integer.MAX_VALUE;
        int maxX = Integer.MIN_VALUE;
        int maxY = Integer.MIN_VALUE;
        int maxZ = Integer.MIN_VALUE;
        int[] values = this.vertices.values;
        int vi = this.vertices.offset;
        for (int i = 0; i < vertexTotal; i++) {
            int vertexX = values[vi++];
            int vertexY = values[vi++];
            int vertexZ = values[vi++];
            if (vertexX < minX) minX = vertexX;
            if (vertexY < minY) minY = vertexY;
            if (vertexZ < minZ) minZ = vertexZ;
            if (vertexX > maxX) maxX = vertexX;
            if (vertexY > maxY) maxY = vertexY;
            if (vertexZ > maxZ) maxZ = vertexZ;
        }
        min.setFixed(minX, minY, minZ);
        max.setFixed(maxX, maxY, maxZ);
    }

    /**
     * Applies the upper 3x4 part of mat to every vertex in place. Positions are cut to 11
     * fractional bits by the shift of 5 and the matrix terms are scaled by 2048, also 11 bits.
     * Each product then has 22 fractional bits, and the shift of 6 brings it back to 16.16 before
     * the 16.16 translation is added. Example: m00 1 and x 1.0 give 2048 times 2048, which is
     * 4194304, and shifted by 6 that is 65536.
     */
    public final void transform(Matrix4 mat, boolean resetBounds) {
        float m00 = mat.m00;
        int sxx = (int)(m00 * 2048.0f);
        float m01 = mat.m01;
        int sxy = (int)(m01 * 2048.0f);
        float m02 = mat.m02;
        int sxz = (int)(m02 * 2048.0f);
        float tx = mat.m03;
        int txs = (int)(tx * 65536.0f);
        float m10 = mat.m10;
        int syx = (int)(m10 * 2048.0f);
        float m11 = mat.m11;
        int syy = (int)(m11 * 2048.0f);
        float m12 = mat.m12;
        int syz = (int)(m12 * 2048.0f);
        float ty = mat.m13;
        int tys = (int)(ty * 65536.0f);
        float m20 = mat.m20;
        int szx = (int)(m20 * 2048.0f);
        float m21 = mat.m21;
        int szy = (int)(m21 * 2048.0f);
        float m22 = mat.m22;
        int szz = (int)(m22 * 2048.0f);
        float tz = mat.m23;
        int tzs = (int)(tz * 65536.0f);
        int count = this.vertices.length / 3;
        int[] arr = this.vertices.values;
        int base = this.vertices.offset;
        for (int i = 0; i < count; i++) {
            int off = base + 0;
            int vx = arr[off + 0] >> 5;
            int vy = arr[off + 1] >> 5;
            int vz = arr[off + 2] >> 5;
            arr[off + 0] = ((sxx * vx + sxy * vy + sxz * vz) >> 6) + txs;
            arr[off + 1] = ((syx * vx + syy * vy + syz * vz) >> 6) + tys;
            arr[off + 2] = ((szx * vx + szy * vy + szz * vz) >> 6) + tzs;
            base += 3;
        }
        // Clearing bounded lets the next buildMesh recompute the bounds from the moved vertices.
        if (resetBounds) {
            this.bounded = false;
        }
    }

    /**
     * faceIndex is the position of the triangle's first index in triangles, not a triangle number.
     * The edges from vertex 0 to 1 and from 1 to 2 are shifted down to 8 fractional bits, so their
     * cross product has 16 fractional bits and multiplying by 1/65536 turns it into a float. A
     * degenerate triangle has length 0, and out is set to the zero vector.
     */
    public final void computeFaceNormal(int faceIndex, Vec3 out) {
        int[] vertArr = this.vertices.values;
        int[] triArr = this.triangles.values;
        int fi = this.triangles.offset + faceIndex;
        int i0 = triArr[fi++];
        int i1 = triArr[fi++];
        int i2 = triArr[fi];
        int off0 = this.vertices.offset + i0 * 3;
        int ix0 = vertArr[off0++];
        int iy0 = vertArr[off0++];
        int iz0 = vertArr[off0];
        int off1 = this.vertices.offset + i1 * 3;
        int ix1 = vertArr[off1++];
        int iy1 = vertArr[off1++];
        int iz1 = vertArr[off1];
        int off2 = this.vertices.offset + i2 * 3;
        int ix2 = vertArr[off2++];
        int iy2 = vertArr[off2++];
        int iz2 = vertArr[off2];
        int ux = (ix1 - ix0) >> 8;
        int uy = (iy1 - iy0) >> 8;
        int uz = (iz1 - iz0) >> 8;
        int vxx = (ix2 - ix1) >> 8;
        int vyy = (iy2 - iy1) >> 8;
        int vzz = (iz2 - iz1) >> 8;
        int nx = uy * vzz - uz * vyy;
        int ny = uz * vxx - ux * vzz;
        int nz = ux * vyy - uy * vxx;
        float fx = nx * 1.5258789E-5f;
        float fy = ny * 1.5258789E-5f;
        float fz = nz * 1.5258789E-5f;
        float len = (float)Math.sqrt(fx * fx + fy * fy + fz * fz);
        if (len > 0.0f) {
            float inv = 1.0f / len;
            fx *= inv;
            fy *= inv;
            fz *= inv;
        }
        out.set(fx, fy, fz);
    }

    /**
     * A String argument is compared against the mesh name, so a search by name string can match
     * this mesh; any other object matches only by identity.
     */
    public final boolean equals(Object obj) {
        if (obj instanceof String) {
            return this.name.compareTo((String) obj) == 0;
        }
        return this == obj;
    }

    /**
     * Copies made by copy() hold the same block references as their source. vertexBuffer and
     * stripArray are only dropped, not released.
     */
    public final void dispose() {
        if (vertices != null) {
            vertices.release();
            vertices = null;
        }
        if (texCoords != null) {
            texCoords.release();
            texCoords = null;
        }
        if (normalBytes != null) {
            normalBytes.release();
            normalBytes = null;
        }
        if (triangles != null) {
            triangles.release();
            triangles = null;
        }
        if (normals != null) {
            normals.release();
            normals = null;
        }
        if (vertexObjects != null) {
            vertexObjects.release();
            vertexObjects = null;
        }
        if (triangleObjects != null) {
            triangleObjects.release();
            triangleObjects = null;
        }
        if (vertexBuffer != null) {
            vertexBuffer = null;
        }
        if (stripArray != null) {
            stripArray = null;
        }
        if (name != null) {
            name.free();
            name = null;
        }
        node = null;
    }

    /**
     * With includeRender true, it builds the M3G vertex buffer and strips, each at most once per
     * instance. Otherwise it builds the ScreenVertex and Face lists once, guarded by vertexObjects
     * being null.
     */
    public final void buildDataObjects(boolean includeRender) {
        if (includeRender) {
            this.buildVertexBuffer();
            this.buildStrips();
            return;
        }
        if (this.vertexObjects == null) {
            if (this.normals == null) {
                this.buildNormals();
            }
            int nVerts = this.vertices.length / 3;
            this.vertexObjects = new ObjectBlock(nVerts, 50, "Obj3D.vertices");
            int[] vArr = this.vertices.values;
            int vi = this.vertices.offset;
            short[] uArr = this.texCoords.values;
            int ui = this.texCoords.offset;
            // normalBytes exists only once buildPackedNormals has run, as buildMesh does when
            // bounds.flags is above 2; without it the vertices' normal fields are left unset.
            byte[] nArr = this.normalBytes != null ? this.normalBytes.data : null;
            int ni = this.normalBytes != null ? this.normalBytes.offset : 0;
            for (int v = 0; v < nVerts; v++) {
                ScreenVertex sv = new ScreenVertex();
                sv.x = vArr[vi++];
                sv.y = vArr[vi++];
                sv.z = vArr[vi++];
                // Texture coordinates are shifted up by 8 bits and packed normals by 9, so a byte
                // of 127 becomes 65024, close to 1.0 in 16.16.
                sv.u = uArr[ui++] << 8;
                sv.v = uArr[ui++] << 8;
                if (nArr != null) {
                    sv.nx = nArr[ni++] << 9;
                    sv.ny = nArr[ni++] << 9;
                    sv.nz = nArr[ni++] << 9;
                }
                this.vertexObjects.add(sv);
            }
            int nTris = this.triangles.length / 3;
            this.triangleObjects = new ObjectBlock(nTris, 50, "Obj3D.triangles");
            int[] tArr = this.triangles.values;
            int[] tnArr = this.normals.values;
            int ti = this.triangles.offset;
            int tni = this.normals.offset;
            for (int t = 0; t < nTris; t++) {
                Face face = new Face();
                // The three vertex indices go into tag, startIndex and depth, truncated to short,
                // so indices above 32767 do not survive. The three 16.16 face normal components go
                // into timeStart, timeEnd and timeKey.
                face.tag = (short) tArr[ti++];
                face.startIndex = (short) tArr[ti++];
                face.depth = (short) tArr[ti++];
                face.timeStart = tnArr[tni++];
                face.timeEnd = tnArr[tni++];
                face.timeKey = tnArr[tni++];
                this.triangleObjects.add(face);
            }
        }
    }

    /**
     * Precondition: bounds is non-null, as buildMesh ensures, since bounds.flags is read without a
     * check.
     */
    private void buildVertexBuffer() {
        if (this.vertexBuffer != null) {
            return;
        }
        if (this.source != null && this.source.vertexBuffer != null) {
            this.vertexBuffer = this.source.vertexBuffer;
            return;
        }
        this.vertexBuffer = new VertexBuffer();
        boolean useNormals = this.bounds.flags > 2;
        int vertCount = this.vertices.length / 3;
        // The last VertexArray argument is the number of bytes per component: 2 for these shorts
        // and 1 for the byte normals below.
        VertexArray positions = new VertexArray(vertCount, 3, 2);
        int[] verts = this.vertices.values;
        // Vertices are converted in chunks of 128 because shortScratch holds exactly 128 vertices;
        // 300 vertices make two full chunks and a remainder of 44.
        int chunkCount = vertCount / 128;
        int remainder = vertCount - chunkCount * 128;
        int target = 0;
        int vi = this.vertices.offset;
        // positions are converted to 16-bit values in chunks of 128 vertices
        for (int chunk = 0; chunk < chunkCount; chunk++) {
            int si = 0;
            for (int k = 0; k < 128; k++) {
                // Shifting 16.16 right by 12 leaves 4 fractional bits, and the position scale of
                // 0.0625 restores the units: 1.5 is 98304, becomes 24, and 24 times 0.0625 is 1.5.
                // Coordinates must stay within about plus or minus 2047 to fit a short.
                shortScratch[si++] = (short)(verts[vi++] >> 12);
                shortScratch[si++] = (short)(verts[vi++] >> 12);
                shortScratch[si++] = (short)(verts[vi++] >> 12);
            }
            positions.set(target, 128, shortScratch);
            target += 128;
        }
        int si = 0;
        if (remainder != 0) {
            for (int k = 0; k < remainder; k++) {
                shortScratch[si++] = (short)(verts[vi++] >> 12);
                shortScratch[si++] = (short)(verts[vi++] >> 12);
                shortScratch[si++] = (short)(verts[vi++] >> 12);
            }
            positions.set(target, remainder, shortScratch);
        }
        this.vertexBuffer.setPositions(positions, 0.0625f, null);
        VertexArray texArray = new VertexArray(vertCount, 2, 2);
        texArray.set(this.texCoords.offset, vertCount, this.texCoords.values);
        // Texture coordinates are scaled by 1/256, and texMode 2 marks the stored coordinates as
        // the ones in use for buildTexCoords.
        this.vertexBuffer.setTexCoords(0, texArray, 0.00390625f, null);
        this.texMode = 2;
        if (useNormals) {
            VertexArray normalArray = new VertexArray(vertCount, 3, 1);
            normalArray.set(this.normalBytes.offset, vertCount, this.normalBytes.data);
            this.vertexBuffer.setNormals(normalArray);
        }
    }

    /**
     * Rebuilds the packed normals, or takes the source's, and copies them into the existing
     * ScreenVertex list with the same shift of 9 as buildDataObjects; vertexObjects must already
     * exist.
     */
    public final void applyNormals() {
        ScreenVertex vertex;
        buildPackedNormals();
        int verts = this.vertices.length / 3;
        byte[] data = this.normalBytes.data;
        int offset = this.normalBytes.offset;
        for (int i = 0; i < verts; i++) {
            vertex = (ScreenVertex) this.vertexObjects.get(i);
            vertex.nx = data[offset++] << 9;
            vertex.ny = data[offset++] << 9;
            vertex.nz = data[offset++] << 9;
        }
    }

    /**
     * Pushes the current normalBytes into the existing vertex buffer; both must already be built.
     */
    public final void updateNormalBuffer() {
        int verts = this.vertices.length / 3;
        VertexArray normalArray = new VertexArray(verts, 3, 1);
        normalArray.set(this.normalBytes.offset, verts, this.normalBytes.data);
        this.vertexBuffer.setNormals(normalArray);
    }

    /**
     * The index list is the triangle list copied unchanged. A mesh of exactly two triangles fills
     * the shared static arrays instead of allocating new ones, so every such mesh passes the same
     * arrays to the strip array constructor.
     */
    private void buildStrips() {
        if (this.stripArray != null) {
            return;
        }
        if (this.source != null && this.source.stripArray != null) {
            this.stripArray = this.source.stripArray;
            return;
        }
        int faceTotal = this.triangles.length / 3;
        int[] indices;
        int[] stripLengths;
        if (faceTotal == 2) {
            indices = smallIndices;
            stripLengths = smallStripLengths;
        } else {
            indices = new int[this.triangles.length];
            stripLengths = new int[faceTotal];
            // every triangle is its own strip of three indices
            FastMath.fillInts(stripLengths, 0, stripLengths.length, 3);
        }
        System.arraycopy(this.triangles.values, this.triangles.offset, indices, 0, this.triangles.length);
        this.stripArray = new TriangleStripArray(indices, stripLengths);
    }

    /**
     * texMode 2 reloads the stored texture coordinates. Any other value feeds the byte normals in
     * as texture coordinates, which needs normals in the buffer: scaled by 1/256 and offset by
     * 0.5, bytes from -127 to 127 map to about 0.004 to 0.996.
     */
    public final void buildTexCoords() {
        if (this.texMode == 2) {
            int verts = this.vertices.length / 3;
            VertexArray texArray = new VertexArray(verts, 2, 2);
            texArray.set(this.texCoords.offset, verts, this.texCoords.values);
            this.vertexBuffer.setTexCoords(0, texArray, 0.00390625f, null);
            return;
        }
        this.vertexBuffer.setTexCoords(0, this.vertexBuffer.getNormals(), 0.00390625f, new float[]{0.5f, 0.5f, 0.5f});
    }
}
