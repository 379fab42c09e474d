package unnamed;

/**
 * Plays one sound at a time: a new one stops the one before. musicPlayer is the channel of the
 * music track.
 */
public final class SoundManager {

    public SoundManager musicPlayer;

    private ManagedResource current;

    public SoundManager() {
        this(true);
    }

    private SoundManager(boolean withMusic) {
        if (withMusic) {
            musicPlayer = new SoundManager(false);
        }
    }

    public final void play(ManagedResource sound) {
        stop();
        current = sound;
        if (sound != null) {
            sound.play();
        }
    }

    /**
     * Stops the track before and takes this one; the caller starts it.
     */
    public final void setMusic(ManagedResource music) {
        stop();
        current = music;
    }

    public final void stop() {
        if (current != null) {
            current.stop();
        }
    }
}
