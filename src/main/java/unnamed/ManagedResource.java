/*
 * Wraps a sound file path and a MIDP media Player, tracking state (0 stopped, 1 paused, 2 playing)
 * and, in loopMode, whether playback was started by loop. The static initializer picks the first
 * supported content type containing "wav" and the first containing "midi". load matches the path
 * against those kinds, builds a realized and prefetched player, and registers this object as its
 * listener. play, loop, pause, resume and stop drive the player, while playerUpdate reacts to end
 * and stop events by closing the player of a sound that is not preloaded.
 */
package unnamed;

import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

// ============================================================================
// Component: ManagedResource
// Description: 声音资源
// ============================================================================
public final class ManagedResource implements PlayerListener
{
    /**
     * Set through setEnabled; while false, play, loop, pause and resume return at once, but stop
     * still acts.
     */
    private static boolean enabled = true;
    /**
     * Null when no supported content type contains the search text, so files of that kind never
     * get a player.
     */
    private static String  wavType,
    					   midiType;

    /**
     * resume reads loopMode to choose between loop (1) and play (0).
     */
    public int 			   loopMode,
                		   state; // 0: stop,  2: playing, 1: pause

    public PooledCharBuffer resourcePath = PooledCharBuffer.obtain();
    private boolean		   preload;
    public Player 		   player;

    // ========================================================================
    // Method: setEnabled
    // Description: 是否获取媒体
    // Arguments:   boolean e                - 是否允许获取媒体
    // ========================================================================
    public static void setEnabled(boolean e)
    {
        enabled = e;
    }

    // ========================================================================
    // Method: ManagedResource
    // Description: 构造ManagedResource对象
    // Arguments: String filename          - 声音资源路径
    //            boolean preload          - 是否需要一开始就预载入
    // ========================================================================
    public ManagedResource(String filename, boolean preaload)
    {
        preload = preaload;
        resourcePath.setText(filename);
        // A preloaded sound keeps its player for its whole life. Otherwise a player is created by
        // play or loop when none is held and closed when playback ends or stops.
        if (preload)
            load();
    }

    // ========================================================================
    // Method: load
    // Description: 把声音载入内存中
    // ========================================================================
    private void load()
    {
        // get file
        InputStream is;
        // Class.getResourceAsStream resolves a path without a leading slash relative to the
        // package of the buffer's class.
        if ((is = resourcePath.getClass().getResourceAsStream(
                                                        resourcePath.toString())) == null)
        {
            Diagnostics.logError("Error: Can not find resource file: '" +
                         resourcePath + "'");
            return;
        }

        String type = null;
        // ".wav" is tested first, and either match may fall anywhere in the path. For example,
        // "bgm.mid" has no ".wav", so it takes midiType.
        if (resourcePath.indexOf(".wav") != -1)
            type = wavType;
        else
            if (resourcePath.indexOf(".mid") != -1)
                type = midiType;

        // With no usable type the stream is closed and player stays null, so play and loop then do
        // nothing.
        if (type == null)
        {
            try
            {
                is.close();
            }
            catch (Exception ex)
            {}
            return;
        }

        try
        {
            // create player
            player = Manager.createPlayer(is, type);
            // Realizing and prefetching here keeps that work out of start. Registering the
            // listener is what lets playerUpdate react to end and stop events. Any exception in
            // this block is swallowed.
            if (player != null)
            {
                player.realize();
                player.prefetch();
                player.addPlayerListener(this);
            }
        }
        catch (Exception ex)
        {}
    }

    // ========================================================================
    // Method: unload
    // Description: 尝试卸载资源
    // ========================================================================
    private void unload()
    {
        if (player != null)
        {
            // Nulling player lets the next play or loop of a sound that is not preloaded load a
            // fresh one.
            player.removePlayerListener(this);
            player.close();
            player = null;
        }
    }

    // ========================================================================
    // Method: release
    // Description: 释放资源
    // ========================================================================
    public final void release()
    {
        unload();

        if (resourcePath != null)
        {
            // The path buffer returns to its pool and is nulled, so a second release skips it.
            resourcePath.free();
            resourcePath = null;
        }
    }

  //##################################### Play Control ######################//

    // ========================================================================
    // Method: play
    // Description: 播放声音
    // ========================================================================
    public final void play()
    {
        // Non-preloaded sounds load before the checks below, unless a player is still held.
        if (!preload && player == null)
            load();

        // A sound already in state 2 is not restarted. Loading comes before the enabled check, so
        // a disabled sound still creates its player.
        if (!enabled || player == null || state == 2)
            return;

        // A loop count of 1 plays the media once.
        player.setLoopCount(1);
        try
        {
            player.start();
            // state and loopMode change only after start succeeds. If start throws, both keep
            // their old values.
            state = 2;
            loopMode = 0;
        }
        catch (Exception ex)
        {}
    }

    // ========================================================================
    // Method: loop
    // Description: 重复播放声音
    // ========================================================================
    public final void loop()
    {
        if (!preload && player == null)
            load();

        if (!enabled || player == null || state == 2)
            return;

        // A loop count of -1 repeats the media until it is stopped.
        player.setLoopCount(-1);
        try
        {
            player.start();
            state = 2;
            loopMode = 1;
        }
        catch (Exception ex)
        {}
    }

    // ========================================================================
    // Method: stop
    // Description: 停止播放声音
    // ========================================================================
    public final void stop()
    {
        if (player == null)
            return;

        // Only a started player is stopped and set to state 0. A paused sound has an
        // already-stopped player, so stop leaves it in state 1 and resume can still restart it.
        if (player.getState() == Player.STARTED)
        {
            try
            {
                player.stop();
                state = 0;
            }
            catch (Exception ex)
            {}
        }
    }

    // ========================================================================
    // Method: pause
    // Description: 暂停播放声音
    // ========================================================================
    public final void pause()
    {
        if (!enabled || state != 2 || player == null) // sound is not playing currently
            return;

        try
        {
            // Stopping a started player posts STOPPED, so playerUpdate closes the player of a
            // sound that is not preloaded. resume then reloads it through play or loop.
            player.stop();
            state = 1;
        }
        catch (Exception ex)
        {}
    }

    // ========================================================================
    // Method: resume
    // Description: 恢复播放声音
    // ========================================================================
    public final void resume()
    {
        // Only state 1, which pause sets, is resumed. A stopped sound (state 0) must be started
        // again with play or loop.
        if (!enabled || state != 1) // sound is not paused currently
            return;

        if (loopMode == 1)
            loop();
        else
            play();
    }

  //############################## Player Listener Callbacks ################//

    // ========================================================================
    // Method: playerUpdate
    // Description: 音频事件回调处理
    // Arguments: Player player	     -  产生此事件的Player对象
    //			  String event	         -  事件名称
    //			  Object eventData       -  事件详细数据
    // ========================================================================
    public final void playerUpdate(Player player, String event,
                                   Object eventData)
    {
        // At end of media only a sound started by play returns to state 0. A sound started by loop
        // keeps state 2.
        if (event == PlayerListener.END_OF_MEDIA)
        {
            if (loopMode == 0)
                state = 0;

            if (!preload)
                unload();
        }
        else if (event == PlayerListener.STOPPED)
        {
            // A stop of a sound that is not preloaded also frees its player, whether it came from
            // stop or pause.
            if (!preload)
                unload();
        }
    }

    // initialize the sound support status
    static { String[] ct = Manager.getSupportedContentTypes(null); wavType = findContentType(ct, "wav"); midiType = findContentType(ct, "midi"); }

    /**
     * Returns the first content type that contains search anywhere in it, for example
     * "audio/x-wav" for "wav". Returns null when none match.
     */
    private static String findContentType(String[] ct, String search)
    {
        int sl = ct.length;
        for (int s = 0; s < sl; s++)
            if (ct[s].indexOf(search) != -1)
                return ct[s];

        return null;
    }

}
