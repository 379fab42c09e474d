// Stands in for JSR 184 (javax.microedition.m3g): only the members this project calls; it draws nothing.
package javax.microedition.m3g;

public class CompositingMode extends Object3D {
	public static final int ALPHA = 64;
	public static final int REPLACE = 68;

	public CompositingMode() {
	}

	public void setBlending(int mode) {
	}

	public void setDepthWriteEnable(boolean enable) {
	}

	public void setDepthOffset(float factor, float units) {
	}

	public void setAlphaThreshold(float threshold) {
	}
}
