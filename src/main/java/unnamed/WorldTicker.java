/*
 * Each update advances a frame counter when time moves forward, refreshes the pad, and calls draw
 * on each visible child button with this ticker, the time delta and the counter.
 */
package unnamed;

public final class WorldTicker extends TimedEffect {

    public DirectionalPad world;


    public WorldTicker(DirectionalPad directionalPad) {
        super(0);

        this.world = directionalPad;
    }

    public final void reset() {
        // world is cleared before the parent reset runs, so a new world must be set before update
        // is called again.
        this.world = null;

        super.reset();
    }

    public final void update(float timeDelta) {
        if (timeDelta > 0f) this.elapsed++;

        world.refresh();

        ObjectBlock buttons = world.children;

        // call the update callback on all the active buttons
        for (int i = 0, len = buttons.size; i < len; i++) {
            final KeyButton button = (KeyButton) buttons.get(i);

            if (button.visible) button.draw(this, timeDelta, elapsed);
        }
    }

}
