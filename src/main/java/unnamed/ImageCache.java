/*
 * Caches Material2 images by path in a KeyValueTable and releases them all on clear; preload only
 * sets KeypadDialog's texture paths.
 */
package unnamed;

import java.util.Enumeration;

public final class ImageCache {

    private KeyValueTable images = new KeyValueTable();

    /**
     * A null path gives null. A cached entry whose image is null is rebuilt; flag only affects
     * newly built entries.
     */
    public final Material2 loadImage(String path, boolean flag) {
        if (path == null) {
            return null;
        } else {
            Material2 image;
            if ((image = (Material2) this.images.get(path)) == null || image.image == null) {
                image = new Material2(path, flag);
                this.images.put(path, image);
            }

            return image;
        }
    }

    /**
     * Gives the name keypad its background, key and button images, all under dir. flags is not
     * used.
     */
    public static void preload(String dir, int flags, String background, String key, String button) {
        KeypadDialog.bkgTexture = dir + background;
        KeypadDialog.keyTexture = dir + key;
        KeypadDialog.buttonTexture = dir + button;
    }

    public final void clear() {
        Enumeration entries;
        Material2 image;
        // release runs after nextElement, once for each cached image, before the table is emptied.
        for (entries = this.images.elements(); entries.hasMoreElements(); image.release()) {
            image = (Material2) entries.nextElement();
        }

        this.images.clear();
    }
}
