// Stands in for JSR 239 (javax.microedition.khronos): only the members this project calls; it draws nothing.
package javax.microedition.khronos.opengles;

public interface GL {
}
