// Stands in for JSR 184 (javax.microedition.m3g): only the members this project calls; it draws nothing.
package javax.microedition.m3g;

public class Texture2D extends Transformable {
	public static final int FUNC_BLEND = 225;
	public static final int FUNC_MODULATE = 227;
	public static final int FUNC_REPLACE = 228;

	public Texture2D(Image2D image) {
	}

	public void setBlending(int func) {
	}
}
