/*
 * Covers TextConfig parsing. Layout lines use ':' and ", " between values, and quotes and brackets
 * are trimmed; a missing key gives the supplied default or null. Command lines use custom
 * separators, and an edited entry is written back as text that parses again.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class TextConfigTest {

	@Test
	public void aLayoutLineGivesItsValuesWithQuotesAndBracketsTrimmedAndDefaultsForMissingKeys() {
		TextConfig a = new TextConfig();
		a.parse(PooledCharBuffer.obtainFrom("type:Sprite, text:\"Nine Hole\", textColor:(255;128;0), x:20, scale:1.5"));
		assertEquals("Sprite", a.getString("type").toString());
		assertEquals("Nine Hole", a.getString("text").toString());
		// The bracketed decimal channels 255, 128 and 0 combine as (255 << 16) | (128 << 8) | 0,
		// which is 0xFF8000.
		assertEquals(0xFF8000, a.getHex("textColor", -1));
		assertEquals(20, a.getInt("x", 0));
		assertEquals(1.5F, a.getFloat("scale", 1.0F), 0F);
		// A key absent from the line returns the default, 7.
		assertEquals(7, a.getInt("width", 7));
		assertNull(a.getString("container"));
	}

	@Test
	public void aCommandLineSplitsOnCommasAndEqualsAndAnEditedEntryIsWrittenBackAsText() {
		TextConfig p = new TextConfig();
		p.parseWith(PooledCharBuffer.obtainFrom("Action=gotoPage,templateName=mainmenu.txt"), ',', '=');
		assertEquals("gotoPage", p.getString("Action").toString());
		assertEquals("mainmenu.txt", p.getString("templateName").toString());
		// clear() empties the entries so that the next parse starts fresh.
		p.clear();

		// A trailing separator adds no entry and leaves the last value intact.
		p.parseWith(PooledCharBuffer.obtainFrom("Action=gotoPage,templateName=mainmenu.txt,"), ',', '=');
		assertEquals("mainmenu.txt", p.getString("templateName").toString());
		p.clear();

		p.parseWith(PooledCharBuffer.obtainFrom("no separator here"), ',', '=');
		// Text without an '=' yields no entry at all.
		assertNull(p.getString("no separator here"));

		p.parse(PooledCharBuffer.obtainFrom("type:Sprite,text:Player"));
		p.put("text", "Q");
		TextConfig again = new TextConfig();
		// toText must produce text that parse reads back, holding both the edited value and the
		// untouched one.
		again.parse(p.toText());
		assertEquals("Q", again.getString("text").toString());
		assertEquals("Sprite", again.getString("type").toString());
	}
}
