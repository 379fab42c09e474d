/*
 * Covers PropertyFile's key=value text. Parsing skips comments and blank lines, expands {name}
 * references and splits each line at its first '='. Loading from resources ends correctly for LF
 * files and for files whose last line is a comment or continued. Saving writes only changed keys
 * to a record store, and the next load of the same resource lets those records win.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

import com.dorrenix.minifc.miniawt.Application;

public class PropertyFileTest {

	@Test
	public void aLayoutTextSkipsCommentsAndBlankLinesExpandsNamesAndSplitsAtTheFirstEquals() {
		PropertyFile f = new PropertyFile();
		ObjectBlock order = new ObjectBlock(8, "PropertyFileTest.order");
		// Of five lines, the comment and the blank one are skipped, leaving dir, sceneGUI and cmd
		// in order, so index 1 is sceneGUI.
		f.parse(PooledCharBuffer.obtainFrom("# a comment\ndir=/gui\n\nsceneGUI=type:SceneSprite, bkgTexture:{dir}/a.gif\ncmd=Action=gotoPage"), order);
		assertEquals(3, order.size);
		assertEquals("sceneGUI", order.get(1).toString());
		// {dir} is replaced by the earlier entry's value, /gui.
		assertEquals("type:SceneSprite, bkgTexture:/gui/a.gif", f.getBuffer("sceneGUI").toString());
		// The split is at the first '=' only, so "cmd=Action=gotoPage" keeps "Action=gotoPage" as
		// its value.
		assertEquals("Action=gotoPage", f.getBuffer("cmd").toString());
		assertNull(f.getBuffer("# a comment"));
	}

	/**
	 * The timeout fails the test if a load never finishes.
	 */
	@Test(timeout = 10000)
	public void lfLinesStayApartAndCommentOrContinuedLastLinesEndTheLoad() {
		ThreeDsLoaderTest.startDevice();
		Application.appName = "Test";
		PropertyFile f = new PropertyFile();
		ObjectBlock order = new ObjectBlock(8, "PropertyFileTest.lf");
		f.loadResource("/props/lf.txt", order);
		assertEquals(2, order.size);
		assertEquals("1", f.getBuffer("a").toString());
		assertEquals("2,3", f.getBuffer("b").toString());
		PropertyFile g = new PropertyFile();
		g.loadResource("/props/tail.txt");
		// The trailing backslash of the last line stays in the value.
		assertEquals("1\\", g.getBuffer("x").toString());
	}

	@Test
	public void savedSettingsOverrideTheResourceAtTheNextLoadInOneRecordPerChangedKey() throws Exception {
		ThreeDsLoaderTest.startDevice();
		Application.appName = "Test";
		PropertyFile f = new PropertyFile();
		f.loadResource("/gui/gsetting.txt");
		assertEquals(0, f.getInt("soundEffect", "selected"));
		f.setValue("soundEffect", "selected", "1");
		// The store's name is the app name, a colon and the file's base name, so it becomes
		// "Test:gsetting".
		f.save();
		// One changed key gives one record.
		assertEquals(1, RecordStore.openRecordStore("Test:gsetting", false).getNumRecords());

		PropertyFile g = new PropertyFile();
		g.loadResource("/gui/gsetting.txt");
		assertEquals(1, g.getInt("soundEffect", "selected"));
		// Keys that were never changed are still read from the resource.
		assertEquals("sceneGUI", g.getString("btnCloseHelp", "container").toString());
		g.setValue("soundEffect", "selected", "0");
		g.save();
		// Changing the same key again replaces its record rather than adding one.
		assertEquals(1, RecordStore.openRecordStore("Test:gsetting", false).getNumRecords());
		PropertyFile h = new PropertyFile();
		h.loadResource("/gui/gsetting.txt");
		assertEquals(0, h.getInt("soundEffect", "selected"));
	}
}
