// Stands in for JSR 184 (javax.microedition.m3g): only the members this project calls; it draws nothing.
package javax.microedition.m3g;

public class Light extends Node {
	public static final int AMBIENT = 128;

	public Light() {
	}

	public void setMode(int mode) {
	}

	public void setColor(int rgb) {
	}
}
