/*
 * Checks that score records stay readable when a player's name contains a comma or a field name.
 * It saves two such scores into a two-entry, higher-wins table, then calls the private getField on
 * a record text by reflection.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

import com.dorrenix.minifc.miniawt.Application;

public class ScoreStoreTest {

	@Test
	public void aNameHoldingAFieldNameOrACommaKeepsEveryFieldReadable() throws Exception {
		ThreeDsLoaderTest.startDevice();
		Application.appName = "ScoreStoreTest";
		// Two entries are kept, and the higher score wins.
		ScoreStore.configure(2, true);
		ScoreStore.saveScore("golden hill", "highscore", 50, null, null);
		ScoreStore.saveScore("golden hill", "Ann,Lee", 10, null, null);
		// 20 qualifies because it beats 10, the lower of the two kept entries.
		assertTrue(ScoreStore.qualifiesForScore("golden hill", 20));
		// The record store's name is the app name followed by ":Score".
		RecordStore store = RecordStore.openRecordStore("ScoreStoreTest:Score", false);
		assertEquals(2, store.getNumRecords());
		store.closeRecordStore();

		Method field = ScoreStore.class.getDeclaredMethod("getField", new Class[] {PooledCharBuffer.class, String.class});
		field.setAccessible(true);
		PooledCharBuffer record = PooledCharBuffer.obtainFrom("group:golden hill,name:Ann,Lee,score:10,extra1:,extra2:,timestamp:26-12-17");
		// The name must come back whole as "Ann,Lee", even though its comma also separates fields.
		assertEquals("Ann,Lee", field.invoke(null, new Object[] {record, "name"}).toString());
		assertEquals("10", field.invoke(null, new Object[] {record, "score"}).toString());
	}
}
