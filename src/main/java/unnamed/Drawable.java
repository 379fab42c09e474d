package unnamed;

/**
 * Represents a renderable object.
 */
public interface Drawable {
	/**
	 * Restores the drawable's initial state.
	 */
	void reset();

	/**
	 * Reports whether the drawable is currently active.
	 */
	boolean isActive();
}
