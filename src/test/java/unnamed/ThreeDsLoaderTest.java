/*
 * Holds the shared emulator setup and the 3DS loader tests. startDevice() builds a headless
 * MicroEmulator context with in-memory record stores, and other test classes call it before
 * touching images, fonts or stores. The helpers chunk(), join() and floats() assemble
 * little-endian 3DS chunks in memory, and parse() feeds them to the loader's private parser by
 * reflection. The tests render a real hole and read a material's colour and percentage. They also
 * check that a file ending inside an object name still loads and that an unknown render mode
 * leaves no stage.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;

public class ThreeDsLoaderTest {

	/**
	 * An opaque blue in ARGB, used to tell drawn pixels from untouched ones.
	 */
	private static final int BACKGROUND = 0xFF0000FF;

	@BeforeClass
	public static void startDevice() {
		// The context supplies a no-UI display, J2SE input, display and fonts, and resources from
		// the test classpath; it refuses every platform request.
		EmulatorContext context = new EmulatorContext() {
			DisplayComponent displayComponent = new NoUiDisplayComponent();
			InputMethod inputMethod = new J2SEInputMethod();
			DeviceDisplay deviceDisplay = new J2SEDeviceDisplay(this);
			FontManager fontManager = new J2SEFontManager();
			public DisplayComponent getDisplayComponent() { return displayComponent; }
			public InputMethod getDeviceInputMethod() { return inputMethod; }
			public DeviceDisplay getDeviceDisplay() { return deviceDisplay; }
			public FontManager getDeviceFontManager() { return fontManager; }
			public InputStream getResourceAsStream(String name) { return ThreeDsLoaderTest.class.getResourceAsStream(name); }
			public boolean platformRequest(String url) { return false; }
		};
		// "--rms memory" keeps record stores in memory, and the device is the emulator's default
		// device.xml.
		new Common(context).initParams(new ArrayList(Arrays.asList(new String[] {"--rms", "memory"})),
			new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false), J2SEDevice.class);
	}

	@Test
	public void theSoftwarePipelineDrawsTheHoleLoadedFromItsFile() {
		// The hole file is loaded at scale 400 and must contain objects named "green" and "woods".
		Group3D hole = ThreeDsLoader.load("/scenes/golden hill/hole1.3ds", 400.0F, null, null, null, null);
		assertNotNull(hole);
		assertNotNull(hole.getObject("green"));
		assertNotNull(hole.getObject("woods"));

		Scene3D scene = new Scene3D(0, 0, 120, 90, 0, null);
		scene.surface = new PixelImage(120, 90, false);
		scene.surface.graphics.setColor(BACKGROUND);
		scene.surface.graphics.fillRect(0, 0, 120, 90);
		scene.ambient = 0x404040;
		scene.attachNode("directionalLight", new Camera2(new Vector3(0.0F, 1.0F, 0.3F), 0xC0C0C0, 0x404040));
		scene.addChild("grpCourse", hole);
		scene.setRenderMode(0);
		// Mode 0 must give the software PolygonRenderer as the render stage.
		assertTrue(scene.renderStage instanceof PolygonRenderer);

		scene.renderer.setPosition(0.0F, 250.0F, -450.0F);
		scene.renderer.setTarget(0.0F, 0.0F, 100.0F);
		scene.renderStage.update(0.1F);

		int[] pixels = new int[120 * 90];
		scene.surface.image.getRGB(pixels, 0, 120, 0, 0, 120, 90);
		int drawn = 0;
		for (int i = 0; i < pixels.length; i++) {
			if ((pixels[i] & 0xFFFFFF) != (BACKGROUND & 0xFFFFFF)) {
				drawn++;
			}
		}
		// More than a quarter of the 10800 pixels, that is, over 2700, must differ from the
		// background.
		assertTrue("drawn pixels: " + drawn, drawn > pixels.length / 4);
	}

	private static byte[] chunk(int id, byte[] body) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// A chunk is a 2-byte id and a 4-byte length, both little-endian, followed by the body,
		// and the length counts the 6 header bytes. For id 0xa000 and a 4-byte body it writes 00
		// A0 0A 00 00 00, then the body.
		int length = body.length + 6;
		// ByteArrayOutputStream.write(int) keeps only the low 8 bits, so the shifts select each
		// byte in turn.
		out.write(id);
		out.write(id >> 8);
		for (int i = 0; i < 4; i++) {
			out.write(length >> (i * 8));
		}
		out.write(body, 0, body.length);
		return out.toByteArray();
	}

	private static byte[] join(byte[][] parts) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (int i = 0; i < parts.length; i++) {
			out.write(parts[i], 0, parts[i].length);
		}
		return out.toByteArray();
	}

	private static byte[] floats(float[] values) {
		byte[] bytes = new byte[values.length * 4];
		for (int i = 0; i < bytes.length; i++) {
			// Byte i takes the bits of float i / 4 shifted by (i % 4) * 8, giving each float's
			// IEEE bits in little-endian order.
			bytes[i] = (byte) (Float.floatToIntBits(values[i / 4]) >> (i % 4 * 8));
		}
		return bytes;
	}

	private static Group3D parse(byte[] file) throws Exception {
		// parse is private, so it is called by reflection with scale 10 and null names.
		Method parse = ThreeDsLoader.class.getDeclaredMethod("parse", InputStream.class, float.class, String.class, String.class);
		parse.setAccessible(true);
		return (Group3D) parse.invoke(null, new ByteArrayInputStream(file), 10.0F, null, null);
	}

	@Test
	public void aMaterialTakesItsFloatColourAndPercentageScaledToBytes() throws Exception {
		// A material block holds a zero-terminated name, a colour chunk that wraps three floats
		// and a chunk that wraps the short 50 as a percentage.
		byte[] material = chunk(0xafff, join(new byte[][] {
			chunk(0xa000, "Mat\0".getBytes("US-ASCII")),
			chunk(0xa020, chunk(0x0010, floats(new float[] {1.0F, 0.5F, 0.0F}))),
			chunk(0xa041, chunk(0x0030, new byte[] {50, 0}))}));
		Group3D group = parse(chunk(0x4d4d, chunk(0x3d3d, material)));
		Material3 m = group.getMaterial("Mat");
		// The floats 1.0, 0.5 and 0.0 come out as 0xFF, 0x80 and 0x00, while 50 percent comes out
		// as 127.
		assertEquals(0xFF8000, m.color);
		assertEquals(127, m.opacity);
	}

	@Test(timeout = 5000)
	public void aFileThatEndsInsideAnObjectNameStillLoads() throws Exception {
		// The object chunk's body "Ball" has no terminating zero, so the data ends inside the
		// name; the timeout fails the test if the parser keeps reading.
		byte[] file = chunk(0x4d4d, chunk(0x3d3d, chunk(0x4000, "Ball".getBytes("US-ASCII"))));
		assertNotNull(parse(file));
	}

	@Test
	public void anUnknownRenderModeLeavesTheSceneWithoutAStage() {
		Scene3D scene = new Scene3D(0, 0, 16, 16, 0, null);
		scene.surface = new PixelImage(16, 16, false);
		scene.addChild("group", new Group3D());
		scene.setRenderMode(7);
		// Render mode 7 matches no renderer, so no stage is created.
		assertNull(scene.renderStage);
	}
}
