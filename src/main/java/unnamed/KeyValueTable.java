/*
 * Chained hash table from keys to non-null values, with entries drawn from an ObjectPool shared by
 * all tables. A bucket is chosen by the hash with its sign bit cleared, modulo the bucket count,
 * and new entries go to the head of their chain. A table already holding threshold entries (three
 * quarters of its buckets) rehashes to 2n + 1 buckets before adding. putByHash and getByHash match
 * on the hash alone, so two values with equal hashes share one entry.
 */
package unnamed;

import java.util.Enumeration;

public class KeyValueTable {

    private transient HashEntry[] buckets;
    public transient int count;
    private int threshold;
    
    private static ObjectPool entryPool = new ObjectPool(new HashEntry().getClass(), 300);

    public KeyValueTable() {
        this(64);
    }

    /**
     * Negative capacity is rejected and 0 becomes 1. threshold is three quarters: 64 buckets give
     * 48, while 1 bucket gives 0, so the first put rehashes to 3 buckets.
     */
    public KeyValueTable(int capacity) {
        if (capacity < 0) {
            throw new IllegalArgumentException();
        }
        
        if (capacity == 0) {
            capacity = 1;
        }

        this.buckets = new HashEntry[capacity];
        this.threshold = (capacity * 3) >> 2;
    }

    public final Enumeration keys() {
        return new KeyValueTableEnumerator(this, this.buckets, true);
    }

    public final Enumeration elements() {
        return new KeyValueTableEnumerator(this, this.buckets, false);
    }

    /**
     * A null key throws NullPointerException from hashCode, here as in get, put and remove.
     */
    public final boolean containsKey(Object key) {
    	int hash;
        HashEntry[] table = this.buckets;
        for (HashEntry entry = table[((hash = key.hashCode()) & 0x7FFFFFFF) % table.length]; entry != null; entry = entry.next) {
            if (entry.hash == hash && entry.key.equals(key)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Replaces and returns the old value of an equal key; otherwise adds the entry and returns
     * null. A null value throws NullPointerException.
     */
    public Object put(Object key, Object value) {
        if (value == null) {
            throw new NullPointerException();
        }

        int hash;
        HashEntry[] table = this.buckets;

        int index;
        HashEntry entry;
        for (entry = table[index = ((hash = key.hashCode()) & 0x7FFFFFFF) % table.length]; entry != null; entry = entry.next) {
            if (entry.hash == hash && entry.key.equals(key)) {
                Object previous = entry.value;
                entry.value = value;
                return previous;
            }
        }

        // The size check runs only for a new key; after rehashing, put restarts so the bucket
        // index is computed for the new length.
        if (this.count >= this.threshold) {
            this.rehash();
            return this.put(key, value);
        } else {
        	entry = (HashEntry) entryPool.acquire();
            entry.hash = hash;
            entry.key = key;
            entry.value = value;
            entry.next = table[index];
            table[index] = entry;
            ++this.count;
            return null;
        }
    }

    // Entries stored by hash alone use the table itself as their key.
    public final Object putByHash(int hash, Object value) {
        if (value == null) {
            throw new NullPointerException();
        }

        HashEntry[] table = this.buckets;

        int index;
        HashEntry entry;
        for (entry = table[index = (hash & 0x7FFFFFFF) % table.length]; entry != null; entry = entry.next) {
            // Any entry with this hash matches, including one stored by key.
            if (entry.hash == hash) {
                Object previous = entry.value;
                entry.value = value;
                return previous;
            }
        }

        if (this.count >= this.threshold) {
            this.rehash();
            return this.putByHash(hash, value);
        } else {
        	entry = (HashEntry) entryPool.acquire();
            entry.hash = hash;
            entry.key = this;
            entry.value = value;
            entry.next = table[index];
            table[index] = entry;
            ++this.count;
            return null;
        }
    }

    public final Object get(Object key) {
        int hash;
        HashEntry[] table = this.buckets;
        for (HashEntry entry = table[((hash = key.hashCode()) & 0x7FFFFFFF) % table.length]; entry != null; entry = entry.next) {
            if (entry.hash == hash && entry.key.equals(key)) {
                return entry.value;
            }
        }

        return null;
    }

    /**
     * Returns the value of the first entry in the chain with this hash.
     */
    public final Object getByHash(int hash) {
        HashEntry[] table = this.buckets;
        for (HashEntry entry = table[(hash & 0x7FFFFFFF) % table.length]; entry != null; entry = entry.next) {
            if (entry.hash == hash) {
                return entry.value;
            }
        }

        return null;
    }

    /**
     * Grows to 2n + 1 buckets and relinks the existing entries without making new ones; 64 buckets
     * become 129, with threshold 96.
     */
    public final void rehash() {
        int oldLength = this.buckets.length;
        HashEntry[] oldBuckets = this.buckets;
        int newLength = (oldLength * 2) + 1;
        HashEntry[] newBuckets = new HashEntry[newLength];
        this.threshold = (newLength * 3) >> 2;
        this.buckets = newBuckets;
        int index = oldLength;
        while (index-- > 0) {
            HashEntry entry = oldBuckets[index];
            while (entry != null) {
                HashEntry moved = entry;
                entry = entry.next;
                int slot = (moved.hash & 0x7FFFFFFF) % newLength;
                moved.next = newBuckets[slot];
                newBuckets[slot] = moved;
            }
        }
    }

    /**
     * Unlinks the matching entry, clears its fields and returns its value, or null if the key is
     * absent.
     */
    public Object remove(Object key) {
        int hash;
        HashEntry[] table = this.buckets;
        int index = ((hash = key.hashCode()) & 0x7FFFFFFF) % table.length;
        HashEntry entry = table[index];
        HashEntry previous = null;

        while (entry != null) {
            if (entry.hash == hash && entry.key.equals(key)) {
                if (previous != null) {
                    previous.next = entry.next;
                } else {
                    table[index] = entry.next;
                }

                --this.count;
                Object value = entry.value;
                entry.key = null;
                entry.value = null;
                return value;
            }

            previous = entry;
            entry = entry.next;
        }

        return null;
    }

    /**
     * Clears each entry's key and value and empties every bucket; the bucket count stays as grown.
     */
    public void clear() {
        HashEntry[] table;
        int index = (table = this.buckets).length;

        while (--index >= 0) {
            if (table[index] != null) {
                for (HashEntry entry = table[index]; entry != null; entry = entry.next) {
                    entry.key = null;
                    entry.value = null;
                }
            }

            table[index] = null;
        }

        this.count = 0;
    }

    /**
     * Walks keys and elements side by side; both enumerators scan the buckets in the same order,
     * so the pairs line up.
     */
    public final String toString() {
        int size;
        int last = (size = this.count) - 1;
        StringBuffer buffer = new StringBuffer();
        Enumeration keys = this.keys();
        Enumeration values = this.elements();
        buffer.append("{");

        for (int i = 0; i <= last; ++i) {
            String key = keys.nextElement().toString();
            String value = values.nextElement().toString();
            buffer.append(key + "=" + value);
            if (i < size - 1) {
                buffer.append(", ");
            }
        }

        buffer.append("}");
        return buffer.toString();
    }
}
