package unnamed;

/**
 * Linear fog: colour (RGB) and the near and far distances where it starts and becomes full.
 */
public final class FogParams {
	public int color;
	public int near;
	public int far;
}
