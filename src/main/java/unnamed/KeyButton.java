package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

// ============================================================================
// Component: KeyButton
// Description: 按键视觉元件
// ============================================================================
public final class KeyButton extends NamedObject
{
    /**
     * Eight small proportional system fonts, indexed by the style bits they were built with, so
     * fontIndex is a style value from 0 to 7 (for example 3 is bold and italic). DEFAULT_FONT is
     * the plain one at index 0.
     */
    public static final Font[]	 FONTS;
    public static final Font	 DEFAULT_FONT;
    /**
     * state 0 uses the normal image, colors and font, and state 1 uses the focus ones. For every
     * color field -1 means "don't draw", so -1 can never be used as a real color.
     */
    public int			 posX, posY,
                		 width, height,
                    	 state = 0,
                    	 bgColor = -1,
    					 focusBgColor = -1,

    					 borderColor = -1,
    					 focusBorderColor = -1,

    					 fontFace = Font.FACE_PROPORTIONAL,
                    	 fontIndex = 0,				  // 说明文字
                    	 textMargin = 0,
                    	 textSpacing = 8,
                    	 normalTextColor = 0xFFFFFF,
                         focusTextColor = 0xFFFFFF,
                    	 shadowColor = -1,
                    	 alignment = 0,
                    	 textDx, textDy;

    /**
     * Static, so switching it changes the border of every button at once.
     */
    public static boolean showInnerBorder = false;
    public Material2  normalImage,
    			 		 focusImage;
    /**
     * Set on both buttons by copy, as they then share their images; release leaves shared images
     * to their loader.
     */
    private boolean	 sharedImages;
    public boolean		 interactive,
                		 wrap;
    public BitmapFont	 normalFont,
                		 focusFont;
    public Object		 data;
    /**
     * kind 0 is a picture or text, 1 a button, 2 a checkbox (its state is its selection), 3 a
     * gauge, 4 a text input; only kinds other than 0 can be hit and focused. value is the gauge
     * level in percent of the width, or the input's maximum length.
     */
    public int			 kind,
    					 value;
    /**
     * Both buffers are taken from the pool when the button is built. After release they are null,
     * so the button must not be drawn again.
     */
    public PooledCharBuffer text = PooledCharBuffer.obtain(),

                         // 附加的按键说明
    					 label = PooledCharBuffer.obtain();

    // ========================================================================
    // Method: KeyButton
    // Description: 构造KeyButton对象
    // ========================================================================
    public KeyButton()
    {
        // A width and height of -1 mean the size has not been set yet.
        this(0, 0, -1, -1);
    }

    // ========================================================================
    // Method: KeyButton
    // Description: 构造KeyButton对象
    // Arguments:  int x				 - 按键的X坐标
    //       	   int y                - 按键的Y坐标
    //       	   int w 				 - 按键的宽
    //       	   int h                - 按键的高
    // ========================================================================
    public KeyButton(int x, int y, int w, int h)
    {
        posX = x;
        posY = y;
        width = w;
        height = h;
    }

  //############################## Text Control #############################//

    // ========================================================================
    // Method: setText
    // Description: 设置按键上显示的文字
    // Arguments: String txt				 - 文字字符串
    // ========================================================================
    public final void setText(String txt)
    {
        // Only the contents of the existing buffer change; the field keeps the buffer obtained at
        // construction.
        text.setText(txt);
    }

    // ========================================================================
    // Method: setText
    // Description: 设置按键上显示的文字
    // Arguments: PooledCharBuffer txt				 - 文字PooledCharBuffer
    // ========================================================================
    public final void setText(PooledCharBuffer txt)
    {
        text.setBuffer(txt);
    }

    // ========================================================================
    // Method: copy
    // Description: 复制按键
    // ========================================================================
    public final KeyButton copy()
    {
        // Images and bitmap fonts are shared by reference rather than duplicated, so neither
        // button releases those images. Name and text are copied into the new button's own
        // buffers, while label and data start out empty.
        KeyButton r = new KeyButton();
        sharedImages = r.sharedImages = true;
        r.nameTable.setBuffer(nameTable);
        r.state = state;
        r.normalImage = normalImage;
        r.focusImage = focusImage;
        r.posX = posX;
        r.posY = posY;
        r.width = width;
        r.height = height;
        r.textMargin = textMargin;
        r.fontIndex = fontIndex;
        r.textSpacing = textSpacing;
        r.normalTextColor = normalTextColor;
        r.focusTextColor = focusTextColor;
        r.shadowColor = shadowColor;
        r.textDx = textDx;
        r.textDy = textDy;
        r.alignment = alignment;
        r.wrap = wrap;
        r.normalFont = normalFont;
        r.focusFont = focusFont;
        r.text.setBuffer(text);
        r.visible = visible;
        r.x = x;
        r.y = y;
        r.bgColor = bgColor;
        r.focusBgColor = focusBgColor;
        r.borderColor = borderColor;
        r.focusBorderColor = focusBorderColor;
        r.fontFace = fontFace;
        r.posX = posX;
        r.interactive = interactive;
        r.y = y;
        return r;
    }

    public final void setImages(Material2 image, Material2 selectedImage, Material2 unused)
    {
        normalImage = image;
        focusImage = selectedImage;
    }

  //############################## Block Control ############################//

    // ========================================================================
    // Method: release
    // Description: 释放Button
    // ========================================================================
    public final void release()
    {
        // Each field is nulled after it is freed, so a second call skips it. data is freed only
        // when it is a PooledCharBuffer; any other object is simply dropped. Images shared with a
        // copy are dropped without being released.
        super.release();
        if (text != null)
        {
            text.free();
            text = null;
        }
        if(label != null)
        {
            label.free();
            label = null;
        }

        if (data != null)
        {
            if (data instanceof PooledCharBuffer)
                ((PooledCharBuffer)data).free();
            data = null;
        }
        if (normalImage != null)
        {
            if (!sharedImages)
                normalImage.release();
            normalImage = null;
        }
        if (focusImage != null)
        {
            if (!sharedImages)
                focusImage.release();
            focusImage = null;
        }
    }

    // ========================================================================
    // Method: refresh
    // Description: 更新Button中的图象的大小
    // ========================================================================
    public final void refresh()
    {
        // Resizing only happens when the size differs. A focus image that is the same object as
        // the normal image is not resized a second time.
        if (normalImage != null && (normalImage.textureWidth != width ||
                                    normalImage.textureHeight != height))
            normalImage.resize(width, height);

        if (focusImage != null && focusImage != normalImage &&
            (focusImage.textureWidth != width || focusImage.textureHeight != height))
            focusImage.resize(width, height);
    }

    // ========================================================================
    // Method: draw
    // Description: 画出Button
    // Arguments:   WorldTicker worldticker	-   绘图所用的世界
    //     		    float dt      		-   时间增量
    //     		    int frame			-   当前绘图frame
    // ========================================================================
    public final void draw(WorldTicker worldticker, float dt, int frame)
    {
        DirectionalPad world;
        PixelImage screenImg;
        Graphics g = (screenImg = (world = worldticker.world).getImage()).graphics;

        int px = posX, py = posY;

        // A non-absolute world scrolls its buttons. For example, posX 10, offsetX -4 and screen
        // left 20 give bx 26.
        if (!world.absolute)
        {
            px += world.offsetX;
            py += world.offsetY;
        }

        Screen so = world.screen;
        int bx = px + so.left;
        int by = py + so.top;

        // calculate general width and height
        int bw = width, bh = height;

        // calculate text position
        int tx = bx + textDx, ty = by + textDy;

        // check whether has texture material
        Material2 mat;
        // Any state other than 0 uses the focus image.
        if ((mat = state == 0 ? normalImage : focusImage) != null)
        {
            // need specific update?
            if (mat.animated && mat.lastFrame != frame)
            {
                // lastFrame makes a material that several buttons share advance only once per
                // frame, not once per draw.
                mat.update(dt);
                mat.lastFrame = frame;
            }
            PixelImage img = mat.currentImage();
            // the texture size is matched?
            boolean sizeMatch = bw == img.width && bh == img.height;
            if (sizeMatch)
                // draw the texture image
                img.draw(g, bx, by);
            else
            {
                // When the sizes differ the texture is not drawn here; call refresh first to bring
                // it to width and height.
                if (!so.allowResize)
                    Diagnostics.logError(
    				    "Error occur when drawing the texture \"" + mat.name +
    				    "\" of Sprite \"" + nameTable +
    				    "\" with different size. Resized the texture to " +
    				    "the target size first.");
            }
        }
        // draw normal background color
        else if (state == 0 && bgColor != -1)
        {
            // Background colors are used only when the current state has no image.
            g.setColor(bgColor);
            g.fillRect(bx, by, bw, bh);
        }
        // draw focus background color
        else if (state == 1 && focusBgColor != -1)
        {
            g.setColor(focusBgColor);
            g.fillRect(bx, by, bw, bh);
        }

        if (kind == 3 && value > 0)
        {
            g.setColor(state == 0 ? normalTextColor : focusTextColor);
            g.fillRect(bx, by, bw * Math.min(value, 100) / 100, bh);
        }

        // draw border
        int color = state == 0 ? borderColor : focusBorderColor;
        if (color != -1)
        {
            g.setColor(color);
            // drawRect covers w+1 pixels, so this outline sits one pixel outside the filled area.
            // For example, bx 10 and bw 20 give an outline spanning 9..30 around a fill of 10..29.
            g.drawRect(bx - 1, by - 1, bw + 1, bh + 1);
            if (showInnerBorder)
            g.drawRect(bx, by, bw, bh);
        }

        int len = text.length;

        if (len != 0)
        {
            // Text is inset by one pixel on the left and its width shrinks by two, leaving a
            // one-pixel gap on each side.
            tx += 1;
            int margin = textMargin,
                w = bw - 2,
                h = bh;

            // has the bitmap font?
            BitmapFont nFont = normalFont,
                       fFont = focusFont;
            // A bitmap font is used only for its own state. With no font for the current state,
            // the system font is used even if the other bitmap font is set. Shadows apply only to
            // the system font.
            if (nFont != null && state == 0)
                // use the bitmap font
                if (wrap)
                    nFont.drawWrapped(screenImg, tx, ty, w, h, text, textSpacing, margin);
                else
                    nFont.drawString(screenImg, tx, ty, text, textSpacing);
            // use the bitmap focus font?
            else if (fFont != null && state == 1)
                // use the bitmap font
                if (wrap)
                    fFont.drawWrapped(screenImg, tx, ty, w, h, text, textSpacing, margin);
                else
                    fFont.drawString(screenImg, tx, ty, text, textSpacing);
            // use the system font
            else
            {
                Font font;
                // fontIndex must stay within 0..7 or this indexing throws. Another face than
                // proportional is looked up with the same style and size.
                g.setFont(font = fontFace == Font.FACE_PROPORTIONAL ? FONTS[fontIndex] :
                                 Font.getFont(fontFace, fontIndex, Font.SIZE_SMALL));
                if (wrap)
                {
                    // check whether need shadow
                    if (shadowColor != -1)
                    {
                        g.setColor(shadowColor);
                        // The shadow is drawn first and one pixel down and to the right, so the
                        // main text covers it.
                        GraphicsUtil.drawWrappedText(g, text, font, tx + 1, ty + 1, w, h, margin);
                    }
                    // draw text
                    g.setColor(state == 0 ? normalTextColor : focusTextColor);
                    GraphicsUtil.drawWrappedText(g, text, font, tx, ty, w, h, margin);
                }
                else
                {
                    // check whether need shadow
                    if (shadowColor != -1)
                    {
                        g.setColor(shadowColor);
                        GraphicsUtil.drawText(g, text, tx + 1, ty + 1);
                    }
                    // draw text
                    g.setColor(state == 0 ? normalTextColor : focusTextColor);
                    GraphicsUtil.drawText(g, text, tx, ty);
                }
            }
        }

        // draw label, skipped when it starts with a control character
        if ((len = label.length) != 0)
        {
            char str = label.charAt(0);
            // A label whose first character is below 0x20 is not drawn at all.
            PooledCharBuffer s = str < 0x20 ? null : label;
            if (s != null)
            {
                int cursorx = world.cursorX,
                    cursory = world.cursorY;
                // The label is placed at the world cursor and shifted left by 6 pixels per
                // character. For example, 3 characters at cursorX 50 start at bx + 36.
                tx = bx + cursorx - len * 6 + 4;
                ty = by + cursory;
                g.setFont(DEFAULT_FONT);
                // A black copy one pixel down and to the right serves as the label's shadow.
                g.setColor(0x00000000);
                GraphicsUtil.drawText(g, s, tx + 1, ty + 1);

                g.setColor(world.highlightColor);
                GraphicsUtil.drawText(g, s, tx, ty);

            }
        }
    }

    // initialize the system resource	
    static { FONTS = new Font[8]; for (int i = 0; i < 2; i++) for (int j = 0; j < 2; j++) for (int k = 0; k < 2; k++) FONTS[i << 2 | j << 1 | k] = Font.getFont(Font.FACE_PROPORTIONAL, i << 2 | j << 1 | k, Font.SIZE_SMALL); DEFAULT_FONT = FONTS[0]; }

}
