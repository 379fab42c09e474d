/*
 * Splits, partitions and joins pooled character buffers. collectSegments fills one shared static
 * ObjectBlock with trimmed pieces of the input. splitTo and splitAll copy those pieces out, or
 * return one copy of the whole input when no segment was collected. partition cuts at the first
 * separator, and baseName and joinPath trim and join slash paths.
 */
package unnamed;

public final class StringSplitter
{
    /**
     * Reset at the start of every split, so results must be copied out before the next split call.
     */
    private static ObjectBlock segmentBuffer = new ObjectBlock(64, "StringUtil._strings");

    public static int splitTo(PooledCharBuffer input, char separator, char quote1, char quote2, PooledCharBuffer[] output)
    {
	collectSegments(input, separator, quote1, quote2);
	if(segmentBuffer.size == 0)
	{
	    output[0] = PooledCharBuffer.obtainCopy(input);
	    return 1;
	}
	// When output is too short, nothing is copied and an error is logged, yet the segment count is
	// still returned.
	if(output.length >= segmentBuffer.size)
	    segmentBuffer.copyTo(output);
	else
	    Diagnostics.logError((new StringBuffer()).append("Container array (StrBuf[]) is not big enough to hold string segment in \"").append(input).append("\"").toString());

	return segmentBuffer.size;
    }

    public static PooledCharBuffer[] split(PooledCharBuffer input, char separator)
    {
	return splitAll(input, separator, '\0', '\0');
    }

    private static PooledCharBuffer[] splitAll(PooledCharBuffer input, char separator, char quote1, char quote2)
    {
	collectSegments(input, separator, quote1, quote2);
	if(segmentBuffer.size == 0)
	{
	    return new PooledCharBuffer[] {
			PooledCharBuffer.obtainCopy(input)
		    };
	}
	else
	{
	    return (PooledCharBuffer[])segmentBuffer.copyTo(new PooledCharBuffer[segmentBuffer.size]);
	}
    }

    private static void collectSegments(PooledCharBuffer input, char separator, char quote1, char quote2)
    {
	segmentBuffer.reset();
	int start = 0;
	boolean inQuotes = false;
	int length = input.length;
	for(int i = 0; i < length; i++)
	{
	    char c = input.charAt(i);
	    // Separators between quote2 characters do not split; quote1 is handled below.
	    if(quote2 != 0 && c == quote2)
		inQuotes = !inQuotes;
	    if(c == separator && !inQuotes)
	    {
		// An empty piece, as between two separators, is an empty buffer, where substring gives null.
		PooledCharBuffer tmp = PooledCharBuffer.obtain();
		tmp.setBufferRange(input, start, i - start);
		tmp.trim();
		// With quote1 set, a piece lacking quote1 is not added alone: a copy of the previous
		// segment plus separator plus piece is added after it, and with no previous segment the
		// piece is dropped.
		if(quote1 == 0 || tmp.indexOf(quote1) != -1)
		{
		    segmentBuffer.add(tmp);
		}
		else
		{
		    int size = segmentBuffer.size;
		    if(size > 0)
		    {
			PooledCharBuffer pstr = (PooledCharBuffer)segmentBuffer.get(size - 1);
			PooledCharBuffer dst = PooledCharBuffer.obtainCopy(pstr);
			dst.append(separator);
			dst.appendBuffer(tmp);
			segmentBuffer.add(dst);
		    }
		    tmp.free();
		}
		start = i + 1;
	    }
	}

	// The tail after the last separator is kept only when some segment was collected, so input
	// without separators leaves the buffer empty.
	if(segmentBuffer.size != 0)
	{
	    PooledCharBuffer tmp = PooledCharBuffer.obtain();
	    tmp.setBufferRange(input, start, length - start);
	    tmp.trim();
	    segmentBuffer.add(tmp);
	}
    }

    public static void partition(String input, char separator, PooledCharBuffer leftPart, PooledCharBuffer rightPart)
    {
	int idx;
	// A separator at index 0 counts as not found: "key=val" gives "key" and "val", but "=val"
	// gives "=val" and "".
	if((idx = input.indexOf(separator)) <= 0)
	{
	    leftPart.setText(input);
	    rightPart.setText("");
	}
	else
	{
	    leftPart.setTextRange(input, 0, idx);
	    rightPart.setTextRange(input, idx + 1, input.length() - (idx + 1));
	}
	leftPart.trim();
	rightPart.trim();
    }

    public static void partition(PooledCharBuffer input, char separator, PooledCharBuffer leftPart, PooledCharBuffer rightPart)
    {
	int idx;
	if((idx = input.indexOf(separator)) <= 0)
	{
	    leftPart.setBuffer(input);
	    rightPart.setText("");
	}
	else
	{
	    leftPart.setBufferRange(input, 0, idx);
	    rightPart.setBufferRange(input, idx + 1, input.length - (idx + 1));
	}
	leftPart.trim();
	rightPart.trim();
    }

    public static String baseName(String path)
    {
	PooledCharBuffer tmp = PooledCharBuffer.obtainFrom(path);
	int idx;
	if((idx = tmp.lastIndexOf('/')) != -1)
	{
	    // The slash is kept: "a/b/c.png" becomes "a/b/", and a path with no slash comes back
	    // unchanged.
	    tmp.setLength(idx + 1);
	}
        String result = tmp.toString();
	tmp.free();
	return result;
    }

    public static PooledCharBuffer joinPath(PooledCharBuffer left, PooledCharBuffer right)
    {
	if(right == null)
	    return null;
	PooledCharBuffer result = PooledCharBuffer.obtainCopy(left);
	result.appendBuffer(right);
	// Joining "a/" and "/b" gives "a//b", which the replace turns into "a/b".
	result.collapseParentRefs();
	result.replaceAll("//", "/");
	return result;
    }
}
