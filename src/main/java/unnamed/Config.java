package unnamed;

import java.util.Enumeration;

// ============================================================================
// Component: Config
// Description: 3D模型缓存
// ============================================================================
public final class Config
{
    /**
     * The cache is keyed by filename only; scale and name affixes are not part of the key.
     */
    private KeyValueTable table = new KeyValueTable();

    // ========================================================================
    // Method: get
    // Description: 加载3D模型
    // Arguments: String filename		 - 模型资源文件名
    //            float scale            - 缩放尺寸
    //            ImageCache shared      - 图片缓存
    // ========================================================================
    public final Group3D get(String filename, float scale, ImageCache shared)
    {
        return get(filename, scale, shared, null, null, null);
    }

    // ========================================================================
    // Method: get
    // Description: 加载3D模型
    // Arguments: String filename		 - 模型资源文件名
    //            float scale            - 缩放尺寸
    //            ImageCache shared      - 图片缓存
    //            String prestr          - 名称前缀
    //            String poststr         - 名称后缀
    // ========================================================================
    public final Group3D get(String filename, float scale, ImageCache shared,
                          String prestr, String poststr)
    {
        return get(filename, scale, shared, prestr, poststr, null);
    }

    // ========================================================================
    // Method: get
    // Description: 加载3D模型
    // Arguments: String filename		 - 模型资源文件名
    //            float scale            - 缩放尺寸
    //            ImageCache shared      - 图片缓存
    //            String prestring       - 名称前缀
    //            String poststring      - 名称后缀
    //            String textureSuffix   - 纹理后缀
    // ========================================================================
    private Group3D get(String filename, float scale, ImageCache shared,
                        String prestring, String poststring,
                        String textureSuffix)
    {
        // A null filename returns null and is not cached.
        if (filename == null)
        	return null;

        Group3D r;

    	// The first request returns the cached instance itself, so changes made to it show up in
    	// every later copy.
    	if ((r = (Group3D)table.get(filename)) == null)
        {
            r = ThreeDsLoader.load(filename, scale, shared, prestring, poststring,
                          textureSuffix);
            table.put(filename, r);
        }
        else
        {
        	// Later requests get a copy. Prefix and suffix take effect only when the scale differs
        	// and the copy is refitted.
        	r = r.copy();
            if (scale != r.extent)
                r.fitToBounds(scale, prestring, poststring);
        }
        return r;
    }

    // ========================================================================
    // Method: releaseAll
    // Description: 释放资源
    // ========================================================================
    public final void releaseAll()
    {
        // Only the cached originals are released; copies handed out by get must be released by
        // their holders.
        Enumeration r = table.elements();
        while (r.hasMoreElements())
        {
        	Group3D object;
            object = ((Group3D)r.nextElement());
            object.release();
        }
        table.clear();
    }

}
