/*
 * Checks that stopping a started, looping sound still stops its player while sound is globally
 * switched off. A reflection Proxy records whether stop was called.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import javax.microedition.media.Player;

import org.junit.Test;

public class ManagedResourceTest {

	@Test
	public void stopStopsAStartedSoundWhileSoundIsDisabled() {
		final boolean[] stopped = new boolean[1];
		ManagedResource sound = new ManagedResource("/loop.mid", false);
		// The host reports no audio types, so a stand-in player plays the started loop.
		sound.player = (Player) Proxy.newProxyInstance(Player.class.getClassLoader(), new Class[] { Player.class },
				new InvocationHandler() {
					// Every call is seen here: any call to stop is recorded, getState reports
					// STARTED, and every other method returns null.
					public Object invoke(Object proxy, Method method, Object[] args) {
						stopped[0] |= method.getName().equals("stop");
						return method.getName().equals("getState") ? Integer.valueOf(Player.STARTED) : null;
					}
				});
		// state and loopMode are set directly rather than by starting playback; after stop the
		// state must read 0.
		sound.state = 2;
		sound.loopMode = 1;
		// The flag is static and shared by every test, so finally restores it even when stop
		// throws.
		ManagedResource.setEnabled(false);
		try {
			sound.stop();
		} finally {
			ManagedResource.setEnabled(true);
		}
		assertTrue(stopped[0]);
		assertEquals(0, sound.state);
	}
}
