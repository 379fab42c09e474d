/*
 * Checks that the rotation between two equal direction vectors is exactly the identity quaternion
 * (0, 0, 0, 1).
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class QuaternionTest {

	@Test
	public void equalDirectionsWhoseRoundedAngleIsNotZeroGiveTheIdentity() {
		Vector3 a = new Vector3(0.1F, 0.2F, 0.3F);
		Quaternion q = new Quaternion();
		Quaternion.setRotationBetween(q, a, new Vector3(0.1F, 0.2F, 0.3F));
		assertEquals(0.0F, q.x, 0.0F);
		assertEquals(0.0F, q.y, 0.0F);
		assertEquals(0.0F, q.z, 0.0F);
		assertEquals(1.0F, q.w, 0.0F);
	}
}
