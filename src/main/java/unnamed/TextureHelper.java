/*
 * Converts PixelImage pages into M3G Texture2D objects and prepares their alpha beforehand.
 * applyMatrix copies a Matrix4 row by row into an M3G Transform through a shared buffer.
 * createTextures builds a texture for each page of a material that has none, picking the Image2D
 * format from quality, and then frees the page's pixels. blendPages writes alpha only into pages
 * without a texture, so it changes output only when run before createTextures.
 */
package unnamed;

import javax.microedition.lcdui.Image;
import javax.microedition.m3g.Graphics3D;
import javax.microedition.m3g.Image2D;
import javax.microedition.m3g.Texture2D;
import javax.microedition.m3g.Transform;

public final class TextureHelper {
    /**
     * One buffer is reused by every applyMatrix call.
     */
    private static float[] matrixBuffer = new float[16];

    public static void applyMatrix(Transform transform, Matrix4 matrix) {
        matrixBuffer[0] = matrix.m00;
        matrixBuffer[1] = matrix.m01;
        matrixBuffer[2] = matrix.m02;
        matrixBuffer[3] = matrix.m03;

        matrixBuffer[4] = matrix.m10;
        matrixBuffer[5] = matrix.m11;
        matrixBuffer[6] = matrix.m12;
        matrixBuffer[7] = matrix.m13;

        matrixBuffer[8] = matrix.m20;
        matrixBuffer[9] = matrix.m21;
        matrixBuffer[10] = matrix.m22;
        matrixBuffer[11] = matrix.m23;

        matrixBuffer[12] = matrix.m30;
        matrixBuffer[13] = matrix.m31;
        matrixBuffer[14] = matrix.m32;
        matrixBuffer[15] = matrix.m33;

        transform.set(matrixBuffer);
    }

    /**
     * The Graphics3D the textures are made for, set once by SceneRenderer.
     */
    public static Graphics3D graphics3D;

    public static void bindGraphics(Graphics3D graphics) {
        graphics3D = graphics;
    }

    /**
     * The flag selects Image2D.ALPHA (96) or RGBA (100) as the format.
     */
    public static void createTextures(Material2 material, boolean lowQuality) {
        createTextures(material, lowQuality ? 96 : 100);
    }

    public static void createTextures(Material2 material, int quality) {
        if (material == null) {
            return;
        }

        if (material.frameCount == 1) {
            PixelImage page;

            // A single-frame material keeps its page in image, not in frames.
            if ((page = material.image).texture == null) {
                createTexture(page, quality);
            }
        } else {
            // Multi-frame materials convert every page from 0 to frameCount-1 that has no texture
            // yet.
            PixelImage[] pages = material.frames;
            int count = material.frameCount;

            for (int index = 0; index < count; ++index) {
                PixelImage page;
                if ((page = pages[index]).texture == null) {
                    createTexture(page, quality);
                }
            }
        }
    }

    private static byte[] allocBytes(int length) {
        return new byte[length];
    }

    /**
     * quality is passed straight to Image2D as its format.
     */
    private static void createTexture(PixelImage page, int quality) {
        if (page.texture == null) {
            int[] pixels = page.pixels;
            int length = page.size;
            int offset;
            int end = (offset = page.offset) + length;
            Object unused = null;

            Image2D image2d;
            // Opaque pages are drawn into a mutable Image, and pages with alpha are packed by
            // hand.
            if (quality != 96) {
                if (!page.hasAlpha) {
                    Image image;
                    (image = Image.createImage(page.width, page.height)).getGraphics().drawRGB(pixels, offset, page.width, 0, 0, page.width, page.height, false);
                    image2d = new Image2D(quality, image);
                } else {
                    // ARGB pixels repacked as RGBA bytes
                    byte[] rgba = allocBytes(length << 2);
                    // Example: ARGB 0x80FF0000 becomes the bytes FF, 00, 00, 80.
                    int i = 0;

                    for (int j = offset; j < end; ++j) {
                        int argb = pixels[j];
                        rgba[i++] = (byte) (argb >> 16);
                        rgba[i++] = (byte) (argb >> 8);
                        rgba[i++] = (byte) argb;
                        rgba[i++] = (byte) (argb >> 24);
                    }

                    image2d = new Image2D(quality, page.width, page.height, rgba);
                }
            } else {
                // The ALPHA format takes one byte per pixel from the low 8 bits, which is where
                // the third blendPages case stores its value.
                byte[] values = allocBytes(length);
                int i = 0;

                for (int j = offset; j < end; ++j) {
                    values[i++] = (byte) pixels[j];
                }

                image2d = new Image2D(quality, page.width, page.height, values);
            }

            // After conversion the pixels are released. A non-null texture then marks the page as
            // done for both createTextures and blendPages.
            page.texture = new Texture2D(image2d);
            page.free(true);
        }
    }

    /**
     * Both materials present puts the second page's luma into the first page's alpha. Only the
     * first present sets a uniform alpha. Only the second present turns its pixels into a luma
     * alpha map. Two nulls do nothing.
     */
    public static void blendPages(Material2 firstMaterial, Material2 secondMaterial, int opacity) {
        if (firstMaterial != null && secondMaterial != null) {
            PixelImage firstPage;
            if ((firstPage = firstMaterial.image).texture != null) {
                return;
            }

            PixelImage secondPage = secondMaterial.image;
            int size = firstPage.size;
            int firstOffset = firstPage.offset;
            int secondOffset = secondPage.offset;
            int[] firstPixels = firstPage.pixels;
            int[] secondPixels = secondPage.pixels;
            // Example: opacity 55 gives an inverse of 200, so luma 255 becomes 255·200>>8 = 199.
            int inverseOpacity = 255 - opacity;
            int endOffset = firstOffset + size;
            int secondStart = secondOffset;

            for (int idx = firstOffset; idx < endOffset; ++idx) {
                int luma = ColorUtil.luma(secondPixels[secondStart++]) * inverseOpacity >> 8;
                // RGB is kept and only the top byte is replaced. The second page is read for
                // firstPage.size pixels, so it needs at least that many.
                firstPixels[idx] = firstPixels[idx] & 16777215 | luma << 24;
            }

            firstPage.hasAlpha = true;
        } else if (firstMaterial != null && secondMaterial == null) {
            PixelImage page = firstMaterial.image;
            // Opacity 0 leaves the page untouched, and opacity is expected to be 0 to 255 so it
            // fits the top byte.
            if (opacity == 0) {
                return;
            }
            if (page.texture != null) {
                return;
            }

            int size = page.size;
            int offset = page.offset;
            int[] pixels = page.pixels;
            int alpha = opacity << 24;
            int endOffset = offset + size;

            for (int idx = offset; idx < endOffset; ++idx) {
                pixels[idx] = pixels[idx] & 16777215 | alpha;
            }

            page.hasAlpha = true;
        } else if (firstMaterial == null && secondMaterial != null) {
            PixelImage page;
            if ((page = secondMaterial.image).texture != null) {
                return;
            }

            int size = page.size;
            int offset = page.offset;
            int[] pixels = page.pixels;
            int inverseOpacity = 255 - opacity;
            int endOffset = offset + size;

            for (int idx = offset; idx < endOffset; ++idx) {
                // Each pixel becomes the scaled luma alone, which clears colour and alpha and
                // leaves the value in the low byte.
                pixels[idx] = ColorUtil.luma(pixels[idx]) * inverseOpacity >> 8;
            }

            page.hasAlpha = true;
        }
    }
}
