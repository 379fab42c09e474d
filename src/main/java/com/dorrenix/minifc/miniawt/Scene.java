/*
 * Turns a layout text into a live page and runs that page each tick. load parses the text into a
 * PropertyFile and build walks its keys in file order: typed lines become controls in controls,
 * widgets inside DirectionalPad containers, or nodes inside Scene3D views, and checkbox groups get
 * their saved selection last. Each tick Desktop calls updateInput, update, tick (on report ticks)
 * and paint. Keys arrive through keyPressed and keyReleased, touches through onPointerPressed, and
 * both paths end in fire, which sets pressedWidget for the length of the handler call. A container
 * must appear in the file before the widgets and nodes that name it.
 */
package com.dorrenix.minifc.miniawt;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

import unnamed.Callbacks;
import unnamed.Camera2;
import unnamed.ChipGroup3D;
import unnamed.Config;
import unnamed.DirectionalPad;
import unnamed.FrameTimer;
import unnamed.Group3D;
import unnamed.ImageCache;
import unnamed.KeyButton;
import unnamed.KeypadDialog;
import unnamed.ManagedResource;
import unnamed.Material2;
import unnamed.ObjectBlock;
import unnamed.PooledCharBuffer;
import unnamed.PropertyFile;
import unnamed.ResourceManager;
import unnamed.Scene3D;
import unnamed.Screen;
import unnamed.TextConfig;
import unnamed.Updatable;
import unnamed.Vector3;

/**
 * A page: a screen built from a layout text. Each layout line "name=type:..., key:value, ..."
 * makes a control (SceneSprite container, Scene3D view), a widget in a container (Sprite), a
 * checkbox group or a sound; other lines are plain settings. The page draws its controls, moves
 * the focus with the keys, fires the focused widget's action on FIRE and calls its hooks.
 */
public class Scene extends Screen {

    /**
     * Game-action bits of keyState.
     */
    private static final int KEY_UP = 1, KEY_DOWN = 2, KEY_LEFT = 4, KEY_RIGHT = 8, KEY_FIRE = 16;

    /**
     * Set by show, and static, so it always holds the page shown last, whichever Scene that is.
     */
    public static Scene current;

    /**
     * The last key pressed (device key code) and the game-action bits of the keys held down.
     */
    public static int keyCode, keyState;

    public boolean active = true;
    public boolean ready;
    public boolean repaintContinuously;

    /**
     * When false the page gets no focus moves and no FIRE action from the keys; the key listener
     * handles them.
     */
    public boolean useDefaultHandler = true;

    /**
     * Desktop ticks this before update, and paint reads the same deltaSeconds without ticking
     * again, so update and paint in one tick get the same delta.
     */
    public FrameTimer frameTimer = new FrameTimer();
    /**
     * Gives the textures for containers, widgets and chip groups, and is passed to modelLoader for
     * model textures; unload clears it.
     */
    public ImageCache resources = new ImageCache();
    public Config modelLoader = new Config();

    private PropertyFile layout;
    private String layoutFile;
    /**
     * Kept in layout order. paint draws from index 0, so later lines land on top, and every input
     * search walks from the end to reach the top control first.
     */
    private ObjectBlock controls = new ObjectBlock(16, "Scene.controls");
    private ResourceManager sounds = new ResourceManager();
    /**
     * Non-null only while fire's handler call runs, so activeWidget can report the widget being
     * fired.
     */
    private KeyButton pressedWidget;

    /**
     * One parser shared by every Scene. build parses one line into it and clears it before the
     * next, so the build helpers only ever see the attributes of the current line.
     */
    private static TextConfig attributes = new TextConfig();

    public Scene() {
        // This runs from the base constructor, so an override runs before the subclass's own field
        // initializers have run.
        startGame();
    }

    public static void clearInput() {
        keyCode = 0;
        keyState = 0;
    }

    // ---------------------------------------------------------------- life cycle

    public void load(String dir, String file) {
        load(dir, file, true);
    }

    /**
     * With replace false the layout is added to the one already loaded.
     */
    public void load(String dir, String file, boolean replace) {
        // loadResource fills loaded and records the keys in file order in order; that order, not
        // the map, drives build.
        PropertyFile loaded = new PropertyFile();
        ObjectBlock order = new ObjectBlock(32, "Scene.order");
        loaded.loadResource(dir + file, order);
        // The first load always replaces, since there is no layout to merge into yet.
        if (replace || layout == null) {
            releaseControls();
            if (layout != null) {
                layout.clear();
            }
            layoutFile = dir + file;
            build(loaded, order);
            layout = loaded;
        } else {
            // Merging appends the new controls after the existing ones, so they draw on top and
            // are searched first for input. Each new key's value is then copied into the kept
            // layout as a string.
            build(loaded, order);
            for (int i = 0; i < order.size; i++) {
                PooledCharBuffer key = (PooledCharBuffer) order.get(i);
                layout.put(key.toString(), loaded.getValue(key).toString());
            }
            loaded.clear();
        }
        // order is released only after build and the merge are done with its keys.
        order.release();
    }

    /**
     * Loads a layout given as text, lines separated by '\n'.
     */
    public void load(PooledCharBuffer text) {
        PropertyFile loaded = new PropertyFile();
        ObjectBlock order = new ObjectBlock(32, "Scene.order");
        loaded.parse(text, order);
        releaseControls();
        if (layout != null) {
            layout.clear();
        }
        // A layout given as text has no file, so currentFile returns the empty string for it.
        layoutFile = "";
        build(loaded, order);
        layout = loaded;
        order.release();
    }

    public void show() {
        active = true;
        visible = true;
        current = this;
        // onSceneShow runs after current is set and before markReady.
        onSceneShow();
        markReady();
    }

    public void unload() {
        // Without a layout the hide hook and control release are skipped, but sounds, images and
        // models are still released, so a second unload only repeats that part.
        if (layout != null) {
            onSceneHide();
            releaseControls();
            layout.clear();
            layout = null;
        }
        sounds.disposeAll();
        resources.clear();
        modelLoader.releaseAll();
    }

    /**
     * Replaces the layout between the hide and show hooks; show is not called, so current, active
     * and visible stay as they were.
     */
    public void switchScene(String dir, String file) {
        onSceneHide();
        load(dir, file);
        onSceneShow();
    }

    /**
     * The page's one-time start, run when the page is made.
     */
    public void startGame() {
    }

    public void markReady() {
        ready = true;
    }

    public void onSceneShow() {
    }

    public void onSceneHide() {
    }

    public void onPause() {
    }

    public void layoutScene() {
        repaintContinuously = true;
    }

    /**
     * Keeps the page's changed settings (the layout's values) in the record store.
     */
    public void savePreferences() {
        layout.save();
    }

    // ---------------------------------------------------------------- lookups

    public final String currentFile() {
        return layoutFile;
    }

    public final PropertyFile preferences() {
        return layout;
    }

    public final Callbacks findControl(String name) {
        // Only controls are registered by name (through addControl); widgets live inside
        // containers and are found with getWidget.
        return (Callbacks) controls.lookup(name);
    }

    /**
     * The widget of that name in any container of the page.
     */
    public final KeyButton getWidget(String name) {
        // Searches the containers in layout order and returns the first match, so a name used in
        // two containers resolves to the earlier one.
        for (int i = 0; i < controls.size; i++) {
            Object c = controls.get(i);
            if (c instanceof DirectionalPad) {
                KeyButton w = ((DirectionalPad) c).findChild(name);
                if (w != null) {
                    return w;
                }
            }
        }
        return null;
    }

    /**
     * The widget being fired, else the focused widget of the top visible container that has one.
     */
    public final KeyButton activeWidget() {
        if (pressedWidget != null) {
            return pressedWidget;
        }
        DirectionalPad c = activeContainer();
        return c != null ? c.focusedWidget : null;
    }

    /**
     * The sound of that name: the layout line "name=type:Sound, file:/path.wav" gives its file,
     * otherwise the name is the path.
     */
    public final ManagedResource loadSound(String name) {
        String path = name;
        if (layout != null && layout.getBuffer(name) != null) {
            // getString hands back a buffer that is freed once its text has been copied.
            PooledCharBuffer file = layout.getString(name, "file");
            if (file != null) {
                path = file.toString();
                file.free();
            }
        }
        // The sound stays in sounds until unload disposes all of them.
        return sounds.acquire(path, false);
    }

    /**
     * Selects item in its checkbox group: item gets state 1, the other members 0, and the group's
     * "selected" value is stored.
     */
    public final void setSelection(String group, KeyButton item) {
        // Passing -1 means only item is set. For a group of three whose second member is item,
        // selected is 1; the record store is written only when the stored "selected" differs from
        // 1.
        int selected = selectIndex(group, -1, item);
        if (selected != -1 && layout != null && layout.getInt(group, "selected") != selected) {
            layout.setValue(group, "selected", String.valueOf(selected));
            layout.save();
        }
    }

    /**
     * Shows a message and a progress bar at once, while the page is loading.
     */
    public final void showProgress(String text, int percent) {
        // Draws straight into the back buffer and shows it at once, so it works outside the
        // desktop tick, for example during load.
        Graphics g = Application.desktop.getGraphics();
        int w = Desktop.screenWidth, h = Desktop.screenHeight;
        g.setColor(0);
        g.fillRect(0, 0, w, h);
        g.setColor(0xFFFFFF);
        g.setFont(Desktop.font);
        g.drawString(text, w >> 1, (h >> 1) - Desktop.lineHeight, Graphics.TOP | Graphics.HCENTER);
        // On a 240 by 320 screen the bar is 120 wide and 6 high and starts at x 60; at 50 percent
        // its fill is 60 wide.
        int bw = w >> 1, bh = DisplayScale.scale(6);
        g.drawRect((w - bw) >> 1, (h >> 1) + 2, bw, bh);
        g.fillRect((w - bw) >> 1, (h >> 1) + 2, bw * percent / 100, bh);
        Application.desktop.repaintNow();
    }

    // ---------------------------------------------------------------- per frame

    public void updateInput(float delta) {
    }

    /**
     * Calls the Updatable listeners: the containers' ones and the page itself when it is one.
     */
    public void update(float delta) {
        // called records whether the page itself was one of the container listeners, so a page
        // that is an Updatable is not updated twice in one tick.
        boolean called = false;
        for (int i = 0; i < controls.size; i++) {
            Object c = controls.get(i);
            if (c instanceof DirectionalPad) {
                Updatable u = ((DirectionalPad) c).updateListener;
                if (u != null) {
                    u.onUpdate(delta);
                    called |= u == this;
                }
            }
        }
        if (!called && this instanceof Updatable) {
            ((Updatable) this).onUpdate(delta);
        }
    }

    public void tick() {
    }

    /**
     * Draws the background and every visible control in layout order.
     */
    public void paint(boolean firstPaint) {
        paintBackground();
        // Uses the delta ticked just before update, so animation in paint matches the update of
        // this tick.
        float delta = frameTimer.deltaSeconds;
        Graphics g = getGraphics();
        for (int i = 0; i < controls.size; i++) {
            Callbacks c = (Callbacks) controls.get(i);
            if (!c.visible) {
                continue;
            }
            if (c instanceof DirectionalPad) {
                DirectionalPad pad = (DirectionalPad) c;
                int px = left + c.x, py = top + c.y;
                if (c.texture != null) {
                    // A background texture that differs from the container's size is resized
                    // first, so it always covers the container exactly.
                    if (c.texture.textureWidth != c.width || c.texture.textureHeight != c.height) {
                        c.texture.resize(c.width, c.height);
                    }
                    c.texture.currentImage().draw(g, px, py);
                }
                pad.paintTint(g, px, py);
                // Copies the container position into offsetX and offsetY on every paint.
                c.offsetX = c.x;
                c.offsetY = c.y;
            }
            // Runs for every visible control, Scene3D views included, in layout order.
            c.update(delta);
        }
    }

    // ---------------------------------------------------------------- input

    public void keyPressed(int code) {
        int action = Application.desktop.getGameAction(code);
        // keyCode and keyState are updated before the listener and the shortcuts run, so either of
        // them can read the key.
        keyCode = code;
        keyState |= keyBit(action);
        // The key listener hears every press, even when useDefaultHandler is false or a shortcut
        // then takes the key.
        if (listener != null) {
            listener.onKey(1, code);
        }
        if (fireShortcut(code, action) || !useDefaultHandler) {
            return;
        }
        DirectionalPad c = activeContainer();
        if (c == null) {
            return;
        }
        // UP and LEFT both step back and DOWN and RIGHT both step forward, with wrap-around,
        // whatever way the widgets are laid out.
        switch (action) {
        case Canvas.UP:
        case Canvas.LEFT:
            moveFocus(c, -1);
            break;
        case Canvas.DOWN:
        case Canvas.RIGHT:
            moveFocus(c, 1);
            break;
        case Canvas.FIRE:
            fire(c, c.focusedWidget);
            break;
        }
    }

    public void keyReleased(int code) {
        // Only the held bit is cleared; keyCode keeps the last pressed key and the listener is not
        // told.
        keyState &= ~keyBit(Application.desktop.getGameAction(code));
    }

    /**
     * Fires the widget under the point, searching the containers from the top.
     */
    public void onPointerPressed(int x, int y) {
        // Searches from the top container down and fires only the first widget hit; a touch that
        // hits no widget does nothing.
        for (int i = controls.size - 1; i >= 0; i--) {
            Object o = controls.get(i);
            if (!(o instanceof DirectionalPad)) {
                continue;
            }
            DirectionalPad c = (DirectionalPad) o;
            if (!c.visible) {
                continue;
            }
            // The point is made relative to the container before hitTest.
            KeyButton w = c.hitTest(x - left - c.x, y - top - c.y);
            if (w != null) {
                fire(c, w);
                return;
            }
        }
    }

    private static int keyBit(int action) {
        switch (action) {
        case Canvas.UP:
            return KEY_UP;
        case Canvas.DOWN:
            return KEY_DOWN;
        case Canvas.LEFT:
            return KEY_LEFT;
        case Canvas.RIGHT:
            return KEY_RIGHT;
        case Canvas.FIRE:
            return KEY_FIRE;
        }
        // Other game actions, such as GAME_A, map to 0 and are not tracked in keyState.
        return 0;
    }

    /**
     * A widget whose label is the key's character (or, below 0x20, its game action) is fired.
     */
    private boolean fireShortcut(int code, int action) {
        for (int i = controls.size - 1; i >= 0; i--) {
            Object o = controls.get(i);
            if (!(o instanceof DirectionalPad) || !((DirectionalPad) o).visible) {
                continue;
            }
            DirectionalPad c = (DirectionalPad) o;
            for (int j = 0; j < c.children.size; j++) {
                KeyButton w = (KeyButton) c.children.get(j);
                if (!w.visible || w.label.length == 0) {
                    continue;
                }
                char k = w.label.charAt(0);
                // A label starting with a control character is matched against the game action,
                // for example char 8 against Canvas.FIRE; any other first character is matched
                // against the key code, so a label "5" fires on key code 53, Canvas.KEY_NUM5.
                if (k < 0x20 ? k == action : k == code) {
                    // The key counts as taken even when fire ignores a kind 0 widget, so focus
                    // moves and FIRE are then skipped.
                    fire(c, w);
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * The last visible container whose focused widget is visible.
     */
    private DirectionalPad activeContainer() {
        for (int i = controls.size - 1; i >= 0; i--) {
            Object o = controls.get(i);
            if (o instanceof DirectionalPad) {
                DirectionalPad c = (DirectionalPad) o;
                if (c.visible && c.focusedWidget != null && c.focusedWidget.visible) {
                    return c;
                }
            }
        }
        return null;
    }

    private void moveFocus(DirectionalPad c, int step) {
        ObjectBlock children = c.children;
        int n = children.size;
        // With the focused widget not among the children, indexOf gives -1 and a forward step
        // starts the search at index 0.
        int i = children.indexOf(c.focusedWidget);
        for (int k = 0; k < n; k++) {
            // Adding n keeps the index non-negative: with n 4, stepping back from 0 gives 3 and
            // stepping forward from 3 gives 0. With no children the loop never runs, so there is
            // no division by zero.
            i = (i + step + n) % n;
            KeyButton w = (KeyButton) children.get(i);
            // Kind 0 widgets cannot take focus; if no child qualifies the focus stays where it
            // was.
            if (w.visible && w.kind != 0) {
                setFocus(c, w);
                return;
            }
        }
    }

    private void setFocus(DirectionalPad c, KeyButton w) {
        KeyButton old = c.focusedWidget;
        if (old == w) {
            return;
        }
        // A checkbox keeps its state, because state is its checked mark; the other kinds use state
        // 1 to show focus.
        if (old != null && old.kind != 2) {
            old.state = 0;
        }
        if (w.kind != 2) {
            w.state = 1;
        }
        c.focusedWidget = w;
        // The focus listener is told after focusedWidget is already the new widget.
        if (this instanceof FocusListener) {
            ((FocusListener) this).onFocusChange(old, w);
        }
    }

    /**
     * Checkboxes are selected in their group and text inputs open the name keypad; then the
     * command handler gets action 0 with the widget as activeWidget().
     */
    private void fire(DirectionalPad c, KeyButton w) {
        if (w == null || w.kind == 0) {
            return;
        }
        // Only a checkbox carrying a group name is selected in that group; one without a group
        // just goes on to the handler.
        if (w.kind == 2 && w.data instanceof PooledCharBuffer) {
            setSelection(w.data.toString(), w);
        }
        if (w.kind == 4) {
            KeypadDialog.show("", w, w.text.toString(), "", w.value, false);
        }
        // The handler is the container's actionListener, else the page's owner, else the page
        // itself when it is a CommandHandler.
        CommandHandler handler = c.actionListener != null ? c.actionListener : owner;
        if (handler == null && this instanceof CommandHandler) {
            handler = (CommandHandler) this;
        }
        if (handler != null) {
            pressedWidget = w;
            handler.onAction(0);
            pressedWidget = null;
        }
    }

    // ---------------------------------------------------------------- layout

    private void releaseControls() {
        // Released from the last control to the first, in reverse of build order, before the list
        // is emptied.
        for (int i = controls.size - 1; i >= 0; i--) {
            ((Callbacks) controls.get(i)).release();
        }
        controls.clear(false);
    }

    private void build(PropertyFile source, ObjectBlock order) {
        TextConfig a = attributes;
        for (int i = 0; i < order.size; i++) {
            PooledCharBuffer key = (PooledCharBuffer) order.get(i);
            PooledCharBuffer value = source.getValue(key);
            // A key with no value is skipped.
            if (value == null) {
                continue;
            }
            a.parse(value);
            PooledCharBuffer type = a.getString("type");
            // Lines without a type are plain settings and build nothing.
            if (type != null) {
                String name = key.toString();
                if (type.compareTo("SceneSprite") == 0) {
                    buildContainer(name, a);
                } else if (type.compareTo("Scene3D") == 0) {
                    Scene3D s = new Scene3D(scaled(a, "x", 0), scaled(a, "y", 0), scaled(a, "width", width),
                            scaled(a, "height", height), 0, null);
                    addControl(name, s, a);
                } else if (type.compareTo("Sprite") == 0) {
                    buildWidget(name, a);
                } else {
                    buildNode(name, type, a);
                }
            }
            // Cleared after each line so no attribute carries over to the next one.
            a.clear();
        }
        // A second pass, after every widget exists, so a group's saved selection reaches members
        // in any container. It takes any line whose raw value contains "checkboxGroup".
        for (int i = 0; i < order.size; i++) {
            PooledCharBuffer key = (PooledCharBuffer) order.get(i);
            PooledCharBuffer value = source.getValue(key);
            if (value != null && value.indexOf("checkboxGroup") != -1) {
                String group = key.toString();
                int selected = source.getInt(group, "selected");
                selectIndex(group, selected, null);
            }
        }
    }

    /**
     * Gives state 1 to the group member at index selected, or to item, and 0 to the others;
     * returns item's index in the group, or -1.
     */
    private int selectIndex(String group, int selected, KeyButton item) {
        // index counts the group's members across containers in layout order, then child order.
        // For members A, B and C, selected 2 checks C alone; with item B and selected -1, B is
        // checked and 1 is returned.
        int index = 0, found = -1;
        for (int i = 0; i < controls.size; i++) {
            Object c = controls.get(i);
            if (!(c instanceof DirectionalPad)) {
                continue;
            }
            ObjectBlock children = ((DirectionalPad) c).children;
            for (int j = 0; j < children.size; j++) {
                KeyButton w = (KeyButton) children.get(j);
                if (w.data instanceof PooledCharBuffer && ((PooledCharBuffer) w.data).compareTo(group) == 0) {
                    if (w == item) {
                        found = index;
                    }
                    w.state = index == selected || w == item ? 1 : 0;
                    index++;
                }
            }
        }
        return found;
    }

    private void addControl(String name, Callbacks c, TextConfig a) {
        c.screen = this;
        c.surface = context;
        // A missing visible attribute means visible.
        c.visible = a.getInt("visible", 1) != 0;
        c.nameTable.setText(name);
        controls.add(c);
    }

    private static int scaled(TextConfig a, String key, int def) {
        // A missing key gives def as it is, already in pixels; a given value is in design units.
        // With the shorter screen side 480, x:100 becomes 200.
        return a.getString(key) == null ? def : DisplayScale.scale(a.getInt(key, 0));
    }

    private static int color(TextConfig a, String key, int def) {
        // A given value is read as hex text.
        return a.getString(key) == null ? def : a.getHex(key, def);
    }

    private Material2 texture(TextConfig a, String key) {
        PooledCharBuffer path = a.getString(key);
        return path == null ? null : resources.loadImage(path.toString(), false);
    }

    private void buildContainer(String name, TextConfig a) {
        DirectionalPad c = new DirectionalPad(scaled(a, "x", 0), scaled(a, "y", 0), scaled(a, "width", width),
                scaled(a, "height", height), 0, texture(a, "bkgTexture"));
        c.cursorX = scaled(a, "indexOffsetX", 0);
        c.cursorY = scaled(a, "indexOffsetY", 0);
        int bkg = color(a, "bkgColor", -1);
        // With bkgColor:336699 the tint is 0xFF336699; the alpha byte is forced to opaque.
        if (bkg != -1) {
            c.tinted = true;
            c.tintColor = 0xFF000000 | bkg;
            c.applyTint();
        }
        addControl(name, c, a);
    }

    /**
     * A Light, Group3D (a 3DS model, fitted to 2 * scale) or ChipGroup3D (a sprite of size) in a
     * Scene3D; a missing model adds nothing.
     */
    private void buildNode(String name, PooledCharBuffer type, TextConfig a) {
        PooledCharBuffer container = a.getString("container");
        Callbacks c = container == null ? null : findControl(container.toString());
        // A node whose container is missing or is not a Scene3D is dropped.
        if (!(c instanceof Scene3D)) {
            return;
        }
        Scene3D s = (Scene3D) c;
        if (type.compareTo("Light") == 0) {
            Vector3 direction = new Vector3();
            PooledCharBuffer d = a.getString("direction");
            if (d != null) {
                // A direction written as "(x,y,z)" loses its parentheses before the three floats
                // are parsed; without one the Vector3 keeps its default.
                d.trim("()");
                d.parseFloatTriple(direction);
            }
            // A Light becomes a Camera2, and its color and specular both default to white.
            s.attachNode(name, new Camera2(direction, color(a, "color", 0xFFFFFF), color(a, "specular", 0xFFFFFF)));
            return;
        }
        Group3D g = null;
        if (type.compareTo("Group3D") == 0) {
            PooledCharBuffer model = a.getString("model");
            if (model != null) {
                g = modelLoader.get(model.toString(), a.getFloat("scale", 1.0F), resources);
            }
        } else if (type.compareTo("ChipGroup3D") == 0) {
            Material2 tex = texture(a, "texture");
            if (tex != null) {
                // The chip group is sized from the texture's own dimensions.
                g = new ChipGroup3D(a.getFloat("size", 1.0F), tex.textureWidth, tex.textureHeight, 2, tex, tex, false);
            }
        }
        if (g != null) {
            g.visible = a.getInt("visible", 1) != 0;
            s.addChild(name, g);
        }
    }

    private void buildWidget(String name, TextConfig a) {
        PooledCharBuffer container = a.getString("container");
        DirectionalPad c = container == null ? null : (DirectionalPad) findControl(container.toString());
        // A widget whose container is not found is dropped.
        if (c == null) {
            return;
        }
        int x = scaled(a, "x", 0), y = scaled(a, "y", 0);
        KeyButton w = new KeyButton(x, y, scaled(a, "width", 0), scaled(a, "height", 0));
        // The position is set again after the constructor.
        w.x = x;
        w.y = y;
        PooledCharBuffer text = a.getString("text");
        if (text != null) {
            w.setText(text);
        }
        w.normalTextColor = w.focusTextColor = color(a, "textColor", w.normalTextColor);
        w.bgColor = color(a, "color", -1);
        // focusColor falls back to color, so by default a widget's background does not change with
        // focus.
        w.focusBgColor = color(a, "focusColor", w.bgColor);
        w.borderColor = color(a, "frame", -1);
        w.normalImage = w.focusImage = texture(a, "texture");
        Material2 focus = texture(a, "focusTexture");
        if (focus != null) {
            w.focusImage = focus;
        }
        w.wrap = a.getInt("wrap", 0) != 0;
        w.visible = a.getInt("visible", 1) != 0;
        w.value = a.getInt("value", 0);
        PooledCharBuffer kind = a.getString("GUIType");
        if (kind != null) {
            // kind is 1 button, 2 checkbox, 3 gauge, 4 input, else 0, and kind 0 widgets never
            // take focus or fire.
            w.kind = kind.compareTo("button") == 0 ? 1 : kind.compareTo("checkbox") == 0 ? 2
                    : kind.compareTo("gauge") == 0 ? 3 : kind.compareTo("input") == 0 ? 4 : 0;
        }
        // By default buttons and inputs show the container's highlight as their focus frame, and
        // other kinds keep their normal frame.
        w.focusBorderColor = color(a, "focusFrame", w.kind == 1 || w.kind == 4 ? c.highlightColor : w.borderColor);
        PooledCharBuffer group = a.getString("group");
        if (group != null) {
            // A group makes the widget a checkbox after its focus frame was chosen from its
            // GUIType. The copied group name is what selectIndex and fire match on.
            w.kind = 2;
            w.data = PooledCharBuffer.obtainCopy(group);
        }
        Font font = KeyButton.FONTS[w.fontIndex];
        w.textDy = scaled(a, "textOffsetY", 0);
        PooledCharBuffer align = a.getString("textAlignment");
        if (align != null && align.compareTo("CENTER") == 0) {
            // With width 100 and a text 60 wide, textDx is 20.
            w.textDx = (w.width - font.stringWidth(w.text.toString())) >> 1;
        }
        PooledCharBuffer index = a.getString("index");
        // Adds the widget to the container under its name, with its index when the line gives one.
        c.handleKey(name, w, index != null ? index.toString() : null);
        // state:1 gives the widget the container's first focus; when several lines in one
        // container do this, the last of them keeps it.
        if (a.getInt("state", 0) == 1) {
            c.focusedWidget = w;
            w.state = 1;
        }
    }
}
