// Stands in for JSR 184 (javax.microedition.m3g): only the members this project calls; it draws nothing.
package javax.microedition.m3g;

public class Appearance extends Object3D {
	public Appearance() {
	}

	public void setMaterial(Material material) {
	}

	public void setPolygonMode(PolygonMode polygonMode) {
	}

	public void setFog(Fog fog) {
	}

	public void setCompositingMode(CompositingMode compositingMode) {
	}

	public void setTexture(int index, Texture2D texture) {
	}
}
