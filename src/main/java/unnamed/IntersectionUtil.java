/*
 * Holds Vector3 geometry helpers: projectOntoPlane removes a vector's component along a plane
 * normal in place, and rayTriangleIntersect tests a segment or point against a triangle and writes
 * the hit into hitPoint. Every temporary is a static field shared by all calls, so intermediate
 * values from one call are overwritten by the next.
 */
package unnamed;

public final class IntersectionUtil {
    /**
     * Scratch vector used only by projectOntoPlane.
     */
    private static Vector3 tmpNormal = new Vector3();

    private static Vector3 tmpEdge1;
    private static Vector3 tmpEdge2;
    private static Vector3 tmpDir;
    private static Vector3 tmpOffset;
    private static Vector3 tmpP;
    private static Vector3 tmpU;
    private static Vector3 tmpV;
    private static Vector3 tmpW;
    private static Vector3 tmpCross1;
    private static Vector3 tmpCross2;
    private static Vector3 tmpCross3;
    private static Vector3 tmpBary1;
    private static Vector3 tmpBary2;
    private static Vector3 tmpBary3;

    static {
        new Vector3();
        new Vector3();
        new Matrix4();
        tmpEdge1 = new Vector3();
        tmpEdge2 = new Vector3();
        tmpDir = new Vector3();
        tmpOffset = new Vector3();
        tmpP = new Vector3();
        tmpU = new Vector3();
        tmpV = new Vector3();
        tmpW = new Vector3();
        tmpCross1 = new Vector3();
        tmpCross2 = new Vector3();
        tmpCross3 = new Vector3();
        tmpBary1 = new Vector3();
        tmpBary2 = new Vector3();
        tmpBary3 = new Vector3();
    }

    /**
     * Subtracts (vector·plane / |plane|²)·plane, so plane need not be unit length. Example: vector
     * (1,2,3) and plane (0,0,2) give 6/4 = 1.5, add (0,0,-3) and leave (1,2,0).
     */
    public static void projectOntoPlane(Vector3 vector, Vector3 plane) {
        float projection;
        projection = vector.dot(plane) / (plane.x * plane.x + plane.y * plane.y + plane.z * plane.z);
        tmpNormal.copy(plane);
        tmpNormal.scale(-projection);
        vector.add(tmpNormal);
    }

    // strategy -1 intersects the segment origin-dir with the triangle plane;
    // 0, 1 and 2 project dir onto the triangle along the x, y or z axis
    public static boolean rayTriangleIntersect(Vector3 origin, Vector3 dir, Vector3 hitPoint, Vector3 v0, Vector3 v1, Vector3 v2, Vector3 normal, int strategy) {
        if (strategy == -1) {
            tmpEdge1.difference(v1, v0);
            tmpEdge2.difference(v2, v0);

            // In this mode dir is the segment's end point, so tmpDir is the direction from origin
            // to it.
            tmpDir.difference(dir, origin);
            tmpOffset.difference(origin, v0);

            // The segment is origin + ratio·tmpDir, and ratio = numerator/denominator is where it
            // meets the plane through v0 with this normal.
            float numerator = -(normal.x * tmpOffset.x + normal.y * tmpOffset.y + normal.z * tmpOffset.z);
            float denominator;
            // A near-zero denominator means the segment is parallel to the plane. If origin also
            // lies on the plane, the end point dir is reported as the hit.
            if (Math.abs(denominator = normal.x * tmpDir.x + normal.y * tmpDir.y + normal.z * tmpDir.z) < 1.0E-10F) {
                if (Math.abs(numerator) < 1.0E-10F) {
                    hitPoint.copy(dir);
                    return true;
                }

                return false;
            }

            // ratio is not limited to 0..1, so plane crossings beyond either end still count.
            // Example: origin z 0, dir z 4 and plane z 2 with normal (0,0,1) give numerator 2,
            // denominator 4, ratio 0.5 and a hit at z 2.
            float ratio = numerator / denominator;
            hitPoint.x = origin.x + ratio * tmpDir.x;
            hitPoint.y = origin.y + ratio * tmpDir.y;
            hitPoint.z = origin.z + ratio * tmpDir.z;

            // These dot products feed a barycentric solve: s weights edge1 and t weights edge2
            // from v0.
            float uu = tmpEdge1.x * tmpEdge1.x + tmpEdge1.y * tmpEdge1.y + tmpEdge1.z * tmpEdge1.z;
            float uv = tmpEdge1.x * tmpEdge2.x + tmpEdge1.y * tmpEdge2.y + tmpEdge1.z * tmpEdge2.z;
            float vv = tmpEdge2.x * tmpEdge2.x + tmpEdge2.y * tmpEdge2.y + tmpEdge2.z * tmpEdge2.z;
            tmpP.difference(hitPoint, v0);
            float wu = tmpP.x * tmpEdge1.x + tmpP.y * tmpEdge1.y + tmpP.z * tmpEdge1.z;
            float wv = tmpP.x * tmpEdge2.x + tmpP.y * tmpEdge2.y + tmpP.z * tmpEdge2.z;

            // Example: triangle (0,0,0),(1,0,0),(0,1,0) and hit (0.25,0.25,0) give uu 1, uv 0, vv
            // 1, wu 0.25, wv 0.25, denom -1, so s = t = 0.25, which is inside.
            float denom = uv * uv - uu * vv;
            float s = (uv * wv - vv * wu) / denom;
            float t = (uv * wu - uu * wv) / denom;
            if (s < 0.0F || t < 0.0F || s + t > 1.0F) {
                return false;
            }
        } else {
            // Here dir is a point to test. The edges run v0→v1→v2→v0, and tmpCross1-3 hold dir
            // relative to each vertex.
            tmpU.difference(v1, v0);
            tmpV.difference(v2, v1);
            tmpW.difference(v0, v2);

            tmpCross1.difference(dir, v0);
            tmpCross2.difference(dir, v1);
            tmpCross3.difference(dir, v2);

            // Each branch keeps one component of edge × (point − vertex). That component is the 2D
            // cross product in the plane perpendicular to the chosen axis: y for 1, x for 0 and z
            // for 2.
            if (strategy == 1) {
                tmpBary1.y = tmpU.z * tmpCross1.x - tmpCross1.z * tmpU.x;
                tmpBary2.y = tmpV.z * tmpCross2.x - tmpCross2.z * tmpV.x;
                tmpBary3.y = tmpW.z * tmpCross3.x - tmpCross3.z * tmpW.x;

                // The point is inside the projected triangle when all three signs agree, and the
                // small negative tolerance lets points on an edge pass. Example: for strategy 2,
                // point (0.25,0.25,5) over (0,0,0),(1,0,0),(0,1,0) gives 0.25, 0.5 and 0.25.
                if (tmpBary1.y * tmpBary2.y < -1.0E-10F || tmpBary1.y * tmpBary3.y < -1.0E-10F) {
                    return false;
                }
            } else if (strategy == 0) {
                tmpBary1.x = tmpU.y * tmpCross1.z - tmpCross1.y * tmpU.z;
                tmpBary2.x = tmpV.y * tmpCross2.z - tmpCross2.y * tmpV.z;
                tmpBary3.x = tmpW.y * tmpCross3.z - tmpCross3.y * tmpW.z;

                if (tmpBary1.x * tmpBary2.x < -1.0E-10F || tmpBary1.x * tmpBary3.x < -1.0E-10F) {
                    return false;
                }
            } else {
                tmpBary1.z = tmpU.x * tmpCross1.y - tmpCross1.x * tmpU.y;
                tmpBary2.z = tmpV.x * tmpCross2.y - tmpCross2.x * tmpV.y;
                tmpBary3.z = tmpW.x * tmpCross3.y - tmpCross3.x * tmpW.y;

                if (tmpBary1.z * tmpBary2.z < -1.0E-10F || tmpBary1.z * tmpBary3.z < -1.0E-10F) {
                    return false;
                }
            }

            // Plane of the triangle: n = e1 × e2 and planeD = −n·v0, so any point p on it
            // satisfies n·p + planeD = 0.
            float ax = v0.x;
            float ay = v0.y;
            float az = v0.z;
            float bx = v1.x;
            float by = v1.y;
            float bz = v1.z;
            float cx = v2.x;
            float cy = v2.y;
            float cz = v2.z;
            float e1x = bx - ax;
            float e1y = by - ay;
            float e1z = bz - az;
            float e2x = cx - ax;
            float e2y = cy - ay;
            float e2z = cz - az;
            float nx = e1y * e2z - e1z * e2y;
            float ny = e1z * e2x - e1x * e2z;
            float nz = e1x * e2y - e1y * e2x;
            float planeD = ax * (e1z * e2y - e1y * e2z) + ay * (e1x * e2z - e1z * e2x) + az * (e1y * e2x - e1x * e2y);

            // Solves that plane equation for the chosen axis coordinate and takes the other two
            // from dir. A near-zero normal component means the plane is parallel to that axis.
            // Example: the z=0 triangle above with dir (0.25,0.25,5) gives a hit at z 0.
            if (strategy == 1) {
                if (Math.abs(ny) < 1.0E-10F) {
                    return false;
                }

                hitPoint.x = dir.x;
                hitPoint.y = (-planeD - nx * dir.x - nz * dir.z) / ny;
                hitPoint.z = dir.z;
            } else if (strategy == 0) {
                if (Math.abs(nx) < 1.0E-10F) {
                    return false;
                }

                hitPoint.x = (-planeD - ny * dir.y - nz * dir.z) / nx;
                hitPoint.y = dir.y;
                hitPoint.z = dir.z;
            } else {
                if (Math.abs(nz) < 1.0E-10F) {
                    return false;
                }

                hitPoint.x = dir.x;
                hitPoint.y = dir.y;
                hitPoint.z = (-planeD - nx * dir.x - ny * dir.y) / nz;
            }
        }

        return true;
    }
}
