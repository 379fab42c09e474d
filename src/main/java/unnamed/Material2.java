package unnamed;

import com.dorrenix.minifc.miniawt.DisplayScale;

// ============================================================================
// Component: Material2
// Description: 纹理数据
// ============================================================================
public final class Material2
{
    /**
     * Set only for multi-frame materials; see setListener.
     */
    private Callbacks.ResultListener listener;
    private float					 frameTimer;
    private int 				     currentFrame;
    /**
     * log2Width and log2Height are computed only when power-of-two scaling is requested.
     */
    public int 					 log2Width,
                                 log2Height,
    					 		 frameCount = 1,
    					 		 textureWidth,
    					 		 textureHeight,
    					 		 originalWidth,
    					 		 originalHeight,
    					 		 lastFrame;
    public boolean       		 animated,
    			 		 		 looping;
    /**
     * No filtering is offered on this host, so textures stay unfilterable and applyFilter does
     * nothing.
     */
    public boolean              filterable;
    public int                  filterMode;
    public PooledCharBuffer		 name = PooledCharBuffer.obtain();
    public PixelImage 			 image,
    		 				 	 frames[];
    // ========================================================================
    // Method: release
    // Description: 回收纹理数据资源
    // ========================================================================
    public final void release()
    {
        if (name != null)
        {
            name.free();
            name = null;
        }
        if (image != null)
        {
            // A single-frame material owns only image. For animations image is frames[0], so
            // releasing every frame covers it as well.
            if (frameCount == 1)
                image.release();
            else
                for (int i = 0; i < frameCount; i++)
                    frames[i].release();
            image = null;
        }
    }

  //############################## Constructor ##############################//

    // ========================================================================
    // Method: Material2
    // Description: 构造Material2对象
    // Arguments: int w					 - 宽
    //  		  int h					 - 高
    //    		  boolean s				 - 是否缩放为2^x
    // ========================================================================
    public Material2(int w, int h, boolean s)
    {
        // Blank materials have no name, and release skips it. The buffer from the field
        // initializer goes back to its pool.
        name.free();
        name = null;
        init(w, h, s);
    }

    // ========================================================================
    // Method: init
    // Description: 初始化Material2对象
    // Arguments: int w					 - 宽
    //  		  int h					 - 高
    //    		  boolean s				 - 是否缩放为2^x
    // ========================================================================
    private void init(int w, int h, boolean s)
    {
        originalWidth = w;
        originalHeight = h;

        textureWidth = w;
        textureHeight = h;

        // A blank texture is allocated at the power-of-two size straight away, while originalWidth
        // and originalHeight keep the requested size.
        if (s)
        {
            log2Width = FastMath.log2Round(originalWidth);
            log2Height = FastMath.log2Round(originalHeight);

            int i = 1 << log2Width,
                j = 1 << log2Height;
            if (originalWidth != i || originalHeight != j)
            {
                textureWidth = i;
                textureHeight = j;
            }
        }
        image =
            new PixelImage(textureWidth, textureHeight, true);

        // clear the image first
        image.fill(0x00000000);
    }

    // ========================================================================
    // Method: Material2
    // Description: 构造Material2对象
    // Arguments: String filename		 - 资源文件名
    //   		  boolean s              - 是否缩放为2^x
    // ========================================================================
    public Material2(String filename, boolean s)
    {
        // The name buffer comes from the field initializer, which runs before this body.
        name.setText(filename);
        load(filename, s);
    }

    // ========================================================================
    // Method: load
    // Description: 读取图片资源
    // Arguments: String filename		-  资源文件名
    //  		  boolean s             -  是否缩放为2^x
    // ========================================================================
    private void load(String filename, boolean s)
    {
        // read the image file
        PixelImage pi = null;
        // Case is matched only as all lower or all upper. Multi-frame GIFs become animated and
        // looping.
        if (filename.indexOf(".gif") != -1 || filename.indexOf(".GIF") != -1)
        {
            // load all the frames
            PixelImage[] frames = PixelImage.loadFrames(filename, null);
            frameCount = frames.length;
            // The first frame doubles as image, so frames[0] and image are the same object until a
            // resize.
            pi = frames[0];

            if (frameCount > 1)
            {
            	this.frames = new PixelImage[frameCount];
            	for (int i = 0; i < frameCount; i++)
            		this.frames[i] = frames[i];
            }
        }
        else
        {
            pi = new PixelImage(filename);
            frameCount = 1;
        }

        image = pi;

        // set the texture dimensions
        originalWidth = pi.width;
        originalHeight = pi.height;
        textureWidth = image.width;
        textureHeight = image.height;
        animated = frameCount > 1;
        looping = frameCount > 1;

        if (s)
        {
            log2Width = FastMath.log2Round(originalWidth);
            log2Height = FastMath.log2Round(originalHeight);

            int i = 1 << log2Width,
                j = 1 << log2Height;
            if (originalWidth != i || originalHeight != j)
                resize(i, j);
        }
    }

  //############################# General Method ############################//

    // ========================================================================
    // Method: resizeToScreen
    // Description: 缩放到游戏对应屏幕尺寸
    // ========================================================================
    public final void resizeToScreen()
    {
        // This scales the current texture size, so calling it twice scales twice.
        resize(DisplayScale.scale(textureWidth),
               DisplayScale.scale(textureHeight));
    }

    // ========================================================================
    // Method: resize
    // Description: 缩放大小
    // Arguments: int w				 - 宽
    //  		  int h              - 高
    // ========================================================================
    public final void resize(int w, int h)
    {
        // A same-size request does nothing, which lets callers call resize freely.
        if (textureWidth == w && textureHeight == h)
            return;

        if (frameCount > 1)
        {
            // animation requires repeat resize
            for (int i = 0; i < frameCount; i++)
            {
                PixelImage o;
                // Each frame is replaced by a scaled copy, and the old one is released right after
                // being read.
                frames[i] = new PixelImage(o = frames[i], w, h);
                o.release();
            }
            // image must move to the new first frame, because the old one has just been released.
            image = frames[0];
        }
        else
        {
            PixelImage o;
            image = new PixelImage(o = image, w, h);
            o.release();
        }

        // The size is read back from the resulting image instead of being taken from w and h.
        textureWidth = image.width;
        textureHeight = image.height;
    }

  //########################## Animation Control ############################//

    // ========================================================================
    // Method: selectFrame
    // Description: 改变当前选择的帧
    // Arguments: int frame			  - 键值
    // ========================================================================
    private void selectFrame(int frame)
    {
        if (frameCount > 1)
        {
            // Out-of-range frames are clamped. The listener hears the clamped index.
            currentFrame = FastMath.clampInt(frame, 0, frameCount - 1);
    		 if (listener != null)
                listener.onFrameChanged(this, currentFrame);
        }
    	else
            currentFrame = 0;
    }

    // ========================================================================
    // Method: currentImage
    // Description: 获得当前帧的图片
    // ========================================================================
    public final PixelImage currentImage()
    {
        if (frameCount > 1)
            return frames[currentFrame];
        return image;
    }

    // ========================================================================
    // Method: frameDuration
    // Description: 获得指定帧的持续时间
    // Arguments: int f				      - 键值
    // ========================================================================
    private float frameDuration(int f)
    {
        // A frame's duration is kept in its image's opacity field, in the same units as dt. An
        // out-of-range index gives 0, so the next positive dt advances.
        return frameCount > 1 && f < frameCount ? frames[f].opacity : .0F;
    }

    // ========================================================================
    // Method: setFrame
    // Description: 改变当前选择的帧
    // Arguments: int f				  - 键值
    // ========================================================================
    public final void setFrame(int f)
    {
        selectFrame(f);
    }

    // ========================================================================
    // Method: update
    // Description: 更新纹理动画
    // Arguments: float dt			  - 时间增量
    // ========================================================================
    public final void update(float dt)
    {
        if (frameCount == 1)
            return;

        boolean jump = false;

        // A negative dt forces an immediate advance and leaves the timer untouched.
        if (dt < 0F)// need jump to next label or frame
        	jump = true;
        else
        {
        	frameTimer += dt;
        	if (frameTimer > frameDuration(currentFrame))
        	{
        		// Any overshoot is dropped instead of carried over. For example, with a duration
        		// of 0.1 and an accumulated 0.12, the extra 0.02 is lost.
        		frameTimer = 0F;
        		jump = true;
        	}
        }

        if (jump)
        {
            // advance to next frame
	        int f = currentFrame + 1;
	        // A non-looping animation stays on its last frame and reports -1. It reports -1 again
	        // every time the timer expires after that.
	        if (f >= frameCount)
	        	if (!looping)
	        	{
		        	// invoke action finished
	        		if (listener != null)
                        listener.onFrameChanged(this, -1);
		        	return;
	        	}
	        	else
	        		f = 0;
	        selectFrame(f);
        }
    }

    public final void applyFilter(float anisotropy)
    {
    }

    // ========================================================================
    // Method: setListener
    // Description: 设置播放动画时的监听器
    // Arguments: ResultListener l	 - 监听器
    // ========================================================================
    public final void setListener(Callbacks.ResultListener l)
    {
        // Ignored for single-frame materials, so call this only after loading.
        if (frameCount > 1)
            listener = l;
    }

}
