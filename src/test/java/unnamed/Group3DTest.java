/*
 * Checks that fitToBounds leaves an object untouched when the given name matches no object in the
 * group.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class Group3DTest {

	@Test
	public void fittingToNamesThatMatchNoObjectLeavesTheVertices() {
		Group3D group = new Group3D();
		Obj3D obj = new Obj3D();
		obj.addVertex(1.0F, 2.0F, 3.0F);
		obj.addVertex(-1.0F, 0.0F, 0.5F);
		group.addObject("tree", obj);
		group.fitToBounds(10.0F, "green", null);
		// Vertices are stored as 16.16 fixed point with three values each: 1.0 is 65536 and 0.5 is
		// 32768, and o + 3 and o + 5 are the second vertex's x and z.
		int[] v = obj.vertices.values;
		int o = obj.vertices.offset;
		assertEquals(65536, v[o]);
		assertEquals(2 * 65536, v[o + 1]);
		assertEquals(-65536, v[o + 3]);
		assertEquals(32768, v[o + 5]);
	}
}
