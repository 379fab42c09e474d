package unnamed;

/**
 * Base for per-frame updaters with a type and an elapsed counter that starts at 0.
 */
public abstract class TimedEffect {

    public int type;
    public int elapsed;

    public abstract void update(float delta);

    public TimedEffect(int type) {
        this.type = type;
        this.elapsed = 0;
    }

    /**
     * Does nothing unless overridden.
     */
    public void reset() {
    }
}
