/*
 * Enumerates a bucket array from its last bucket down to the first, following each chain, and
 * returns keys or values as keys selects; index counts down and next holds the entry to return
 * next.
 */
package unnamed;

import java.util.Enumeration;
import java.util.NoSuchElementException;

public final class KeyValueTableEnumerator implements Enumeration {

    public boolean keys;
    public int index;
    public HashEntry[] buckets;
    public HashEntry next;

    public final boolean hasMoreElements() {
        if (this.next != null) {
            return true;
        } else {
            // Moves to the next non-empty bucket, leaving index on it.
            while (this.index-- > 0) {
                if ((this.next = this.buckets[this.index]) != null) {
                    return true;
                }
            }

            return false;
        }
    }

    public final Object nextElement() {
        // Skips empty buckets if hasMoreElements was not called first; when none remain,
        // NoSuchElementException is thrown.
        if (this.next == null) {
            while (this.index-- > 0 && (this.next = this.buckets[this.index]) == null) {
            }
        }

        if (this.next != null) {
            HashEntry entry = this.next;
            this.next = entry.next;
            if (this.keys) {
                return entry.key;
            } else {
                return entry.value;
            }
        } else {
            throw new NoSuchElementException("HashMapEnumerator");
        }
    }

    public KeyValueTableEnumerator(KeyValueTable table, HashEntry[] buckets, boolean keys) {
        this.buckets = buckets;
        this.keys = keys;
        this.index = this.buckets.length;
    }
}
