/*
 * Compares FastMath against the platform's maths: sine and cosine within 0.002 on both sides of
 * zero and exactly zero at two angles, and log2Round's rounding to the nearest power.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class FastMathTest {

	@Test
	public void sineAndCosineFollowTheCircleForNegativeAndPositiveAngles() {
		// Steps of 0.37 from -7 to just under 7 span more than one full turn in each direction.
		for (float a = -7f; a < 7f; a += 0.37f) {
			assertEquals(Math.sin(a), FastMath.sin(a), 0.002);
			assertEquals(Math.cos(a), FastMath.cos(a), 0.002);
		}
		assertEquals(0f, FastMath.sin((float) Math.PI), 0f);
		assertEquals(0f, FastMath.cos((float) (Math.PI / 2)), 0f);
	}

	@Test
	public void log2RoundTakesTheNearestPowerWithTiesGoingDown() {
		// 5 lies nearer 4 than 8, giving 2; 6 is halfway and goes down to 2; 7 goes up to 3; 0 has
		// no power and gives -1.
		assertEquals(2, FastMath.log2Round(5));
		assertEquals(2, FastMath.log2Round(6));
		assertEquals(3, FastMath.log2Round(7));
		assertEquals(0, FastMath.log2Round(1));
		assertEquals(-1, FastMath.log2Round(0));
	}
}
