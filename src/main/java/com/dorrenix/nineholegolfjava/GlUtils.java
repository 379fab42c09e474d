package com.dorrenix.nineholegolfjava;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.IntBuffer;
import java.util.Hashtable;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.opengles.GL10;

import unnamed.FastMath;
import unnamed.Material2;
import unnamed.PixelImage;
import unnamed.Scene3D;

/**
 * OpenGL ES 1.x (JSR 239) helpers for the GL path: texture upload, and flat rectangles and images
 * drawn in canvas pixels over the viewport of a 3D scene.
 */
public final class GlUtils {
    private static GL10      gl;
    private static int       textureUnit;
    /**
     * GL texture names by PixelImage, so each picture is uploaded once.
     */
    private static Hashtable textures  = new Hashtable();
    private static IntBuffer vertices  = newBuffer( 8 );
    private static IntBuffer texCoords = newBuffer( 8 );

    private static IntBuffer newBuffer( int count ) {
        return ByteBuffer.allocateDirect( count << 2 ).order( ByteOrder.nativeOrder() ).asIntBuffer();
    }

    /**
     * Takes the GL of the thread's current EGL context; the 2D draws use texture unit unit.
     */
    public static void init( int unit ) {
        gl          = (GL10) ( (EGL10) EGLContext.getEGL() ).eglGetCurrentContext().getGL();
        textureUnit = unit;
    }

    private static GL10 gl() {
        if ( gl == null )
            init( textureUnit );
        return gl;
    }

    /**
     * Uploads every frame of the texture. As in TextureHelper for M3G, lowQuality keeps one alpha
     * byte per pixel (the low 8 bits) and otherwise the frames are RGBA.
     */
    public static void preload( Material2 texture, boolean lowQuality ) {
        if ( texture == null )
            return;
        if ( texture.frameCount > 1 ) {
            for ( int i = 0; i < texture.frameCount; i++ )
                bind( texture.frames[ i ], lowQuality );
        } else {
            bind( texture.image, lowQuality );
        }
    }

    /**
     * Fills a rectangle in canvas pixels. blend is the transparency: 0 opaque, 255 invisible.
     */
    public static void fillRect( Scene3D scene, int x, int y, int w, int h, int color, int blend ) {
        GL10 gl = begin( scene );
        gl.glDisable( GL10.GL_TEXTURE_2D );
        gl.glDisableClientState( GL10.GL_TEXTURE_COORD_ARRAY );
        gl.glColor4x( ( color >> 16 & 255 ) * 65536 / 255, ( color >> 8 & 255 ) * 65536 / 255,
                      ( color & 255 ) * 65536 / 255, ( 255 - blend ) * 65536 / 255 );
        drawQuad( gl, x, y, w, h );
        end( gl );
    }

    public static void drawImage( Scene3D scene, PixelImage image, int x, int y, int w, int h ) {
        drawImage( scene, image, x, y, w, h, 1.0F, 1.0F );
    }

    /**
     * Draws the image stretched to w x h canvas pixels. u and v are the texture coordinates at
     * the right and bottom edges; 1 shows the whole image.
     */
    public static void drawImage( Scene3D scene, PixelImage image, int x, int y, int w, int h,
                                  float u, float v ) {
        GL10 gl = begin( scene );
        gl.glEnable( GL10.GL_TEXTURE_2D );
        bind( image, false );
        gl.glTexEnvx( GL10.GL_TEXTURE_ENV, GL10.GL_TEXTURE_ENV_MODE, GL10.GL_MODULATE );
        gl.glColor4x( 65536, 65536, 65536, 65536 );

        int fu = (int) ( u * 65536.0F );
        int fv = (int) ( v * 65536.0F );
        texCoords.position( 0 );
        texCoords.put( 0 ).put( 0 ).put( fu ).put( 0 ).put( fu ).put( fv ).put( 0 ).put( fv );
        texCoords.position( 0 );
        gl.glEnableClientState( GL10.GL_TEXTURE_COORD_ARRAY );
        gl.glTexCoordPointer( 2, GL10.GL_FIXED, 0, texCoords );

        drawQuad( gl, x, y, w, h );
        gl.glDisableClientState( GL10.GL_TEXTURE_COORD_ARRAY );
        gl.glDisable( GL10.GL_TEXTURE_2D );
        end( gl );
    }

    /**
     * Sets up drawing in canvas pixels (y down) over the scene's viewport, blended and without
     * depth test, lighting, fog or culling.
     */
    private static GL10 begin( Scene3D scene ) {
        GL10 gl = gl();
        gl.glActiveTexture( GL10.GL_TEXTURE0 + textureUnit );
        gl.glClientActiveTexture( GL10.GL_TEXTURE0 + textureUnit );

        gl.glMatrixMode( GL10.GL_PROJECTION );
        gl.glPushMatrix();
        gl.glLoadIdentity();
        gl.glOrthof( scene.x, scene.x + scene.width, scene.y + scene.height, scene.y, -1.0F, 1.0F );
        gl.glMatrixMode( GL10.GL_TEXTURE );
        gl.glLoadIdentity();
        gl.glMatrixMode( GL10.GL_MODELVIEW );
        gl.glPushMatrix();
        gl.glLoadIdentity();

        gl.glDisable( GL10.GL_DEPTH_TEST );
        gl.glDisable( GL10.GL_LIGHTING );
        gl.glDisable( GL10.GL_FOG );
        gl.glDisable( GL10.GL_CULL_FACE );
        gl.glEnable( GL10.GL_BLEND );
        gl.glBlendFunc( GL10.GL_SRC_ALPHA, GL10.GL_ONE_MINUS_SRC_ALPHA );
        gl.glDisableClientState( GL10.GL_NORMAL_ARRAY );
        return gl;
    }

    private static void end( GL10 gl ) {
        gl.glDisable( GL10.GL_BLEND );
        gl.glEnable( GL10.GL_DEPTH_TEST );
        gl.glMatrixMode( GL10.GL_PROJECTION );
        gl.glPopMatrix();
        gl.glMatrixMode( GL10.GL_MODELVIEW );
        gl.glPopMatrix();
    }

    private static void drawQuad( GL10 gl, int x, int y, int w, int h ) {
        int x1 = x << 16;
        int y1 = y << 16;
        int x2 = x + w << 16;
        int y2 = y + h << 16;
        vertices.position( 0 );
        vertices.put( x1 ).put( y1 ).put( x2 ).put( y1 ).put( x2 ).put( y2 ).put( x1 ).put( y2 );
        vertices.position( 0 );
        gl.glEnableClientState( GL10.GL_VERTEX_ARRAY );
        gl.glVertexPointer( 2, GL10.GL_FIXED, 0, vertices );
        gl.glDrawArrays( GL10.GL_TRIANGLE_FAN, 0, 4 );
    }

    /**
     * Binds the image's texture, uploading it first if needed. GL ES 1.x takes only power-of-two
     * sizes, so other pictures are scaled up to the next one.
     */
    private static void bind( PixelImage image, boolean lowQuality ) {
        GL10    gl   = gl();
        Integer name = (Integer) textures.get( image );
        if ( name != null ) {
            gl.glBindTexture( GL10.GL_TEXTURE_2D, name.intValue() );
            return;
        }

        int[] id = new int[ 1 ];
        gl.glGenTextures( 1, id, 0 );
        gl.glBindTexture( GL10.GL_TEXTURE_2D, id[ 0 ] );
        gl.glTexParameterf( GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_LINEAR );
        gl.glTexParameterf( GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_LINEAR );

        int   w    = image.width;
        int   h    = image.height;
        int[] argb = new int[ w * h ];
        if ( image.pixels != null )
            System.arraycopy( image.pixels, image.offset, argb, 0, w * h );
        else
            image.image.getRGB( argb, 0, w, 0, 0, w, h );

        int tw = FastMath.nextPowerOfTwo( w );
        int th = FastMath.nextPowerOfTwo( h );
        if ( tw != w || th != h ) {
            int[] scaled = new int[ tw * th ];
            FastMath.scaleCopy( scaled, 0, tw, th, argb, 0, w, h );
            argb = scaled;
        }

        int        format = lowQuality ? GL10.GL_ALPHA : GL10.GL_RGBA;
        ByteBuffer data   = ByteBuffer.allocateDirect( lowQuality ? argb.length : argb.length << 2 );
        for ( int i = 0; i < argb.length; i++ ) {
            int c = argb[ i ];
            if ( lowQuality ) {
                data.put( (byte) c );
            } else {
                // ARGB to RGBA bytes; a picture without alpha is opaque.
                data.put( (byte) ( c >> 16 ) ).put( (byte) ( c >> 8 ) ).put( (byte) c );
                data.put( image.hasAlpha ? (byte) ( c >> 24 ) : (byte) 255 );
            }
        }
        data.position( 0 );
        gl.glTexImage2D( GL10.GL_TEXTURE_2D, 0, format, tw, th, 0, format, GL10.GL_UNSIGNED_BYTE, data );
        textures.put( image, new Integer( id[ 0 ] ) );
    }
}
