/*
 * Copies a key button and releases the original, then checks that the copy's images can still be
 * drawn.
 */
package unnamed;

import static org.junit.Assert.assertNotNull;

import org.junit.Test;

public class KeyButtonTest {

	@Test
	public void aCopyKeepsDrawableImagesWhenTheOriginalIsReleased() {
		ThreeDsLoaderTest.startDevice();
		Material2 image = new Material2(8, 8, false);
		KeyButton original = new KeyButton(0, 0, 8, 8);
		// Both images are one shared Material2, so releasing the original must not free what the
		// copy draws.
		original.normalImage = original.focusImage = image;
		KeyButton copy = original.copy();
		original.release();
		assertNotNull(copy.normalImage.currentImage());
		assertNotNull(copy.focusImage.currentImage().pixels);
	}
}
