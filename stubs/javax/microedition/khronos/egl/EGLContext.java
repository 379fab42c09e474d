// Stands in for JSR 239 (javax.microedition.khronos): only the members this project calls; it draws nothing.
package javax.microedition.khronos.egl;

import javax.microedition.khronos.opengles.GL;

public abstract class EGLContext {
    /**
     * This host has no EGL, so there is none to return.
     */
    public static EGL getEGL() {
        return null;
    }

    public abstract GL getGL();
}
