/*
 * Keeps an int array slice, given by elements, offset and capacity, that allocate requests from
 * Application's block allocator and free hands back to it.
 */
package unnamed;

import com.dorrenix.minifc.miniawt.Application;

/**
 * Holds an int[] through Application's block allocator. getType returns type, while getSize
 * and setSize use capacity.
 */
public final class IntBlock implements BlockOwner {
    public int offset;
    public int capacity;
    public Object elements;
    public int type;

    public IntBlock(int type) {
        this.type = type;
    }

    /**
     * Capacity is stored before allocBlock is called, so getSize already reports the requested
     * element count during allocation.
     */
    public final void allocate(int capacity) {
        this.capacity = capacity;
        Application.allocBlock(this, this.capacity, false);
    }

    /**
     * Frees only while data is present and then clears it, so a repeated free does nothing.
     */
    public final void free() {
        if (elements != null) {
            Application.freeBlock(this);
            elements = null;
        }
    }

    public final int getType() {
        return type;
    }

    public final Object getData() {
        return elements;
    }

    public final void setData(Object data) {
        // A non-int[] argument throws ClassCastException.
        elements = (int[]) ((int[]) data);
    }

    public final int getOffset() {
        return offset;
    }

    public final void setOffset(int offset) {
        this.offset = offset;
    }

    public final int getSize() {
        return capacity;
    }

    public final void setSize(int capacity) {
        this.capacity = capacity;
    }
}
