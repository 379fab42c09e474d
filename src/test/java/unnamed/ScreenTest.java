/*
 * Checks that hiding a screen runs only its hide hook and leaves it off the desktop.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import java.lang.reflect.Constructor;

import org.junit.Test;

import com.dorrenix.minifc.miniawt.Application;
import com.dorrenix.minifc.miniawt.Desktop;

public class ScreenTest {

	@Test
	public void hidingAScreenRunsItsHideHookAndNotItsShowHook() throws Exception {
		ThreeDsLoaderTest.startDevice();
		// Desktop's no-argument constructor is not accessible, so reflection installs a fresh
		// desktop and earlier tests' screens cannot affect the result.
		Constructor c = Desktop.class.getDeclaredConstructor(new Class[0]);
		c.setAccessible(true);
		Application.desktop = (Desktop) c.newInstance(new Object[0]);
		final StringBuffer hooks = new StringBuffer();
		Screen s = new Screen() {
			public void onShow() { hooks.append("show "); }
			public void onHide() { hooks.append("hide "); }
		};
		s.init();
		s.hide();
		assertEquals("hide ", hooks.toString());
		assertEquals(-1, Application.desktop.indexOfScreen(s));
	}
}
