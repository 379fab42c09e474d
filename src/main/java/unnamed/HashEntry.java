/*
 * Holds one key-value pair with its hash and a link to another entry, and also acts as an
 * Animation that counts as finished once its key is null and does nothing when advanced.
 */
package unnamed;

// ============================================================================
// Component: HashEntry
// Description: 键值对映像元素
// ============================================================================
public final class HashEntry implements Animation
{
    public int 		 hash;
    public HashEntry next;
    public Object 	 key,
                 	 value;

    // ========================================================================
    // Method: isFinished
    // Description: 判断是否已完成动画状态
    // ========================================================================
    public final boolean isFinished()
    {
        // Clearing the key is what marks the entry finished; any non-null key keeps it running.
        return key == null ? true : false;
    }

    // ========================================================================
    // Method: advance
    // Description: 空操作
    // ========================================================================
    public final void advance()
    {
    }

}
