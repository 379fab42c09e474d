/*
 * Draws a debug overlay straight onto the desktop back buffer, with static state shared by all
 * callers. Each draw prints the stored text lines, paints each existing buffer heap with a size
 * label, and adds one segment to a used-memory graph that scrolls across the screen and restarts
 * at the left edge. It finishes with the total heap size at the top right. init must run first so
 * the screen size is known, and nothing is drawn unless enabled is set.
 */
package unnamed;

import com.dorrenix.minifc.miniawt.Application;
import com.dorrenix.minifc.miniawt.Desktop;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class PerfMonitor
{

    private static boolean enabled;

    private static int screenWidth;

    private static int screenHeight;

    private static long lastSampleTime;

    private static int graphX;

    private static int lastY;

    private static PooledCharBuffer textBuffer;

    private static int lineCount;

    private static PooledCharBuffer lines[];

    public static void init()
    {
        screenWidth = Desktop.screenWidth;
        screenHeight = Desktop.screenHeight;
    }

    public static boolean isEnabled()
    {
        return enabled;
    }

    private static void resetGraph()
    {
        lastSampleTime = System.currentTimeMillis();
        graphX = 0;
    }

    public final void draw()
    {
        if(!enabled)
            return;
        Graphics graphics = Application.desktop.backBuffer.graphics;
        Font font = Desktop.font;
        int j1 = Desktop.lineHeight;
        graphics.setFont(font);
        if(textBuffer == null)
            textBuffer = PooledCharBuffer.obtainWithLength(33);
        // 0x00FF00, pure green, used for all overlay text and the graph line.
        graphics.setColor(65280);
        int i = 0;
        for(int k = 0; k < lineCount; k++)
        {
            PooledCharBuffer be;
            int i1;
            if((i1 = (be = lines[k]).length) != 0)
                graphics.drawChars((char[])be.chars, be.offset, i1, 0, i, 20);
            i += j1;
        }

        for(int l = 0; l < 5; l++)
        {
            XBufHeap xbufheap;
            if((xbufheap = Application.xBufHeap[l]) != null)
            {
                // + binds before <<, so this is (type+1)*16. Type 0 paints at y 16, with its label
                // 14 pixels above.
                int j = xbufheap.type + 1 << 4;
                xbufheap.paint(graphics, 0, j);
                // The capacity is scaled by the type's shift, then divided by 1024 to give
                // kilobytes. The shared buffer is emptied before each label.
                textBuffer.setLength(0);
                textBuffer.appendInt(xbufheap.capacity << XBufHeap.typeShifts[l] >> 10);
                textBuffer.appendString("k ");
                textBuffer.appendString(XBufHeap.typeNames[l]);
                graphics.drawChars((char[])textBuffer.chars, textBuffer.offset, textBuffer.length, 2, j - 14, 20);
            }
        }

        Runtime runtime = Runtime.getRuntime();
        graphics.setColor(65280);
        // Sizes are in kilobytes, and used memory is total minus free.
        int k1 = (int)(runtime.totalMemory() >> 10);
        int j2 = (int)(runtime.freeMemory() >> 10);
        int k2 = k1 - j2;
        long l2;
        int i3 = (int)((l2 = System.currentTimeMillis()) - lastSampleTime);
        lastSampleTime = l2;
        int j3;
        // The graph advances one pixel per 16 ms since the last draw, at least 1. A 50 ms gap
        // moves 3 pixels.
        if((j3 = i3 >> 4) < 1)
            j3 = 1;
        // Used memory is scaled to fifteen sixteenths of the screen height. With height 320, 600k
        // used of 1000k gives 300*600/1000 = 180.
        int l1 = k2 * (screenHeight * 15 >> 4) / k1;
        // At the start of a sweep the previous height is seeded so the first segment is flat.
        if(graphX == 0)
            lastY = l1;
        graphX += j3;
        graphics.drawLine(graphX - j3, screenHeight - lastY, graphX, screenHeight - l1);
        textBuffer.setLength(0);
        textBuffer.appendInt(k2);
        textBuffer.appendString("k");
        // Anchor 36 is BOTTOM | LEFT, so the used-memory label sits just above the line's end.
        graphics.drawChars((char[])textBuffer.chars, textBuffer.offset, textBuffer.length, graphX, (screenHeight - l1) - 2, 36);
        lastY = l1;
        if(graphX > screenWidth)
            resetGraph();
        textBuffer.setLength(0);
        textBuffer.appendInt(k1);
        textBuffer.appendString("k Heap");
        int i2 = font.charsWidth((char[])textBuffer.chars, textBuffer.offset, textBuffer.length);
        int l3 = screenWidth - 5;
        graphics.setColor(0);
        // A black box behind the heap label, right-aligned 5 pixels from the edge, keeps it
        // readable over the scene.
        graphics.fillRect(l3 - i2, 1, i2, j1);
        graphics.setColor(65280);
        graphics.drawChars((char[])textBuffer.chars, textBuffer.offset, textBuffer.length, l3 - i2, 1, 20);
    }
}
