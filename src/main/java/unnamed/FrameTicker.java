/*
 * Shows the owner group at a given position, then adds each tick's delta to elapsed and hides the
 * group once THRESHOLD is reached; begin restarts the count.
 */
package unnamed;

public final class FrameTicker {
    public float elapsed;
    public Group3D owner;
    public static float THRESHOLD = (float)0.4;

    public FrameTicker(Group3D owner) {
	this.owner = owner;
    }

    public void begin(Vector3 newPos) {
	owner.visible = true;
	elapsed = (float)0.0;
	owner.transform.setPosition(newPos);
    }

    public void tick(float delta) {
	elapsed += delta;
	// Once at least 0.4 has accumulated, clears owner's visible flag.
	if (elapsed >= THRESHOLD) {
	    finish();
	}
    }

    private void finish() {
	elapsed = (float)0.0;
	owner.visible = false;
    }
}
