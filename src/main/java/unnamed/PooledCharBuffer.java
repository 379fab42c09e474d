/*
 * Holds mutable text as a window of chars that starts at offset and spans length characters,
 * inside a block of capacity characters. Instances come from a shared pool through the obtain
 * methods. Storage is requested from Application.allocBlock and returned through
 * Application.freeBlock, with this object passed as the BlockOwner. Setters, appends, deletes and
 * replacements resize through ensureCapacity and allocate, and every index a caller passes is
 * relative to offset. Methods that build new buffers, such as substring, hand the caller a pooled
 * instance.
 */
package unnamed;

import com.dorrenix.minifc.miniawt.Application;

public final class PooledCharBuffer implements BlockOwner, Animation
{
    /**
     * Null after free; a zero-size allocation points it at the shared EMPTY array.
     */
    public char[] chars;
    public int capacity;
    public int length;
    /**
     * Start of the content inside chars; every read and write adds it to the logical index.
     */
    public int offset;

    private static final char[] EMPTY = {};
    private static ObjectPool POOL =
	new ObjectPool(new PooledCharBuffer().getClass(), 500);

    public static PooledCharBuffer obtain() {
	return (PooledCharBuffer)POOL.acquire();
    }

    /**
     * Sizes storage only; callers set length themselves, as substring does.
     */
    public static PooledCharBuffer obtainWithLength(int length) {
	PooledCharBuffer p = (PooledCharBuffer)POOL.acquire();
	p.allocate(length, false);
	return p;
    }

    public static PooledCharBuffer obtainCopy(PooledCharBuffer buf) {
	if (buf == null) return null;
	PooledCharBuffer p = (PooledCharBuffer)POOL.acquire();
	p.setBuffer(buf);
	return p;
    }

    public static PooledCharBuffer obtainFrom(String text) {
	if (text == null) return null;
	PooledCharBuffer p = (PooledCharBuffer)POOL.acquire();
	p.setText(text);
	return p;
    }

    /**
     * Starts on the shared EMPTY array with zero capacity and zero offset.
     */
    public PooledCharBuffer() {
	allocate(0, false);
    }

    private static final char[] DIGITS =
	{ '0', '1', '2', '3', '4', '5', '6', '7', '8', '9' };

    /**
     * Filled by StringSplitter in parseIntTriple and parseFloatTriple; being static, both methods
     * share these slots.
     */
    private static PooledCharBuffer[] SCRATCH = new PooledCharBuffer[3];

    // ------------ Setting Data --------------------------------

    public void setText(String text) {
	if (text == null) return;
	// Length is set before allocate, so allocate's truncation check leaves it as is.
	length = text.length();
	allocate(length, false);
	int toffs = offset;
	for (int i = 0; i < length; i++) {
	    chars[toffs++] = text.charAt(i);
	}
    }

    /**
     * Here offset is the start index in text, so the destination uses this.offset.
     */
    public void setTextRange(String text, int offset, int length) {
	if (text == null) return;
	this.length = length;
	allocate(this.length, false);
	int toffs = this.offset;
	for (int i = 0; i < this.length; i++) {
	    chars[toffs++] = text.charAt(offset + i);
	}
    }

    public void setBuffer(PooledCharBuffer buf) {
	if (buf == null) return;
	if (buf == this) return;
	length = buf.length;
	allocate(length, false);
	// Nothing is copied when the source has been freed or is empty.
	if (buf.chars != null && length != 0) {
	    System.arraycopy(buf.chars, buf.offset, chars, offset, length);
	}
    }

    public void setBufferRange(PooledCharBuffer buf, int offset, int length) {
	if (buf == null) return;
	this.length = length;
	allocate(this.length, false);
	// The offset argument counts from the start of buf's content, so the copy begins at buf.offset
	// + offset.
	if (buf.chars != null && this.length != 0) {
	    System.arraycopy(buf.chars, buf.offset + offset, chars, this.offset,
			     this.length);
	}
    }

    /**
     * Grows storage when needed but writes no characters past the old length.
     */
    public void setLength(int newLen) {
	ensureCapacity(newLen);
	length = newLen;
    }

    /**
     * Unlike free alone, this leaves the buffer usable: after freeing it resets to the empty array
     * with length 0, so isFinished is false again.
     */
    public void release() {
	free();
	allocate(0, false);
	length = 0;
    }

    /**
     * Compares the buffer to the given string
     *
     * @param str the string to compare
     * @returns negative, 0, or positive if the buffer is lexicographically
     *          respectively less than, equal to, or greater than the string
     */
    public int compareTo(String str) {
	return compareFrom(str, -1);
    }

    /**
     * With endFrom > 0 only the first endFrom characters count and an equal prefix returns 0;
     * otherwise an equal prefix gives the length difference. Example: "ab" against "abc" gives 2 -
     * 3 = -1, and "abc" against "abd" stops at index 2 and gives 'c' - 'd' = -1.
     */
    private int compareFrom(String str, int endFrom) {
	int from = 0;
	int end = Math.min(length, str.length());
	if (endFrom > 0) end = Math.min(end, endFrom);
	int i;
	for (i = 0; i < end; i++) {
	    if (chars[offset + i] != str.charAt(i)) break;
	}
	if (i == end) {
	    if (endFrom > 0) return 0;
	    return (length - str.length());
	}
	return (int)chars[offset + i] - (int)str.charAt(i);
    }

    /**
     * Compares the buffer with the given buffer, lexicographically
     *
     * @param buf the buffer to compare
     * @returns negative, 0, or positive if the buffer is respectively less than, equal to,
     *      or greater than the passed buffer
     */
    public int compareToBuffer(PooledCharBuffer buf) {
	return compareToBufferFrom(buf, -1);
    }

    public int compareToBufferFrom(PooledCharBuffer buf, int endFrom) {
	int from = 0;
	int end = Math.min(length, buf.length);
	if (endFrom > 0) end = Math.min(end, endFrom);
	int i;
	for (i = 0; i < end; i++) {
	    if (chars[offset + i] != buf.chars[buf.offset + i]) break;
	}
	if (i == end) {
	    if (endFrom > 0) return 0;
	    return (length - buf.length);
	}
	return (int)chars[offset + i] - (int)buf.chars[buf.offset + i];
    }

    /**
     * The index is relative to offset and is not checked against length.
     */
    public char charAt(int index) {
	return chars[offset + index];
    }

    public void setCharAt(int index, char chr) {
	chars[offset + index] = chr;
    }

    /**
     * Returns a substring from the buffer
     *
     * @param start the starting index into this buffer, from which to begin the substring
     */
    public PooledCharBuffer substringFrom(int start) {
	return substring(start, length - start);
    }

    /**
     * Returns a substring
     *
     * @param start the starting index into this buffer
     * @param length the maximum length of the substring
     */
    public PooledCharBuffer substring(int start, int length) {
	// Start is raised to 0 if negative and length is cut to what remains; null comes back when
	// start is at or past the end or length is not positive. Example: on "hello", substring(3, 10)
	// cuts length to 2 and returns "lo".
	if (start < 0) start = 0;
	if (start >= this.length || length <= 0) return null;
	if (start + length > this.length) {
	    length = this.length - start;
	}
	PooledCharBuffer substr = PooledCharBuffer.obtainWithLength(length);
	System.arraycopy(chars, offset + start, substr.chars, substr.offset,
			 length);
	substr.length = length;
	return substr;
    }

    public byte[] toBytes() {
	byte[] bytes = new byte[length];
	int aoff = offset;
	for (int i = 0; i < length; i++) {
	    // The cast keeps only the low 8 bits of each char.
	    bytes[i] = (byte)chars[aoff++];
	}
	return bytes;
    }

    /**
     * Appends a char to the buffer
     *
     * @param chr the char to append
     */
    public void append(char chr) {
	ensureCapacity(length + 1);
	chars[offset + length] = chr;
	length++;
    }

    /**
     * Appends the contents of a buffer to this one
     *
     * @param buf the buffer to append
     */
    public void appendBuffer(PooledCharBuffer buf) {
	// The combined length is computed first so a single ensureCapacity covers the whole append.
	int newLen = length + buf.length;
	ensureCapacity(newLen);
	System.arraycopy(buf.chars, buf.offset, chars, offset + length,
			 buf.length);
	length = newLen;
    }

    public void appendString(String str) {
	int newLen = length + str.length();
	ensureCapacity(newLen);
	str.getChars(0, str.length(), chars, offset + length);
	length = newLen;
    }

    /**
     * Formats into a temporary pooled buffer, copies it in, then frees the temporary.
     */
    public void appendInt(int value) {
	PooledCharBuffer tmp = obtain();
	tmp.writeInt(value);
	appendBuffer(tmp);
	tmp.free();
    }

    /**
     * Delete characters from the buffer
     *
     * @param index the index into the buffer
     * @param len the maximum number of characters to delete
     */
    public void delete(int index, int len) {
	// Does nothing when empty or when index is at or past the end; len is cut to what remains and
	// the tail shifts left. Example: delete(1, 2) on "abcde" copies "de" to index 1, leaving
	// "ade".
	if (length > 0 && index < length) {
	    if (index + len > length) len = length - index;
	    int newLen = length - len;
	    System.arraycopy(chars, offset + index + len,
			     chars, offset + index, newLen - index);
	    length = newLen;
	}
    }

    public void deleteHead(int count) {
	delete(0, count);
    }

    public void deleteTail(int count) {
	delete(length - count, count);
    }

    public int indexOf(char c) {
	return indexOfFrom(c, 0);
    }

    /**
     * Returns -1 as soon as i reaches length, including when from already starts there.
     */
    public int indexOfFrom(char c, int from) {
	int i = from;
	boolean matches = false;
	while (! matches) {
	    if (i >= length) {
		i = -1;
		matches = true;
	    } else if (chars[offset + i] == c) {
		matches = true;
	    } else {
		i++;
	    }
	}
	return i;
    }

    public int indexOf(String str) {
	return indexOfFrom(str, 0);
    }

    /**
     * Jumps to the next occurrence of the first character, compares the rest, and on a mismatch
     * resumes one position later. An empty str, or a candidate that would run past length, gives
     * -1.
     */
    public int indexOfFrom(String str, int from) {
	int slen;
	if ((slen = str.length()) > 0) {
	    boolean matches = false;
	    while (! matches) {
		from = indexOfFrom(str.charAt(0), from);
		if (from == -1) {
		    matches = true;
		} else if (from + slen > length) {
		    from = -1;
		    matches = true;
		} else {
		    matches = true;
		    for (int i = 1; i < slen; i++) {
			if (str.charAt(i)
			 != chars[offset + from + i]) {
			    matches = false;
			}
		    }
		    if (matches) continue;
		    from++;
		}
	    }
	} else {
	    from = -1;
	}
	return from;
    }

    private int indexOfBuffer(PooledCharBuffer buf, int from) {
	int blen;
	if ((blen = buf.length) > 0) {
	    boolean matches = false;
	    while (! matches) {
		from = indexOfFrom(buf.charAt(0), from);
		if (from == -1) {
		    matches = true;
		} else if (from + blen > length) {
		    from = -1;
		    matches = true;
		} else {
		    matches = true;
		    for (int i = 1; i < blen; i++) {
			if (buf.charAt(i)
			 != chars[offset + from + i]) {
			    matches = false;
			}
		    }
		    if (matches) continue;
		    from++;
		}
	    }
	} else {
	    from = -1;
	}
	return from;
    }

    public int lastIndexOf(char match) {
	int index = -1;
	if (length > 0) {
	    boolean done = false;
	    int i = length - 1;
	    while (! done) {
		if (i < 0) {
		    done = true;
		} else if (chars[offset + i] == match) {
		    done = true;
		    index = i;
		} else {
		    --i;
		}
	    }
	}
	return index;
    }

    /**
     * Each match is resized in place before the replacement is written over it: a longer
     * replacement opens a gap with makeGap, a shorter one deletes the excess at the match start.
     * Example: "." to "::" in "a.b" gives "a..b" after makeGap(1, 1), then "a::b". The search
     * resumes after the written text, so it is not rescanned.
     */
    public void replaceAll(String serch, String replw) {
	int from = 0;
	int serchLen = serch.length();
	int replwLen = replw.length();
	while (from != -1) {
	    from = indexOfFrom(serch, from);
	    if (from != -1) {
		if (serchLen < replwLen) {
		    makeGap(replwLen - serchLen, from);
		} else if (serchLen > replwLen) {
		    delete(from, serchLen - replwLen);
		}
		replw.getChars(0, replwLen, chars, offset + from);
		from += replwLen;
	    }
	}
    }

    /**
     * Same steps as replaceAll, with the patterns taken from buffers, searched with indexOfBuffer
     * and copied through getChars.
     */
    public void replaceAllBuffer(PooledCharBuffer serch, PooledCharBuffer replw) {
	int from = 0;
	int serchLen = serch.length;
	int replwLen = replw.length;
	while (from != -1) {
	    from = indexOfBuffer(serch, from);
	    if (from != -1) {
		if (serchLen < replwLen) {
		    makeGap(replwLen - serchLen, from);
		} else if (serchLen > replwLen) {
		    delete(from, serchLen - replwLen);
		}
		replw.getChars(0, replwLen, chars, offset + from);
		from += replwLen;
	    }
	}
    }

    /**
     * Copies end - start characters beginning at start, relative to offset.
     */
    private void getChars(int start, int end, char[] chs, int into) {
	System.arraycopy(chars, offset + start, chs, into, end - start);
    }

    private void trimLeft(String chset) {
	if (length == 0) return;
	int i = 0;
	while (i < length
	    && chset.indexOf(chars[offset + i]) != -1) {
	    i++;
	}
	if (i > 0) delete(0, i);
    }

    /**
     * Only lowers length; the trimmed characters stay in the array.
     */
    private void trimRight(String chset) {
	if (length == 0) return;
	int i = length - 1;
	while (i >= 0
	    && chset.indexOf(chars[offset + i]) != -1) {
	    length--;
	    i--;
	}
    }

    public void trim() {
	trimLeft(" \t\n\r");
	trimRight(" \t\n\r");
    }

    public void trim(String chset) {
	trimLeft(chset);
	trimRight(chset);
    }

    /**
     * Removes every "/../" in a path together with the path segment
     * preceding it.
     */
    public void collapseParentRefs() {
	int chx;
	while ((chx = indexOf("/../")) != -1) {
	    // Walks back to the previous '/', counting each character into len; if there is none,
	    // deletion starts at 0. Example: "a/b/../c" matches at 3, stops at index 1 and deletes 5
	    // characters, giving "a/c".
	    int i = chx - 1, len = 4;
	    while (i >= 0 && chars[offset + i] != '/') {
		i--;
		len++;
	    }
	    if (i < 0) i = 0;
	    delete(i, len);
	}
    }

    public String toString() {
	// A freed buffer has null chars and prints as an empty string.
	if (chars != null) {
	    return new String(chars, offset, length);
	} else {
	    return "";
	}
    }

    // Digits are written backwards from the end of a 33-char area while the
    // value is kept negative, so that Integer.MIN_VALUE is handled as well.
    public void writeInt(int value) {
	// Replaces the current content rather than appending to it.
	setLength(33);
	boolean negative = value < 0;
	if (!negative) {
	    value = -value;
	}
	// Example: 123 puts '3' at 32 and '2' at 31, then stops with value -1 at i = 30 and writes '1'
	// there; deleteHead(30) leaves "123".
	int i = 32;
	while (value <= -10) {
	    chars[offset + i--] = DIGITS[-(value % 10)];
	    value /= 10;
	}
	chars[offset + i] = DIGITS[-value];
	if (negative) {
	    chars[offset + (--i)] = '-';
	}
	deleteHead(i);
    }

    /**
     * Accumulates as a negative number and throws on any non-digit; an empty buffer or a lone sign
     * throws as well.
     */
    public int parseInt() throws NumberFormatException {
	boolean negate = false;
	int result, upTo;
	int len;
	int i = 0;
	if ((len = length) > 0) {
	    if (charAt(0) == '-') {
		negate = true;
		i++;
	    } else if (charAt(0) == '+') {
		i++;
	    }
	    // The lowest value that fits: -2147483648 with a minus sign, -2147483647 otherwise.
	    int limit = negate ? Integer.MIN_VALUE : -Integer.MAX_VALUE;
	    if (i < len) {
		if ((upTo = charAt(i++) - '0') < 0
		 || upTo > 9) {
		    throw new NumberFormatException(toString());
		} else {
		    result = -upTo;
		}
	    } else {
		result = 0;
	    }
	    while (i < len) {
		if ((upTo = charAt(i++) - '0') < 0
		 || upTo > 9) {
		    throw new NumberFormatException(toString());
		} else if (result < limit / 10 || result * 10 < limit + upTo) {
		    throw new NumberFormatException(toString());
		} else {
		    result *= 10;
		    result -= upTo;
		}
	    }
	    if (negate) {
		if (i > 1) {
		    return result;
		}
	    } else if (i > 1 || charAt(0) != '+') {
		// "+" alone throws as well.
		return -result;
	    }
	}
	throw new NumberFormatException(toString());
    }

    public int parseIntTriple() {
	// Returns -1 unless the split on ';' yields exactly 3 parts; each part goes through parseInt
	// and the three values go to ColorUtil.rgb.
	if (StringSplitter.splitTo(this, ';', '\0', '\0', SCRATCH) == 3) {
	    int ired = SCRATCH[0].parseInt();
	    int igrn = SCRATCH[1].parseInt();
	    int iblu = SCRATCH[2].parseInt();
	    int result = ColorUtil.rgb(ired, igrn, iblu);
	    SCRATCH[0].free();
	    SCRATCH[1].free();
	    SCRATCH[2].free();
	    return result;
	} else {
	    return -1;
	}
    }

    public void parseFloatTriple(Vector3 assignTo) {
	// Leaves assignTo unchanged unless there are exactly 3 parts; Float.parseFloat throws on
	// malformed text.
	if (StringSplitter.splitTo(this, ';', '\0', '\0', SCRATCH) == 3) {
	    assignTo.set(Float.parseFloat(SCRATCH[0].toString()),
			 Float.parseFloat(SCRATCH[1].toString()),
			 Float.parseFloat(SCRATCH[2].toString()));
	    SCRATCH[0].free();
	    SCRATCH[1].free();
	    SCRATCH[2].free();
	}
    }

    public boolean equals(Object other) {
	if (other == null || !(other instanceof PooledCharBuffer)) {
	    return false;
	}
	// Compares content only, each buffer from its own offset.
	PooledCharBuffer octh = (PooledCharBuffer)other;
	int len = length;
	if (len != octh.length) return false;
	int toffs = offset, ooffs = octh.offset;
	for (int i = 0; i < len; i++) {
	    if (chars[toffs++] != octh.chars[ooffs++]) return false;
	}
	return true;
    }

    public boolean contentEquals(String str) {
	if (str == null) return false;
	int len = length;
	if (len != str.length()) return false;
	int toffs = offset;
	for (int i = 0; i < len; i++) {
	    if (chars[toffs++] != str.charAt(i)) return false;
	}
	return true;
    }

    public boolean equalsIgnoreCase(String str) {
	if (str == null) return false;
	return equalsIgnoreCaseChecked(str);
    }

    private boolean equalsIgnoreCaseChecked(String str) {
	if (str == null) return false;
	int len = length;
	if (len != str.length()) return false;
	// Folds only ASCII 'A' to 'Z' to lower case; every other character must match exactly.
	for (int i = 0; i < len; i++) {
	    int c1 = charAt(i);
	    if (c1 <= 'Z' && c1 >= 'A') {
		c1 += (int)('a' - 'A');
	    }
	    int c2 = str.charAt(i);
	    if (c2 <= 'Z' && c2 >= 'A') {
		c2 += (int)('a' - 'A');
	    }
	    if (c1 != c2) {
		return false;
	    }
	}
	return true;
    }

    // Hashes 32 characters sampled evenly across the buffer.
    public int hashCode() {
	int h = 0, step;
	int len = length;
	if (len > 65535) len = 65535;
	if (len == 0) return 0;
	// Since step equals len, sample i reads index i * len / 32. The 65535 cap keeps i * step well
	// inside int range. Example: length 64 samples 0, 2, ..., 62, and length 1 reads index 0
	// thirty-two times. Equal content gives equal hashes, matching equals.
	step = (len << 5) / 32;
	for (int i = 0; i < 32; i++) {
	    h = 31 * h + chars[offset + (i * step >> 5)];
	}
	return h;
    }

    /**
     * Reports finished once free has nulled chars; advance resets to the empty array.
     */
    public boolean isFinished() { return (chars == null); }
    public void advance() { allocate(0, false); }

    /**
     * Raises length by gapLen and shifts everything from index onward right by gapLen; the gap
     * keeps stale characters until overwritten.
     */
    private void makeGap(int gapLen, int index) {
	int newLen = length + gapLen;
	ensureCapacity(newLen);
	System.arraycopy(chars, offset + index,
			 chars, offset + index + gapLen, length - index);
	length = newLen;
    }

    private void ensureCapacity(int newLen) {
	if (newLen > capacity) {
	    // Adds 32 characters of slack and keeps existing data, so repeated appends do not
	    // reallocate each time; appending one char to an empty buffer allocates 33.
	    allocate(newLen + 32, true);
	}
    }

    // ------------ Allocating Data --------------------------------

    // Allocates room for the specified amount of characters. A content
    // length larger than that size is truncated to it.

    private void allocate(int size, boolean keepData) {
	if (size < this.length) this.length = size;
	// Size 0 never calls the allocator, and a nonzero size equal to capacity is left alone.
	if (size != 0) {
	    if (capacity != size) {
		Application.allocBlock(this, size, keepData);
	    }
	} else {
	    chars = EMPTY;
	    capacity = 0;
	    offset = 0;
	}
    }

    /**
     * Afterwards chars is null, so toString gives "" and isFinished is true until release or
     * advance allocates again.
     */
    public void free() {
	Application.freeBlock(this);
	chars = null;
	capacity = 0;
    }

    /**
     * The accessors from here on expose chars, offset and capacity through the BlockOwner methods.
     */
    public int getType() { return 4; }
    public Object getData() { return chars; }
    public void setData(Object o) { chars = (char[])o; }
    public int getOffset() { return offset; }
    public void setOffset(int offs) { offset = offs; }
    public int getSize() { return capacity; }
    public void setSize(int s) { capacity = s; }
}
