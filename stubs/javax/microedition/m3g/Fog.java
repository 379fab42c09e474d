// Stands in for JSR 184 (javax.microedition.m3g): only the members this project calls; it draws nothing.
package javax.microedition.m3g;

public class Fog extends Object3D {
	public static final int LINEAR = 81;

	public Fog() {
	}

	public void setMode(int mode) {
	}

	public void setColor(int rgb) {
	}

	public void setLinear(float near, float far) {
	}
}
