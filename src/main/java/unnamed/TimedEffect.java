package unnamed;

/**
 * Base for effects with a duration and an elapsed counter that starts at 0.
 */
public abstract class TimedEffect {

    public int duration;
    public int elapsed;

    public abstract void update(float delta);

    public TimedEffect(int duration) {
        this.duration = duration;
        this.elapsed = 0;
    }

    /**
     * Does nothing unless overridden.
     */
    public void reset() {
    }
}
