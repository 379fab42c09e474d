/*
 * Measures time between tick calls, turns it into a per-frame delta in seconds, and once each
 * report interval computes the average frame rate and adjusts a carried sleep time toward the
 * target interval. Set mode and targetFps, then call tick once per frame; true means fps was just
 * updated.
 */
package unnamed;

public final class FrameTimer
{
    // Settings
    
    public int mode = 0;
    // 0 = no sleep compensation
    // 1 = starts with one frame interval of sleep
    // 2 = frame delta clamped to the frame interval
    
    public int targetFps = 30;
    
    public long reportIntervalMs = 2000;
    
    // Results
    
    public float deltaSeconds;
    public long elapsedMs;
    public float fps;
    public long frameBudgetMs;
    
    // System data
    
    private long nowMs, lastMs;
    private long frameDeltaMs;
    private int frameCount;
    private long frameIntervalMs;
    private long lagMs;
    
    public FrameTimer()
    {
        this.reset();
    }
    
    public final boolean tick()
    {
        this.nowMs = System.currentTimeMillis();
        this.frameDeltaMs = this.nowMs - this.lastMs;
        this.lastMs = this.nowMs;
        
        // Integer division, so 30 fps gives 33 ms; targetFps must be nonzero.
        this.frameIntervalMs = 1000 / this.targetFps;
        
        if (this.mode == 0)
        {
            this.lagMs = 0;
        }
        else if (this.mode == 2)
        {
            if (this.frameDeltaMs > this.frameIntervalMs)
            {
                this.frameDeltaMs = this.frameIntervalMs;
            }
        }
        
        this.deltaSeconds = this.frameDeltaMs * 0.001F;
        
        // Two ticks in the same millisecond give a zero delta; this floor keeps deltaSeconds
        // positive.
        if (this.deltaSeconds < 1.0e-10F)
        {
            this.deltaSeconds = 1.0e-10F;
        }
        
        this.elapsedMs += this.frameDeltaMs;
        this.frameCount++;
        
        if (this.frameBudgetMs + this.lagMs != 0)
        {
            Diagnostics.sleep(this.frameBudgetMs + this.lagMs);
        }
        
        if (this.elapsedMs > this.reportIntervalMs)
        {
            // Average frame rate over the report interval.
            this.fps = 1000.0F * (float)this.frameCount / (float)this.elapsedMs;
            
            // Adjust the sleep time toward the target frame interval.
            this.lagMs += (this.frameIntervalMs * this.frameCount - this.elapsedMs) / this.frameCount;
            
            // The adjustment just made grows the sleep when frames ran faster than the target: at
            // 33 ms, 80 frames in 2001 ms add (2640 - 2001) / 80 = 7 ms. Mode 2 or a negative
            // result resets it to zero.
            if (this.mode == 2 || this.lagMs < 0)
            {
                this.lagMs = 0;
            }
            
            this.frameCount = 0;
            this.elapsedMs = 0;
            
            return true;
        }
        
        return false;
    }
    
    public final void reset()
    {
        this.lastMs = System.currentTimeMillis();
        this.elapsedMs = 0;
        
        if (this.mode == 1)
        {
            // The constructor runs this while mode is still 0, so reset must be called again after
            // choosing mode 1 to seed the sleep time.
            this.lagMs = 1000 / this.targetFps;
        }
    }
}
