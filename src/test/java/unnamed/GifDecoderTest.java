/*
 * Decodes a two-frame GIF held in memory and checks that a transparent pixel in the second frame
 * shows the first frame's colour beneath it.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;

import org.junit.Test;

public class GifDecoderTest {

	private static byte[] bytes(int[] values) {
		// Each int keeps only its low 8 bits, so 0xFF becomes the byte -1.
		byte[] b = new byte[values.length];
		for (int i = 0; i < values.length; i++) {
			b[i] = (byte) values[i];
		}
		return b;
	}

	@Test
	public void aTransparentPixelOfALaterFrameShowsTheKeptFrameBelow() {
		// 2 x 1 screen, colours 0 red and 1 green. Frame 1 is green, green and kept (disposal 1);
		// frame 2 draws index 0, made transparent, then green.
		byte[] gif = bytes(new int[] { 'G', 'I', 'F', '8', '9', 'a', 2, 0, 1, 0, 0x80, 0, 0,
				0xFF, 0, 0, 0, 0xFF, 0,
				0x21, 0xF9, 4, 0x04, 0, 0, 0, 0, 0x2C, 0, 0, 0, 0, 2, 0, 1, 0, 0, 2, 2, 0x4C, 0x0A, 0,
				0x21, 0xF9, 4, 0x05, 0, 0, 0, 0, 0x2C, 0, 0, 0, 0, 2, 0, 1, 0, 0, 2, 2, 0x44, 0x0A, 0,
				0x3B });
		GifDecoder.decode(new ByteArrayInputStream(gif), null);
		// The frames are read from GifDecoder statically after decode, not from decode's result.
		PixelImage[] frames = GifDecoder.getFrames();
		assertEquals(2, frames.length);
		// Pixels are ARGB, so opaque green reads 0xFF00FF00; offset marks the first pixel of each
		// frame in its array.
		assertEquals(0xFF00FF00, frames[0].pixels[frames[0].offset]);
		// The second frame's first pixel is transparent, yet it must read green from the kept
		// first frame.
		assertEquals(0xFF00FF00, frames[1].pixels[frames[1].offset]);
		assertEquals(0xFF00FF00, frames[1].pixels[frames[1].offset + 1]);
	}
}
