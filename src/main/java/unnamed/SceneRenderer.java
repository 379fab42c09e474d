package unnamed;

import com.dorrenix.minifc.miniawt.Device;

import javax.microedition.m3g.Appearance;
import javax.microedition.m3g.Background;
import javax.microedition.m3g.Camera;
import javax.microedition.m3g.CompositingMode;
import javax.microedition.m3g.Fog;
import javax.microedition.m3g.Graphics3D;
import javax.microedition.m3g.Light;
import javax.microedition.m3g.Material;
import javax.microedition.m3g.PolygonMode;
import javax.microedition.m3g.Texture2D;
import javax.microedition.m3g.Transform;

/**
 * Renderer that draws the layers of the render context through M3G.
 */
public final class SceneRenderer extends RenderStage {

	/**
	 * Multiplier applied to view-space z before truncating it to an integer sort key.
	 */
	private static final int DEPTH_SCALE = 10;

	private static Graphics3D graphics3D;
	/** Number of instances not yet reset, which share graphics3D. */
	private static int instances;
	private static Camera lastCamera;
	/** Background with color clearing disabled. */
	private static Background clearBackground;

	private Appearance appearance;
	private PolygonMode polygonMode;
	private Material material;
	private Fog fog;
	private CompositingMode compositingMode;

	/**
	 * Directional lights occupy slots 1 to 4; slot 0 holds the ambient light added in setupLights.
	 */
	private Light[] lights = new Light[4];
	private Transform[] lightTransforms = new Transform[4];
	
	private boolean	isIFXMode;
	
	/** Reusable matrix for the light transforms. */
	private Matrix4 tmpMatrix = new Matrix4();
	/** Reusable transform for passing to the Graphics3D. */
	private Transform cameraTransform = new Transform();
	private Transform lightWorld = new Transform();

	private Matrix4 textureMatrix = new Matrix4();
	private Transform textureTransform = new Transform();
	
	private boolean depthWriting;

	private Vector3 tmpPoint = new Vector3();
	private Vector3 tmpCenter = new Vector3();

	private Matrix4 viewMatrix = new Matrix4();
	private Matrix4 modelMatrix = new Matrix4();

	public SceneRenderer(Scene3D config) {
		super(1, config);

		// Graphics3D and the non-clearing background are shared statics, created by the first
		// instance and cleared when the last instance is reset.
		if (graphics3D == null) {
			graphics3D = Graphics3D.getInstance();
			clearBackground = new Background();
			clearBackground.setColorClearEnable(false);
		}
		instances++;
 
		TextureHelper.bindGraphics(graphics3D);

		appearance = new Appearance();
		appearance.setMaterial(null);

		polygonMode = new PolygonMode();
		polygonMode.setWinding(PolygonMode.WINDING_CCW);
		appearance.setPolygonMode(polygonMode);

		material = new Material();
		fog = new Fog();
		fog.setMode(Fog.LINEAR);
		appearance.setFog(null);

		compositingMode = new CompositingMode();
		appearance.setCompositingMode(compositingMode);

		// Lights must exist before renderFrame runs, because it reads lights and lightTransforms
		// when lighting is enabled.
		if (config.lightingEnabled) setupLights();

		// Platform 2 uses the stricter solidity test in renderFrame.
		isIFXMode = (Device.platform == 2);
	}

	public final void reset() {
		if (--instances == 0) {
			if (graphics3D != null) {
				graphics3D.resetLights();
				graphics3D.setCamera(null, null);
			}
			lastCamera = null;
			graphics3D = null;
		}
		
		cameraTransform = null;
		lightWorld = null;
		
		for (int i = 0; i < 4; i++) {
			lights[i] = null;
			lightTransforms[i] = null;
		}
		lights = null;
		lightTransforms = null;
		
		super.reset();
	}

    public final void flush() {
    }

    public final PixelImage getTarget() {
        return null;
    }

	private void setupLights() {
		Light light;

		graphics3D.resetLights();

		// Ambient light
		light = new Light();
		light.setMode(Light.AMBIENT);
		light.setColor(context.ambient);

		graphics3D.addLight(light, null);

		for (int i = 0; i < lights.length; i++) {
			lights[i] = new Light();
			lightTransforms[i] = new Transform();
		}

		// At most four directional lights are used, matching the array sizes.
		int count = Math.min(context.lights.size, 4);
		if (count == 0) return;

		Quaternion q = new Quaternion();
		Vector3 v = new Vector3(0.0f, 0.0f, 1.0f);

        Camera2 info;
        ObjectBlock lights = context.lights;
		for (int i = 0; i < count; i++) {
            info = (Camera2) lights.get(i);
			light = this.lights[i];
			light.setColor(info.color);
            // Each light's rotation turns +Z toward the light's direction.
            Quaternion.setRotationBetween(q, v, info.direction);
			tmpMatrix.setRotation(q);
			TextureHelper.applyMatrix(lightTransforms[i], tmpMatrix);
			graphics3D.addLight(light, lightTransforms[i]);
		}
	}

	public final void update(float timeStep) {
		Camera cam;
        CameraController viewCamera;
		ObjectBlock layers;
		ObjectBlock batchList;
		Group3D layer;
		Obj3D batch;
		Material3 material2;
		PixelImage target;
		int batchCount, batchIndex;
		int defaultNear, defaultFar;
		int i, count;
		boolean resetTransform, solid;
        float fieldOfView, nearClip, farClip;

		// elapsed only counts when time advances, so a zero step leaves layer state unchanged.
		if (timeStep > 0.0f) elapsed++;
		super.material = null;

		context.update();
		// Falls back to the default target when the context has none.
		target = (context.target != null) ? context.target : context.getImage();
		graphics3D.bindTarget(target.graphics);

        viewCamera = context.renderer;
		cam = ((PerspectiveCamera2) viewCamera).camera;

		// The camera is cached statically across instances, so it is only set again when the
		// context camera object changes.
		if (lastCamera != cam) {
			graphics3D.setCamera(cam, null);
			lastCamera = cam;
		}

		graphics3D.setViewport(context.x, context.y, viewCamera.viewWidth, viewCamera.viewHeight);
		// The background leaves colour uncleared, so only depth is reset.
		graphics3D.clear(clearBackground);

		fieldOfView = viewCamera.fieldOfView;
		nearClip = viewCamera.nearClip;
		farClip = viewCamera.farClip;

		viewMatrix.setMatrix(viewCamera.getViewMatrix());

		if (context.lightingEnabled) {
			count = Math.min(context.lights.size, 4);
			for (i = 0; i < count; i++) {
				tmpMatrix.setMatrix(viewMatrix);
				TextureHelper.applyMatrix(lightWorld, tmpMatrix);
                lightWorld.postMultiply(lightTransforms[i]);
				graphics3D.setLight(1 + i, lights[i], lightWorld);
			}
		}

        // The near and far planes are read as 16.16, so 0.5 becomes 32768. A layer's nearClip
        // or farClip replaces the camera's near or far plane.
        defaultNear = (int) (viewCamera.nearClip * 65536.0f);
        defaultFar = (int) (viewCamera.farClip * 65536.0f);

		frame = viewWidth = viewHeight = 0;
		layers = context.children;

		count = layers.size;
		for (i = 0; i < count; i++) {
			layer = (Group3D) layers.get(i);
			if (!layer.visible) continue;
			layer.animate(timeStep, elapsed);

			// A plane of the layer is converted to 16.16 fixed point, so 1.5 becomes 98304.
			if (layer.nearClip > 0) sortKey = (int) (layer.nearClip * 65536);
			else sortKey = defaultNear;

			if (layer.farClip > 0) depth = (int) (layer.farClip * 65536);
			else depth = defaultFar;

			layer.pivot.setMatrix(layer.transform);
			layer.offset.multiply(viewMatrix, layer.pivot);
			if (layer.lodLevelCount != 0) {
				computeOrientation(layer.lodLevelCount, viewMatrix, layer.pivot, layer.offset);
			}

			layer.offset.getTranslation(tmpPoint);

			// Mode 1 tests the whole layer against its bounds
			if (layer.lodMode == 1 &&
					isClipped(tmpPoint, layer.extent)) {
				continue;
			}

			frame++;

			batchList = layer.objects;
			batchCount = batchList.size;
            if (layer.lodObjects != null) {
                // Determine lod level
				int lodLevel = (int) Math.abs(tmpPoint.z / layer.lodDistance) - 1;
				if (lodLevel >= 0) {
					if (lodLevel >= layer.lodLevels) lodLevel = layer.lodLevels - 1;
					batchList = layer.lodObjects[lodLevel];
					batchCount = batchList.size;
				}
			}

			for (batchIndex = 0; batchIndex < batchCount; batchIndex++) {
				batch = (Obj3D) batchList.get(batchIndex);
				if (!batch.visible) continue;

				material2 = batch.bounds;

				// This solidity test depends on the platform, while the one in the draw loop does
				// not. On IFX a second texture always makes a batch non-solid, even with an alpha
				// mask.
				solid = material2.sizeY == 0 && (isIFXMode ? material2.prevFrame == null : (material2.prevFrame == null || material2.animating));
				
				// New world matrix is layer world matrix * batch local matrix
				modelMatrix.multiply(layer.offset, batch.transform);

				// Transform the center point of the batch by the world matrix to find depth
				modelMatrix.transformPoint(batch.center, tmpCenter);
				// Depth key scaled by ten and truncated to int. For example, a centre at z = -3.47
				// gives -34, so depth differences below 0.1 units collapse to the same key.
				batch.count = (int) (tmpCenter.z * DEPTH_SCALE);

				// Solid batches sort before depth-sorted ones (the sort is descending), grouped by
				// material
				if (solid) {
					// Solid batches get a fixed key of 0x04000000 plus the low 16 bits of the
					// material's identity hash. This throws away depth so that batches sharing a
					// material sort next to each other. It relies on depth keys staying below that
					// base, so solid batches sort before the depth-sorted ones.
					batch.count = 0x04000000 + (System.identityHashCode(material2) & 0xffff);
				} else {
					batch.count += (int) (batch.layer * DEPTH_SCALE);
				}

				// In mode 2, each batch is tested by its own centre instead of the layer as a
				// whole.
				if (layer.lodMode != 2 ||
						!isClipped(tmpCenter, batch.radius)) {
					objectQueue.add(batch);
				}
			}
		}

		batchCount = objectQueue.size;
		// Sorting runs only when something was queued, because an empty list would give the range
		// 0 to -1.
		if (batchCount != 0) quickSort((Object[]) objectQueue.elements, objectQueue.offset, 0, batchCount - 1);

		depthWriting = true;
		compositingMode.setDepthWriteEnable(true);
		compositingMode.setBlending(CompositingMode.REPLACE);

		for (batchIndex = 0; batchIndex < batchCount; batchIndex++) {
			batch = (Obj3D) objectQueue.get(batchIndex);
			layer = batch.node;

			resetTransform = (layer.nearClip > 0 || layer.farClip > 0);
			if (resetTransform) {
				// For the duration of this batch, the layer's own planes replace the camera's
				// near and far planes. They are restored after rendering.
				viewCamera.setProjection(
					fieldOfView,
					(layer.nearClip > 0) ? layer.nearClip : nearClip,
					(layer.farClip > 0) ? layer.farClip : farClip
				);
			}

			if (batch.material == null || !batch.material.isHidden()) {
                material2 = batch.bounds;

				// The solidity test is repeated after sorting. Once it turns false, blending stays
				// ALPHA for every batch that follows, so the sort order must put the solid batches
				// first.
				solid = material2.sizeY == 0 && (material2.prevFrame == null || material2.animating);
				
				// Switch to alpha blending at the first non-solid batch
				if (depthWriting && !solid) {
					compositingMode.setBlending(CompositingMode.ALPHA);
					if (!material2.animating) {
						compositingMode.setDepthWriteEnable(false);
					}
					depthWriting = false;
				}

				modelMatrix.multiply(batch.node.offset, batch.transform);
				renderMesh(batch);
            }

			if (resetTransform) {
				viewCamera.setProjection(fieldOfView, nearClip, farClip);
			}
		}

		// Depth writes are restored for anything drawn after this frame.
		compositingMode.setDepthWriteEnable(true);

		// The batch list is cleared each frame, so batches queue fresh every time.
		objectQueue.clear(false);
		graphics3D.releaseTarget();
	}

	private void renderMesh(Obj3D batch) {
		int triangleCount, lightingMode;
		Material3 material2;
		FogParams fogParams;

		// Build the vertex/index buffers if not built yet
		if (batch.vertexBuffer == null) batch.buildDataObjects(true);

		material2 = batch.bounds;
		lightingMode = context.lightingEnabled ? material2.flags : 1;

		polygonMode.setPerspectiveCorrectionEnable(batch.smooth);

		batch.vertexBuffer.setDefaultColor(ColorUtil.withAlpha(material2.color, 255 - material2.sizeY));

		TextureHelper.applyMatrix(cameraTransform, modelMatrix);

		if ((fogParams = context.fog) != null) {
			fog.setColor(batch.fogColor == -1 ? fogParams.color : batch.fogColor);
			// Platforms 1 and 7 take negated fog distances
			float sign = (Device.platform != 1 && Device.platform != 7) ? 1.0f : -1.0f;
			fog.setLinear(sign * fogParams.near, sign * fogParams.far);
			appearance.setFog(batch.fogEnabled ? fog : null);
		}

		// The depth offset is converted to 16.16 fixed point, so 0.25 becomes 16384.
		int depthOffset = (int) (batch.scale * 65536);
		compositingMode.setDepthOffset(0, depthOffset);

		// Build special geometry if the lighting mode requires it, and it's not already built
		if (lightingMode > 2) {
			if (batch.normalBytes == null) {
				batch.buildPackedNormals();
			}
			if (batch.vertexBuffer.getNormals() == null) {
				batch.updateNormalBuffer();
			}
		}

		// The batch's lightingMode records which geometry variant was last built, so geometry is
		// rebuilt only when the variant changes.
		if (material2.texture != null && lightingMode == 5) {
			if (batch.texMode != 3) {
				batch.texMode = 3;
				batch.buildTexCoords();
			}
		} else {
			if (batch.texMode != 2) {
				batch.texMode = 2;

				if (material2.frame != null || material2.prevFrame != null) {
					batch.buildTexCoords();
				}
			}
		}

		// Only apply if new material was used, or for a specular texture, whose transform follows
		// the model matrix of each batch
		if (super.material != material2 || (material2.texture != null && lightingMode == 5)) {
			super.material = material2;
			applyMaterial(material2);
		}

		triangleCount = batch.triangles.length / 3;
		graphics3D.render(batch.vertexBuffer, batch.stripArray, appearance, cameraTransform);
		viewHeight += triangleCount;
	}

	private void applyMaterial(Material3 material2) {
		int lightingMode, color, alpha, specularRgb, specularColor;
		Material2 texture, secondTexture, specularTexture;
		Texture2D texture2D;
		boolean shiny, hasTexture;
		int materialAlpha;

		lightingMode = context.lightingEnabled ? material2.flags : 1;
		shiny = lightingMode > 2;

		if (context.lightingEnabled) {
			if (shiny) {
				appearance.setMaterial(material);
				polygonMode.setShading(material2.selfIllum ? PolygonMode.SHADE_FLAT : PolygonMode.SHADE_SMOOTH);
			} else {
				appearance.setMaterial(null);
			}
		}

		color = material2.color;
		alpha = material2.sizeY;

		// Levels 1 and 3 ignore material alpha and render opaque colour.
		if (lightingMode == 1 || lightingMode == 3) alpha = 0;

		compositingMode.setAlphaThreshold(0.0f);
		polygonMode.setCulling(material2.twoSided ? PolygonMode.CULL_NONE : PolygonMode.CULL_BACK);

		texture = material2.frame;
		secondTexture = material2.prevFrame;
		specularTexture = (lightingMode == 5) ? material2.texture : null;

		hasTexture = texture != null || secondTexture != null || specularTexture != null;
		if (hasTexture) {
			if (secondTexture != null) {
				if (material2.animating) {
 	                compositingMode.setAlphaThreshold(0.5f);
				} else {
                    TextureHelper.blendPages(texture, secondTexture, alpha);
				}
				if (texture == null) {
					TextureHelper.createTextures(secondTexture, 96);
					secondTexture.currentImage().texture.setBlending(Texture2D.FUNC_BLEND);
				}
				// With a second texture, opacity comes from the textures or the alpha threshold,
				// so the transparency is forced to 0 and the material alpha to 255.
				alpha = 0;
			} else {
                TextureHelper.blendPages(texture, null, alpha);
            }

			if (texture != null) {
                TextureHelper.createTextures(texture, 100);
                color = 0xffffff;
            }
			if (specularTexture != null) {
                color = 0xffffff;
                TextureHelper.blendPages(specularTexture, null, alpha);
                TextureHelper.createTextures(specularTexture, 100);
                specularTexture.currentImage().texture.setBlending(Texture2D.FUNC_MODULATE);
			}

			texture2D = null;
			if (specularTexture != null) {
				texture2D = specularTexture.currentImage().texture;
			} else if (texture != null) {
				texture2D = texture.currentImage().texture;
			} else if (secondTexture != null) {
				texture2D = secondTexture.currentImage().texture;
			}

			if (specularTexture == null) {
				// Offsets are 16.16 fixed point
				boolean flipX = material2.useShading;
				final float uvFactor = 1.0f / 65536;
	            int uvX = material2.fixedX;
	            int uvY = material2.fixedY;
				textureTransform.setIdentity();
				if (uvX != 0 || uvY != 0 || flipX) {
					textureTransform.postTranslate(uvX * uvFactor, uvY * uvFactor, 0);
					if (flipX) {
						textureTransform.postScale(-1, 1, 1);
					}
				}
			} else {
				textureMatrix.setIdentity();
				// For the specular texture, the model matrix is used as the texture transform.
				textureMatrix.concat(modelMatrix);
				TextureHelper.applyMatrix(textureTransform, textureMatrix);
			}
			texture2D.setTransform(textureTransform);
			// A second texture drawn on its own keeps the FUNC_BLEND set above.
			if (texture != null || specularTexture != null) {
				texture2D.setBlending(shiny
						                      ? Texture2D.FUNC_MODULATE
											  : Texture2D.FUNC_REPLACE);
			}
			appearance.setTexture(0, texture2D);
		} else {
			appearance.setTexture(0, null);
		}

		if (shiny) {
			if (lightingMode == 3) {
				material.setColor(Material.AMBIENT, ColorUtil.withAlpha(color, 255));
				material.setColor(Material.DIFFUSE, ColorUtil.withAlpha(hasTexture ? 0xffffff : color, 255));
				// Level 3 gives diffuse-only lighting with no specular highlight.
				material.setColor(Material.SPECULAR, 0);
				material.setColor(Material.EMISSIVE, 0);
				material.setShininess(0);
			} else {
				specularRgb = material2.opacity;
				specularRgb = ColorUtil.rgb(specularRgb, specularRgb, specularRgb);
				specularColor = 0;

				if (lightingMode == 5) {
					specularColor = material2.sizeX;
				}

				// Textured materials are kept fully opaque; otherwise material alpha is 255 minus
				// the transparency.
				materialAlpha = (texture != null) ? 255 : 255 - alpha;
				material.setColor(Material.AMBIENT, ColorUtil.withAlpha(color, materialAlpha));
				material.setColor(Material.DIFFUSE, ColorUtil.withAlpha(hasTexture
						                                                        ? ((specularColor != 0) ? 0 : 0xffffff)
								: color, materialAlpha));
				material.setColor(Material.SPECULAR, specularRgb);
				material.setColor(Material.EMISSIVE, specularColor);
				material.setShininess(128);
			}
		}
	}

	public final void render(Group3D layer) {
		ObjectBlock materials = layer.materials;
		int count = materials.size;
		for (int i = 0; i < count; i++) {
			applyMaterial((Material3) materials.get(i));
		}
	}
}
