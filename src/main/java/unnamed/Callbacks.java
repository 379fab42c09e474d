package unnamed;

/**
 * Base of the controls of a page: a rectangle on the page's screen with named children and one
 * per-frame updater (the button ticker of a DirectionalPad, the render stage of a Scene3D).
 */
public class Callbacks extends NamedObject {

	public int width, height;

	public int kind;

	public int style;

	public Material2 texture;

	public ObjectBlock children = new ObjectBlock(8, "Callbacks.children");

	public TimedEffect renderStage;

	public PixelImage surface;

	public Screen screen;

	/**
	 * An absolute control does not scroll its children by offsetX/offsetY.
	 */
	public boolean absolute;

	public int offsetX, offsetY;

	private boolean released;

	public final void addChild(String name, NamedObject child) {
		child.nameTable.setText(name);
		children.add(child);
	}

	public final Object lookupChild(String name) {
		return children.lookup(name);
	}

	public final PixelImage getImage() {
		return surface;
	}

	public final boolean isReleased() {
		return released;
	}

	public final boolean isReady() {
		return !released && surface != null;
	}

	public void update(float delta) {
		if (renderStage != null) {
			renderStage.update(delta);
		}
	}

	/**
	 * Releases the children and the updater; a second call does nothing.
	 */
	public void release() {
		if (released) {
			return;
		}
		released = true;
		for (int i = children.size - 1; i >= 0; i--) {
			((NamedObject) children.get(i)).release();
		}
		children.release();
		if (renderStage != null) {
			renderStage.reset();
			renderStage = null;
		}
		if (texture != null) {
			texture.release();
			texture = null;
		}
		surface = null;
		screen = null;
		super.release();
	}

	/**
	 * Hears the text a dialog returns; accepted is false when it was cancelled.
	 */
	public interface Game {
		void onResult(String text, boolean accepted);
	}

	/**
	 * Hears the frame changes of an animated Material2; frame -1 means a non-looping animation
	 * has finished.
	 */
	public interface ResultListener {
		void onFrameChanged(Material2 texture, int frame);
	}
}
