/*
 * Holds key=value settings keyed by pooled char buffers, loaded from a resource file and then
 * overlaid with entries saved in an RMS record store. Loading joins lines that end in a backslash,
 * drops '#' lines and '//' comments, expands {name} references against keys already loaded, and
 * splits each line on '='. save reloads the raw resource into a second table and writes only keys
 * that are new or changed, then deletes stored records whose key is gone or whose value no longer
 * matches. A shared static TextConfig parses one stored value as a nested section for getString,
 * getInt and setValue.
 */
package unnamed;

import com.dorrenix.minifc.miniawt.Application;

import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotFoundException;

public final class PropertyFile extends KeyValueTable {
    public char keyValueChar;
    public char listChar;
    public char typeChar;
    public String resourcePath;
    /**
     * Incremented for each '#' line that loadFile skips; clear does not reset it.
     */
    public int commentLines;

    /**
     * Set by readLine only on the read that hits end of stream; loadFile stops after that read.
     */
    private boolean eofReached;
    /**
     * Receives each newly added key from put while a load or parse runs; null at other times.
     */
    private ObjectBlock listener;

    /**
     * Shared lookup key: getBuffer overwrites its text on every call, so its contents last only
     * until the next lookup.
     */
    private static PooledCharBuffer scratchBuffer = PooledCharBuffer.obtain();
    /**
     * Shared parser for section values; each accessor parses, reads or writes, then clears it, so
     * these calls cannot overlap.
     */
    private static TextConfig propertyHelper = new TextConfig();

    public PropertyFile() {
        this('=', ',', ':');
    }

    private PropertyFile(char keyValueChar, char listChar, char typeChar) {
        super(256);
        this.keyValueChar = keyValueChar;
        this.listChar = listChar;
        this.typeChar = typeChar;
    }

    /**
     * Keys and values are pooled buffers owned by this table, so each pair goes back to the pool
     * before the entries are dropped.
     */
    public final void clear() {
        Enumeration e = keys();
        while (e.hasMoreElements()) {
            PooledCharBuffer p1 = (PooledCharBuffer) e.nextElement();
            PooledCharBuffer p2 = (PooledCharBuffer) get(p1);
            p1.free();
            p2.free();
        }
        scratchBuffer.release();
        super.clear();
    }
    
    /**
     * Returns the table's own value buffer, not a copy, or null when the key is absent.
     */
    public final PooledCharBuffer getBuffer(String j) {
        scratchBuffer.setText(j);
        return getValue(scratchBuffer);
    }

    public final PooledCharBuffer getValue(PooledCharBuffer k) {
        return (PooledCharBuffer) super.get(k);
    }

    public final void put(String k, String j) {
        putKeyValue(PooledCharBuffer.obtainFrom(k), PooledCharBuffer.obtainFrom(j));
    }

    /**
     * Takes ownership of both buffers. For an existing key, the new value replaces the old one,
     * and then both the old value and the passed key buffer go back to the pool.
     */
    private void putKeyValue(PooledCharBuffer k, PooledCharBuffer j) {
        if (containsKey(k)) {
            PooledCharBuffer v = (PooledCharBuffer) get(k);
            put(k, j);
            v.free();
            k.free();
        } else {
            put(k, j);
        }
    }

    public final void removeKey(PooledCharBuffer k) {
        super.remove(k);
    }
    
    /**
     * The listener hears only about keys not yet present, so replacing a value does not report the
     * key again.
     */
    public final Object put(Object k, Object j) {
        if (listener != null && !containsKey(k)) {
            listener.add(k);
        }
        return super.put(k, j);
    }

    public final Object remove(Object k) {
        return super.remove(k);
    }

    public final void loadResource(String j) {
        loadResource(j, null);
    }

    public final void loadResource(String k, ObjectBlock j) {
        loadFile(k, true, j);
    }

    public final void save() {
        // load raw resource
        if (resourcePath == null) {
            // Without a loaded resource there is no path for the store name or for the defaults.
            return;
        }
        // A second table with the same separators, loaded without the stored overlay, holds the
        // resource defaults that this table is compared against.
        PropertyFile f = new PropertyFile(keyValueChar, listChar, typeChar);
        f.loadFile(resourcePath, false, null);

        // save diff
        try {
            // Creates the store if it is missing; authmode 0 is private and the final true makes
            // it writable.
            RecordStore recordStore = RecordStore.openRecordStore(getRecordStoreName(), true, 0, true);
            Enumeration keys = keys();
            while (keys.hasMoreElements()) {
                PooledCharBuffer key = (PooledCharBuffer) keys.nextElement();
                // Keys missing from the defaults are always written; keys that are present are
                // written only when their value differs.
                if (f.get(key) == null) {
                    writeRecord(recordStore, key);
                } else {
                    PooledCharBuffer value = getValue(key);
                    if (value.equals(f.getValue(key)) == false) {
                        writeRecord(recordStore, key);
                    }
                }
            }
            // Second pass over every record, including the ones just written, to remove entries
            // that no longer match this table.
            RecordEnumeration it = recordStore.enumerateRecords(null, null, false);
            while (it.hasNextElement()) {
                int id = it.nextRecordId();
                byte[] data = recordStore.getRecord(id);
                String s = new String(data);
                PooledCharBuffer key = PooledCharBuffer.obtain();
                PooledCharBuffer value = PooledCharBuffer.obtain();
                // A record such as "volume=5" splits into the key "volume" and the value "5".
                StringSplitter.partition(s, '=', key, value);
                PooledCharBuffer old = getValue(key);
                // Delete the record if its key is missing from the table or its value differs.
                if (old == null || !old.equals(value)) {
                    recordStore.deleteRecord(id);
                }
                key.free();
                value.free();
            }
            recordStore.closeRecordStore();
        } catch (RecordStoreException e) {
            e.printStackTrace();
        }
        // Returns the defaults table's buffers to the pool once the comparison is done.
        f.clear();
        System.gc();
    }

    /**
     * Stores key=value lines from s, skipping empty lines and '#' lines and expanding {name}
     * references. Unlike loadFile, it has no backslash continuation and no '//' cutting. The
     * callback collects new keys only during this call.
     */
    public final void parse(PooledCharBuffer s, ObjectBlock callback) {
        this.listener = callback;
        PooledCharBuffer line = PooledCharBuffer.obtain();
        for (int offset = 0; offset < s.length;) {
            int newLineIndex = s.indexOfFrom('\n', offset);
            if (newLineIndex == -1) {
                // The last line has no trailing newline and runs to the end of s.
                line.setBufferRange(s, offset, s.length - offset);
            } else if (newLineIndex == offset) {
                line.setText("");
            } else {
                line.setBufferRange(s, offset, newLineIndex - offset);
            }
            if (line == null) {
                break;
            }
            // Steps past the line and its '\n'. For s = "a=1\nb=2" (length 7), offset goes 0 to 4,
            // then to 8, which ends the loop even though no final newline exists.
            offset += line.length + 1;
            if (line.length == 0) {
                continue;
            }
            if (line.charAt(0) == '#') {
                continue;
            }
            // Repeats while a reference resolves, so a value that brings in another {name} is
            // expanded in turn.
            while (expandVariable(line)) {
            }
            PooledCharBuffer key = PooledCharBuffer.obtain();
            PooledCharBuffer value = PooledCharBuffer.obtain();
            StringSplitter.partition(line, '=', key, value);
            putKeyValue(key, value);
        }
        line.free();
        this.listener = null;
    }

    /**
     * k is the resource path, p chooses whether stored records are overlaid afterwards, and j is
     * the listener for new keys.
     */
    private void loadFile(String k, boolean p, ObjectBlock j) {
        // Kept even when the resource is missing, because getRecordStoreName and save derive from
        // this path.
        this.resourcePath = k;
        InputStream is = getClass().getResourceAsStream(resourcePath);
        if (is == null) {
            Diagnostics.logError("Error: can not find resource file: " + k);
            return;
        }
        this.listener = j;
        // readLine returns null for blank or comment-only lines, so the loop ends on eofReached
        // rather than on null.
        while (true) {
            PooledCharBuffer line = readLine(is);
            if (line != null) {
                boolean lastEqual;
                do {
                    lastEqual = false;
                    int last = line.length - 1;
                    // A trailing backslash joins the next line: "a=1,\" followed by "2" becomes
                    // "a=1,2". When the following read is null (a blank line), the backslash
                    // stays, so the loop reads again until a non-blank line or end of stream.
                    if (line.lastIndexOf('\\') == last) {
                        lastEqual = true;
                    }
                    PooledCharBuffer continuedLine = lastEqual ? readLine(is) : null;
                    if (continuedLine != null) {
                        line.delete(last, 1);
                        line.appendBuffer(continuedLine);
                        continuedLine.free();
                    }
                } while (lastEqual == true && eofReached == false);
                if (line.charAt(0) == '#') {
                    commentLines++;
                    line.free();
                    continue;
                }
                while (expandVariable(line)) {
                }
                PooledCharBuffer key = PooledCharBuffer.obtain();
                PooledCharBuffer value = PooledCharBuffer.obtain();
                StringSplitter.partition(line, '=', key, value);
                putKeyValue(key, value);
                line.free();
            }
            if (eofReached == true) {
                break;
            }
        }
        try {
            is.close();
        } catch (IOException e) {
            e.printStackTrace();
        }

        // Stored records are applied after the resource, so for the same key the saved value
        // replaces the resource value.
        if (p) {
            try {
                RecordStore recordStore = null;
                try {
                    // Opened without creating it; a missing store is not an error and leaves
                    // recordStore null.
                    recordStore = RecordStore.openRecordStore(getRecordStoreName(), false, 0, false);
                } catch (RecordStoreNotFoundException e) {
                }
                if (recordStore != null) {
                    RecordEnumeration it = recordStore.enumerateRecords(null, null, false);
                    while (it.hasNextElement()) {
                        int id = it.nextRecordId();
                        byte[] data = recordStore.getRecord(id);
                        PooledCharBuffer s = PooledCharBuffer.obtainFrom(new String(data));
                        PooledCharBuffer key = PooledCharBuffer.obtain();
                        PooledCharBuffer value = PooledCharBuffer.obtain();
                        StringSplitter.partition(s, '=', key, value);
                        putKeyValue(key, value);
                        s.free();
                    }
                    recordStore.closeRecordStore();
                }
            } catch (RecordStoreException e) {
                e.printStackTrace();
            }
        }
        this.listener = null;
        System.gc();
    }

    /**
     * Writes the current value as "key=value", overwriting the key's existing record if
     * findRecordId finds one and adding a new record otherwise.
     */
    private void writeRecord(RecordStore recordStore, PooledCharBuffer key) {
        PooledCharBuffer value = getValue(key);
        int recordId = findRecordId(recordStore, key);
        try {
            PooledCharBuffer line = PooledCharBuffer.obtainCopy(key);
            line.appendString("=");
            line.appendBuffer(value);
            int length = line.length;
            byte[] data = line.toBytes();
            if (recordId != -1) {
                recordStore.setRecord(recordId, data, 0, length);
            } else {
                recordStore.addRecord(data, 0, length);
            }
            line.free();
        } catch (RecordStoreException e) {
            e.printStackTrace();
        }
    }

    /**
     * Linear scan that returns the first record whose text starts with the key followed by '=', or
     * -1. Matching on "key=" keeps the key "a" from matching a record for "ab".
     */
    private static int findRecordId(RecordStore recordStore, PooledCharBuffer key) {
        try {
            RecordEnumeration it = recordStore.enumerateRecords(null, null, false);

            while (it.hasNextElement()) {
                int id = it.nextRecordId();
                byte[] data = recordStore.getRecord(id);
                PooledCharBuffer record = PooledCharBuffer.obtainFrom(new String(data));
                // records are stored as "key=value"
                if (record.indexOf(key.toString() + "=") == 0) {
                    record.free();
                    return id;
                }
                record.free();
            }
        } catch (RecordStoreException e) {
            e.printStackTrace();
        }
        return -1;
    }

    /**
     * Resolves the text between the first '{' and the first '}' as a trimmed key of this table.
     * For "path={root}/x" with root = "/data", name is substring(6, 4) = "root", group is
     * "{root}", and the line becomes "path=/data/x". Every copy of that group is replaced. Returns
     * true only when a replacement happened; a '}' before the '{' or an unknown name returns
     * false.
     */
    private boolean expandVariable(PooledCharBuffer line) {
        int left = line.indexOf('{');
        int right = line.indexOf('}');
        if (left != -1 && right != -1 && left < right) {
            PooledCharBuffer name = line.substring(left + 1, right - left - 1);
            name.trim();
            PooledCharBuffer value = (PooledCharBuffer) get(name);
            if (value != null) {
                PooledCharBuffer group = line.substring(left, right - left + 1);
                line.replaceAllBuffer(group, value);
                group.free();
                name.free();
                return true;
            }

            // Reached only when the name has no entry; the reference stays in the line.
            Diagnostics.logError("Error: can not find variable \"" + name + "\" in Properties.");
            name.free();
        }
        return false;
    }

    /**
     * Parses the value under sectionName as a nested set of entries, sets k to j in it, and stores
     * the re-serialised text back under sectionName. Does nothing when the section is missing.
     */
    public final void setValue(String sectionName, String k, String j) {
        PooledCharBuffer source = getBuffer(sectionName);
        if (source == null) {
            return;
        }
        propertyHelper.parse(source);
        propertyHelper.put(k, j);
        putKeyValue(PooledCharBuffer.obtainFrom(sectionName), propertyHelper.toText());
        propertyHelper.clear();
    }
    
    public final PooledCharBuffer getString(String sectionName, String s) {
        PooledCharBuffer source = getBuffer(sectionName);
        if (source == null) {
            return null;
        }
        propertyHelper.parse(source);
        // Copied before propertyHelper is cleared, so the returned buffer stays valid and belongs
        // to the caller.
        PooledCharBuffer retval = PooledCharBuffer.obtainCopy(propertyHelper.getString(s));
        propertyHelper.clear();
        return retval;
    }

    /**
     * Missing sections and missing keys both give 0.
     */
    public final int getInt(String sectionName, String s) {
        return getIntOr(sectionName, s, 0);
    }

    /**
     * The value of key read as an int; def when the key is missing.
     */
    public final int getInt(String key, int def) {
        PooledCharBuffer value = getBuffer(key);
        if (value == null) {
            return def;
        }
        return value.parseInt();
    }

    private int getIntOr(String sectionName, String s, int def) {
        PooledCharBuffer source = getBuffer(sectionName);
        if (source == null) {
            return def;
        }
        propertyHelper.parse(source);
        int retval = propertyHelper.getInt(s, def);
        propertyHelper.clear();
        return retval;
    }

    /**
     * Builds appName, then ':', then the resource file name without its directory or extension;
     * "/data/game.properties" gives appName followed by ":game". MIDP limits record store names to
     * 32 characters, so a longer name is logged but still returned.
     */
    private String getRecordStoreName() {
        PooledCharBuffer s = PooledCharBuffer.obtainFrom(Application.appName);
        s.append(':');
        PooledCharBuffer path = PooledCharBuffer.obtainFrom(resourcePath);
        int last = path.lastIndexOf('/');
        if (last != -1) {
            // Removes everything up to and including the last '/'.
            path.deleteHead(last + 1);
        }
        int dot = path.lastIndexOf('.');
        if (dot != -1) {
            path.deleteTail(path.length - dot);
        }
        s.appendBuffer(path);
        String retval = s.toString();
        path.free();
        s.free();
        if (retval.length() > 32) {
            Diagnostics.logError("Error: RecordStore name \"" + retval + "\" length exceeds 32!");
        }
        return retval;
    }

    /**
     * Reads bytes as chars up to CR, LF or EOF. With CRLF the LF yields an empty read, returned as
     * null. A "//" comment is then cut and the rest trimmed; a line left empty is null too.
     */
    private PooledCharBuffer readLine(InputStream is) {
        PooledCharBuffer s = PooledCharBuffer.obtainWithLength(256);
        try {
            int c;
            // Cleared on every call, so only the read that reaches end of stream sets it.
            eofReached = false;
            while (true) {
                if ((c = is.read()) == -1) {
                    eofReached = true;
                    break;
                }
                if (c == '\r' || c == '\n') {
                    break;
                }
                s.append((char) c);
            }
            if (s.length == 0) {
                s.free();
                return null;
            }
            int commentStart = s.indexOfFrom("//", 0);
            if (commentStart != -1) {
                s.setLength(commentStart);
            }
            s.trim();
            if (s.length == 0) {
                s.free();
                return null;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return s;
    }

}
