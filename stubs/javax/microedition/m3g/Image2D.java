// Stands in for JSR 184 (javax.microedition.m3g): only the members this project calls; it draws nothing.
package javax.microedition.m3g;

public class Image2D extends Object3D {
	public static final int ALPHA = 96;
	public static final int RGBA = 100;

	public Image2D(int format, Object image) {
	}

	public Image2D(int format, int width, int height, byte[] image) {
	}
}
