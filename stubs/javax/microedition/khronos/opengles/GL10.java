// Stands in for JSR 239 (javax.microedition.khronos): only the members this project calls; it draws nothing.
package javax.microedition.khronos.opengles;

import java.nio.Buffer;

public interface GL10 extends GL {
    int GL_TRIANGLE_FAN           = 0x0006;
    int GL_SRC_ALPHA              = 0x0302;
    int GL_ONE_MINUS_SRC_ALPHA    = 0x0303;
    int GL_CULL_FACE              = 0x0B44;
    int GL_LIGHTING               = 0x0B50;
    int GL_FOG                    = 0x0B60;
    int GL_DEPTH_TEST             = 0x0B71;
    int GL_BLEND                  = 0x0BE2;
    int GL_TEXTURE_2D             = 0x0DE1;
    int GL_UNSIGNED_BYTE          = 0x1401;
    int GL_FIXED                  = 0x140C;
    int GL_MODELVIEW              = 0x1700;
    int GL_PROJECTION             = 0x1701;
    int GL_TEXTURE                = 0x1702;
    int GL_ALPHA                  = 0x1906;
    int GL_RGBA                   = 0x1908;
    int GL_MODULATE               = 0x2100;
    int GL_TEXTURE_ENV_MODE       = 0x2200;
    int GL_TEXTURE_ENV            = 0x2300;
    int GL_LINEAR                 = 0x2601;
    int GL_TEXTURE_MAG_FILTER     = 0x2800;
    int GL_TEXTURE_MIN_FILTER     = 0x2801;
    int GL_VERTEX_ARRAY           = 0x8074;
    int GL_NORMAL_ARRAY           = 0x8075;
    int GL_TEXTURE_COORD_ARRAY    = 0x8078;
    int GL_TEXTURE0               = 0x84C0;

    void glActiveTexture(int texture);
    void glBindTexture(int target, int texture);
    void glBlendFunc(int sfactor, int dfactor);
    void glClientActiveTexture(int texture);
    void glColor4x(int red, int green, int blue, int alpha);
    void glDisable(int cap);
    void glDisableClientState(int array);
    void glDrawArrays(int mode, int first, int count);
    void glEnable(int cap);
    void glEnableClientState(int array);
    void glGenTextures(int n, int[] textures, int offset);
    void glLoadIdentity();
    void glMatrixMode(int mode);
    void glOrthof(float left, float right, float bottom, float top, float zNear, float zFar);
    void glPopMatrix();
    void glPushMatrix();
    void glTexCoordPointer(int size, int type, int stride, Buffer pointer);
    void glTexEnvx(int target, int pname, int param);
    void glTexImage2D(int target, int level, int internalformat, int width, int height, int border,
                      int format, int type, Buffer pixels);
    void glTexParameterf(int target, int pname, float param);
    void glVertexPointer(int size, int type, int stride, Buffer pointer);
}
