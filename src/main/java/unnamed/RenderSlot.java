/*
 * Mutable holder pairing an Obj3D with three Vector3 fields, each allocated when the slot is
 * created.
 */
package unnamed;

public final class RenderSlot {
    
    /**
     * Starts null, unlike the three vectors.
     */
    public Obj3D item;
    public Vector3 mins = new Vector3();
    public Vector3 maxs = new Vector3();
    public Vector3 offset = new Vector3();
    
}
