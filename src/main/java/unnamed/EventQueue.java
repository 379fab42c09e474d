/*
 * Holds packed input and screen events in a fixed-size ring buffer, and turns each into a call on
 * the application desktop. push and pop lock on the buffer array, so events can be queued from one
 * thread and taken from another. A full queue drops new events, and an empty one returns 0. pack
 * builds the long that dispatch later decodes into event type, argument and payload.
 */
package unnamed;

import com.dorrenix.minifc.miniawt.Application;
import com.dorrenix.minifc.miniawt.Desktop;

public final class EventQueue
{

    private long buffer[];

    private int head;

    private int count;

    private int capacity;

    public EventQueue(int i)
    {
        capacity = i;
        buffer = new long[capacity];
    }

    public final void push(long l)
    {
        synchronized(buffer)
        {
            if(count >= capacity)
                return;
            // The write slot wraps around. With capacity 4, head 3 and count 2, the event goes to
            // slot (3+2)%4 = 1.
            buffer[(head + count) % capacity] = l;
            count++;
        }
    }

    public final void clear()
    {
        synchronized(buffer)
        {
            head = 0;
            count = 0;
        }
    }

    public final long pop()
    {
        synchronized(buffer)
        {
            if(count == 0)
            {
                // 0 decodes to event type 0, which dispatch ignores.
                return 0L;
            } else
            {
                long l = buffer[head];
                head++;
                head %= capacity;
                count--;
                return l;
            }
        }
    }

    // low word: event type in the upper 16 bits, argument in the lower 16; high word: payload
    public static void dispatch(long l)
    {
        Desktop desktop = Application.desktop;
        // Keeps the low 32 bits. The shift below is signed, so types from 0x8000 up come out
        // negative and match no branch.
        int i2 = (int)(l & -1L);
        int i = i2 >> 16;
        int j = i2 & 0xffff;
        int k = (int)(l >> 32);
        if(i == 1)
            desktop.dispatchKey(j, k);
        else
        if(i == 2)
            desktop.dispatchPointerAt(j, k >> 16, k & 0xffff);
        else
        if(i == 3)
        {
            desktop.getScreen(k).onHide();
            desktop.repaintNow();
        } else
        if(i == 4)
        {
            desktop.setCurrent(desktop.getScreen(k));
        }
    }

    public static long pack(int i, int j, int k)
    {
        // The low word is built as an int and then widened, so i must stay below 0x8000 and j
        // below 0x10000. Otherwise sign extension or overlapping bits corrupt the other fields.
        return (long)k << 32 | (long)(i << 16 | j);
    }
}
