/*
 * Checks that updating a scene on a surface wider than the scene leaves all its pixels unchanged,
 * and that a 64-by-32 texture sets the rasterizer's private shade mask and shift.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.lang.reflect.Field;

import org.junit.BeforeClass;
import org.junit.Test;

public class TriangleRasterizerTest {

	@BeforeClass
	public static void startDevice() {
		ThreeDsLoaderTest.startDevice();
	}

	/**
	 * The scene is 40 by 30 and only the surface width varies, so at width 60 there are 20 columns
	 * beyond the scene.
	 */
	private static Scene3D scene(int surfaceWidth) {
		Scene3D scene = new Scene3D(0, 0, 40, 30, 0, null);
		scene.surface = new PixelImage(surfaceWidth, 30, false);
		scene.setRenderMode(0);
		return scene;
	}

	@Test
	public void aSceneOnAWiderSurfaceKeepsItsBackgroundRows() {
		Scene3D scene = scene(60);
		scene.surface.graphics.setColor(0x0000FF);
		scene.surface.graphics.fillRect(0, 0, 60, 30);
		scene.surface.graphics.setColor(0xFF0000);
		scene.surface.graphics.drawLine(0, 0, 29, 29);
		// Scan length 60 gives each of the 30 rows its own 60-int stretch of the array, so the
		// before and after arrays compare pixel for pixel.
		int[] before = new int[60 * 30];
		scene.surface.image.getRGB(before, 0, 60, 0, 0, 60, 30);
		scene.renderStage.update(0.1F);
		int[] after = new int[60 * 30];
		scene.surface.image.getRGB(after, 0, 60, 0, 0, 60, 30);
		assertArrayEquals(before, after);
	}

	@Test
	public void aShadeMapWiderThanTallIsMaskedToItsHeight() throws Exception {
		Material3 m = new Material3();
		m.flags = 5;
		m.texture = new Material2(64, 32, false);
		TriangleRasterizer batcher = ((PolygonRenderer) scene(40).renderStage).batcher;
		batcher.applyStyle(m);
		Field mask = TriangleRasterizer.class.getDeclaredField("shadeMask");
		Field shift = TriangleRasterizer.class.getDeclaredField("shadeShift");
		mask.setAccessible(true);
		shift.setAccessible(true);
		// Width 64 gives shift 6 because 2^6 = 64, and height 32 gives mask 32 - 1 = 31.
		assertEquals(31, mask.getInt(batcher));
		assertEquals(6, shift.getInt(batcher));
	}
}
