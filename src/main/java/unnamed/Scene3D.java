/*
 * A 3D view widget whose children are Group3D nodes, with a list of Camera2 objects kept by name.
 * Its static block marks whether the M3G Graphics3D class can be loaded. setRenderMode builds a
 * CameraController and a RenderStage for the chosen pipeline, then makes every child group rebuild
 * for it. update lets the owner's handler draw first, and draw projects a group's translation to
 * screen coordinates through the stage. release disposes the cameras and resets the controller.
 */
package unnamed;

public final class Scene3D extends Callbacks
{

    public static boolean m3gAvailable;

    public CameraController renderer;

    public ObjectBlock lights;

    public int pendingFlags;

    public DialogHost handler;

    public int ambient;

    public FogParams fog;

    public PixelImage target;

    public boolean lightingEnabled = true;

    public Scene3D parentScene;

    private static Vec3 scratch;

    static
    {
        m3gAvailable = true;
        try {
            Class.forName("javax.microedition.m3g.Graphics3D");
        }
        catch(ClassNotFoundException _ex) {
            m3gAvailable = false;
        }
        scratch = new Vec3();
    }

    public Scene3D(int x1, int y1, int width1, int height1, int tag, Material2 texture)
    {
        lights = new ObjectBlock(2, "Scene3D.lights");
        kind = 2;
        x = x1;
        y = y1;
        width = width1;
        height = height1;
        // Width and height are held to at least 8 pixels.
        if(width < 8)
            width = 8;
        if(height < 8)
            height = 8;
        style = tag;
        this.texture = texture;
    }

    public final void release()
    {
        super.release();
        if(lights != null)
        {
            // Each Camera2 is disposed before the list itself is released.
            for(int i = lights.size - 1; i >= 0; i--)
                ((Camera2)lights.get(i)).dispose();

            lights.release();
            lights = null;
        }
        if(renderer != null)
        {
            renderer.reset();
            renderer = null;
        }
    }

    public final void setRenderMode(int i)
    {
        createRenderer(i, true);
    }

    private void createRenderer(int i, boolean updateBounds)
    {
        // Nothing changes while the scene is released or has no surface, so the earlier controller
        // and stage stay in place.
        if(!isReleased() && surface != null)
        {
            // -1 picks the M3G pipeline when the device offers it
            if(i == -1)
                i = m3gAvailable ? 1 : 0;
            String message = "Error: unsupported rendering pipeline implementation.";
            // Uses a 45-degree field of view, a near clip of 1 and a far clip of 10000. An unknown
            // type only logs an error and leaves a null controller.
            renderer = CameraController.create(i, this, width, height, 45F, 1.0F, 10000F, 0);
            if(renderer == null)
                Diagnostics.logError(message);
            renderStage = RenderStage.createRenderer(i, this);
            if(renderStage == null)
                Diagnostics.logError(message);
            // Every group is marked lit when the new stage's type is nonzero, and unlit
            // when there is no stage. Its objects are invalidated so they rebuild for the new
            // pipeline.
            boolean lit = renderStage != null && renderStage.type != 0;
            int j = children.size;
            for(int k = 0; k < j; k++)
            {
                Group3D group = (Group3D)children.get(k);
                group.invalidateObjects(updateBounds);
                group.setLit(lit);
            }

            System.gc();
        }
    }

    /**
     * Lets the owner draw the background into the surface before the stage draws the groups.
     */
    public final void update()
    {
        if(handler != null)
            handler.render();
    }

    public final Group3D getNode(String name)
    {
        return (Group3D)lookupChild(name);
    }

    public final void attachNode(String name, Camera2 camera)
    {
        // The name is written into the camera's label, which findGroup looks up.
        camera.label.setText(name);
        lights.add(camera);
    }

    public final Camera2 findGroup(String name)
    {
        return (Camera2)lights.lookup(name);
    }

    public final void draw(IntVector3 intvector3, Group3D group)
    {
        // The translation column (m03, m13, m23) of the group's transform is projected into
        // intvector3 through the shared static vector.
        scratch.set(group.transform.m03, group.transform.m13, group.transform.m23);
        ((RenderStage)renderStage).projectPoint(intvector3, scratch);
    }
}
