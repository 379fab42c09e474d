/*
 * Final renderer subclass that adds nothing to AbstractRenderer.
 */
package unnamed;

public final class SimpleGlRenderer extends AbstractRenderer{
}
