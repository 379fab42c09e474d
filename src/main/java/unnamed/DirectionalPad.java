package unnamed;

import com.dorrenix.minifc.miniawt.CommandHandler;

import javax.microedition.lcdui.Graphics;

/**
 * Holds KeyButton children and finds the one under a point.
 */
public final class DirectionalPad extends Callbacks
{
	public int index;

	public int cursorX;
	public int cursorY;
	public int highlightColor;
	public DirectionalPad(int x1, int y1, int width1, int height1, int tag, Material2 material)
	{
		super();
		highlightColor = 0xFFFF00;
		kind = 0;
		x = x1;
		y = y1;
		width = width1;
		height = height1;
		this.style = tag;
		this.texture = material;
		renderStage = new WorldTicker(this);
	}
	public final void release()
	{
		super.release();
	}

	/**
	 * Sets the label of the given button from keyTag and adds the button
	 * under the given name. Direction and action names become key codes.
	 *
	 * @param keyCode the name under which the button is added
	 */
	public final void handleKey(String keyCode, KeyButton keyMaterial, String keyTag)
	{
		// Set the new label of this button
		if (keyTag != null)
		{
			// Map the key names to game action codes
			int code = 0;
			// The match is exact and case-sensitive. Direction and action names become codes 2, 5,
			// 1, 6 and 8, stored as a one-char label; any other tag becomes the label text.
			if (keyTag.compareTo(KP_KEY_LEFT) == 0)
			{
				code = 2;
			}
			else if (keyTag.compareTo(KP_KEY_RIGHT) == 0)
			{
				code = 5;
			}
			else if (keyTag.compareTo(KP_KEY_UP) == 0)
			{
				code = 1;
			}
			else if (keyTag.compareTo(KP_KEY_DOWN) == 0)
			{
				code = 6;
			}
			else if (keyTag.compareTo(KP_KEY_ACTION) == 0 || keyTag.compareTo(KP_KEY_ENTER) == 0)
			{
				code = 8;
			}

			// If it's a command, treat the label specially
			PooledCharBuffer label = keyMaterial.label;
			if (code != 0)
			{
				label.setLength(1);
				label.setCharAt(0, (char)code);
			}
			else
			{
				label.setText(keyTag);
			}
		}

		// Add the button under the given name
		addChild(keyCode, keyMaterial);
	}
	public final KeyButton findChild(String name)
	{
		return (KeyButton)lookupChild(name);
	}
	public final KeyButton hitTest(int x, int y)
	{
		// Searched from last to first, so the last-added button wins where buttons overlap.
		// Invisible buttons and those with hitMode 0 are skipped. The edges are inclusive.
		for (int i = children.size - 1; i >= 0; i--)
		{
			KeyButton child = (KeyButton)children.get(i);
			if (child.visible && child.kind != 0)
			{
				int mx = child.x;
				int my = child.y;
				if (x >= mx && x <= mx + child.width && y >= my && y <= my + child.height)
				{
					return child;
				}
			}
		}
		return null;
	}
	/**
	 * The focused widget of this container, or null.
	 */
	public KeyButton focusedWidget;
	public CommandHandler actionListener;
	public Updatable updateListener;

	/**
	 * With tinted set, applyTint makes the container's background: tintColor with its top byte as
	 * alpha (0 draws nothing, 0xFF a solid fill).
	 */
	public boolean tinted;
	public int tintColor;
	private int[] tintRow;

	public final void applyTint()
	{
		int alpha = tintColor >>> 24;
		tintRow = null;
		if (tinted && alpha != 0 && alpha != 0xFF && width > 0)
		{
			tintRow = new int[width];
			for (int i = 0; i < width; i++)
				tintRow[i] = tintColor;
		}
	}

	public final void paintTint(Graphics g, int px, int py)
	{
		if (!tinted || (tintColor >>> 24) == 0)
			return;
		if (tintRow == null)
		{
			g.setColor(tintColor & 0xFFFFFF);
			g.fillRect(px, py, width, height);
			return;
		}
		for (int j = 0; j < height; j++)
			g.drawRGB(tintRow, 0, width, px, py + j, width, 1, true);
	}

	/**
	 * Brings every button's images to the button's size.
	 */
	public final void refresh()
	{
		for (int i = 0; i < children.size; i++)
			((KeyButton)children.get(i)).refresh();
	}

	/**
	 * Gives the focused widget its focus look (a checkbox keeps its state, its selection) and asks
	 * for the page to be shown again.
	 */
	public final void invalidate()
	{
		if (focusedWidget != null && focusedWidget.kind != 2)
			focusedWidget.state = 1;
		if (screen != null)
			screen.repaint();
	}
    private static final String KP_KEY_LEFT = "LEFT";
    private static final String KP_KEY_RIGHT = "RIGHT";
    private static final String KP_KEY_UP = "UP";
    private static final String KP_KEY_DOWN = "DOWN";
    private static final String KP_KEY_ACTION = "ACTION";
    private static final String KP_KEY_ENTER= "ENTER";
}
