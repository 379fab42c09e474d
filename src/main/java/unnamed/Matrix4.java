package unnamed;

/**
 * 4x4 float matrix for column vectors (p' = M p). The fields are named m[row][column], so the
 * translation is in m03, m13 and m23.
 */
public final class Matrix4 {
	public float m00, m01, m02, m03;
	public float m10, m11, m12, m13;
	public float m20, m21, m22, m23;
	public float m30, m31, m32, m33;

	public Matrix4() {
		setIdentity();
	}

	public final void setIdentity() {
		m00 = 1.0F; m01 = 0.0F; m02 = 0.0F; m03 = 0.0F;
		m10 = 0.0F; m11 = 1.0F; m12 = 0.0F; m13 = 0.0F;
		m20 = 0.0F; m21 = 0.0F; m22 = 1.0F; m23 = 0.0F;
		m30 = 0.0F; m31 = 0.0F; m32 = 0.0F; m33 = 1.0F;
	}

	/**
	 * Sets the upper 3x3 part to identity and keeps the translation, so the transformed object
	 * faces along the axes of the space it is placed in.
	 */
	public final void resetRotation() {
		m00 = 1.0F; m01 = 0.0F; m02 = 0.0F;
		m10 = 0.0F; m11 = 1.0F; m12 = 0.0F;
		m20 = 0.0F; m21 = 0.0F; m22 = 1.0F;
	}

	public final void setMatrix(Matrix4 m) {
		m00 = m.m00; m01 = m.m01; m02 = m.m02; m03 = m.m03;
		m10 = m.m10; m11 = m.m11; m12 = m.m12; m13 = m.m13;
		m20 = m.m20; m21 = m.m21; m22 = m.m22; m23 = m.m23;
		m30 = m.m30; m31 = m.m31; m32 = m.m32; m33 = m.m33;
	}

	/**
	 * Sets this to a x b, so b is applied first. Either argument may be this matrix.
	 */
	public final void multiply(Matrix4 a, Matrix4 b) {
		float r00 = a.m00 * b.m00 + a.m01 * b.m10 + a.m02 * b.m20 + a.m03 * b.m30;
		float r01 = a.m00 * b.m01 + a.m01 * b.m11 + a.m02 * b.m21 + a.m03 * b.m31;
		float r02 = a.m00 * b.m02 + a.m01 * b.m12 + a.m02 * b.m22 + a.m03 * b.m32;
		float r03 = a.m00 * b.m03 + a.m01 * b.m13 + a.m02 * b.m23 + a.m03 * b.m33;
		float r10 = a.m10 * b.m00 + a.m11 * b.m10 + a.m12 * b.m20 + a.m13 * b.m30;
		float r11 = a.m10 * b.m01 + a.m11 * b.m11 + a.m12 * b.m21 + a.m13 * b.m31;
		float r12 = a.m10 * b.m02 + a.m11 * b.m12 + a.m12 * b.m22 + a.m13 * b.m32;
		float r13 = a.m10 * b.m03 + a.m11 * b.m13 + a.m12 * b.m23 + a.m13 * b.m33;
		float r20 = a.m20 * b.m00 + a.m21 * b.m10 + a.m22 * b.m20 + a.m23 * b.m30;
		float r21 = a.m20 * b.m01 + a.m21 * b.m11 + a.m22 * b.m21 + a.m23 * b.m31;
		float r22 = a.m20 * b.m02 + a.m21 * b.m12 + a.m22 * b.m22 + a.m23 * b.m32;
		float r23 = a.m20 * b.m03 + a.m21 * b.m13 + a.m22 * b.m23 + a.m23 * b.m33;
		float r30 = a.m30 * b.m00 + a.m31 * b.m10 + a.m32 * b.m20 + a.m33 * b.m30;
		float r31 = a.m30 * b.m01 + a.m31 * b.m11 + a.m32 * b.m21 + a.m33 * b.m31;
		float r32 = a.m30 * b.m02 + a.m31 * b.m12 + a.m32 * b.m22 + a.m33 * b.m32;
		float r33 = a.m30 * b.m03 + a.m31 * b.m13 + a.m32 * b.m23 + a.m33 * b.m33;
		m00 = r00; m01 = r01; m02 = r02; m03 = r03;
		m10 = r10; m11 = r11; m12 = r12; m13 = r13;
		m20 = r20; m21 = r21; m22 = r22; m23 = r23;
		m30 = r30; m31 = r31; m32 = r32; m33 = r33;
	}

	/**
	 * Sets this to this x m, so m is applied first, in this matrix's local space.
	 */
	public final void concat(Matrix4 m) {
		multiply(this, m);
	}

	public final void transformPoint(Vector3 v) {
		transformPoint(v, v);
	}

	/**
	 * Writes the transformed point to out; in and out may be the same vector.
	 */
	public final void transformPoint(Vec3 in, Vector3 out) {
		float x = in.x, y = in.y, z = in.z;
		out.x = m00 * x + m01 * y + m02 * z + m03;
		out.y = m10 * x + m11 * y + m12 * z + m13;
		out.z = m20 * x + m21 * y + m22 * z + m23;
	}

	/**
	 * Rotates and scales v by the upper 3x3 part; the translation is left out.
	 */
	public final void transformDirection(Vector3 v) {
		float x = v.x, y = v.y, z = v.z;
		v.x = m00 * x + m01 * y + m02 * z;
		v.y = m10 * x + m11 * y + m12 * z;
		v.z = m20 * x + m21 * y + m22 * z;
	}

	public final void getTranslation(Vector3 out) {
		out.x = m03;
		out.y = m13;
		out.z = m23;
	}

	/**
	 * Sets the translation column only; the rest of the matrix is kept.
	 */
	public final void setPosition(Vector3 v) {
		m03 = v.x;
		m13 = v.y;
		m23 = v.z;
	}

	/**
	 * Sets the translation column only; the rest of the matrix is kept.
	 */
	public final void setPosition(float x, float y, float z) {
		m03 = x;
		m13 = y;
		m23 = z;
	}

	/**
	 * Sets this to a pure translation.
	 */
	public final void setTranslation(float x, float y, float z) {
		setIdentity();
		m03 = x;
		m13 = y;
		m23 = z;
	}

	/**
	 * Sets this to a pure scale.
	 */
	public final void setScale(float x, float y, float z) {
		setIdentity();
		m00 = x;
		m11 = y;
		m22 = z;
	}

	/**
	 * Sets this to a pure rotation about the x axis, angle in radians.
	 */
	public final void setRotationX(float angle) {
		float c = FastMath.cos(angle);
		float s = FastMath.sin(angle);
		setIdentity();
		m11 = c; m12 = -s;
		m21 = s; m22 = c;
	}

	/**
	 * Sets this to a pure rotation about the y axis, angle in radians.
	 */
	public final void setRotationY(float angle) {
		float c = FastMath.cos(angle);
		float s = FastMath.sin(angle);
		setIdentity();
		m00 = c; m02 = s;
		m20 = -s; m22 = c;
	}

	/**
	 * Sets this to the pure rotation of the unit quaternion q.
	 */
	public final void setRotation(Quaternion q) {
		float x = q.x, y = q.y, z = q.z, w = q.w;
		setIdentity();
		m00 = 1.0F - 2.0F * (y * y + z * z);
		m01 = 2.0F * (x * y - z * w);
		m02 = 2.0F * (x * z + y * w);
		m10 = 2.0F * (x * y + z * w);
		m11 = 1.0F - 2.0F * (x * x + z * z);
		m12 = 2.0F * (y * z - x * w);
		m20 = 2.0F * (x * z - y * w);
		m21 = 2.0F * (y * z + x * w);
		m22 = 1.0F - 2.0F * (x * x + y * y);
	}

	/**
	 * Sets this to a pure rotation by a.strength radians about the axis (a.x, a.y, a.z), which
	 * need not be unit length. An axis shorter than 1e-10 gives the identity.
	 */
	public final void setFrom(AxisAngle a) {
		setIdentity();
		float len = (float) Math.sqrt(a.x * a.x + a.y * a.y + a.z * a.z);
		if (len < 1e-10F) {
			return;
		}
		float x = a.x / len, y = a.y / len, z = a.z / len;
		float c = FastMath.cos(a.strength);
		float s = FastMath.sin(a.strength);
		float t = 1.0F - c;
		m00 = t * x * x + c;     m01 = t * x * y - s * z; m02 = t * x * z + s * y;
		m10 = t * x * y + s * z; m11 = t * y * y + c;     m12 = t * y * z - s * x;
		m20 = t * x * z - s * y; m21 = t * y * z + s * x; m22 = t * z * z + c;
	}

	/**
	 * Builds a camera looking from eye toward target, with x = up x forward, y up and z forward.
	 * With view true the matrix maps world to camera space (a view matrix); with view false it
	 * maps camera to world space (the camera's placement).
	 */
	public final void setLookAt(Vector3 eye, Vector3 target, Vector3 up, boolean view) {
		float fx = target.x - eye.x, fy = target.y - eye.y, fz = target.z - eye.z;
		float len = (float) Math.sqrt(fx * fx + fy * fy + fz * fz);
		if (len > 0.0F) {
			fx /= len; fy /= len; fz /= len;
		}
		float rx = up.y * fz - up.z * fy;
		float ry = up.z * fx - up.x * fz;
		float rz = up.x * fy - up.y * fx;
		len = (float) Math.sqrt(rx * rx + ry * ry + rz * rz);
		if (len > 0.0F) {
			rx /= len; ry /= len; rz /= len;
		}
		float ux = fy * rz - fz * ry;
		float uy = fz * rx - fx * rz;
		float uz = fx * ry - fy * rx;
		setIdentity();
		if (view) {
			m00 = rx; m01 = ry; m02 = rz; m03 = -(rx * eye.x + ry * eye.y + rz * eye.z);
			m10 = ux; m11 = uy; m12 = uz; m13 = -(ux * eye.x + uy * eye.y + uz * eye.z);
			m20 = fx; m21 = fy; m22 = fz; m23 = -(fx * eye.x + fy * eye.y + fz * eye.z);
		} else {
			m00 = rx; m01 = ux; m02 = fx; m03 = eye.x;
			m10 = ry; m11 = uy; m12 = fy; m13 = eye.y;
			m20 = rz; m21 = uz; m22 = fz; m23 = eye.z;
		}
	}

	/**
	 * Sets this to a projection for a camera looking down -z. fov is the horizontal field of
	 * view in degrees (as CameraController.tanHalfFov uses it), aspect is width / height.
	 */
	public final void setPerspective(float fov, float aspect, float near, float far) {
		float t = (float) Math.tan(FastMath.toRadians(fov) * 0.5F);
		setIdentity();
		m00 = 1.0F / t;
		m11 = aspect / t;
		m22 = (far + near) / (near - far);
		m23 = 2.0F * far * near / (near - far);
		m32 = -1.0F;
		m33 = 0.0F;
	}
}
