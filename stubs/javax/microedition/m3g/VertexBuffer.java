// Stands in for JSR 184 (javax.microedition.m3g): only the members this project calls; it draws nothing.
package javax.microedition.m3g;

public class VertexBuffer extends Object3D {
	private VertexArray normals;

	public VertexBuffer() {
	}

	public void setPositions(VertexArray positions, float scale, float[] bias) {
	}

	public void setTexCoords(int index, VertexArray texCoords, float scale, float[] bias) {
	}

	public void setNormals(VertexArray normals) {
		this.normals = normals;
	}

	public VertexArray getNormals() {
		return normals;
	}

	public void setDefaultColor(int argb) {
	}
}
