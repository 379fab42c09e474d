/*
 * Growable int array stored in a block that Application allocates. Callers index values[offset +
 * i] for i below length, and capacity is the block size. The BlockOwner methods expose the array,
 * offset and capacity under type code 2.
 */
package unnamed;

import com.dorrenix.minifc.miniawt.Application;

public final class IntDataArray implements BlockOwner {
    public int[] values;
    public int length;
    public int offset;
    public int capacity;
    private int growthPercent;
    
    public IntDataArray(int initialCapacity, int growthPercent) {
        Application.allocBlock(this, initialCapacity, false);
        this.growthPercent = growthPercent;
    }

    /**
     * Zeroes length, frees the block and drops the array; a second call does nothing.
     */
    public final void release() {
        if (values != null) {
            length = 0;
            Application.freeBlock(this);
            values = null;
        }
    }

    /**
     * Appends one value, growing first when the block is full.
     */
    public final void add(int value) {
        if (length >= capacity) {
            grow();
        }
        values[offset + length] = value;
        length++;
    }

    /**
     * Requests a block sized exactly to length, unless it already is.
     */
    public final void trimToSize() {
        if (capacity != length) {
            Application.allocBlock(this, length, true);
        }
    }

    /**
     * Grows by growthPercent with integer division, adding at least one. Capacity 100 at 50%
     * becomes 150; capacity 5 at 10% adds 0, so it becomes 6.
     */
    private void grow() {
        int capacity;
        int newCapacity;
        if ((newCapacity = (capacity = this.capacity) + capacity * growthPercent / 100) == capacity) {
            newCapacity++;
        }
        Application.allocBlock(this, newCapacity, true);
    }

    public final int getType() {
        return 2;
    }

    public final Object getData() {
        return values;
    }

    public final void setData(Object data) {
        values = (int[])(int[])data;
    }

    public final int getOffset() {
        return offset;
    }

    public final void setOffset(int o) {
        offset = o;
    }

    public final int getSize() {
        return capacity;
    }

    public final void setSize(int size) {
        capacity = size;
    }
}
