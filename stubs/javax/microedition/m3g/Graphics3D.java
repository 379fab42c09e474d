// Stands in for JSR 184 (javax.microedition.m3g): only the members this project calls; it draws nothing.
package javax.microedition.m3g;

public final class Graphics3D {
	private static Graphics3D instance;

	private Graphics3D() {
	}

	public static Graphics3D getInstance() {
		if (instance == null) {
			instance = new Graphics3D();
		}
		return instance;
	}

	public void bindTarget(Object target) {
	}

	public void releaseTarget() {
	}

	public void setViewport(int x, int y, int width, int height) {
	}

	public void setCamera(Camera camera, Transform transform) {
	}

	public void clear(Background background) {
	}

	/**
	 * Always 0 here; JSR 184 returns each added light's index, counting up from 0.
	 */
	public int addLight(Light light, Transform transform) {
		return 0;
	}

	public void setLight(int index, Light light, Transform transform) {
	}

	public void resetLights() {
	}

	public void render(VertexBuffer vertices, IndexBuffer triangles, Appearance appearance, Transform transform) {
	}
}
