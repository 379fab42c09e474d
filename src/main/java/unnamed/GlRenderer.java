/*
 * Draws a scene with OpenGL ES 1.x through EGL onto the application's native window. The
 * constructor creates the EGL display, config, context and window surface, and sets fixed GL
 * state, ambient light and per-light parameters; destroy releases these again. Each frame, render
 * walks the enabled layers, culls them and gives each queued batch a sort key, sorts the queue,
 * then draws it. applyMaterial sets texture, lighting and color state, and the draw loop then
 * reads that state back through the textured and lit fields. present clears the margins outside
 * the viewport, swaps buffers and restarts the application when the context is lost.
 */
package unnamed;

import com.dorrenix.minifc.miniawt.Application;
import com.dorrenix.minifc.miniawt.Component;
import com.dorrenix.minifc.miniawt.Viewport;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;
import javax.microedition.khronos.opengles.GL10;

public final class GlRenderer extends BaseRenderer {
	/**
	 * Shared by every instance: the first constructor fetches it and later ones reuse it.
	 */
	public static EGL10 egl; 
	
    private EGLDisplay display;
    private EGLContext context;
    private EGLSurface surface;
    private EGLConfig config;
    public GL10 gl;
    private Object nativeWindow;
    /**
     * Value of GL_MAX_LIGHTS; scene lights at or beyond this index are never given a position.
     */
    private int maxLights;
    /**
     * Scratch vectors reused on every frame; tmpBounds receives a layer origin in view space and
     * tmpPoint a batch center.
     */
    private Vector3 tmpBounds = new Vector3();
    private Vector3 tmpPoint = new Vector3();
    private Affine tmp = new Affine();
    private Affine matrix_ = new Affine();
    /**
     * Model-view matrix of the batch being drawn; applyMaterial reads it for environment mapping,
     * so render sets it before applying a material.
     */
    private Affine matrix;
    /**
     * textured and lit are written by applyMaterial and read by the draw loop to choose client
     * arrays, so they carry over while consecutive batches share a material.
     */
    private boolean textured;
    private boolean lit;
	/**
	 * Stays true until the frame's first non-opaque batch turns blending on.
	 */
	private boolean blendOff;

    /**
     * Fails through Application.throwException when no config with a 16-bit depth buffer exists,
     * and then leaves context, surface and gl unset.
     */
    public GlRenderer(RenderConfig renderConfig) {
        super(2, renderConfig);
        new Affine();
        matrix = new Affine();
 
        nativeWindow = Application.desktop.getNativeWindow();

        if (egl == null) egl = (EGL10)EGLContext.getEGL();
        display = egl.eglGetDisplay(EGL10.EGL_DEFAULT_DISPLAY);
        // The array receives the EGL major and minor version, which are not used.
        egl.eglInitialize(display, new int[2]);
        EGLConfig[] config = new EGLConfig[1];
        int[] numConfigs = new int[1];
 
        // choose config
        int[] configAttribs = {
            EGL10.EGL_DEPTH_SIZE, 16,
            EGL10.EGL_NONE
        };

        egl.eglChooseConfig(display, configAttribs, config, 1, numConfigs);
        if (numConfigs[0] == 0) {
            Application.throwException("The device does not support OpenGL: no valid EGLConfig.");
        } else {
            this.config = config[0];
 
            // context
            context = egl.eglCreateContext(display, this.config, 
                EGL10.EGL_NO_CONTEXT, null);
 
            // The context must be current before the GL handle is taken and before any GL call is
            // made.
            surface = egl.eglCreateWindowSurface(display, this.config, nativeWindow, null);
            egl.eglMakeCurrent(display, surface, surface, context);
            gl = (GL10)context.getGL();
 
            GlUtils.init(gl);
 
            // GL settings
            gl.glEnable(GL10.GL_DEPTH_TEST);
            gl.glDepthFunc(GL10.GL_LESS);
            // glAlphaFuncx takes a 16.16 fixed-point reference, so 32768 means 0.5; alpha testing
            // itself is enabled only per material.
            gl.glAlphaFuncx(GL10.GL_GREATER, 32768);
            gl.glFrontFace(GL10.GL_CCW);
            gl.glCullFace(GL10.GL_BACK);
            gl.glDisable(GL10.GL_NORMALIZE);
            gl.glDisable(GL10.GL_DITHER);
            gl.glPixelStorei(GL10.GL_UNPACK_ALIGNMENT, 4);
            // Wrap modes apply to whatever texture is bound to GL_TEXTURE_2D at this point.
            gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_S, GL10.GL_REPEAT);
            gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_T, GL10.GL_REPEAT);
 
            int[] temp = new int[1];
            gl.glGetIntegerv(GL10.GL_MAX_LIGHTS, temp, 0);
            maxLights = temp[0];
 
            // Only front faces are lit.
            gl.glLightModelx(GL10.GL_LIGHT_MODEL_TWO_SIDE, GL10.GL_FALSE);

            makeCurrent();
            int ambient = scene.ambient;
            // The scene ambient color is set both globally and as each light's ambient term.
            gl.glLightModelxv(GL10.GL_LIGHT_MODEL_AMBIENT, GlUtils.colorToArray(ambient, 255), 0);

            ObjectList lights = scene.lights;
            int count = scene.lights.size;
            // With 10 scene lights and maxLights 8, lights 0–7 are configured and enabled, and
            // indices 8 and 9 get glDisable on GL_LIGHT0 + i instead.
            for (int i = 0; i < count; i++) {
                int ID = i + GL10.GL_LIGHT0;
                if (i < maxLights) {
                    Light2 light = (Light2)lights.get(i);
                    gl.glLightxv(ID, GL10.GL_POSITION, GlUtils.positionToArray(light.position, 0.0f), 0);
                    gl.glLightxv(ID, GL10.GL_AMBIENT, GlUtils.colorToArray(ambient, 255), 0);
                    gl.glLightxv(ID, GL10.GL_DIFFUSE, GlUtils.colorToArray(light.diffuse, 255), 0);
                    gl.glLightxv(ID, GL10.GL_SPECULAR, GlUtils.colorToArray(light.specular, 255), 0);
                    gl.glEnable(ID);
                } else {
                    gl.glDisable(ID);
                }
            }
        }
    }

    /**
     * Unbinds the context before the surface and context are destroyed, then terminates the
     * display; the renderer cannot draw after this.
     */
    public final void destroy() {
    	nativeWindow = null;
        egl.eglMakeCurrent(display,
            EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_CONTEXT);

        egl.eglDestroySurface(display, surface);
        egl.eglDestroyContext(display, context);
        egl.eglTerminate(display);
        GlUtils.release();
    }

    public final void makeCurrent() {
        // Skips the EGL call when this renderer's context is already current.
        if (egl.eglGetCurrentContext() != context) {
            egl.eglMakeCurrent(display, surface, surface, context);
        }
    }

	/**
	 * Margins are cleared only when the viewport is smaller than the screen in at least one
	 * direction.
	 */
	public final void present() {
        if (!Viewport.fillsScreen) {
            int fx = Viewport.x;
            int fy = Viewport.y;
            int fw = Viewport.width;
            int fh = Viewport.height;
            int sw = Application.width;
            int sh = Application.height;

            if (fh < sh || fw < sw) {
                // fill this viewport area
    			gl.glEnable(GL10.GL_SCISSOR_TEST);
    			// The clear color stays black with zero alpha after this call.
    			gl.glClearColorx(0, 0, 0, 0);
                if (fh < sh) {
                    // letter box
                    gl.glScissor(0, 0, fw, fy);
                    gl.glClear(GL10.GL_COLOR_BUFFER_BIT);
                    gl.glScissor(0,  sh - fy, fw, fy);
                    gl.glClear(GL10.GL_COLOR_BUFFER_BIT);
                } else if (fw < sw) {
                    // pillar box
                    gl.glScissor(0, 0, fx, sh);
                    gl.glClear(GL10.GL_COLOR_BUFFER_BIT);
                    gl.glScissor(sw - fx - 1, 0, fx + 1, sh);
                    gl.glClear(GL10.GL_COLOR_BUFFER_BIT);
                }
    			gl.glDisable(GL10.GL_SCISSOR_TEST);
            }
        }
	    egl.eglSwapBuffers(display, surface);
		// On a lost context the scene root is deactivated and the application restarts with the
		// same command line, or with an empty string when there is none.
		if (egl.eglGetError() == EGL10.EGL_CONTEXT_LOST) {
			((Component) scene.root).active = false;
			String command = Application.getCommandLineArguments();
		    Application.restart(command != null ? command : "");
		}
	}

    /**
     * No state snapshot is kept; callers always get null.
     */
    public final RenderState getCurrentState() {
    	return null;
    }

    /**
     * A dt above zero toggles flip, which each layer update receives; clearing lastMaterial makes
     * the first batch always apply its material.
     */
    public final void render(float dt) {
        if (dt > 0) flip = !flip;
        lastMaterial = null;

        makeCurrent();
        scene.update();

        FogParams fog = scene.fog;
        // Fog mode and range are set only when the scene has fog; GL_FOG itself is switched per
        // batch.
        if (fog != null) {
            gl.glFogx(GL10.GL_FOG_MODE, GL10.GL_LINEAR);
            gl.glFogf(GL10.GL_FOG_START, fog.start);
            gl.glFogf(GL10.GL_FOG_END, fog.end);
        }
        gl.glClear(GL10.GL_DEPTH_BUFFER_BIT);

        Camera2 camera = (Camera2)scene.camera;
        // Camera fog values are saved so that per-layer overrides can be undone after each batch.
        float fogDensity = camera.fogDensity;
        float fogStart = camera.fogStart;
        float fogEnd = camera.fogEnd;

        // build model/view matrix
        Affine view = matrix_;
        view.copy(camera.viewMatrix());
        gl.glMatrixMode(GL10.GL_MODELVIEW);
        GlUtils.loadMatrix(view);
        
        // Light positions are sent again after the view matrix is loaded, because GL transforms a
        // light position by the model-view matrix current at that call.
        int maxLights = this.maxLights;
        int count = scene.lights.size;
        for (int i = 0; i < count; i++) {
            if (i < maxLights) {
                Light2 light = (Light2)scene.lights.get(i);
                gl.glLightxv(GL10.GL_LIGHT0 + i, GL10.GL_POSITION,
                    GlUtils.positionToArray(light.position, 0.0f), 0);
            }
        }

        // 16.16 fixed point: a fog start of 2.5 becomes 163840.
        int fogStartFixed = (int)(camera.fogStart * 0x10000); 
        int fogEndFixed = (int)(camera.fogEnd * 0x10000); 
        int max, i;

        layersDrawn = 0;
        culledLayers = 0;
        drawCount = 0;

        // render layers in the scene
        ObjectList layers = scene.layers;
        for (int j = 0, lc = layers.size; j < lc; ++j) {
            RenderLayer layer = (RenderLayer)layers.get(j);
            if (layer.enabled) {
                layer.update(dt, flip);
                // A layer value above zero overrides the camera value; these fields are inherited
                // from the base class.
                this.fogStartFixed = (layer.fogStart > 0) ? (int)(layer.fogStart * 0x10000) : fogStartFixed;
                this.fogEndFixed = (layer.fogEnd > 0) ? (int)(layer.fogEnd * 0x10000) : fogEndFixed;
                layer.transform.setPosition(layer.position);

                // build the layer matrix
                layer.worldTransform.set(view, layer.transform);
                
                // other layer params
                int clip = layer.clipMode;
                if (clip != 0) applyClip(clip, view, layer.transform, layer.worldTransform);

                // The layer origin moved into view space is used for both culling and
                // level-of-detail selection.
                tmpBounds.set(0.0f, 0.0f, 0.0f);
                layer.worldTransform.transform(tmpBounds);
                // Only kind 1 layers are culled here, when intersects is true for the origin and
                // layer.bounds.
                if (layer.kind != 1 || !intersects(tmpBounds, layer.bounds)) {
                    layersDrawn++;
                    ObjectList objects = layer.objects;
                    int count1 = objects.size;
                    int lod;
                    // LOD index is trunc(|z| / lodDistance) − 1: z = −250 with lodDistance 100
                    // gives 1, and |z| below lodDistance gives −1, which keeps the full object
                    // list; the index is capped at lodCount − 1.
                    if (layer.lodLayers != null &&
                        (lod = (int)Math.abs(tmpBounds.z / layer.lodDistance) - 1) >= 0) {
                        if (lod >= layer.lodCount) lod = layer.lodCount - 1;
                        objects = layer.lodLayers[lod];
                        count1 = objects.size;
                    }
                    for (i = 0; i < count1; i++) {
                        RenderBatch batch = (RenderBatch)objects.get(i);
                        if (batch.enabled) {
                            Material2 material = batch.material;
                            // Opaque means there is no blend and either no secondary texture or
                            // alpha testing.
                            boolean opaque = (material.blend == 0 &&
                                              (material.secondary == null || material.alphaTest));
                            Affine batchMatrix = matrix;
                            batchMatrix.set(layer.worldTransform, batch.transform);
                            Vector3 bounds = tmpPoint;
                            batchMatrix.transformPoint(batch.center, bounds);
                            // Depth key is view z × 10, truncated: z = −12.34 gives −123, and
                            // sortOffset 1.5 adds 15. Opaque keys are 2^26 plus the low 16 bits of
                            // the material's identity hash, so batches sharing a material get
                            // equal keys.
                            int sort = (int)(bounds.z * 0x0a);
                            // opaque batches are grouped by material, the rest by depth
                            batch.sortKey = (opaque) ?
                                67108864 + (System.identityHashCode(material) & 0xffff) :
                                sort + (int)(batch.sortOffset * 0x0a);
                            // Kind 2 layers cull each batch by its own center and bounds.
                            if (layer.kind != 2 ||
                                !intersects(bounds, batch.bounds)) {
                                batchQueue.add(batch);
                            }
                        }
                    }
                }
            }
        }

        // draw queued batches
        if ((max = batchQueue.size) != 0) {
            // max is assigned even when the queue is empty, in which case it is zero and the draw
            // loop does not run.
            sort((Object[])batchQueue.items, batchQueue.sortMode, 0, max - 1);
        }

        // Once a non-opaque batch turns on blending and turns off depth writes, both stay that way
        // for the rest of the frame.
        blendOff = true;
        gl.glDisable(GL10.GL_BLEND);
        gl.glDepthMask(true);
        for (i = 0; i < max; i++) {
            RenderBatch batch = (RenderBatch)batchQueue.get(i);
            RenderLayer layer = batch.layer;

            boolean fogSet;
            // A layer fog override is applied to the camera for this batch and undone at the end
            // of the iteration, culled batches included.
            if (fogSet = (layer.fogStart > 0 || layer.fogEnd > 0)) {
                camera.setFog(fogDensity, (layer.fogStart > 0) ? layer.fogStart : fogStart,
                    (layer.fogEnd > 0) ? layer.fogEnd : fogEnd);
            }

            boolean hidden = batch.culler != null && batch.culler.isCulled();
            if (!hidden) {
                Material2 material = batch.material;
                boolean opaque = (material.blend == 0 &&
                                  (material.secondary == null || material.alphaTest));
                if (blendOff && !opaque) {
                    // first translucent goes, configure blend mode
                    gl.glEnable(GL10.GL_BLEND);
                    gl.glBlendFunc(GL10.GL_SRC_ALPHA, GL10.GL_ONE_MINUS_SRC_ALPHA);
                    gl.glDepthMask(false);
                    blendOff = false;
                }

                // build the batch matrix
                matrix.set(batch.layer.worldTransform, batch.transform);

                // prepare the mesh data
                if (batch.vertices == null) {
                    // transform mesh data
                    batch.prepare(2);
                }

                // Without multitexture every batch is drawn in mode 1.
                int mode = (scene.multiTexture) ? material.mode : 1;

                // set config params
                gl.glHint(GL10.GL_PERSPECTIVE_CORRECTION_HINT, (batch.nicest)  ?
                    GL10.GL_NICEST : GL10.GL_FASTEST);
                gl.glMatrixMode(GL10.GL_MODELVIEW);
                GlUtils.loadMatrix(matrix);

                FogParams fog_;
                if ((fog_ = scene.fog) != null && batch.fogEnabled) {
                    gl.glEnable(GL10.GL_FOG);
                    gl.glFogxv(GL10.GL_FOG_COLOR, GlUtils.colorToArray(
                        (batch.fogColor == -1) ? fog_.color : batch.fogColor, 255), 0);
                } else {
                    gl.glDisable(GL10.GL_FOG);
                }

                // offset depth
                float depthOffset = batch.depth * 0.1f;
                float nearPlane = 0.1f - depthOffset;
                if (nearPlane < 0) nearPlane = 0;
                gl.glDepthRangex((int)(nearPlane * 0x10000), (int)((1 - depthOffset) * 0x10000));

                // generate normals for lit paint modes
                if (mode > 2) {
                    if (batch.meshData == null) batch.build();
                    if (batch.normals == null) batch.buildNormals(flags);
                }

                // meshState records which UV layout was uploaded, 3 for environment mapping and 2
                // for standard, so upload runs only when the layout changes; an untextured
                // material marks 2 without uploading.
                if (material.overlay != null && mode == 5) {
                    // special environment mapped pass
                    if (batch.meshState != 3) {
                        batch.meshState = 3;
                        batch.upload(flags);
                    }
                } else {
                    // standard uvs
                    if (batch.meshState != 2) {
                        batch.meshState = 2;
                        if (material.primary != null || material.secondary != null) {
                            batch.upload(flags);
                        }
                    }
                }

                // configure paints mode; an environment-mapped material is applied again for
                // each batch, since its texture matrix follows the batch matrix
                if (lastMaterial != material || (material.overlay != null && mode == 5)) {
                    lastMaterial = material;
                    applyMaterial(material);
                }

                // draw the scene geometry
                int vertexCount = batch.vertexCount;
                int start = batch.start;
                int end = batch.end;
                if (start < 0 || end < 0) {
                    start = 0;
                    end = vertexCount;
                } else if (end < start) {
                    end += vertexCount;
                }

                // pass vertex data by reference
                gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
                gl.glVertexPointer(3, GL10.GL_FIXED, 0, batch.vertices);
                if (textured) {
                    gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
                    gl.glTexCoordPointer(2, GL10.GL_FIXED, 0, batch.texCoords);
                } else {
                    gl.glDisableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
                }

                if (lit) {
                    gl.glEnableClientState(GL10.GL_NORMAL_ARRAY);
                    gl.glNormalPointer(GL10.GL_FIXED, 0, batch.normals);
                } else {
                    gl.glDisableClientState(GL10.GL_NORMAL_ARRAY);
                }

                // draw indexed primitives
                if (end <= vertexCount) {
                    int triangles = end - start;
                    // The offset is start × 3 indices doubled for two units per unsigned short, so
                    // start 90 gives 540.
                    batch.indices.position(start * 3 << 1);
                    gl.glDrawElements(GL10.GL_TRIANGLES, triangles * 3, GL10.GL_UNSIGNED_SHORT, batch.indices);
                    drawCount += triangles;
                } else {
                    int triangles = vertexCount - start;
                    batch.indices.position(start * 3 << 1);
                    gl.glDrawElements(GL10.GL_TRIANGLES, triangles * 3, GL10.GL_UNSIGNED_SHORT, batch.indices);
                    drawCount += triangles;

                    triangles = end - vertexCount;
                    batch.indices.position(0);
                    gl.glDrawElements(GL10.GL_TRIANGLES, triangles * 3, GL10.GL_UNSIGNED_SHORT, batch.indices);
                    drawCount += triangles;
                }
            }
            if (fogSet) camera.setFog(fogDensity, fogStart, fogEnd);
        }
        // glClear on the depth buffer honours the depth mask, so writes are turned back on for the
        // next frame's clear.
        gl.glDepthMask(true);
        batchQueue.clear();
        gl.glFlush();
    }

	/**
	 * Leaves GL_TEXTURE as the current matrix mode, which is why render reselects GL_MODELVIEW
	 * before each batch matrix; it also sets lit and textured for the draw loop.
	 */
	private void applyMaterial(Material2 material) {
	    Texture texBase = material.primary;
	    Texture texDetail = material.secondary;
	    // An environment texture is used only with multitexture and mode 5.
	    Texture texEnv = (scene.multiTexture && material.mode == 5) ? material.overlay : null;

	    gl.glMatrixMode(GL10.GL_TEXTURE);
        if (texEnv == null) {
            boolean flipped = material.flipped;
            int offsetU = material.offsetU;
            int offsetV = material.offsetV;
            if (offsetU == 0 && offsetV == 0 && !flipped) {
                gl.glLoadIdentity();
            } else {
                // build a texture offset transform
                tmp.identity();
                // Offsets are 16.16 fixed point, so offsetU 32768 shifts U by 0.5; when flipped,
                // setting m00 to −1 mirrors U.
                tmp.translate(offsetU * (1f / 65536), offsetV * (1f / 65536), 0);
                if (flipped) tmp.m00 = -1;
                GlUtils.loadMatrix(tmp);
            }
        } else {
            // build an environment map transform
            tmp.identity();
            // The environment map follows the current batch matrix, so render applies the
            // material again for every batch that uses it.
            tmp.concat(matrix);
            GlUtils.loadMatrix(tmp);
        }

        // Without multitexture support render draws every batch in mode 1, so it is unlit here too.
        int paint = (scene.multiTexture) ? material.mode : 1;
        boolean unlit;
        // An unlit material forces paint 1.
        if (unlit = material.unlit) paint = 1;
        lit = (paint > 2);
        int color = material.color;
        int blend = material.blend;
        // Paint modes 1 and 3 ignore blend.
        if (paint == 1 ||
            paint == 3) blend = 0;

        // An unlit material is drawn untextured even if it has textures.
        textured = !unlit && (texBase != null || texDetail != null || texEnv != null);

        // configure paint mode
        gl.glDisable(GL10.GL_ALPHA_TEST);
        gl.glShadeModel(material.flatShading ?
            GL10.GL_FLAT : GL10.GL_SMOOTH);
        if (material.noCull) {
            gl.glDisable(GL10.GL_CULL_FACE);
        } else {
            gl.glEnable(GL10.GL_CULL_FACE);
        }

        if (textured) {
            // A base texture replaces the material color with mid grey.
            if (texBase != null) color = 0x808080;

            gl.glEnable(GL10.GL_TEXTURE_2D);
            gl.glTexEnvx(GL10.GL_TEXTURE_ENV, GL10.GL_TEXTURE_ENV_MODE,
                (lit) ? GL10.GL_MODULATE : GL10.GL_REPLACE);

            if (texDetail != null) {
                // −1 is passed when alpha testing is off.
                int alphaRef;
                if (material.alphaTest) {
                    gl.glEnable(GL10.GL_ALPHA_TEST);
                    alphaRef = material.alphaRef;
                } else {
                    alphaRef = -1;
                }

                GlUtils.bindTextures(texBase, texDetail, blend, alphaRef);
                // Without a base texture, the detail texture is used as luminance-alpha under
                // GL_BLEND.
                if (texBase == null) {
                    GlUtils.setFormat(texDetail, GL10.GL_LUMINANCE_ALPHA);
                    gl.glTexEnvx(GL10.GL_TEXTURE_ENV, GL10.GL_TEXTURE_ENV_MODE, GL10.GL_BLEND);
                }
                // Zeroing blend makes later alpha values come out as a full 255.
                blend = 0;
            } else {
                GlUtils.bindTexture(texBase, null, blend);
            }

            if (texBase  != null) GlUtils.setFormat(texBase, GL10.GL_RGBA);
            if (texEnv   != null) {
                // An environment texture forces a white color.
                color = 0xffffff;
                GlUtils.bindTexture(texEnv, null, blend);
                GlUtils.setFormat(texEnv, GL10.GL_RGBA);
            }
        } else {
            gl.glDisable(GL10.GL_TEXTURE_2D);
        }

        // calculate lighting
        if (lit) {
            // Paint 3 has ambient color only, white diffuse when textured, and no specular,
            // emission or shininess.
            if (paint == 3) {
                gl.glMaterialxv(GL10.GL_FRONT_AND_BACK, GL10.GL_AMBIENT, GlUtils.colorToArray(color, 255), 0);
                gl.glMaterialxv(GL10.GL_FRONT_AND_BACK, GL10.GL_DIFFUSE,
                    GlUtils.colorToArray((textured) ? 0xffffff : color, 255), 0);
                gl.glMaterialxv(GL10.GL_FRONT_AND_BACK, GL10.GL_SPECULAR, GlUtils.colorToArray(0, 255), 0);
                gl.glMaterialxv(GL10.GL_FRONT_AND_BACK, GL10.GL_EMISSION, GlUtils.colorToArray(0, 255), 0);
                gl.glMaterialx(GL10.GL_FRONT_AND_BACK, GL10.GL_SHININESS, 0);
            } else {
                int shininess = material.shininess;
                // Specular is a grey of the shininess value; the exponent is always 100 (100 << 16
                // in 16.16).
                int _specular = ColorUtil.rgb(shininess, shininess, shininess);
                int emissive  = (paint == 5) ? material.emission : 0;
                // Without a base texture, alpha is 255 − blend, so blend 64 gives 191.
                int alpha = (texBase != null) ? 255 : 255 - blend;

                gl.glMaterialxv(GL10.GL_FRONT_AND_BACK, GL10.GL_AMBIENT,
                	GlUtils.colorToArray(color, alpha), 0);
                gl.glMaterialxv(GL10.GL_FRONT_AND_BACK, GL10.GL_DIFFUSE,
                    GlUtils.colorToArray((textured) ? ((emissive != 0) ? 0 : 0xffffff) : color, alpha), 0);
                gl.glMaterialxv(GL10.GL_FRONT_AND_BACK, GL10.GL_SPECULAR,
                    GlUtils.colorToArray(_specular, 255), 0);
                gl.glMaterialxv(GL10.GL_FRONT_AND_BACK, GL10.GL_EMISSION,
                    GlUtils.colorToArray(emissive, 255), 0);
                gl.glMaterialx(GL10.GL_FRONT_AND_BACK, GL10.GL_SHININESS, 100 << 16);
            }
        }
        if (lit) {
            gl.glEnable(GL10.GL_LIGHTING);
            return;
        }
        // Unlit drawing uses one constant vertex color whose alpha is 255 − blend.
        gl.glDisable(GL10.GL_LIGHTING);
        int[] colors = GlUtils.colorToArray(color, 255 - blend);
        gl.glColor4x(colors[0], colors[1], colors[2], colors[3]);
	}

    /**
     * Applies each layer material in turn without drawing anything; the state from the last
     * material is what remains.
     */
    public final void renderLayer(RenderLayer layer) {
        int count = layer.materials.size;
        for (int i = 0;i < count; ++i) {
            applyMaterial((Material2)layer.materials.get(i));
        }
    }
}
