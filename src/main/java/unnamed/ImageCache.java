package unnamed;

import java.util.Enumeration;

/**
 * Caches images by path. An entry whose frame is null is rebuilt, and put replaces the old entry.
 */
public final class ImageCache {

    private KeyValueTable images = new KeyValueTable();

    public final BitmapImage loadImage(String path, boolean flag) {
        if (path == null) {
            return null;
        } else {
            BitmapImage image;
            if ((image = (BitmapImage) this.images.get(path)) == null || image.frame == null) {
                image = new BitmapImage(path, flag);
                this.images.put(path, image);
            }

            return image;
        }
    }

    public final void clear() {
        Enumeration entries;
        BitmapImage image;
        // Disposes every cached image before the entries are dropped.
        for (entries = this.images.elements(); entries.hasMoreElements(); image.dispose()) {
            image = (BitmapImage) entries.nextElement();
        }

        this.images.clear();
    }
}
