/*
 * Base for positioned objects with a visibility flag and a pooled name buffer: equals compares
 * that name against a String and anything else by identity, and release returns the buffer once.
 */
package unnamed;

public abstract class NamedObject {
    public boolean visible = true;
    public int x;
    public int y;

    public PooledCharBuffer nameTable = PooledCharBuffer.obtain();

    public final boolean equals(Object target) {
        if (target instanceof String) {
            return nameTable.compareTo((String) target) == 0;
        }

        return this == target;
    }

    public void release() {
        if (nameTable != null) {
            nameTable.free();
            nameTable = null;
        }
    }
}
