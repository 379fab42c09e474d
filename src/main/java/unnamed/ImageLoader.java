/*
 * Reads images from streams. loadImage decodes a whole image through the MIDP Image API and
 * returns null when that throws an IOException. readTexture reads only a PNG's chunk list to learn
 * whether a transparent colour is declared. It borrows palette space from one static IntBlock
 * shared by every call.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

public final class ImageLoader
{

    private static IntBlock cache = new IntBlock(2);

    public static Image loadImage(InputStream stream)
    {
        Image image = null;
	try
	{
            image = Image.createImage(stream);
        }
	catch(IOException e)
	{
            e.printStackTrace();
        }
        return image;
    }

    // Scans PNG chunks; the high word of the result flags a transparent colour, the low word holds it
    public static long readTexture(DataInputStream reader)
    {
        // Colour type defaults to 3 (palette), so a missing IHDR makes the loop also wait for a
        // palette.
        byte colorType = 3;
        int flags = 0;
        int value = 0;
        int[] palette = null;

	try
	{
            long sign;
            // PNG file signature
            if ((sign = reader.readLong()) != 0x89504E470D0A1A0AL)
                return 0L;

            // The loop stops at IEND, or once a transparency value is found and, for palette
            // images, the palette has been read too.
            do
	    {
                int length = reader.readInt();
                int id;
                if ((id = reader.readInt()) == 0x49484452) // IHDR
		{
                    // IHDR data is width(4), height(4) and bit depth(1), then colour type, then
                    // compression, filter and interlace bytes.
                    reader.skip(9L);
                    colorType = reader.readByte();
                    reader.skip(3L);
                }
		else if (id == 0x49454E44) // IEND
		{
                    break;
                }
		else if (id == 0x504c5445) // PLTE
		{
                    // Each entry is three RGB bytes; a 48-byte PLTE gives 16 entries stored from
                    // cache.offset.
                    int cnt = length / 3;
                    cache.allocate(cnt);
                    palette = (int[]) cache.elements;
                    for (int ofs = cache.offset; ofs < cache.offset + cnt; ofs++)
                        palette[ofs] = ColorUtil.rgb(reader.readUnsignedByte(), reader.readUnsignedByte(), reader.readUnsignedByte());
                }
		else if(id == 0x74524e53) // tRNS
		{
                    if (colorType == 2)
		    {
                        flags = 1;
                        value = ColorUtil.rgb(reader.readShort(), reader.readShort(), reader.readShort());
                    }
		    else if (colorType == 3)
		    {
                        // Only a one-byte tRNS is taken here, and its byte is later mapped through
                        // the palette; longer ones are skipped and leave flags at 0.
                        if (length == 1)
			{
                            flags = 1;
                            value = reader.readUnsignedByte();
                        }
			else
			{
                            reader.skip(length);
                        }
                    }
		    else
		    {
                        reader.skip(length);
                    }
                }
		else
		{
                    reader.skip(length);
                }
                // Discards the chunk's CRC.
                reader.readInt();
            } while(flags == 0 || (palette == null && colorType == 3));
            reader.close();
        }
	catch(IOException e)
	{
            e.printStackTrace();
        }
	// For palette images the index becomes that entry's colour, once the palette was read.
	if(colorType == 3 && palette != null)
            value = palette[cache.offset + value];
        cache.free();
        // Flag 1 with value 0x00FF00 gives 0x10000FF00.
        return (long)(flags != 0 ? 1 : 0) << 32 | (long)value;
    }

}
