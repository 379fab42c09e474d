/*
 * Draws virtual pad buttons into a 3D scene, using images installed once through setImages, and
 * detects a platform version. drawButton places each button at the pad origin plus the button's
 * offset. The mode-switch button shows the on or off pad image by mode, and while the pad is ready
 * a sliding aim hint is drawn to its left. The other buttons use the image for their mask,
 * enlarged by a scaled margin on every side.
 */
package com.dorrenix.nineholegolfjava;

import com.dorrenix.minifc.miniawt.Device;
import com.dorrenix.minifc.miniawt.PadButton;
import com.dorrenix.minifc.miniawt.DisplayScale;
import com.dorrenix.minifc.miniawt.VirtualPad;

import unnamed.FastMath;
import unnamed.Scene3D;
import unnamed.Material2;

public final class PadRenderer {
    /**
     * Five scaled units, computed once when the class loads.
     */
    private static final int buttonMargin = DisplayScale.scale( 5 );
    private static Material2 padImageOn   ;
    private static Material2 padImageOff  ;
    private static Material2 aimImage     ;
    private static Material2 button2Image;
    private static Material2 button4Image;
    private static Material2 button8Image;
    private static Material2 button16Image;
    private static Material2 button32Image;

    /**
     * Checks only when Device.platform is 1. It finds sw_platform_version= in Device.properties
     * and reads the one character after it as a digit, so =5.0 gives true and =3.2 gives false;
     * only that first digit counts.
     */
    public static boolean isS60Fifth() {
        if ( Device.platform == 1 ) {
            String descriptor = Device.properties;
            String prefix     = "sw_platform_version=";
            int index = descriptor.indexOf( prefix );

            if ( index != -1 ) {
                char versionDigit = descriptor.charAt( index + prefix.length() );
                int  versionValue = versionDigit - '0';

                if ( versionValue >= 5 )
                    return true;
            }
        }

        return false;
    }

    /**
     * The arguments come in order: the mode-1 pad image, the other-mode pad image, the aim hint,
     * then the images for masks 2, 4, 8, 16 and 32. This must run before drawButton.
     */
    public static void setImages( Material2 tex0, Material2 tex1, Material2 tex2,
                                  Material2 tex3, Material2 tex4, Material2 tex5,
                                  Material2 tex6, Material2 tex7 ) {
        padImageOn    = tex0;
        padImageOff   = tex1;
        aimImage      = tex2;
        button2Image  = tex3;
        button4Image  = tex4;
        button8Image  = tex5;
        button16Image = tex6;
        button32Image = tex7;
    }


    public static void drawButton( Scene3D scene, PadButton btn ) {

        VirtualPad pad = btn.owner;

        int x = pad.originX + btn.offsetX;
        int y = pad.originY + btn.offsetY;
        int w = btn.width;
        int h = btn.height;

        if ( btn.mask == 1 ) {

            boolean showAim = pad.isReady();
            int radius      = h >> 1;

            if ( showAim ) {
                // The aim hint shows for 6 seconds from its start time, then ready is cleared.
                long elapsed = System.currentTimeMillis() - pad.getHintStartTime();

                if ( elapsed > 6000L ) {
                    pad.clearReady( false );
                } else {
                    // The hint's x sits between x - scale(130) and 8 pixels further left, as (1 +
                    // wave) * -4 runs from 0 to -8. One cycle takes about 1.26 seconds (2π / 0.005
                    // ms). sy centres the 16-high image on the button's vertical middle.
                    float wave = FastMath.sin( elapsed * 0.005F );
                    int sx     = x + radius - DisplayScale.scale( 130 ) - radius
                               + (int)( ( 1.0F + wave ) * -4.0F );
                    int sy     = y + radius - DisplayScale.scale( 8 );

                    GlUtils.drawImage( scene, aimImage.currentImage(),
                        sx, sy,
                        DisplayScale.scale( 128 ), DisplayScale.scale( 16 ) );
                }
            }

            // Mode 1 draws padImageOn, and every other mode draws padImageOff.
            boolean padHidden = ( pad.getMode() == 1 );
            GlUtils.drawImage( scene, ( padHidden ? padImageOn.currentImage() : padImageOff.currentImage() ),
                x, y, w, h );

        } else {

            Material2 tex = null;

            if      ( btn.mask == 2  ) tex = button2Image ;
            else if ( btn.mask == 4  ) tex = button4Image ;
            else if ( btn.mask == 8  ) tex = button8Image ;
            else if ( btn.mask == 16 ) tex = button16Image;
            else if ( btn.mask == 32 ) tex = button32Image;

            // The image is grown by buttonMargin on each side; with a margin of 5, an 18x18 button
            // draws as 28x28, moved 5 up and left.
            GlUtils.drawImage( scene, tex.currentImage(),
                x - buttonMargin, y - buttonMargin,
                w + ( buttonMargin << 1 ),
                h + ( buttonMargin << 1 ) );
        }
    }
}
