/*
 * Renders a single flat-shaded, self-lit white triangle with the software renderer and counts its
 * distinct colours. The face must come out in one colour, and again after a material check is
 * attached.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import java.util.HashSet;

import org.junit.BeforeClass;
import org.junit.Test;

public class PolygonRendererTest {

	@BeforeClass
	public static void startDevice() {
		ThreeDsLoaderTest.startDevice();
	}

	/**
	 * The surface is filled blue, one frame is rendered and each non-blue colour is counted once;
	 * a face drawn in pure blue would go uncounted.
	 */
	private static int countColours(Scene3D scene) {
		scene.surface.graphics.setColor(0x0000FF);
		scene.surface.graphics.fillRect(0, 0, 40, 40);
		scene.renderStage.update(0.1F);
		int[] pixels = new int[40 * 40];
		scene.surface.image.getRGB(pixels, 0, 40, 0, 0, 40, 40);
		HashSet colours = new HashSet();
		for (int i = 0; i < pixels.length; i++) {
			if ((pixels[i] & 0xFFFFFF) != 0x0000FF) {
				colours.add(new Integer(pixels[i] & 0xFFFFFF));
			}
		}
		return colours.size();
	}

	@Test
	public void aFlatShadedFaceKeepsItsColourWhenSplit() {
		Obj3D tri = new Obj3D();
		tri.addVertex(-10.0F, -8.0F, 4.0F);
		tri.addVertex(10.0F, -8.0F, -6.0F);
		tri.addVertex(0.0F, 10.0F, 2.0F);
		tri.addTriangle(0, 1, 2);
		tri.bounds = new Material3();
		// The face is flat shaded, so its pixels should share one colour.
		tri.bounds.flags = 3;
		tri.bounds.selfIllum = true;
		tri.bounds.twoSided = true;
		tri.bounds.color = 0xFFFFFF;
		Group3D group = new Group3D();
		group.addObject("tri", tri);

		Scene3D scene = new Scene3D(0, 0, 40, 40, 0, null);
		scene.surface = new PixelImage(40, 40, false);
		scene.ambient = 0x404040;
		scene.attachNode("light", new Camera2(new Vector3(0.3F, 0.8F, 0.5F), 0xC0C0C0, 0x404040));
		scene.addChild("group", group);
		// Mode 0 selects the software polygon renderer.
		scene.setRenderMode(0);
		scene.renderer.setPosition(0.0F, 0.0F, -40.0F);
		scene.renderer.setTarget(0.0F, 0.0F, 0.0F);
		assertEquals(1, countColours(scene));

		// The second pass attaches a Check that is satisfied only while count is 0, and the face
		// must still give exactly one colour.
		tri.material = new Check() {
			public boolean isSatisfied() {
				return count == 0;
			}
		};
		assertEquals(1, countColours(scene));
	}
}
