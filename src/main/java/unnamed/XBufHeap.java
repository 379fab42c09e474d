package unnamed;

import com.dorrenix.minifc.miniawt.Application;
import com.dorrenix.minifc.miniawt.Desktop;

/**
 * A memory-efficient heap implementation that manages a pool of typed arrays.
 * Supports variable-size segmented arrays with automatic fragmentation handling
 * and visualization of memory usage patterns.
 * 
 * Memory is managed as contiguous blocks within a backing array, with free space
 * tracked as offset:size pairs.
 * 
 * Usage:
 * <pre>
 * XBufHeap heap = new XBufHeap(app, XBufHeap.BYTE, 1024);
 * BlockOwner block = ...;
 * heap.reallocate(block, 256, true);
 * byte[] data = (byte[]) block.getData();
 * </pre>
 */
public final class XBufHeap {
    
    // Type constants
    public static final int OBJ = 0;
    public static final int LONG = 1;
    public static final int INT = 2;
    public static final int SHORT = 3;
    public static final int CHAR = 4;
    public static final int BYTE = 5;

    public static final String[] typeNames = {"Obj", "Long", "Int", "Short", "Char", "Byte"};
    public static final int[] typeShifts = {2, 3, 2, 1, 1, 0}; // log2 of element size

    private Application application;
    public int capacity;
    /**
     * Counted in elements, the same unit as capacity: the sum of the sizes of all free-list
     * entries.
     */
    private int freeBytes;
    /**
     * Set only while PerfMonitor is enabled and cleared only after a redraw, so paint rebuilds the
     * bar only when something changed.
     */
    private boolean dirty;
    public Object data;
    public int type;
    /**
     * Each entry packs the offset in the high 32 bits and the size in the low 32 bits. Adjacent
     * entries are never merged, so the list fragments until compact runs.
     */
    private LongArrayBuffer freeBlocks;
    private ObjectBlock usedBlocks;
    private int compactThreshold;
    public PixelImage surface;
    private long lastUpdate = 0L;

    /**
     * Creates a heap without block eviction.
     * @param app application context
     * @param typeId array type (OBJ, LONG, INT, SHORT, CHAR, BYTE)
     * @param size total capacity in elements
     */
    public XBufHeap(Application app, int typeId, int size) {
        this(app, typeId, size, 0);
    }
  
    private XBufHeap(Application app, int typeId, int size, int threshold) {
        this.application = app;
        this.type = typeId;
        this.capacity = size;
        this.compactThreshold = threshold;
        this.data = newArray(type, capacity);
        this.freeBlocks = new LongArrayBuffer(64, 50);
        this.usedBlocks = new ObjectBlock(64, 50, "XBufHeap.usedBlocks");
        // The whole backing array starts as one free entry at offset 0.
        addFree(0, capacity);
    }

    /**
     * Allocates a new array of the specified type and length.
     * @param arrayType type constant (OBJ, LONG, INT, etc.)
     * @param length number of elements
     * @return newly allocated array
     */
    public static Object newArray(int arrayType, int length) {
        // Stays null for a type outside OBJ through BYTE.
        Object array = null;
        switch (arrayType) {
            case OBJ:
                array = new Object[length];
                break;
            case LONG:
                array = new long[length];
                break;
            case INT:
                array = new int[length];
                break;
            case SHORT:
                array = new short[length];
                break;
            case CHAR:
                array = new char[length];
                break;
            case BYTE:
                array = new byte[length];
                break;
        }
        return array;
    }

    private void drawUsage() {
        long now = System.currentTimeMillis();
        
        // Redraws at most once per second. Returning here leaves dirty set, so a later paint tries
        // again.
        if (now - lastUpdate < 1000L) {
            return;
        }
        lastUpdate = now;
        
        // Created lazily at 4 pixels high, and not before the canvas reports a nonzero view width.
        if (surface == null) {
            if (Desktop.screenWidth == 0) {
                return;
            }
            surface = new PixelImage(Desktop.screenWidth, 4, false);
        }
        
        // One less than the surface width so a rectangle ending at the last element still fits.
        // With capacity 1024 and width 239, offset 512 maps to x = 119.
        final int width = surface.width - 1;
        final int height = surface.height;
        surface.fill(0);
        
        javax.microedition.lcdui.Graphics g = surface.graphics;
        final int barHeight = height - 1;
        
        // Draw free blocks in white
        int freeCount = freeBlocks.size;
        long[] freeArr = freeBlocks.data;
        g.setColor(0xFFFFFF);
        for (int i = 0; i < freeCount; i++) {
            long block = freeArr[i];
            int offset = (int)(block >> 32);
            int size = (int)(block);
            int x = offset * width / capacity;
            int w = size * width / capacity;
            g.drawRect(x, 0, w, barHeight);
        }
        
        // Draw used blocks in red
        int usedCount = usedBlocks.size;
        Object[] usedArr = usedBlocks.elements;
        // Used blocks are drawn after free ones so red covers shared edges.
        g.setColor(0xFF0000);
        for (int i = 0; i < usedCount; i++) {
            BlockOwner block = (BlockOwner)usedArr[i];
            int x = block.getOffset() * width / capacity;
            int w = block.getSize() * width / capacity;
            g.drawRect(x, 0, w, barHeight);
        }
        
        dirty = false;
    }

    /**
     * Renders the heap usage visualization to graphics context.
     * Display shows free blocks (white) and used blocks (red) as horizontal bars.
     * The bars are only refreshed while perf monitoring is enabled.
     * @param g graphics context
     * @param x x-coordinate
     * @param y y-coordinate
     */
    public final void paint(javax.microedition.lcdui.Graphics g, int x, int y) {
        if (dirty) {
            drawUsage();
        }
        if (surface != null) {
            g.drawImage(surface.image, x, y, javax.microedition.lcdui.Graphics.TOP | javax.microedition.lcdui.Graphics.LEFT);
        }
    }

    /**
     * Allocates or reallocates a block within the heap.
     * If no free block is large enough but the total free space suffices, the heap is compacted.
     * If the allocation still fails, a standalone array of the requested size is allocated.
     * 
     * @param block the block to allocate or reallocate
     * @param size number of elements needed
     * @param preserveData whether to copy existing data to new location
     */
    public final void reallocate(BlockOwner block, int size, boolean preserveData) {
        // Search for a free block of the size rounded up to a 16-element boundary
        long freeBlock = findFree(((size + 15) >> 4) << 4);
        // Read after findFree because a compaction there can move this block. The old range is
        // released only after the search, so the chosen range never overlaps it and the copy below
        // cannot overwrite its own source.
        Object oldData = block.getData();
        int oldOffset = block.getOffset();
        int oldSize = block.getSize();
        // True only when the block currently lives in this heap's backing array; a standalone
        // array is never returned to the free list.
        boolean wasUsed = oldData != null && oldData == data;
        
        // Return old allocation to free list
        if (wasUsed) {
            addFree(oldOffset, oldSize);
        }
        
        if (freeBlock == 0L) {
            // Allocation failed - allocate standalone array
            if (wasUsed) {
                // Object references in the old range are cleared after the copy below, so they are
                // left in place here.
                removeUsed(block, false);
            }
            block.setData(newArray(type, size));
            block.setOffset(0);
        } else {
            // Successful allocation from heap
            if (!wasUsed) {
                usedBlocks.add(block);
            }
            removeFree(freeBlock);
            
            int freeOffset = (int)(freeBlock >> 32);
            // The unused tail of the chosen entry: a 64-element entry at offset 128 serving 40
            // leaves 24 free at offset 168.
            int remaining = (int)freeBlock - size;
            
            // Return unused portion to free list
            if (remaining > 0) {
                addFree(freeOffset + size, remaining);
            }
            
            block.setData(data);
            block.setOffset(freeOffset);
        }
        
        block.setSize(size);
        
        // Copy old data to new location
        if (oldData != null) {
            if (preserveData) {
                // Shrinking truncates to the new size; growing leaves the extra destination
                // elements as they were.
                System.arraycopy(oldData, oldOffset, block.getData(), block.getOffset(), Math.min(oldSize, size));
            }
            // Runs even when preserveData is false, so the released range keeps no references
            // alive.
            if (type == OBJ) {
                // Clear object references for GC
                FastMath.fillObjects((Object[])oldData, oldOffset, oldSize, null);
            }
        }
        
        if (PerfMonitor.isEnabled()) {
            dirty = true;
        }
    }

    /**
     * Frees the specified block, returning its space to the free list.
     * @param block the block to free
     */
    public final void free(BlockOwner block) {
        int count = usedBlocks.size;
        Object[] arr = usedBlocks.elements;
        
        // Identity match only; a block not in the heap, such as one holding a standalone array, is
        // left alone.
        for (int i = 0; i < count; i++) {
            BlockOwner blk = (BlockOwner)arr[i];
            if (blk == block) {
                addFree(blk.getOffset(), blk.getSize());
                // Called while the block still holds its heap data, offset and size, which
                // removeUsed reads to clear object references.
                removeUsed(blk, true);
                break;
            }
        }
        
        if (PerfMonitor.isEnabled()) {
            dirty = true;
        }
    }

    // Searches free list for a block matching or exceeding requested size.
    // Falls back to compaction and eviction if necessary.
    private long findFree(int size) {
        int freeCount = freeBlocks.size;
        // With no free entries at all, neither compaction nor eviction is tried.
        if (freeCount == 0) {
            return 0L;
        }
        
        long block = findBlock(size);
        if (block != 0L) {
            return block;
        }
        
        // Try compaction to consolidate free space
        if (freeBytes >= size) {
            compact();
            block = findBlock(size);
            if (block != 0L) {
                return block;
            }
        }
        
        // Try evicting small allocations to make room
        if (compactThreshold > 0 && size >= compactThreshold) {
            evictBlocks(size);
            block = findBlock(size);
            if (block != 0L) {
                return block;
            }
        }
        
        return 0L;
    }

    // Scans free list in reverse to find first block >= size.
    private long findBlock(int size) {
        int count = freeBlocks.size;
        long[] arr = freeBlocks.data;
        
        // Scans from the end, so the most recently added entries are tried first; this is first
        // fit, not best fit.
        for (int i = count - 1; i >= 0; i--) {
            long block = arr[i];
            int blockSize = (int)block;
            if (blockSize >= size) {
                return block;
            }
        }
        
        return 0L;
    }

    // Quick-sort implementation to sort used blocks by offset.
    private void sortByOffset(Object[] arr, int left, int right) {
        int l = left;
        int r = right;
        BlockOwner lefEl = (BlockOwner)arr[left];
        BlockOwner rightEl = (BlockOwner)arr[right];
        // The pivot is the midpoint of the two end offsets, not necessarily any element's offset.
        int pivot = (lefEl.getOffset() + rightEl.getOffset()) >> 1;
        
        for (;;) {
            for (; ((BlockOwner)arr[l]).getOffset() < pivot; l++) {
            }
            for (; ((BlockOwner)arr[r]).getOffset() > pivot; r--) {
            }
            if (l <= r) {
                Object tmp = arr[l];
                arr[l] = arr[r];
                arr[r] = tmp;
                l++;
                r--;
            }
            if (r < l) {
                if (left < r) {
                    sortByOffset(arr, left, r);
                }
                if (right > l) {
                    sortByOffset(arr, l, right);
                }
                return;
            }
        }
    }

    /**
     * Compacts the heap by moving all used blocks to the start of the heap
     * and consolidating free space into a single contiguous block.
     * Useful for reducing fragmentation and improving allocation performance.
     */
    public final void compact() {
        // Fewer than two free entries means free space is already one range or absent, so there is
        // nothing to gain.
        if (freeBlocks.size < 2) {
            return;
        }
        
        int usedCount = usedBlocks.size;
        if (usedCount == 0) {
            resetFree();
            addFree(0, capacity);
            return;
        }
        
        Object[] usedArr = usedBlocks.elements;
        // Ascending offset order is what makes the in-place moves below safe.
        sortByOffset(usedArr, usedBlocks.offset + 0, usedBlocks.offset + usedCount - 1);
        
        int dest = 0;
        // Move all used blocks to the start
        for (int i = 0; i < usedCount; i++) {
            BlockOwner block = (BlockOwner)usedArr[i];
            int blockOffset = block.getOffset();
            int blockSize = block.getSize();
            
            if (blockOffset != dest) {
                // In ascending order dest never exceeds blockOffset, so each block moves toward
                // the start over space already vacated; System.arraycopy handles the overlap.
                System.arraycopy(data, blockOffset, data, dest, blockSize);
                block.setOffset(dest);
            }
            dest += blockSize;
        }
        
        // Rebuild free list with consolidated space
        resetFree();
        // All free space becomes one entry at the end; a full heap yields a zero-size entry at
        // offset capacity.
        addFree(dest, capacity - dest);
    }

    // Evicts small blocks when fragmentation prevents allocation.
    private void evictBlocks(int size) {
        int freeCount = freeBlocks.size;
        int deficit = size - (freeCount == 0 ? 0 : (int)freeBlocks.data[0]);
        
        int usedCount = usedBlocks.size;
        Object[] usedArr = usedBlocks.elements;
        int bytesFreed = 0;
        int lastIndex = 0;
        boolean evictedEnough = false;
        int smallThreshold = size >> 1;
        
        // Find small blocks that cumulatively free enough space
        for (int i = 0; i < usedCount; i++) {
            lastIndex = i;
            int blockSize = ((BlockOwner)usedArr[i]).getSize();
            if (blockSize < smallThreshold) {
                bytesFreed += blockSize;
                if (bytesFreed >= deficit) {
                    evictedEnough = true;
                    break;
                }
            }
        }
        
        if (evictedEnough) {
            // Relocate blocks and free their space
            for (int i = lastIndex; i >= 0; i--) {
                BlockOwner block = (BlockOwner)usedArr[i];
                int offset = block.getOffset();
                int size2 = block.getSize();
                
                // Allocate dedicated space and move data
                block.setOffset(0);
                block.setData(newArray(type, size2));
                System.arraycopy(data, offset, block.getData(), 0, size2);
                
                addFree(block.getOffset(), block.getSize());
                removeUsed(block, true);
            }
            
            compact();
        }
    }

    // Removes a block from usedBlocks list and optionally clears data.
    private void removeUsed(Object block, boolean clearData) {
        int count = usedBlocks.size;
        Object[] arr = usedBlocks.elements;
        int offset = usedBlocks.offset;
        
        for (int i = 0; i < count; i++) {
            if (arr[offset++] == block) {
                usedBlocks.removeAt(i);
                // Clearing reads the block's current data, offset and size, so it has to run
                // before those change.
                if (clearData && type == OBJ) {
                    // Clear references for GC
                    BlockOwner blk = (BlockOwner)block;
                    FastMath.fillObjects((Object[])blk.getData(), blk.getOffset(), blk.getSize(), null);
                }
                return;
            }
        }
    }

    // Adds a free block entry to the free list (pack offset:size into 64-bit long)
    private void addFree(int offset, int size) {
        // size must not be negative, since a negative int sign-extends over the offset half.
        // Offset 256 and size 64 pack to 0x0000010000000040.
        freeBlocks.add(((long)offset << 32) | (long)size);
        freeBytes += size;
    }

    // Removes a specific free block from the list
    private void removeFree(long block) {
        int count = freeBlocks.size;
        long[] arr = freeBlocks.data;
        int offset = freeBlocks.offset;
        
        for (int i = 0; i < count; i++) {
            // Matches the exact packed value, so offset and size must both agree with the stored
            // entry.
            if (arr[offset++] == block) {
                freeBlocks.removeAt(i);
                freeBytes -= (int)block;
                return;
            }
        }
    }

    // Clears free list and resets free byte count
    private void resetFree() {
        freeBlocks.reset();
        freeBytes = 0;
    }

    /**
     * Outputs detailed report of heap usage and all allocated blocks to console.
     * Produces output for debug/analysis purposes.
     */
    public final void dump() {
        printReport(true);
    }

    // Prints heap statistics and optionally lists all used blocks.
    private void printReport(boolean showDetails) {
        int used = usedBlocks.size;
        int free = freeBlocks.size;
        
        // With capacity 1024 and freeBytes 256 this prints 75%.
        System.out.println("***** XBufHeap: " + typeNames[type] + 
                ", Used: " + ((capacity - freeBytes) * 100 / capacity) + "%" +
                ", Total Used Blocks: " + used + ", Total free Blocks: " + free + " *****");
        
        if (!showDetails) {
            return;
        }
        
        Object[] arr = usedBlocks.elements;
        if (used == 0) {
            return;
        }
        
        System.out.println("Used Block List\n====================");
        for (int i = 0; i < used; i++) {
            BlockOwner block = (BlockOwner)arr[i];
            String entry = "offset=" + block.getOffset() + 
                    ", size=" + block.getSize() + ", owner=";
            
            if (block instanceof PooledCharBuffer) {
                entry += (PooledCharBuffer)block;
            } else if (block instanceof PixelImage) {
                entry += ((PixelImage)block).source;
            } else if (block instanceof ObjectBlock) {
                entry += ((ObjectBlock)block).name;
            } else {
                entry += block;
            }
            System.out.println(entry);
        }
        System.out.println("====================");
    }
}
