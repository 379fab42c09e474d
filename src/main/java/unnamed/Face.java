/*
 * Animation record of index, depth and timing fields; it counts as finished only when tag equals
 * (short)0x8000, and advance does nothing.
 */
package unnamed;

public final class Face implements Animation {
    public short tag;
    public short startIndex;
    public short depth;
    public int  timeStart;
    public int  timeEnd;
    public int  timeKey;

    public final boolean isFinished() { return tag == (short)0x8000; }

    public final void advance() {}
}
