package unnamed;

/**
 * The owner of a Scene3D (its handler): draws the background of each frame into the scene's
 * surface before the render stage draws the groups.
 */
public interface DialogHost
{
	void render();
}
