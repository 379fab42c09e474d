package unnamed;

import java.util.Random;

/**
 * Lightweight math utilities optimized for embedded systems.
 * All trigonometric functions use precomputed lookup tables for performance.
 */
public final class FastMath {
	/**
	 * Must stay a power of two, because lookups wrap the index with tableSize - 1 as a mask.
	 */
	private static int tableSize = 4096; // size of lookup table
	private static final float tableScale = tableSize / (float) (2.0 * Math.PI);
	private static float tableOffset = 804.24774F; // 128 full turns, keeps the index of negative angles positive
	
	private static float[] sinTable = new float[tableSize]; // sine lookup table
	private static float[] cosTable = new float[tableSize]; // cosine lookup table
	private static final Random random = new Random(System.currentTimeMillis());
	
	// Initialize lookup tables once
	static {
		float inverseScale = 1.0f / tableScale;
		for (int i = 0; i < tableSize; i++) {
			float angle = i * inverseScale;
			sinTable[i] = (float) Math.sin(angle);
			cosTable[i] = (float) Math.cos(angle);
		}
	}
	
	/**
	 * Converts degrees to radians.
	 */
	public static float toRadians(float degrees) {
		return degrees * (float) (Math.PI / 180.0);
	}
	
	/**
	 * Fast sine lookup.
	 */
	public static float sin(float angle) {
		// The table entry for pi holds float rounding noise rather than zero, so an exact zero is
		// returned for that input.
		if (angle == (float) Math.PI)
			return 0;
		// Adding 0.5 rounds to the nearest entry; each entry spans 2π/4096, about 0.0015 radians.
		int index = (int) ((angle + tableOffset) * tableScale + 0.5f);
		return sinTable[index & (tableSize - 1)];
	}
	/**
	 * Fast cosine lookup.
	 */
	public static float cos(float angle) {
		if (angle == (float) (Math.PI / 2))
			return 0;
		if (angle == (float) (3 * Math.PI / 2))
			return 0;
		int index = (int) ((angle + tableOffset) * tableScale + 0.5f);
		return cosTable[index & (tableSize - 1)];
	}
	
	public static int clampInt(int value, int min, int max) {
		if (value < min)
			return min;
		if (value > max)
			return max;
		return value;
	}
	public static float clampFloat(float value, float min, float max) {
		if (value < min)
			return min;
		if (value > max)
			return max;
		return value;
	}
	/**
	 * Exponent of the power of two nearest n, with ties going down: 5 and 6 give 2, and 7 gives 3.
	 * An n of 1 gives 0, and 0 gives -1.
	 */
	public static int log2Round(int n) {
		int nr = 0, exp = 1;
		while (exp < n) {
			exp <<= 1;
			nr++;
		}
		if (Math.abs(exp - n) < Math.abs((exp >> 1) - n))
			return nr;
		return nr - 1;
	}
	/**
	 * Returns a random integer in the range [min, max].
	 */
	public static int randomInt(int min, int max) {
		// Masking the sign bit keeps the remainder non-negative. max - min + 1 must be positive,
		// or the modulo throws.
		return (random.nextInt() & Integer.MAX_VALUE) % (max - min + 1) + min;
	}
	/**
	 * Returns a random float in the range [min, max).
	 */
	public static float randomFloat(float min, float max) {
		return min + random.nextFloat() * (max - min);
	}
	/**
	 * Fill consecutive elements in an Object array with a value.
	 * @param array Object array
	 * @param offset index of the first element
	 * @param length number of elements to be filled
	 */
	public static final void fillObjects(Object[] array, int offset, int length, Object value) {
		if (length == 0)
			return;
		// Seeds one element, then copies a doubling span from the filled prefix. A length of 10
		// copies 1, 2 and 4 elements, then the last 2.
		int remaining = length - 1;
		int step = 1;
		int position = offset + 1;
		array[offset] = value;
		while (step < remaining) {
			System.arraycopy(array, offset, array, position, step);
			remaining -= step;
			position += step;
			step <<= 1;
		}
		if (remaining != 0)
			System.arraycopy(array, offset, array, position, remaining);
	}
	
	/**
	 * Fill consecutive elements in an int array with a value.
	 * @param array int array
	 * @param offset index of the first element
	 * @param length number of elements to be filled
	 */
	public static final void fillInts(int array[], int offset, int length, int value) {
		int position;
		int remaining;
		int step;
		if (length == 0)
			return;
		remaining = length - 1;
		step = 1;
		position = offset + 1;
		array[offset] = value;
		while (step < remaining) {
			System.arraycopy(array, offset, array, position, step);
			remaining -= step;
			position += step;
			step = step << 1;
		}
		if (remaining != 0)
			System.arraycopy(array, offset, array, position, (int) remaining);
	}
	public static final void copyInts(int dst[], int dstOff, int src[], int srcOff, int size) {
		System.arraycopy(src, srcOff, dst, dstOff, size);
	}
	/**
	 * Scale int pixel rgb data.
	 * @param dstData destination array
	 * @param dstOff array offset
	 * @param dstW destination width
	 * @param dstH destination height
	 * @param srcData source array
	 * @param srcOff array offset
	 * @param srcW source width
	 * @param srcH source height
	 */
	public static final void scaleCopy(final int dstData[], final int dstOff, final int dstW, final int dstH, final int srcData[], final int srcOff, final int srcW, final int srcH) {
		if (dstW == srcW && dstH == srcH) {
			copyInts(dstData, dstOff, srcData, srcOff, dstW * dstH);
			return;
		}
		// Ten fraction bits: shrinking a 100-wide source to 50 gives stepW 2048, which takes every
		// second pixel.
		final int stepW = (srcW << 10) / dstW; // fixed-point steps with 10 fraction bits
		final int stepH = (srcH << 10) / dstH;
		int j, srcHIdx = -1;
		int dy, dst = dstOff;
		int h = 0, scrOff = srcOff;
		for (j = 0; j < dstH; j++) {
			// srcHIdx starts at -1, so the first row is always sampled.
			if (srcHIdx != scrOff) {
				// srcOff plus the row offsets must stay below 2^21 for this shift to fit in an
				// int. The >> 10 below applies after the addition and undoes the shift.
				final int m = scrOff << 10;
				int n = dst;
				for (dy = 0; dy < dstW; dy++, n++) {
					dstData[n] = srcData[m + dy * stepW >> 10];
				}
				srcHIdx = scrOff;
			} else {
				// Same source row as before: repeat the previous destination row
				System.arraycopy(dstData, dst - dstW, dstData, dst, dstW);
			}
			h += stepH;
			// Advances more than one source row per destination row when shrinking vertically.
			while (h >= 1024) {
				h -= 1024;
				scrOff = scrOff + srcW;
			}
			dst += dstW;
		}
	}
	/**
	 * Arcsine by binary search over the first quarter of the sine table.
	 */
	public static float asin(float x) {
		if (x == 0)
			return 0;
		if (x == -1)
			return -(float) Math.PI / 2;
		if (x == 1)
			return (float) Math.PI / 2;
		float sign = 1.0f;
		if (x < 0) {
			x = -x;
			sign = -1.0f;
		}
		int a = 0;
		// Searches indices 0 to 1023, the quarter of the table covering 0 to π/2; the sign is
		// restored at the end.
		int b = (tableSize >> 2) - 1;
		int m = (b - a) >> 1;
		float value;
		while (b - a > 1) {
			if (Math.abs((value = sinTable[m]) - x) < 3.05e-05F)
				break;
			if (x > value)
				a = m;
			else
				b = m;
			m = (b + a) >> 1;
		}
		// Dividing the index by tableScale converts it back to radians.
		return sign * (m / tableScale);
	}
	/**
	 * Smallest power of two not below n: 120 gives 128, 128 gives 128, and n below 2 gives 1.
	 */
	public static int nextPowerOfTwo(int n) {
		int p = 1;
		while (p < n)
			p <<= 1;
		return p;
	}
	public static float acos(float x) {
		return (float) Math.PI / 2 - asin(x);
	}
	public static float pow(float x, int y) {
		if (y == 0)
			return 1;
		if (y == 1)
			return x;
		float squared = x;
		int step;
		// Squares up to the largest power of two not above y, then recurses on the rest: y = 5
		// gives x^4 times pow(x, 1). y must be zero or positive.
		for (step = 1; step * 2 <= y; step *= 2) {
			squared *= squared;
		}
		return squared * pow(x, y - step);
	}
	/**
	 * Integer square root, computed bit by bit.
	 */
	public static int isqrt(int x) {
		int root = 0;
		int divisor;
		int bit;
		
		for (bit = 15; bit >= 0; bit--) {
			divisor = root + (1 << bit);
			if (x >= (divisor << bit)) {
				x -= (divisor << bit);
				// root is kept doubled, hence the bit + 1 here and the final >> 1. isqrt(16)
				// returns 4, and a negative x returns 0.
				root |= 1 << (bit + 1);
			}
		}
		return root >> 1;
	}
	
	/**
	 * Square root of a float value, computed with the integer square root
	 * at the given number of fixed-point fraction bits.
	 */
	public static float quantize(float value, int bits) {
		int halfBits = bits >> 1;
		// Scales by 2^(2·halfBits) so the root comes out scaled by 2^halfBits. A value of 2 with
		// bits 16 gives isqrt(131072) = 362, and 362 / 256 ≈ 1.414. An odd bits value loses its
		// low bit.
		int scaled = (int) (value * (1 << halfBits << halfBits));
		return isqrt(scaled) / (float) (1 << halfBits);
	}
}
