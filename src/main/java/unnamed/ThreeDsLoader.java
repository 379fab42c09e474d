/*
 * Reads a 3DS model stream into a Group3D, one chunk at a time. Each chunk starts with a 6-byte
 * little-endian header of id and length. Container chunks return right after their header, so
 * their children are read by the next iterations of one flat loop. Meshes and materials are built
 * in static fields that later chunks modify, so load is not reentrant and needs chunks in file
 * order.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;

public final class ThreeDsLoader {
    /**
     * Parse state shared by all readers, reset to null at the end of load.
     */
    private static int chunkId;
    private static int chunkLength;
    private static boolean endOfFile;
    private static String objectName;
    private static String materialName;
    private static String texturePath;
    private static ImageCache textureLoader;
    private static InputStream input;
    private static Group3D scene;
    private static Obj3D currentMesh;
    private static Material3 currentMaterial;

    /**
     * Returns null when the resource is missing, the header is wrong or reading throws. The stream
     * is always closed, and the static state is cleared in every case.
     */
    public static Group3D load(String path, float scale, ImageCache imageCache, String boundsKey, String boundsKey2, String texturePathOverride) {
        textureLoader = imageCache;
        // Texture names in the file are resolved against this base path.
        texturePath = texturePathOverride != null ? texturePathOverride : StringSplitter.baseName(path);
        InputStream resourceAsStream;
        if ((resourceAsStream = ThreeDsLoader.class.getResourceAsStream(path)) == null) {
            Diagnostics.logError("Error: Can not find resource file: '" + path + "'");
            return null;
        }
        Group3D result = null;
        try {
            result = parse(resourceAsStream, scale, boundsKey, boundsKey2);
        } catch (IOException e) {
            IOException e1 = e;
            e.printStackTrace();
        } finally {
            try {
                resourceAsStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        objectName = null;
        materialName = null;
        texturePath = null;
        textureLoader = null;
        input = null;
        scene = null;
        currentMesh = null;
        currentMaterial = null;
        return result;
    }

    private static Group3D parse(InputStream stream, float scale, String boundsKey, String boundsKey2) throws IOException {
        input = stream;
        scene = new Group3D();
        readChunkHeader();
        if (chunkId != 0x4d4d) {
            Diagnostics.logError("Error: This is no valid 3ds file.");
            stream.close();
            return null;
        }
        while (!endOfFile) {
            readChunk();
        }
        ObjectBlock materials;
        // Materials are started last to first, after every chunk is read.
        for (int i = (materials = scene.materials).size - 1; i >= 0; i--) {
            ((Material3) materials.get(i)).beginTransition();
        }
        // Scales the finished group using the two bounds keys passed to load.
        scene.fitToBounds(scale, boundsKey, boundsKey2);
        return scene;
    }

    /**
     * Reads bytes up to the terminating zero or end of stream. With lowerCase set, A–Z become a–z
     * by adding 32.
     */
    private static String readString(boolean lowerCase) throws IOException {
        PooledCharBuffer buf = PooledCharBuffer.obtain();
        int ch;
        // The string ends at its zero byte or at the end of the stream.
        while ((ch = input.read()) > 0) {
            if (lowerCase && ch <= 'Z' && ch >= 'A') ch += 32;
            buf.append((char)ch);
        }
        String s = buf.toString();
        buf.free();
        return s;
    }

    /**
     * Little-endian 16-bit value. At end of stream the result is negative, which readChunkHeader
     * relies on.
     */
    private static int readUnsignedShort() throws IOException {
        return input.read() | input.read() << 8;
    }

    /**
     * Little-endian 32-bit value, assembled low byte first.
     */
    private static int readInt() throws IOException {
        return input.read() | input.read() << 8 | input.read() << 16 | input.read() << 24;
    }

    private static float readFloat() throws IOException {
        return Float.intBitsToFloat(readInt());
    }

    /**
     * Reads a colour subchunk as 0xRRGGBB. Type 16 holds three floats, rounded so 0.5 becomes 128;
     * type 17 holds three bytes. The readInt skips the subchunk length.
     */
    private static int readColor() throws IOException {
        int type = readUnsignedShort();
        readInt();
        switch (type) {
            case 16:
                return (int)(readFloat() * 255.0F + 0.5F) << 16
                     | (int)(readFloat() * 255.0F + 0.5F) << 8
                     | (int)(readFloat() * 255.0F + 0.5F) << 0;

            case 17:
                return input.read() << 16
                     | input.read() << 8
                     | input.read() << 0;
        }
        throw new IOException("COLOR_F/COLOR_24 expected");
    }

    /**
     * Reads a percentage subchunk scaled to 0–255. An integer 50 gives 127, and a float 0.5 gives
     * 127 after truncation.
     */
    private static int readPercentage() throws IOException {
        int type = readUnsignedShort();
        readInt();
        switch (type) {
            case 48:
                return readUnsignedShort() * 255 / 100;
            case 49:
                return (int)(255.0F * readFloat());
        }
        throw new IOException("INT_PERCENTAGE/FLOAT_PERCENTAGE expected");
    }

    /**
     * Skips a subchunk header and returns its string in lower case.
     */
    private static String readName() throws IOException {
        readUnsignedShort();
        readInt();
        return readString(true);
    }

    /**
     * Marks end of file when the id read hits end of stream.
     */
    private static void readChunkHeader() throws IOException {
        chunkId = readUnsignedShort();
        chunkLength = readInt();
        endOfFile = chunkId < 0;
    }

    /**
     * Skips the body after the 6-byte header, stopping early at end of stream. A length under 6
     * skips nothing.
     */
    private static void skipChunk() throws IOException {
        int remaining = chunkLength - 6;
        for (int i = 0; i < remaining && !endOfFile; i++) {
            endOfFile = input.read() < 0;
        }
    }

    private static void readChunk() throws IOException {
        readChunkHeader();
        switch (chunkId) {
            // Container chunk; its children follow as separate chunks.
            case 0x3d3d:
                return;
            // Remembers the name used by the next mesh chunk.
            case 0x4000:
                objectName = readString(false);
                return;
            // Starts a mesh under the last name read. The vertex, face and texture coordinate
            // chunks that follow fill this mesh.
            case 0x4100:
                currentMesh = new Obj3D();
                scene.addObject(objectName, currentMesh);
                return;
            case 0x4110:
                readVertices();
                return;
            case 0x4120:
                readFaces();
                return;
            // Reads a material name and its face indices, discards the indices and stores the
            // named material in the mesh's bounds field.
            case 0x4130: {
                String name = readString(false);
                int count = readUnsignedShort();
                for (int i = 0; i < count; i++) readUnsignedShort();
                currentMesh.bounds = scene.getMaterial(name);
                return;
            }
            case 0x4140:
                readTexCoords();
                return;
            // Registers the material created by the preceding 0xafff chunk under this name, so
            // 0xafff must come first.
            case 0xa000:
                materialName = readString(false);
                scene.addMaterial(materialName, currentMaterial);
                return;
            case 0xa010:
                skipChunk();
                return;
            case 0xa020:
                currentMaterial.color = readColor();
                return;
            case 0xa030:
                skipChunk();
                return;
            case 0xa040:
                return;
            // Opacity and the following 0xa050 value are percentages scaled to 0–255.
            case 0xa041: {
                float value = readPercentage();
                currentMaterial.opacity = (int)value;
                return;
            }
            case 0xa050: {
                float value = readPercentage();
                currentMaterial.sizeY = (int)value;
                return;
            }
            // Stores a colour in sizeX.
            case 0xa080:
                currentMaterial.sizeX = readColor();
                return;
            case 0xa081:
                currentMaterial.twoSided = true;
                return;
            case 0xa085:
                currentMaterial.faceMap = true;
                return;
            // Mode 1 turns on self-illumination; other modes are ignored.
            case 0xa100: {
                int mode;
                switch (mode = readUnsignedShort()) {
                    case 1:
                        currentMaterial.selfIllum = true;
                        break;
                    default:
                        break;
                }
                return;
            }
            // Texture map chunk. It skips the percentage, joins the lower-cased name to the base
            // path and loads it through the image cache, or creates a Material2 when no cache was
            // given. Both frame images must match in size, and the check runs whichever of the two
            // arrives second.
            case 0xa200: {
                String name;
                readPercentage();
                PooledCharBuffer buf;
                name = toStringFrom(buf = PooledCharBuffer.obtainFrom(readName()));
                buf.free();
                currentMaterial.frame = textureLoader != null
                    ? textureLoader.loadImage(name, true)
                    : new Material2(name.toString(), true);
                if (currentMaterial.prevFrame != null && (currentMaterial.frame.textureWidth != currentMaterial.prevFrame.textureWidth || currentMaterial.frame.textureHeight != currentMaterial.prevFrame.textureHeight)) {
                    Diagnostics.logError("Error: alpha channel texture does not have the same size of texture.");
                }
                return;
            }
            case 0xa210: {
                String name;
                readPercentage();
                PooledCharBuffer buf;
                name = toStringFrom(buf = PooledCharBuffer.obtainFrom(readName()));
                buf.free();
                currentMaterial.prevFrame = textureLoader != null
                    ? textureLoader.loadImage(name, true)
                    : new Material2(name.toString(), true);
                if (currentMaterial.frame != null && (currentMaterial.frame.textureWidth != currentMaterial.prevFrame.textureWidth || currentMaterial.frame.textureHeight != currentMaterial.prevFrame.textureHeight)) {
                    Diagnostics.logError("Error: alpha channel texture does not have the same size of texture.");
                }
                return;
            }
            case 0xa220: {
                String name;
                readPercentage();
                PooledCharBuffer buf;
                name = toStringFrom(buf = PooledCharBuffer.obtainFrom(readName()));
                buf.free();
                currentMaterial.texture = textureLoader != null
                    ? textureLoader.loadImage(name, true)
                    : new Material2(name.toString(), true);
                return;
            }
            // Starts a new material that the following property chunks fill.
            case 0xafff:
                currentMaterial = new Material3();
                return;
            // Unknown chunks are skipped by their length, along with any children they hold.
            default:
                skipChunk();
                return;
        }
    }

    /**
     * Joins the base path and name, frees both pooled buffers and returns null when the join gives
     * null.
     */
    private static String toStringFrom(PooledCharBuffer path) {
        PooledCharBuffer base;
        PooledCharBuffer joined;
        String s = (joined = StringSplitter.joinPath(base = PooledCharBuffer.obtainFrom(texturePath), path)) != null
            ? joined.toString() : null;
        base.free();
        if (joined != null) joined.free();
        return s;
    }

    /**
     * Converts each vertex from (x, y, z) to (-x, z, -y), so the file's z becomes up. (1, 2, 3)
     * becomes (-1, 3, -2).
     */
    private static void readVertices() throws IOException {
        int count = readUnsignedShort();
        for (int i = 0; i < count; i++) {
            float x = readFloat();
            float y = readFloat();
            float z = readFloat();
            currentMesh.addVertex(-x, z, -y);
        }
    }

    private static void readFaces() throws IOException {
        int count = readUnsignedShort();
        for (int i = 0; i < count; i++) {
            int v1 = readUnsignedShort(),
                v2 = readUnsignedShort(),
                v3 = readUnsignedShort();
            // Discards the fourth value stored with each triangle.
            readUnsignedShort();
            currentMesh.addTriangle(v1, v2, v3);
        }
    }

    /**
     * Writes straight into the mesh's texCoords block from its offset, two shorts per vertex, so
     * that block must already hold 2*count entries.
     */
    private static void readTexCoords() throws IOException {
        int count = readUnsignedShort();
        ShortDataArray texCoords;
        short[] values = (texCoords = currentMesh.texCoords).values;
        int offset = texCoords.offset;
        for (int i = 0; i < count; i++) {
            float u = readFloat();
            // v is flipped top to bottom. Both coordinates are scaled by 256, so 0.5 becomes 128.
            float v = 1.0F - readFloat();
            int index = offset + (i << 1);
            values[index + 0] = (short)(int)(u * 256);
            values[index + 1] = (short)(int)(v * 256);
        }
    }
}
