/*
 * Base class for a rectangle drawn on the application desktop. setBounds stores the rectangle,
 * takes the desktop back buffer as its drawing context and registers the screen, but only once the
 * desktop is ready. Subclasses override the empty on* hooks. paintBackground fills the rectangle
 * unless the colour is -1, and postEvent queues an event carrying the screen's desktop index.
 */
package unnamed;

import com.dorrenix.minifc.miniawt.Application;
import com.dorrenix.minifc.miniawt.CommandHandler;
import com.dorrenix.minifc.miniawt.Desktop;

import javax.microedition.lcdui.Graphics;

public class Screen {

	public int left;

	public int top;

	public int width;

	public int height;

	public boolean visible;

	public int backgroundColor;

	public CommandHandler owner;

	public KeypadDialog listener;

	public PixelImage context;

	public boolean allowResize;

	public Screen() {
		this(-1);
	}

	public Screen(int backgroundColor) {
		this.visible = true;
		this.backgroundColor = -1;
		this.backgroundColor = backgroundColor;
	}

	public void onShow() {
	}

	public void onUpdate() {
	}

	public final void init() {
		setBounds(0, 0, Desktop.screenWidth, Desktop.screenHeight);
	}

	public final void setBounds(int left, int top, int width, int height) {
		Desktop desktop = Application.desktop;
		// Before the desktop is ready, the bounds stay unchanged and the screen is not added, so
		// init has no effect then.
		if (!desktop.ready) {
			return;
		}
		this.left = left;
		this.top = top;
		this.width = width;
		this.height = height;
		attach();
		desktop.addScreen(this);
	}

	public final void hide() {
		Application.desktop.removeScreen(this);
		onHide();
	}

	public final Graphics getGraphics() {
		// context is set only by setBounds, so this needs a prior successful setBounds or init.
		return context.graphics;
	}

	private void attach() {
		context = Application.desktop.backBuffer;
	}

	public final void paintBackground() {
		// A colour of -1, the default, means no fill.
		if (backgroundColor != -1) {
			Graphics g = context.graphics;
			g.setColor(backgroundColor);
			g.fillRect(left, top, width, height);
		}
	}

	public void onHide() {
	}

	public void repaint() {
		Desktop desktop = Application.desktop;
		if (desktop != null) {
			desktop.repaintNow();
		}
	}

	public final void postEvent() {
		int index = Application.desktop.indexOfScreen(this);
		// Only a screen currently on the desktop posts an event; its position in the desktop is
		// packed into the event.
		if (index != -1) {
			Application.eventQueue.push(EventQueue.pack(3, 0, index));
		}
	}

	public final void detach() {
		Application.desktop.setCurrent(this);
	}

	public void onPointerPressed(int x, int y) {
	}

	public void onClipChanged(int left, int top, int width, int height) {
	}
}
