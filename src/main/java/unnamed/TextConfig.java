/*
 * Parses text such as key:value,key:value into a table whose keys and values are pooled char
 * buffers. The table owns them, and clear frees each one. The typed getters look a key up through
 * one shared static buffer, trim the stored value in place, and parse it, returning the caller's
 * default when the key is missing. toText joins the entries back with the current separators.
 */
package unnamed;

import java.util.Enumeration;

public final class TextConfig extends KeyValueTable
{

    public char separator;

    public char keyValueSeparator;

    /**
     * One lookup buffer is shared by every instance, so lookups from different threads must not
     * overlap.
     */
    private static PooledCharBuffer keyBuffer = PooledCharBuffer.obtain();

    private static PooledCharBuffer tokenBuffers[] = new PooledCharBuffer[64];

    public TextConfig()
    {
        super(128);
    }

    public final void parse(PooledCharBuffer be)
    {
        parseWith(be, ',', ':');
    }

    public final void parseWith(PooledCharBuffer be, char c, char c1)
    {
        separator = c;
        keyValueSeparator = c1;
        // Text without a key-value separator adds nothing, and the table stays as it was.
        if(be.indexOf(keyValueSeparator) == -1)
            return;
        // Splits on the separator while honouring double quotes, and the tokens go into the
        // 64-slot static array.
        int i = StringSplitter.splitTo(be, separator, keyValueSeparator, '"', tokenBuffers);
        for(int j = 0; j < i; j++)
        {
            PooledCharBuffer be1 = PooledCharBuffer.obtain();
            PooledCharBuffer be2 = PooledCharBuffer.obtain();
            StringSplitter.partition(tokenBuffers[j], keyValueSeparator, be1, be2);
            putEntry(be1, be2);
            // The token is freed after the split, and the key and value buffers now belong to the
            // table.
            tokenBuffers[j].free();
        }
    }

    public final void clear()
    {
        for(Enumeration enumeration = keys(); enumeration.hasMoreElements();)
        {
            PooledCharBuffer be = (PooledCharBuffer)enumeration.nextElement();
            PooledCharBuffer be1 = (PooledCharBuffer)get(be);
            be.free();
            be1.free();
        }

        keyBuffer.release();
        super.clear();
    }

    /**
     * Entries come out in the table's key order, and the caller owns the returned buffer.
     */
    public final PooledCharBuffer toText()
    {
        PooledCharBuffer be = PooledCharBuffer.obtain();
        boolean flag = true;
        for(Enumeration enumeration = keys(); enumeration.hasMoreElements();)
        {
            PooledCharBuffer be1 = (PooledCharBuffer)enumeration.nextElement();
            PooledCharBuffer be2 = (PooledCharBuffer)get(be1);
            if(!flag)
                be.append(separator);
            be.appendBuffer(be1);
            be.append(keyValueSeparator);
            be.appendBuffer(be2);
            flag = false;
        }

        return be;
    }

    public final void put(String key, String value)
    {
        putEntry(PooledCharBuffer.obtainFrom(key), PooledCharBuffer.obtainFrom(value));
    }

    private void putEntry(PooledCharBuffer be, PooledCharBuffer be1)
    {
        if(containsKey(be))
        {
            // the table keeps its existing key, so the new key and the old value are freed
            PooledCharBuffer be2 = (PooledCharBuffer)get(be);
            put((Object)be, (Object)be1);
            be2.free();
            be.free();
        } else
        {
            put((Object)be, (Object)be1);
        }
    }

    public final PooledCharBuffer getString(String key)
    {
        keyBuffer.setText(key);
        PooledCharBuffer be;
        if((be = (PooledCharBuffer)get(keyBuffer)) == null)
            return null;
        // Quotes are trimmed from the stored buffer itself, and the table's own buffer is
        // returned, so the caller must not free it.
        trim(be, true);
        return be;
    }

    public final boolean getBoolean(String key, boolean flag)
    {
        keyBuffer.setText(key);
        PooledCharBuffer be;
        if((be = (PooledCharBuffer)get(keyBuffer)) == null)
            return flag;
        trim(be, false);
        // Any nonzero integer counts as true.
        if(be.parseInt() != 0)
            return true;
        return false;
    }

    public final int getInt(String key, int i)
    {
        keyBuffer.setText(key);
        PooledCharBuffer be;
        if((be = (PooledCharBuffer)get(keyBuffer)) == null)
            return i;
        trim(be, false);
        return be.parseInt();
    }

    public final float getFloat(String key, float f)
    {
        keyBuffer.setText(key);
        PooledCharBuffer be;
        if((be = (PooledCharBuffer)get(keyBuffer)) == null)
            return f;
        trim(be, false);
        // Text that is not a valid float throws NumberFormatException.
        return Float.parseFloat(be.toString());
    }

    public final int getHex(String key, int i)
    {
        keyBuffer.setText(key);
        PooledCharBuffer be;
        if((be = (PooledCharBuffer)get(keyBuffer)) == null)
            return i;
        trim(be, false);
        return be.parseIntTriple();
    }

    // strips blanks plus quotes (strings) or parentheses (values) from both ends
    private static void trim(PooledCharBuffer be, boolean flag)
    {
        // Mixed runs are removed too. With flag true, "  "abc"\t" becomes abc. With flag false, "(
        // 12 )" becomes 12.
        int i = be.length;
        if(i == 0)
            return;
        int j;
        if(flag)
        {
            for(j = 0; j < i && (be.charAt(j) == ' ' || be.charAt(j) == '\t' || be.charAt(j) == '"'); j++);
        } else
        {
            for(j = 0; j < i && (be.charAt(j) == ' ' || be.charAt(j) == '\t' || be.charAt(j) == '('); j++);
        }
        if(j > 0)
            be.delete(0, j);
        int k = be.length;
        for(int l = k - 1; l >= 0; l--)
        {
            if(flag)
            {
                if(be.charAt(l) != ' ' && be.charAt(l) != '\t' && be.charAt(l) != '"')
                    break;
                k--;
                continue;
            }
            if(be.charAt(l) != ' ' && be.charAt(l) != '\t' && be.charAt(l) != ')')
                break;
            k--;
        }

        be.setLength(k);
    }
}
