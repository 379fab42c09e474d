/*
 * Decodes a GIF stream into PixelImage frames. All decoder state lives in static fields, so
 * decodes must not run concurrently. decode checks the header, then reads block introducers:
 * graphic control blocks set disposal, transparency and delay for later images, and each image
 * block goes to readFrame. readFrame gets colour indices from decodeLzw and composites them onto a
 * screen-sized canvas, which starts from an earlier frame as the previous disposal mode requires.
 * status ends as 0 on success, 1 on a format or read error and 2 for a null stream.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;

public final class GifDecoder {

    private static PixelImage listener;
    private static boolean hasListener;
    private static int screenWidth;
    private static int screenHeight;
    private static int backgroundIndex;
    private static int backgroundColor;
    private static boolean transparent = false;
    private static int transparentIndex;
    /**
     * Milliseconds: the control block's hundredths of a second times 10.
     */
    private static int delay = 0;
    /**
     * Background colour when the previous image was drawn; disposal 2 may clear that image's
     * rectangle with it.
     */
    private static int lastBackgroundColor;
    private static InputStream input;
    /**
     * 0 while all is well, 1 after a format or read error, 2 for a null stream; the main loop and
     * skipBlocks stop once it is non-zero.
     */
    private static int status;
    private static boolean hasGlobalColorTable;
    private static int globalColorTableSize;
    private static int[] globalColorTable = new int[256];
    private static int[] localColorTable = new int[256];
    private static int[] activeColorTable;
    private static boolean hasLocalColorTable;
    private static int localColorTableSize;
    private static int frameX;
    private static int frameY;
    private static int frameWidth;
    private static int frameHeight;
    private static int lastX;
    private static int lastY;
    private static int lastWidth;
    private static int lastHeight;
    private static PixelImage currentFrame;
    /**
     * Last composited frame; the next frame copies it as its starting canvas.
     */
    private static PixelImage previousFrame;
    private static byte[] block = new byte[256];
    /**
     * Size byte of the last sub-block: 0 marks a terminator, -1 end of stream.
     */
    private static int blockSize = 0;
    /**
     * disposal comes from the latest control block; previousDisposal belongs to the last
     * composited frame and decides how the next canvas starts.
     */
    private static int disposal = 0;
    private static int previousDisposal = 0;
    private static ObjectBlock frames;
    private static int frameCount = 0;
    /**
     * LZW prefix codes, suffix values and output stack, plus the per-image index buffer; sized in
     * decode and readFrame and freed after use.
     */
    private static IntBlock prefixTable = new IntBlock(2);
    private static IntBlock suffixTable = new IntBlock(2);
    private static IntBlock pixelStack = new IntBlock(2);
    private static IntBlock pixelBuffer = new IntBlock(2);

    // With a target frame only the first image is decoded into it; otherwise all frames are collected.
    public static void decode(InputStream stream, PixelImage target) {
        // GIF LZW codes have at most 12 bits, so there are 4096 dictionary slots.
        prefixTable.allocate(4096);
        suffixTable.allocate(4096);
        pixelStack.allocate(4097);
        // A zero previousDisposal makes the first image start from a cleared canvas.
        disposal = 0;
        previousDisposal = 0;
        listener = target;
        hasListener = listener != null;
        status = 0;
        frameCount = 0;
        if (!hasListener) {
            frames = new ObjectBlock(10, "GifDecoder.frames");
        }

        if (stream != null) {
            input = stream;

            try {
                readHeader();
                if (status == 0) {
                    int done = 0;
                    // One introducer byte per pass; end of stream reads -1, which falls to default
                    // and sets status 1.
                    while (done == 0 && status == 0) {
                        switch (input.read()) {
                            case 0:
                                continue;
                            case 33:
                                switch (input.read()) {
                                    case 249:
                                        readGraphicControl();
                                        continue;
                                    // Application extension: its first sub-block is read, then its
                                    // data sub-blocks are skipped.
                                    case 255:
                                        readSubBlock();
                                        skipBlocks();
                                        continue;
                                    default:
                                        skipBlocks();
                                        continue;
                                }
                            // Image descriptor; with a target, a second image ends the loop so the
                            // target keeps the first.
                            case 44:
                                if (hasListener && frameCount != 0) {
                                    done = 1;
                                    continue;
                                }

                                readFrame();
                                continue;
                            case 59:
                                done = 1;
                                continue;
                            default:
                                status = 1;
                                continue;
                        }
                    }
                }

                stream.close();
            } catch (IOException e) {
                // A read failure becomes status 1, and the stream is still closed.
                e.printStackTrace();
                status = 1;
                try {
                    stream.close();
                } catch (IOException ignored) {
                }
            }
        } else {
            status = 2;
        }

        // pixelBuffer is freed per frame in readFrame; here only after a frame that failed.
        prefixTable.free();
        suffixTable.free();
        pixelStack.free();
        pixelBuffer.free();
    }

    /**
     * Copies the frames collected by the last decode without a target, then drops the list;
     * frames.release on a null list throws NullPointerException, so call this once after each such
     * decode.
     */
    public static PixelImage[] getFrames() {
        PixelImage[] result = new PixelImage[frameCount];

        for (int i = 0; i < frameCount; ++i) {
            result[i] = (PixelImage) frames.get(i);
        }

        frames.release();
        frames = null;
        return result;
    }

    // LZW decoding of the image data into colour indices.
    private static void decodeLzw(int[] pixels, int pixelsOffset) throws IOException {
        int pixelCount = frameWidth * frameHeight;
        // With dataSize 2, clearCode is 4, endCode 5 and the first free code 6, and codes start 3
        // bits wide with mask 7.
        int dataSize = input.read();
        int clearCode = 1 << dataSize;
        int endCode = clearCode + 1;
        int available = clearCode + 2;
        int oldCode = -1;
        int codeSize = dataSize + 1;
        int codeMask = (1 << codeSize) - 1;
        int[] prefix = (int[]) prefixTable.elements;
        int prefixOffset = prefixTable.offset;
        int[] suffix = (int[]) suffixTable.elements;
        int suffixOffset = suffixTable.offset;
        int[] stack = (int[]) pixelStack.elements;
        int stackOffset = pixelStack.offset;
        FastMath.fillInts(prefix, prefixOffset, clearCode, 0);

        for (int index = 0; index < clearCode; ++index) {
            suffix[suffixOffset + index] = index;
        }

        // top counts values waiting on the stack; datum and bits hold unread input bits; remaining
        // counts bytes left in the sub-block; first is the first value of the last string.
        int blockIndex = 0;
        int written = 0;
        int top = 0;
        int first = 0;
        int remaining = 0;
        int bits = 0;
        int datum = 0;
        int decoded = 0;
        // Each pass emits one index; a code is decoded only when the stack is empty.
        while (decoded < pixelCount) {
            if (top == 0) {
                // Too few bits for a code: the next byte goes above the bits already held, as GIF
                // packs codes least significant bit first.
                if (bits < codeSize) {
                    if (remaining == 0) {
                        // A terminator, end of stream or empty read ends decoding; the indices not
                        // reached are zeroed below.
                        if ((remaining = readSubBlock()) <= 0) {
                            break;
                        }

                        blockIndex = 0;
                    }

                    datum += (block[blockIndex] & 255) << bits;
                    bits += 8;
                    ++blockIndex;
                    --remaining;
                    continue;
                }

                int code = datum & codeMask;
                datum >>= codeSize;
                bits -= codeSize;
                // A code beyond the next free slot, or the end code, stops decoding.
                if (code > available || code == endCode) {
                    break;
                }

                if (code == clearCode) {
                    codeSize = dataSize + 1;
                    codeMask = (1 << codeSize) - 1;
                    available = clearCode + 2;
                    oldCode = -1;
                    continue;
                }

                // The first code after a clear is a root: it is output as is and adds no entry.
                if (oldCode == -1) {
                    stack[stackOffset + top++] = suffix[suffixOffset + code];
                    oldCode = code;
                    first = code;
                    continue;
                }

                // The chain walk overwrites code, so the code as read is kept to become oldCode.
                int inCode = code;
                // A code not yet defined is the previous string plus its own first value: first is
                // pushed and oldCode is expanded.
                if (code == available) {
                    stack[stackOffset + top++] = first;
                    code = oldCode;
                }

                // Pushes suffixes while walking prefixes down to a root; popping then yields the
                // string in order.
                for (; code > clearCode; code = prefix[prefixOffset + code]) {
                    stack[stackOffset + top++] = suffix[suffixOffset + code];
                }

                first = suffix[suffixOffset + code];
                if (available >= 4096) {
                    break;
                }

                stack[stackOffset + top++] = first;
                prefix[prefixOffset + available] = oldCode;
                suffix[suffixOffset + available] = first;
                ++available;
                // Width grows when available reaches mask plus one: codeSize 3, mask 7 and
                // available 8 give codeSize 4 and mask 15; the available < 4096 test caps it at 12
                // bits.
                if ((available & codeMask) == 0 && available < 4096) {
                    ++codeSize;
                    codeMask += available;
                }

                oldCode = inCode;
            }

            --top;
            pixels[pixelsOffset + written++] = stack[stackOffset + top];
            ++decoded;
        }

        for (int index = pixelsOffset + written; index < pixelsOffset + pixelCount; ++index) {
            pixels[index] = 0;
        }

    }

    /**
     * Reads a size byte and then that many bytes into block, looping because read may return
     * fewer. Returns the count, which is 0 for a terminator or end of stream, and sets status 1 if
     * the stream ends inside the block.
     */
    private static int readSubBlock() throws IOException {
        blockSize = input.read();
        int total = 0;
        if (blockSize > 0) {
            int read;
            while (total < blockSize && (read = input.read(block, total, blockSize - total)) != -1) {
                total += read;
            }

            if (total < blockSize) {
                status = 1;
            }
        }

        return total;
    }

    private static void readColorTable(int[] table, int size) throws IOException {
        for (int i = 0; i < size; ++i) {
            // Three bytes per entry, red, green and blue, packed as an opaque ARGB int.
            table[i] = 0xFF000000 | (input.read() << 16) | (input.read() << 8) | input.read();
        }

    }

    private static void readGraphicControl() throws IOException {
        // Skips the block size byte; packed flags, the 16-bit delay, the transparent index and a
        // terminator byte follow.
        input.read();
        int packed = input.read();
        // Bits 2 to 4 hold disposal; 0 is stored as 1 so the next frame starts from this one.
        disposal = (packed & 28) >> 2;
        if (disposal == 0) {
            disposal = 1;
        }

        transparent = (packed & 1) != 0;
        delay = readShort() * 10;
        transparentIndex = input.read();
        input.read();
    }

    private static void readHeader() throws IOException {
        int first = input.read();
        int second = input.read();
        int third = input.read();
        // Three signature bytes, then three skipped version bytes; any other signature sets status
        // 1.
        if (first == 71 && second == 73 && third == 70) {
            input.read();
            input.read();
            input.read();
            screenWidth = readShort();
            screenHeight = readShort();
            int packed = input.read();
            // Bit 7 flags a global table; the low bits n give 2 << n entries, from 2 for 0 up to
            // 256 for 7.
            hasGlobalColorTable = (packed & 128) != 0;
            globalColorTableSize = 2 << (packed & 7);
            backgroundIndex = input.read();
            input.read();
            if (hasGlobalColorTable && status == 0) {
                readColorTable(globalColorTable, globalColorTableSize);
                backgroundColor = globalColorTable[backgroundIndex];
            }

        } else {
            status = 1;
        }
    }

    private static void readFrame() throws IOException {
        frameX = readShort();
        frameY = readShort();
        frameWidth = readShort();
        frameHeight = readShort();
        int packed = input.read();
        hasLocalColorTable = (packed & 128) != 0;
        localColorTableSize = 2 << (packed & 7);
        if (hasLocalColorTable) {
            readColorTable(localColorTable, localColorTableSize);
            activeColorTable = localColorTable;
        } else {
            activeColorTable = globalColorTable;
            // When the global table is used and the background index equals the transparent index,
            // the background is taken as 0.
            if (backgroundIndex == transparentIndex) {
                backgroundColor = 0;
            }
        }

        // The transparent entry is saved and its alpha bits are cleared for this image, then
        // restored after drawing; the frame also keeps it in flags.
        int savedTransparentColor = 0;
        if (transparent) {
            savedTransparentColor = activeColorTable[transparentIndex];
            activeColorTable[transparentIndex] &= 0xFFFFFF;
        }

        if (activeColorTable == null) {
            status = 1;
        }

        if (status == 0) {
            // Without a target each image gets its own screen-sized frame in frames; with one, the
            // target is reallocated at screen size.
            if (!hasListener) {
                currentFrame = new PixelImage(screenWidth, screenHeight, true);
                frames.add(currentFrame);
            } else {
                listener.allocate(screenWidth, screenHeight, true);
                currentFrame = listener;
            }

            pixelBuffer.allocate(frameWidth * frameHeight);
            int[] pixels = currentFrame.pixels;
            int pixelsOffset = currentFrame.offset;
            int[] indices = (int[]) pixelBuffer.elements;
            int indicesOffset = pixelBuffer.offset;
            decodeLzw(indices, indicesOffset);
            // Consumes what is left of the image data up to its terminator.
            skipBlocks();
            if (status == 0) {
                ++frameCount;
                currentFrame.opacity = (float) delay * 1.0E-3F;
                currentFrame.hasAlpha = transparent;
                currentFrame.flags = savedTransparentColor;
                // The canvas stays cleared when there is no earlier frame to copy.
                currentFrame.fill(0);
                // Disposal 1 or 2 start from the previous frame, 3 from the one two back.
                // frameCount already counts this image, so for the fourth image previousIndex is 2
                // and frames.get(1) is the second; the second image finds none.
                if (previousDisposal > 0) {
                    if (previousDisposal == 3) {
                        int previousIndex;
                        if ((previousIndex = frameCount - 2) > 0) {
                            previousFrame = (PixelImage) frames.get(previousIndex - 1);
                        } else {
                            previousFrame = null;
                        }
                    }

                    if (previousFrame != null) {
                        System.arraycopy(previousFrame.pixels, previousFrame.offset, pixels, pixelsOffset, screenWidth * screenHeight);
                        // Disposal 2 clears the previous image's rectangle: to 0 when this image
                        // is transparent, otherwise to the old background.
                        if (previousDisposal == 2) {
                            if (transparent) {
                                currentFrame.fillRect(0, lastX, lastY, lastWidth, lastHeight);
                            } else {
                                currentFrame.fillRect2(lastBackgroundColor, lastX, lastY, lastWidth, lastHeight);
                            }
                        }
                    }
                }

                // Rows below the screen are skipped and the right edge is clipped: screenWidth
                // 100, frameX 90 and frameWidth 20 draw 10 pixels a row, and source restarts at
                // row * frameWidth each row.
                for (int row = 0; row < frameHeight; ++row) {
                    int line;
                    if ((line = row + frameY) < screenHeight) {
                        int lineStart;
                        int dest = (lineStart = line * screenWidth) + frameX;
                        int destEnd;
                        if ((destEnd = dest + frameWidth) > lineStart + screenWidth) {
                            destEnd = lineStart + screenWidth;
                        }

                        for (int source = row * frameWidth; dest < destEnd; ++dest) {
                            int colorIndex = indices[indicesOffset + source++];
                            // A transparent pixel leaves the canvas below it visible.
                            if (!transparent || colorIndex != transparentIndex) {
                                pixels[pixelsOffset + dest] = activeColorTable[colorIndex];
                            }
                        }
                    }
                }

                if (transparent) {
                    activeColorTable[transparentIndex] = savedTransparentColor;
                }

                previousDisposal = disposal;
                lastX = frameX;
                lastY = frameY;
                lastWidth = frameWidth;
                lastHeight = frameHeight;
                previousFrame = currentFrame;
                lastBackgroundColor = backgroundColor;
                pixelBuffer.free();
            }
        }
    }

    private static int readShort() throws IOException {
        return input.read() | (input.read() << 8);
    }

    private static void skipBlocks() throws IOException {
        do {
            readSubBlock();
        } while (blockSize > 0 && status == 0);

    }
}
