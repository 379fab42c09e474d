/*
 * Growable list of longs whose storage is allocated by Application.allocBlock with this object as
 * BlockOwner. The BlockOwner methods expose data, offset and capacity; getSize and setSize refer
 * to capacity, not to the element count in size.
 */
package unnamed;

import com.dorrenix.minifc.miniawt.Application;

public final class LongArrayBuffer implements BlockOwner {
	public long[] data;
	public int size;
	public int offset;
	public int capacity;
	private int growthPercent;
	private int initialCapacity;

	public LongArrayBuffer(int capacity, int growthPercent) {
		this.initialCapacity = capacity;
		Application.allocBlock(this, capacity, false);
		this.growthPercent = growthPercent;
	}

	/**
	 * Empties the list and, if it grew, allocates a block of the initial capacity again.
	 */
	public final void reset() {
		this.size = 0;
		if (this.capacity != this.initialCapacity) {
			Application.allocBlock(this, this.initialCapacity, false);
		}
	}

	public final void add(long value) {
		if (this.size >= this.capacity) {
			this.grow();
		}

		this.data[this.offset + this.size] = value;
		++this.size;
	}

	/**
	 * Shifts later elements left by one place; index must be below size.
	 */
	public final void removeAt(int index) {
		System.arraycopy(this.data, this.offset + index + 1, this.data,
				this.offset + index, this.size - (index + 1));
		--this.size;
	}

	private void grow() {
		int oldCapacity;
		// Grows by growthPercent of capacity, and by at least one: 10 at 50% gives 15, and 1 at
		// 50% gives 2.
		int newCapacity = (oldCapacity = this.capacity)
				+ (this.capacity * this.growthPercent) / 100;
		if (newCapacity == oldCapacity) {
			++newCapacity;
		}

		Application.allocBlock(this, newCapacity, true);
	}

	public final int getType() {
		return 1;
	}

	public final Object getData() {
		return this.data;
	}

	public final void setData(Object data) {
		this.data = (long[]) data;
	}

	public final int getOffset() {
		return this.offset;
	}

	public final void setOffset(int offset) {
		this.offset = offset;
	}

	public final int getSize() {
		return this.capacity;
	}

	public final void setSize(int size) {
		this.capacity = size;
	}
}
