/*
 * Material with opacity, shading, two-sided and mapping flags and up to three image references,
 * built by ThreeDsLoader and copied or released by scene code.
 */
package unnamed;

public final class Material3 extends SceneObject {
    public boolean twoSided;
    public int opacity = 255;
    public boolean selfIllum;
    public boolean faceMap;
    public boolean useShading;
    public int shine = 7;
    public Material2 texture;

    public Material3() {
        flags = 3;
    }

    /**
     * Copies every field, but frame, prevFrame and texture end up as the same objects in both
     * materials.
     */
    public final Material3 copy() {
        Material3 copy;
        (copy = new Material3()).name.setBuffer(name);
        copy.color = color;
        copy.sizeX = sizeX;
        copy.sizeY = sizeY;
        copy.frame = frame;
        copy.prevFrame = prevFrame;
        copy.animating = animating;
        copy.frameIndex = frameIndex;
        copy.fixedX = fixedX;
        copy.fixedY = fixedY;
        copy.flags = flags;
        copy.opacity = opacity;
        copy.selfIllum = selfIllum;
        copy.faceMap = faceMap;
        copy.shine = shine;
        copy.twoSided = twoSided;
        copy.texture = texture;
        copy.useShading = useShading;
        return copy;
    }

    /**
     * Releases the name and each image, then clears the references. Because copies share images,
     * releasing one material also releases them for its copies.
     */
    public final void releaseName() {
        super.releaseName();
        if (frame != null) {
            frame.release();
            frame = null;
        }
        if (prevFrame != null) {
            prevFrame.release();
            prevFrame = null;
        }
        if (texture != null) {
            texture.release();
            texture = null;
        }
    }
}
