package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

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
		expected.postMultiply(((Transform[]) field(renderer, "lightTransforms"))[0]);
		for (int frame = 0; frame < 2; frame++) {
			renderer.update(0.1F);
			assertArrayEquals(values(expected), values((Transform) field(renderer, "lightWorld")), 1e-4F);
		}
	}
}
