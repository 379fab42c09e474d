/*
 * Builds small scenes for the render mode 1 SceneRenderer and reads its private transforms by
 * reflection. The tests check that the light's world transform equals the view matrix times the
 * light's own transform on every frame, and that a flipped texture mirrors only u. They also check
 * that a specular texture follows the model matrix, and that releasing one scene does not stop
 * another from drawing. Matrix4 values pass through TextureHelper.applyMatrix into a Transform so
 * that both sides are compared in one 16-float layout.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.lang.reflect.Field;

import javax.microedition.m3g.Transform;

import org.junit.BeforeClass;
import org.junit.Test;

public class SceneRendererTest {

	@BeforeClass
	public static void startDevice() {
		ThreeDsLoaderTest.startDevice();
	}

	/** A scene with one tilted light and a group of two triangles, one unit apart, sharing material. */
	private static Scene3D scene(Material3 material) {
		Scene3D scene = new Scene3D(0, 0, 120, 90, 0, null);
		scene.surface = new PixelImage(120, 90, false);
		scene.attachNode("light", new Camera2(new Vector3(0.0F, 1.0F, 0.3F), 0xC0C0C0, 0x404040));
		Group3D group = new Group3D();
		for (int i = 0; i < 2; i++) {
			Obj3D triangle = new Obj3D();
			triangle.addVertex(-1.0F, 0.0F, 0.0F);
			triangle.addVertex(1.0F, 0.0F, 0.0F);
			triangle.addVertex(0.0F, 1.0F, 0.0F);
			triangle.addTriangle(0, 1, 2);
			triangle.bounds = material;
			triangle.build();
			triangle.transform.setTranslation(i, 0.0F, 0.0F);
			group.addObject("triangle" + i, triangle);
		}
		group.addMaterial("material", material);
		scene.addChild("group", group);
		scene.setRenderMode(1);
		scene.renderer.setPosition(0.0F, 2.0F, -10.0F);
		scene.renderer.setTarget(0.0F, 0.0F, 0.0F);
		return scene;
	}

	/**
	 * The renderer's fields are private, so they are read by reflection.
	 */
	private static Object field(Object o, String name) throws Exception {
		Field f = o.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f.get(o);
	}

	private static float[] values(Transform transform) {
		float[] m = new float[16];
		transform.get(m);
		return m;
	}

	private static float[] values(Matrix4 matrix) {
		Transform transform = new Transform();
		TextureHelper.applyMatrix(transform, matrix);
		return values(transform);
	}

	@Test
	public void theLightStaysViewTimesItsOwnRotationFrameAfterFrame() throws Exception {
		Scene3D scene = scene(new Material3());
		SceneRenderer renderer = (SceneRenderer) scene.renderStage;
		Transform expected = new Transform();
		TextureHelper.applyMatrix(expected, scene.renderer.getViewMatrix());
		// The expected value is computed once, before any frame, as the view matrix times the
		// light's first transform.
		expected.postMultiply(((Transform[]) field(renderer, "lightTransforms"))[0]);
		// Two frames must both match, so the light transform is not compounded from one frame to
		// the next.
		for (int frame = 0; frame < 2; frame++) {
			renderer.update(0.1F);
			assertArrayEquals(values(expected), values((Transform) field(renderer, "lightWorld")), 1e-4F);
		}
	}

	@Test
	public void aFlippedTextureMirrorsUOnlyAndASpecularOneFollowsEachBatch() throws Exception {
		Material3 flipped = new Material3();
		// A flipped 8 x 8 frame with shading on is expected to negate only the first diagonal
		// entry of the texture transform.
		flipped.frame = new Material2(8, 8, true);
		flipped.useShading = true;
		Scene3D scene = scene(flipped);
		SceneRenderer renderer = (SceneRenderer) scene.renderStage;
		renderer.render((Group3D) scene.children.get(0));
		assertArrayEquals(new float[] {-1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1},
			values((Transform) field(renderer, "textureTransform")), 0.0F);

		Material3 specular = new Material3();
		specular.flags = 5;
		specular.texture = new Material2(8, 8, true);
		renderer = (SceneRenderer) scene(specular).renderStage;
		// flags 5 with a texture makes the texture transform equal the model matrix after one
		// update, within 1e-4.
		renderer.update(0.1F);
		assertArrayEquals(values((Matrix4) field(renderer, "modelMatrix")),
			values((Transform) field(renderer, "textureTransform")), 1e-4F);
	}

	@Test
	public void releasingOneSceneLeavesTheOtherDrawing() {
		Scene3D first = scene(new Material3());
		Scene3D second = scene(new Material3());
		first.release();
		second.renderStage.update(0.1F);
		// After the first scene is released, the second still completes a frame, so its counter
		// reads 1.
		assertEquals(1, ((RenderStage) second.renderStage).frame);
	}
}
