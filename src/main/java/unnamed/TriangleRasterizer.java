/*
 * Software-rasterizes depth-tested triangles into a private ARGB colour buffer and depth buffer.
 * They may be textured, lit and fogged. The colour buffer is then drawn onto the page. Each frame
 * runs captureFrame to clear or inherit depth, grab the background and load fog. applyStyle then
 * caches one material's settings in fields, and drawTriangle sorts each face and splits it into
 * two halves that drawSpan fills row by row. blit ends the frame. drawEdge draws depth-tested
 * lines for outlines and edges of clipped triangles.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class TriangleRasterizer
{
    private PolygonRenderer context;
    private PixelImage surface;
    /**
     * One int per pixel, row-major with stride clipWidth; lower depth is nearer, and a pixel is
     * drawn only when its depth is strictly lower.
     */
    private int[] colorBuffer, depthBuffer;
    /**
     * Light tables from the renderer, indexed by column plus row times 64: palette is multiplied
     * into surface colours, and paletteAux is scaled by blendArg and added.
     */
    private int[] palette, paletteAux;
    private int clipWidth, clipHeight;
    private FogParams fog;
    private int fogColor;
    private int fogNear;
    private int fogFar;
    private int fogScale;
    
    /**
     * Edge state for drawSpan, set per triangle half: x values are 16.16 columns, and the left
     * edge also carries depth, light-table coordinates (t, u) and texture coordinates (s, v), each
     * with its per-row step.
     */
    private int dxLeft;
    private int dzLeft;
    private int dxRight;
    private int dtLeft;
    private int duLeft;
    private int xLeft;
    private int zLeft;
    private int xRight;
    private int tLeft;
    private int uLeft;
    private int dsLeft;
    private int dvLeft;
    private int sLeft;
    private int vLeft;
    private int dZdx;
    private int dTdx;
    private int dUdx;
    private int dsdx;
    private int dvdx;
    /**
     * Mode 1 draws texture or base colour, 2 adds background blending, 3 multiplies by the light
     * table, 4 also adds scaled paletteAux, and any other value takes the tinted path.
     */
    private int shadeMode;
    private int blend;
    private int blendArg;
    private int shaded;
    
    private int tint;
    private int baseColor;
    /**
     * Set once per face when flat shading, otherwise recomputed per pixel.
     */
    private int tableIndex;
    private Material2 texture;
    private int[] texturePixels;
    private int texOffset;
    
    /**
     * The masks wrap coordinates within power-of-two texture sizes.
     */
    private int uMask, vMask;
    private int uShift, vShift;
    private int offsetX, offsetY;
    
    private int lightU, lightV;
    private int shadeMask, shadeShift;
    private int[] shadePixels;
    private int shadeOffset;
    

    private boolean textured;
    private boolean fogActive;
    private boolean flatShade;
    private int overlayColor;
    private boolean overlayOn;
    private int[] overlayPixels;
    private int overlayOffset;
    private Material2 overlay;
    private boolean simpleTexture;
    /**
     * When false, pixels are still depth-tested but leave depth unchanged, so they hide nothing
     * drawn later; drawEdge ignores this flag.
     */
    public boolean depthWrite;

    public TriangleRasterizer(PolygonRenderer context)
    {
	super();
        this.context = context;
        this.depthWrite = true;
        Scene3D engine = this.context.context;
        surface = this.context.currentPage;
        colorBuffer = new int[engine.width * engine.height];
        clipWidth = Math.min(engine.width, surface.width);
        clipHeight = Math.min(engine.height, surface.height);
        depthBuffer = new int[engine.width * engine.height];
        PolygonRenderer.BlockOwner table = this.context.lightTable;
        palette = table.litColors;
        paletteAux = table.shadeColors;
    }

    public final void releaseBuffers()
    {
        // Only the constructor allocates these buffers, so after this call the instance can no
        // longer draw or blit.
        colorBuffer = null;
        depthBuffer = null;
    }

    public final void blit()
    {
        Scene3D engine = context.context;
        Graphics g = surface.graphics;
        int w = engine.width;
        int h = engine.height;
        // Copies the scene-sized rectangle to the page at the scene's position; buffer alpha is
        // ignored because processAlpha is false.
        g.drawRGB(colorBuffer, 0, clipWidth, engine.x, engine.y, w, h, false);
    }


    public final void captureFrame()
    {
        Scene3D engine;

        // Depth starts cleared, or shared with the parent scene's renderer
        if ((engine = context.context).parentScene == null)
            FastMath.fillInts(depthBuffer, 0, depthBuffer.length, 0x7fffffff);
        else
            System.arraycopy(((PolygonRenderer) engine.parentScene.renderStage).batcher.depthBuffer, 0, depthBuffer, 0, depthBuffer.length);


        // The background is read with the same clipWidth stride that drawing uses.
	surface.image.getRGB(colorBuffer, 0, clipWidth, engine.x, engine.y, clipWidth, clipHeight);
        // Fog is reloaded each frame; near 100 and far 356 give fogScale 65536 / 256 = 256.
        fog = context.context.fog;
        if (fog != null)
	{
            fogColor = fog.color;
            fogNear = fog.near;
            fogFar = fog.far;
            fogScale = (1 << 16) / (fog.far - fog.near);
        }
    }

    public final void applyStyle(Material3 material)
    {
        shadeMode = material.flags;
        baseColor = material.color;
        texture = material.frame;
        overlay = material.prevFrame;
        // The overlay blends only while the material is not animating, but its alpha still masks
        // pixels either way.
        overlayOn = overlay != null && !material.animating;
        overlayColor = material.frameIndex;
        textured = (texture != null || overlay != null);
        offsetX = material.fixedX;
        offsetY = material.fixedY;

	// Flat, blend and blendArg are refreshed only for modes above 1, and mode 1 does not read
	// them.
	if (shadeMode > 1)
	{
            flatShade = material.selfIllum;
            blend = material.sizeY;
            blendArg = material.opacity;
            if (shadeMode == 5)
	    {
                tint = material.sizeX;
                if (material.texture != null)
		{
                    PixelImage p1 = material.texture.currentImage();
                    shadePixels = p1.pixels;
                    shadeOffset = p1.offset;
                    // The shade texture is sampled as a square of its smaller side, with rows
                    // shifted by the rounded log2 of its width.
                    shadeMask = Math.min(material.texture.textureWidth, material.texture.textureHeight) - 1;
                    shadeShift = FastMath.log2Round(material.texture.textureWidth);
                }
		else
		{
                    shadePixels = null;
                }
            }
        }

        if (overlay != null)
	{
            uMask = overlay.textureWidth - 1;
            vMask = overlay.textureHeight - 1;
            uShift = overlay.log2Width;
            vShift = overlay.log2Height;
            PixelImage p1 = overlay.currentImage();
            overlayPixels = p1.pixels;
            overlayOffset = p1.offset;
        }
	else
	{
            overlayPixels = null;
        }

        // This runs after the overlay setup, so when both exist the texture's masks and shifts win
        // and the overlay is read with the same texel index.
        if (texture != null)
	{
            uMask = texture.textureWidth - 1;
            vMask = texture.textureHeight - 1;
            uShift = texture.log2Width;
            vShift = texture.log2Height;
            PixelImage p1 = texture.currentImage();
            texturePixels = p1.pixels;
            texOffset = p1.offset;
        }
	else
	{
            texturePixels = null;
        }
    }
    
    public final void drawTriangle(Obj3D obj, Face face)
    {
        short u = face.tag;
        short v = face.startIndex;
        short w = face.depth;
        ObjectBlock vertexObjects = obj.vertexObjects;
        ObjectBlock vertexBuffer = context.vertexBuffer;
        ScreenVertex v1;
        // A negative index names a clipped-buffer entry (-1 is entry 0, -2 entry 1), and that
        // vertex gets clip flag 128.
        if (u < 0)
	{
            (v1 = (ScreenVertex) vertexBuffer.get(-u - 1)).clipFlags = 128;
        }
	else
	{
            v1 = (ScreenVertex) vertexObjects.get(u);
        }
        ScreenVertex v2;
        if (v < 0)
	{
            (v2 = (ScreenVertex) vertexBuffer.get(-v - 1)).clipFlags = 128;
        }
	else
	{
            v2 = (ScreenVertex) vertexObjects.get(v);
        }
        ScreenVertex v3;
        if (w < 0)
	{
            (v3 = (ScreenVertex) vertexBuffer.get(-w - 1)).clipFlags = 128;
        }
	else
	{
            v3 = (ScreenVertex) vertexObjects.get(w);
        }

        // Edges are drawn with depth lowered by 32768, half a 16.16 unit, moving them nearer; an
        // edge whose two ends share flag 128 is skipped by drawEdge.
        if (context.enabled && (u < 0 || v < 0 || w < 0))
	{
            int edgeBias = 32768;
            drawEdge(v1, v2, baseColor, edgeBias);
            drawEdge(v2, v3, baseColor, edgeBias);
            drawEdge(v3, v1, baseColor, edgeBias);
        }

        Material3 material;
        // Face-map materials fill nothing and draw only the edges chosen by material.shine, at
        // zero bias: bit 1 is v2-v3, bit 2 is v3-v1, bit 4 is v1-v2.
        if ((material = context.material).faceMap)
	{
            int faceFlags;
            if (((faceFlags = material.shine) & 1) != 0)
                drawEdge(v2, v3, baseColor, 0);
            if ((faceFlags & 2) != 0)
                drawEdge(v3, v1, baseColor, 0);
            if ((faceFlags & 4) != 0)
                drawEdge(v1, v2, baseColor, 0);

            return;
        }


        // Sort the vertices by screen Y
        if (v1.screenY > v2.screenY)
	{
            ScreenVertex tmp = v1;
            v1 = v2;
            v2 = tmp;
        }
	
        if (v2.screenY > v3.screenY)
	{
            ScreenVertex tmp = v2;
            v2 = v3;
            v3 = tmp;
        }
	
        if (v1.screenY > v2.screenY)
	{
            ScreenVertex tmp = v1;
            v1 = v2;
            v2 = tmp;
        }
	
        // Triangles wholly below or above the clip area are skipped, and so are zero-height ones,
        // which would divide by zero below.
        if (v1.screenY >= clipHeight || v3.screenY < 0 || v1.screenY == v3.screenY)
	    return;
	
        int x1 = v1.screenX << 16;
        int x2 = v2.screenX << 16;
        int x3 = v3.screenX << 16;
        int y1 = v1.screenY;
        int y2 = v2.screenY;
        int y3 = v3.screenY;
        // Subtracting the object's scale in 16.16 units moves the whole object nearer as the scale
        // grows.
        int z1 = v1.viewZ - (int) (obj.scale * 65536.0F);
        int z2 = v2.viewZ - (int) (obj.scale * 65536.0F);
        int z3 = v3.viewZ - (int) (obj.scale * 65536.0F);
        int xMid;
        // xMid is the long edge v1-v3 at row y2, and shifting by 8 first keeps the product in 32
        // bits: x1 0, x3 100<<16 and y 0/50/100 give 25600*50/100<<8 = 50<<16.
        xMid = x1 + ((x3 - x1 >> 8) * (y2 - y1) / (y3 - y1) << 8);

        int tu1 = v1.texU << 16;
        int tv1 = v1.texV << 16;
        int tu2 = v2.texU << 16;
        int tv2 = v2.texV << 16;
        int tu3 = v3.texU << 16;
        int tv3 = v3.texV << 16;
        int uSh = uShift;
        int vSh = vShift;
        int offX = offsetX;
        int offY = offsetY;
        int ls1 = v1.u + offX << uSh;
        int lt1 = v1.v + offY << vSh;
        int ls2 = v2.u + offX << uSh;
        int lt2 = v2.v + offY << vSh;
        int ls3 = v3.u + offX << uSh;
        int lt3 = v3.v + offY << vSh;
        int midDx;
        // midDx is the width in whole pixels at row y2; a zero width would divide by zero in inv.
        if ((midDx = xMid - x2 >> 16) == 0)
	    return;

	// ratio gives y2's place on the long edge in 8-bit fraction: y 0/50/100 gives 128, so each mid
	// value is the v1 value plus half the v1-v3 difference.
	int ratio = (y2 - y1 << 8) / (y3 - y1);

        int zMid = z1 + ((z3 - z1 >> 8) * ratio);
        int tuMid = tu1 + ((tu3 - tu1 >> 8) * ratio);
        int tvMid = tv1 + ((tv3 - tv1 >> 8) * ratio);
        int lsMid = ls1 + ((ls3 - ls1 >> 8) * ratio);
        int ltMid = lt1 + ((lt3 - lt1 >> 8) * ratio);
        // inv is 1/midDx in 16.16: a difference of 10<<16 over 5 pixels gives 2560*13107>>8 =
        // 131070, about 2<<16 per pixel.
        int inv = 65536 / midDx;
        dZdx = (zMid - z2 >> 8) * inv >> 8;
        dTdx = (tuMid - tu2 >> 8) * inv >> 8;
        dUdx = (tvMid - tv2 >> 8) * inv >> 8;
        dsdx = (lsMid - ls2 >> 8) * inv >> 8;
        dvdx = (ltMid - lt2 >> 8) * inv >> 8;

	// When the long edge is left of v2, the ends are swapped so x2 is the left end at row y2;
	// other attributes live only on the left edge, so they take the long-edge values.
	if (midDx < 0)
	{
            int xTmp = x2;
            x2 = xMid;
            xMid = xTmp;
            z2 = zMid;
            ls2 = lsMid;
            lt2 = ltMid;
            tu2 = tuMid;
            tv2 = tvMid;
        }

        fogActive = fog != null && obj.fogEnabled;
        simpleTexture = shadeMode == 1 && textured && !fogActive;
        // For flat shading the face normal is projected onto two light axes, each mapped to a
        // table step around 32. For example, lx = ly = 0 gives 32 + 32*64 = 2080, and the index is
        // capped at 16383, the last entry of a 64x64 table.
        if (flatShade && shadeMode > 2)
	{
            int nx = face.timeStart >> 5;
            int ny = face.timeEnd >> 5;
            int nz = face.timeKey >> 5;
            int lx = context.lightAx * nx + context.lightAy * ny + context.lightAz * nz >> 6;
            int ly = context.lightBx * nx + context.lightBy * ny + context.lightBz * nz >> 6;

	    tableIndex = (lx * 31 >> 16) + 32 + ((ly * 31 >> 16) + 32 << 6);
	    if (tableIndex > 16383) tableIndex = 16383;
	   
            shaded = ColorUtil.multiplyColors(baseColor, palette[tableIndex]);
            if (shadePixels != null && shadeMode == 5)
	    {
                lightU = lx;
                lightV = ly;
            }

        }

	// The upper half runs from y1 to y2, drawn only if it reaches row 0, with both edges starting
	// at v1.
	if (y2 >= 0)
	{
            int dy;
            // A flat top keeps the old steps, which does no harm since drawSpan then runs no rows.
            if ((dy = y2 - y1) != 0)
	    {
                dxLeft = (x2 - x1) / dy;
                dxRight = (xMid - x1) / dy;
                dzLeft = (z2 - z1) / dy;
                dtLeft = (tu2 - tu1) / dy;
                duLeft = (tv2 - tv1) / dy;
                dsLeft = (ls2 - ls1) / dy;
                dvLeft = (lt2 - lt1) / dy;
            }

            xLeft = x1;
            xRight = x1;
            zLeft = z1;
            tLeft = tu1;
            uLeft = tv1;
            sLeft = ls1;
            vLeft = lt1;

	    // Rows above the screen are skipped by advancing every edge value -y1 steps, so y1 = -3
	    // adds three steps.
	    if (y1 < 0)
	    {
                xLeft -= y1 * dxLeft;
                xRight -= y1 * dxRight;
                zLeft -= y1 * dzLeft;
                tLeft -= y1 * dtLeft;
                uLeft -= y1 * duLeft;
                sLeft -= y1 * dsLeft;
                vLeft -= y1 * dvLeft;
                y1 = 0;
            }
	    y2 = y2 < clipHeight ? y2 : clipHeight;
	    drawSpan(y1, y2);
        }

	// The lower half runs from y2 to y3; y2 clamped to clipHeight above means the bottom was
	// already reached, so this half is skipped.
	if (y2 < clipHeight)
	{
            int dy;
            if ((dy = y3 - y2) != 0)
	    {
                dxLeft = (x3 - x2) / dy;
                dxRight = (x3 - xMid) / dy;
                dzLeft = (z3 - z2) / dy;
                dtLeft = (tu3 - tu2) / dy;
                duLeft = (tv3 - tv2) / dy;
                dsLeft = (ls3 - ls2) / dy;
                dvLeft = (lt3 - lt2) / dy;
            }
            xLeft = x2;
            xRight = xMid;
            zLeft = z2;
            tLeft = tu2;
            uLeft = tv2;
            sLeft = ls2;
            vLeft = lt2;

	    if (y2 < 0)
	    {
                xLeft -= y2 * dxLeft;
                xRight -= y2 * dxRight;
                zLeft -= y2 * dzLeft;
                tLeft -= y2 * dtLeft;
                uLeft -= y2 * duLeft;
                sLeft -= y2 * dsLeft;
                vLeft -= y2 * dvLeft;
                y2 = 0;
            }

            drawSpan(y2, y3 < clipHeight ? y3 : clipHeight);
        }
    }

    
    
    
    
    /**
     * Fills rows yStart to yEnd, exclusive, between the current edges, stepping the edge fields
     * after each row, so the caller must have set them for this half.
     */
    private void drawSpan(int yStart, int yEnd)
    {
        int[] colors = colorBuffer;
        int[] depths = depthBuffer;
        int[] palette = this.palette;
        int[] paletteAux = this.paletteAux;
        int[] texPixels = texturePixels;
        int[] overPixels = overlayPixels;
        int[] shadePixs = shadePixels;
        int texBase = texOffset;
        int overBase = overlayOffset;
        int shadeBase = shadeOffset;
        boolean flat = flatShade;
        boolean fogOn = fogActive;
        boolean overlayOn = this.overlayOn;
        int base0 = baseColor;
        int tintValue = tint;
        Material2 tex = texture;
        Material2 over = overlay;
        int uM = uMask;
        int vM = vMask;
        int uSh = uShift;
        int yBase = yStart * clipWidth;

        for (int y = yStart; y < yEnd; y++)
	{
            int rowEnd;
	    // Columns run from xLeft to xRight, exclusive, clipped to clipWidth; empty rows, or rows
	    // wholly left of the screen, still step the edges.
	    if ((rowEnd = xRight >> 16) >= clipWidth) rowEnd = clipWidth;

            int rowStart = xLeft >> 16;
            if (rowEnd > rowStart && rowEnd > 0)
	    {
                int zValue;
                int tCoord;
                int uCoord;
                int sCoord;
                int vCoord;
                if (rowStart >= 0)
		{
                    zValue = zLeft;
                    tCoord = tLeft;
                    uCoord = uLeft;
                    sCoord = sLeft;
                    vCoord = vLeft;
                }
		else
		{
                    // A row starting left of the screen advances each attribute -rowStart pixels,
                    // so column 0 gets the value it would have had.
                    zValue = zLeft - rowStart * dZdx;
                    tCoord = tLeft - rowStart * dTdx;
                    uCoord = uLeft - rowStart * dUdx;
                    sCoord = sLeft - rowStart * dsdx;
                    vCoord = vLeft - rowStart * dvdx;
                    rowStart = 0;
                }

		int pixel = rowStart + yBase;
		if (!simpleTexture)
		{
		    int texel = 0;
                    // With no overlay, -1 lets the alpha test pass; an overlay texel whose top
                    // byte is zero leaves the pixel untouched.
                    int overlayColor = -1;
		    
                    for (int px = rowStart; ; px++)
		    {
			if (px == rowEnd) break;

                        if (textured)
			{
                            // On a 16-wide texture, s 5 and v 3 give texel 5 + (3 << 4) = 53.
                            texel = (sCoord >> 16 & uM) + ((vCoord >> 16 & vM) << uSh);
                            sCoord += dsdx;
			    vCoord += dvdx;
                            if (over != null) overlayColor = overPixels[overBase + texel];
                        }
			if (zValue < depths[pixel] && (overlayColor >> 24) != 0)
			{
			    int base = colors[pixel];
			    int color;
			    if (shadeMode == 1)
			    {
				if (tex != null)
				{
				    color = texPixels[texBase + texel];
				}
				else
				{
                                    color = base0;
				}
			    }
			    else if (shadeMode == 2)
			    {
				if (tex != null)
				{
				    color = texPixels[texBase + texel];
				}
				else
				{
				    color = base0;
				}


				if (blend != 0)
				{
				    color = ColorUtil.blendColor(base, color, blend);
				}
			    }
			    else if (shadeMode == 3)
			    {
				if (!flat)
				{
				    // Six bits of each coordinate above bit 18 are used, so t and u wrap every 64
				    // steps: t 5<<18 and u 2<<18 give 5 + 2*64 = 133.
				    tableIndex = (tCoord >> 18 & 63) + ((uCoord >> 18 & 63) << 6);
				}

				// A texture wins over flat and smooth shading; with flat shading the face's table
				// index lights it.
				if (tex != null)
				{
				    color = ColorUtil.multiplyColors(palette[tableIndex], texPixels[texBase + texel]);
                                }else if (flat)
				{
				    color = shaded;
                                }
				else
				{
                                    color = ColorUtil.multiplyColors(base0, palette[tableIndex]);
				}
			    }
			    else if (shadeMode == 4)
			    {
				int shade;
                                if (flat)
				{
				    shade = shaded;
                                }
				else
				{
				    tableIndex = (tCoord >> 18 & 63) + ((uCoord >> 18 & 63) << 6);
                                    shade = ColorUtil.multiplyColors(base0, palette[tableIndex]);
                                }
				if (tex != null)
				{
				    shade = ColorUtil.multiplyColors(palette[tableIndex], texPixels[texBase + texel]);
                                }
				if (blend != 0)
				{
                                    shade = ColorUtil.blendColor(base, shade, blend);
                                }
				color = ColorUtil.addColors(shade, ColorUtil.scaleColor(paletteAux[tableIndex], blendArg));

			    }
			    else
			    {
				int shade;
                                // With a shade texture the lit base is zero, so the result comes
                                // from tint, background blending and the sampled shade texel,
                                // which replaces the paletteAux term.
                                if (shadePixs != null)
				{
				    shade = 0;
				}
				else
				{

				    if (flat)
				    {
                                        shade = shaded;
                                    }
				    else
				    {
                                        tableIndex = (tCoord >> 18 & 63) + ((uCoord >> 18 & 63) << 6);
                                        shade = ColorUtil.multiplyColors(base0, palette[tableIndex]);
				    }
				    if (tex != null)
                                        shade = ColorUtil.multiplyColors(palette[tableIndex], texPixels[texBase + texel]);
				}
				if (tintValue != 0)
                                    shade = ColorUtil.addColors(shade, tintValue);
                                if (blend != 0)
                                    shade = ColorUtil.blendColor(base, shade, blend);

				int shadeColor = ColorUtil.scaleColor(paletteAux[tableIndex], blendArg);

                                if (shadePixs != null)
				{
                                    // Flat shading samples at the face's light coordinates;
                                    // otherwise t and u are shifted by 16, not 18, so the sampling
                                    // steps four times finer than the light table.
                                    shadeColor = shadePixs[shadeBase + (flat ?
                                                    (lightU & shadeMask) + ((lightV & shadeMask) << shadeShift) : (tCoord >> 16 & shadeMask) + ((uCoord >> 16 & shadeMask) << shadeShift))];
                                }

				color = ColorUtil.addColors(shade, shadeColor);
			    }

			    int fogDepth;
                            
                            // Fog starts past fogNear in whole depth units, and past fogFar the
                            // colour is pure fog. In between the weight falls toward 0: near 100,
                            // far 356 and depth 228 give 128*256>>8 = 128.
                            if(fogOn && (fogDepth = zValue >> 16) > fogNear)
			    {
                                if (fogDepth > fogFar)
				{
                                    color = fogColor;
				}
				else
                                    color = ColorUtil.blendColor(color, fogColor, ((fogFar - fogDepth) * fogScale >> 8));
			    }


                            // Overlay texels other than pure white blend the result with the
                            // background, weighted by the overlay's luma.
                            if (overlayOn && overlayColor != 0xffffff)
				color = ColorUtil.blendColor(color, base, ColorUtil.luma(overlayColor));
			    colors[pixel] = color | 0xFF000000;
                            if (depthWrite) depths[pixel] = zValue;


                        }
			// Since rowEnd > rowStart, the check at the top never fires, and the loop stops here
			// after column rowEnd - 1 without stepping further.
			if(px == rowEnd - 1)
			    break;

			pixel++;
			zValue += dZdx;
			// t and u step every pixel, while s and v step only inside the textured block above.
			tCoord += dTdx;
			uCoord += dUdx;
		    }
		}
		else
		{
		    int overlayColor = -1;
		    // Mode 1 texture without fog: no lighting, so only depth and texture coordinates
		    // advance per pixel.
		    for (int px = rowStart; px != rowEnd; px++)
		    {
			int texel = (sCoord >> 16 & uM) + ((vCoord >> 16 & vM) << uSh);
			sCoord += dsdx;
			vCoord += dvdx;
			if (over != null) overlayColor = overPixels[overBase + texel];
			if (zValue < depths[pixel] && overlayColor >> 24 != 0)
			{
			    int color = tex != null ? texPixels[texBase + texel] : base0;
			    if (overlayOn && overlayColor != 0xffffff)
				color = ColorUtil.blendColor(color, colors[pixel], ColorUtil.luma(overlayColor));
			    colors[pixel] = color | 0xFF000000;
			    if (depthWrite) depths[pixel] = zValue;
			}
			pixel++;
			zValue += dZdx;
		    }
		}
	    }
            yBase += clipWidth;
            xLeft += dxLeft;
            xRight += dxRight;
            zLeft += dzLeft;
            tLeft += dtLeft;
            uLeft += duLeft;
            sLeft += dsLeft;
            vLeft += dvLeft;

        }

    }

    
    /**
     * Draws a one-pixel, depth-tested line of solid colour, stepping one pixel along the longer
     * axis and following the other in 16.16. Both ends are included, and each pixel is clipped on
     * its own. Depth is always written, and depthBias lowers the whole line's depth.
     */
    private void drawEdge(ScreenVertex v1, ScreenVertex v2, int color, int depthBias)
    {
        if ((v1.clipFlags & v2.clipFlags) != 0)
            return;

        int absDx = Math.abs(v1.screenX - v2.screenX);
        int absDy = Math.abs(v1.screenY - v2.screenY);
        int rgb = color | 0xff000000;
        int[] colors = colorBuffer;
        int[] depths = depthBuffer;
	
        if (absDx > absDy)
	{
            if (v1.screenX > v2.screenX)
	    {
                ScreenVertex tmp = v1;
                v1 = v2;
                v2 = tmp;
            }

	    if (absDx > 0)
	    {
                // The shared dZdx field becomes this line's depth step, which is safe because
                // drawTriangle sets its span step only after edges are drawn. absDy becomes the y
                // step in 16.16: dx 10 and dy 5 give 32768, half a row per column.
                dZdx = (v2.viewZ - v1.viewZ) / absDx;
                absDy = (v2.screenY - v1.screenY << 16) / absDx;
            }
            int z = v1.viewZ - depthBias;
            int y = v1.screenY << 16;

	    for (int px = v1.screenX; px <= v2.screenX; px++)
	    {
                int py = y >> 16;
                if (px >= 0 && px < clipWidth && py >= 0 && py < clipHeight)
		{
                    int idx = py * clipWidth + px;
		    if (z < depths[idx])
		    {
                        colors[idx] = rgb;
                        depths[idx] = z;
                    }
                }
                z += dZdx;
                y += absDy;
            }
        }
	else
	{
            if (v1.screenY > v2.screenY)
	    {
                ScreenVertex tmp = v1;
                v1 = v2;
                v2 = tmp;
            }
	    if (absDy > 0)
	    {

                dZdx = (v2.viewZ - v1.viewZ) / absDy;
                // absDx becomes the x step per row in 16.16: dy 4 and dx -2 give -32768; a
                // zero-length edge keeps it 0 and draws one pixel.
                absDx = (v2.screenX - v1.screenX << 16) / absDy;
            }
            int z = v1.viewZ - depthBias;
            int x = v1.screenX << 16;

	    for (int py = v1.screenY; py <= v2.screenY; py++)
	    {
                int px;
		if ((px = x >> 16) >= 0 && px < clipWidth && py >= 0 && py < clipHeight)
		{
                    int idx = py * clipWidth + px;
                    if (z < depths[idx])
		    {
                        colors[idx] = rgb;
                        depths[idx] = z;
                    }
                }
                z += dZdx;
                x += absDx;
            }
        }

    }

}
