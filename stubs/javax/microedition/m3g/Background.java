// Stands in for JSR 184 (javax.microedition.m3g): only the members this project calls; it draws nothing.
package javax.microedition.m3g;

public class Background extends Object3D {
	public Background() {
	}

	public void setColorClearEnable(boolean enable) {
	}
}
