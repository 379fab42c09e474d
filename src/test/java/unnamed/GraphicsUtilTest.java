/*
 * Fills a wide concave polygon into a 401 x 401 image and samples two pixels, one in the notch and
 * one in the body, to see that the notch stays unfilled.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;

public class GraphicsUtilTest {

	@Test
	public void aConcavePolygonAFewHundredPixelsWideLeavesItsNotchUnfilled() {
		// Image and Graphics need the emulated device started first.
		ThreeDsLoaderTest.startDevice();
		Image image = Image.createImage(401, 401);
		Graphics g = image.getGraphics();
		g.setColor(0);
		g.fillRect(0, 0, 401, 401);
		g.setColor(0xFFFFFF);
		// An arrowhead: the notch between (100, 200) and the right edge is outside the polygon.
		GraphicsUtil.fillPolygon(g, new int[] {0, 400, 100, 400}, new int[] {200, 0, 200, 400});
		int[] rgb = new int[1];
		image.getRGB(rgb, 0, 1, 300, 200, 1, 1);
		// Only the colour bits are compared, ignoring alpha; (300, 200) lies in the notch and must
		// stay black.
		assertEquals(0, rgb[0] & 0xFFFFFF);
		image.getRGB(rgb, 0, 1, 50, 200, 1, 1);
		assertEquals(0xFFFFFF, rgb[0] & 0xFFFFFF);
	}
}
