package unnamed;

/**
 * Called once per frame with the frame time in seconds.
 */
public interface Updatable {

    void onUpdate(float deltaTime);
}
