// Stands in for JSR 184 (javax.microedition.m3g): only the members this project calls; it draws nothing.
package javax.microedition.m3g;

public class Transform {
	private float[] m = new float[16];

	public Transform() {
		setIdentity();
	}

	public void setIdentity() {
		for (int i = 0; i < 16; i++) {
			m[i] = (i % 5 == 0) ? 1 : 0;
		}
	}

	/**
	 * Here set and get throw IndexOutOfBoundsException for arrays under 16; JSR 184 throws
	 * IllegalArgumentException.
	 */
	public void set(float[] matrix) {
		System.arraycopy(matrix, 0, m, 0, 16);
	}

	public void get(float[] matrix) {
		System.arraycopy(m, 0, matrix, 0, 16);
	}

	public void postMultiply(Transform transform) {
		float[] a = m;
		float[] b = transform.m;
		float[] r = new float[16];
		for (int i = 0; i < 4; i++) {
			for (int j = 0; j < 4; j++) {
				r[i * 4 + j] = a[i * 4] * b[j] + a[i * 4 + 1] * b[4 + j] + a[i * 4 + 2] * b[8 + j] + a[i * 4 + 3] * b[12 + j];
			}
		}
		m = r;
	}

	public void postScale(float sx, float sy, float sz) {
		for (int i = 0; i < 4; i++) {
			m[i * 4] *= sx;
			m[i * 4 + 1] *= sy;
			m[i * 4 + 2] *= sz;
		}
	}

	public void postTranslate(float tx, float ty, float tz) {
		for (int i = 0; i < 4; i++) {
			m[i * 4 + 3] += m[i * 4] * tx + m[i * 4 + 1] * ty + m[i * 4 + 2] * tz;
		}
	}
}
