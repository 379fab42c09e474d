/*
 * A mutable float 3-vector with length, dot and cross products, normalization, angles and stepping
 * toward a point. moveTowards and moveTowardsSafe use one static scratch vector, so calls from
 * different threads must not overlap. The static helpers write into or normalize the vectors they
 * are given.
 */
package unnamed;

public final class Vector3 extends Vec3
{

    private static Vector3 scratch = new Vector3();

    public Vector3()
    {
        x = 0.0F;
        y = 0.0F;
        z = 0.0F;
    }

    public Vector3(float x, float y, float z)
    {
        super(x, y, z);
    }

    public final float length()
    {
        return (float)Math.sqrt(x * x + y * y + z * z);
    }

    public final float lengthSquared()
    {
        return x * x + y * y + z * z;
    }

    public final void setCross(Vector3 a, Vector3 b)
    {
        // The parts go into locals first, so a or b may be this vector.
        float cx = a.y * b.z - b.y * a.z;
        float cy = a.z * b.x - b.z * a.x;
        float cz = a.x * b.y - b.x * a.y;
        x = cx;
        y = cy;
        z = cz;
    }

    public final float dot(Vector3 vec)
    {
        return x * vec.x + y * vec.y + z * vec.z;
    }

    public final void normalize()
    {
        float f;
        // A zero vector is left unchanged rather than divided by zero.
        if((f = (float)Math.sqrt(x * x + y * y + z * z)) > 0.0F)
        {
            float inv = 1.0F / f;
            x *= inv;
            y *= inv;
            z *= inv;
        }
    }

    public final float angleTo(Vector3 vec)
    {
        float f;
        // The cosine is clamped to [-1, 1] so rounding cannot push it outside acos's range.
        if((f = dot(vec) / (length() * vec.length())) < -1F)
            f = -1F;
        if(f > 1.0F)
            f = 1.0F;
        return FastMath.acos(f);
    }

    public final void moveTowards(Vector3 vec, float f)
    {
        // Covers a fraction f of the gap. f = 0.25 from (0,0,0) toward (4,0,0) gives (1,0,0).
        scratch.difference(vec, this);
        scratch.scale(f);
        add(scratch);
    }

    public final void moveTowardsSafe(Vector3 vec, float f)
    {
        scratch.difference(vec, this);
        // Steps a fixed length f along the direction, which can pass vec when f is larger than the
        // gap. Nearly equal points snap to vec.
        if(scratch.length() > 1E-10F)
        {
            scratch.normalize();
            scratch.scale(f);
            add(scratch);
        } else
        {
            copy(vec);
        }
    }

    public static void cross(Vector3 out, Vector3 a, Vector3 b)
    {
        out.setCross(a, b);
        out.normalize();
    }

    public static float dot(Vector3 a, Vector3 b)
    {
        // Both arguments are normalized in place, so the caller's vectors change.
        a.normalize();
        b.normalize();
        return a.x * b.x + a.y * b.y + a.z * b.z;
    }
}
