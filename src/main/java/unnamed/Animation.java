/*
 * Declares a stepped animation: advance moves it one step and isFinished reports completion.
 */
package unnamed;

public interface Animation {
    void advance();
    boolean isFinished();
}
