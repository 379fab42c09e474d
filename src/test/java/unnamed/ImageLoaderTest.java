package unnamed;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import org.junit.Test;

public class ImageLoaderTest {

	@Test
	public void aPalettePngCutBeforeItsPaletteGivesNoTransparentColour() {
		// Signature and the start of an IHDR chunk with colour type 3; the stream ends before PLTE.
		byte[] png = { (byte) 0x89, 'P', 'N', 'G', 13, 10, 26, 10, 0, 0, 0, 13, 'I', 'H', 'D', 'R',
				0, 0, 0, 1, 0, 0, 0, 1, 8, 3, 0, 0, 0 };
		assertEquals(0L, ImageLoader.readTexture(new DataInputStream(new ByteArrayInputStream(png))));
	}
}
