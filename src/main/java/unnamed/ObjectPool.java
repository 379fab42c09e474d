/*
 * Keeps a free list and a used list of instances of one class, created by reflection. acquire
 * takes the last free object and moves it to the used list. When none is free, it first moves
 * every used object whose isFinished() is true back to the free list. Only if that frees nothing
 * does it create more. Pooled objects are cast to Animation while being reclaimed, so the class
 * must be an Animation type.
 */
package unnamed;

public final class ObjectPool
{

    public ObjectBlock freeObjs;

    public ObjectBlock usedObjs;

    private Class type;

    private int initialSize;

    public ObjectPool(Class class1, int i)
    {
        type = class1;
        initialSize = i;
        freeObjs = new ObjectBlock(initialSize, 50, "ObjPool.freeObjs");
        usedObjs = new ObjectBlock(initialSize, 50, "ObjPool.usedObjs");
        // The whole initial size is created up front, so early acquire calls need no reflection.
        allocate(initialSize);
    }

    private void printStats()
    {
        System.out.println((new StringBuffer()).append("***** (").append(type.getName()).append(" Pool Info) freeObjs:").append(freeObjs.size).append(", usedObjs:").append(usedObjs.size).toString());
    }

    public final Object acquire()
    {
        int i;
        if((i = freeObjs.size) == 0)
            reclaimUnused();
        if((i = freeObjs.size) == 0)
        {
            System.out.println((new StringBuffer()).append("***** Warning: out of ").append(type.getName()).append(" object pool!").toString());
            printStats();
            // Grows by half the initial size and at least one. Initial size 10 adds 5, and initial
            // size 1 adds 1.
            allocate(Math.max(initialSize >> 1, 1));
        }
        i = freeObjs.size;
        Object obj = freeObjs.get(i - 1);
        freeObjs.removeAt(i - 1);
        usedObjs.add(obj);
        return obj;
    }

    private void reclaimUnused()
    {
        int j = usedObjs.size;
        // Walks backward so removeAt does not shift entries not yet checked.
        for(int i = j - 1; i >= 0; i--)
        {
            Animation animation;
            if((animation = (Animation)usedObjs.get(i)).isFinished())
            {
                usedObjs.removeAt(i);
                freeObjs.add(animation);
                animation.advance();
            }
        }

    }

    private void allocate(int i)
    {
        try
        {
            for(int j = 0; j < i; j++)
                freeObjs.add(type.newInstance());

        }
        catch(IllegalAccessException illegalaccessexception)
        {
            illegalaccessexception.printStackTrace();
        }
        catch(InstantiationException instantiationexception)
        {
            instantiationexception.printStackTrace();
        }
    }
}
