/*
 * Keeps a growable object list in a slice of a block managed by Application: elements, offset and
 * capacity describe the slice, and size counts entries from offset. add grows the slice by
 * growthPercent when full. Lookups call each stored element's equals, so NamedObject entries can
 * be found by passing a name String.
 */
package unnamed;

import com.dorrenix.minifc.miniawt.Application;

public final class ObjectBlock implements BlockOwner {
    public Object[] elements;
    public int size;
    public int offset;
    public int capacity;
    public String name;

    private int growthPercent;
    private int initialCapacity;

    public ObjectBlock(int capacity, String name) {
        // Growth defaults to 50 percent.
        this(capacity, 50, name);
    }

    public ObjectBlock(int initialCapacity, int growthPercent, String name) {
        this.name = name;
        this.initialCapacity = initialCapacity;
        Application.allocBlock(this, initialCapacity, false);
        this.growthPercent = growthPercent;
    }

    public final void release() {
        if (elements != null) {
            size = 0;
            Application.freeBlock(this);
            elements = null;
        }

    }

    public final void reset() {
        clear(true);
    }

    public final void clear(boolean reset) {
        // Used slots are nulled before size drops so the list stops holding references.
        FastMath.fillObjects(elements, offset, size, null);
        size = 0;
        // Reallocation happens only when capacity differs from initialCapacity, for example after
        // growth.
        if (reset && capacity != initialCapacity) {
            Application.allocBlock(this, initialCapacity, false);
        }

    }

    public final boolean contains(Object obj) {
        int base = offset;

        for (int index = 0; index < size; ++index) {
            Object element;
            // equals is called on the stored element rather than on obj, which is what lets a
            // String match a NamedObject's name.
            if ((element = elements[base++]).equals(obj)) {
                return true;
            }
        }

        return false;
    }

    public final int indexOf(Object obj) {
        int base = offset;

        for (int index = 0; index < size; ++index) {
            Object element;
            if ((element = elements[base++]).equals(obj)) {
                return index;
            }
        }

        return -1;
    }

    public final Object lookup(String name) {
        int index;
        if ((index = indexOf(name)) == -1) {
            return null;
        }

        return elements[offset + index];
    }

    public final Object get(int index) {
        // The index is checked against capacity rather than size, so slots past the last added
        // element return whatever they hold.
        if (index >= 0 && index <= capacity - 1) {
            return elements[offset + index];
        }

        return null;
    }

    public final void removeAt(int index) {
        // Shifts the later entries left by one to close the gap and keep their order.
        System.arraycopy(elements, offset + index + 1, elements, offset + index,
                         size - (index + 1));
        --size;
    }

    public final boolean remove(Object obj) {
        int base = offset;

        for (int index = 0; index < size; ++index) {
            Object element;
            if ((element = elements[base++]).equals(obj)) {
                System.arraycopy(elements, offset + index + 1,
                                 elements, offset + index, size - (index + 1));
                --size;
                return true;
            }
        }

        return false;
    }

    public final void add(Object element) {
        if (size >= capacity) {
            grow();
        }

        elements[offset + size] = element;
        ++size;
    }

    public final Object[] copyTo(Object[] dest) {
        System.arraycopy(elements, offset, dest, 0, size);
        return dest;
    }

    private void grow() {
        int current;
        int capacity;
        // Example: capacity 128 at 50 percent becomes 192. Capacity 1 gives 1 + 0 = 1, so the bump
        // to 2 keeps growth moving, and capacity 0 becomes 1.
        if ((capacity = (current = this.capacity) + current * growthPercent / 100) == current) {
            ++capacity;
        }

        Application.allocBlock(this, capacity, true);
    }

    public final int getType() {
        return 0;
    }

    public final Object getData() {
        return elements;
    }

    public final void setData(Object data) {
        elements = (Object[]) ((Object[]) data);
    }

    public final int getOffset() {
        return offset;
    }

    public final void setOffset(int offset) {
        this.offset = offset;
    }

    /**
     * getSize and setSize refer to the slice capacity, not to the element count.
     */
    public final int getSize() {
        return capacity;
    }

    public final void setSize(int size) {
        capacity = size;
    }
}
