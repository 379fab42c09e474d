/*
 * Packs and unpacks 0xRRGGBB colors and does per-channel arithmetic on them with shifts and masks,
 * mostly without clamping.
 */
package unnamed;

// Utility operations on 32-bit RGB colors
public final class ColorUtil
{
	public static int red(int color) 	 {return (color>>16)&0xff;}
	public static int green(int color){return (color>>8 )&0xff;}
	public static int blue(int color) {return color&0xff;}
	
	/**
	 * Inputs are not masked, so each must be 0..255 or it spills into the neighbouring channel.
	 */
	public static int rgb(int r,int g,int b) 
	{return ((r<<16)|(g<<8)|b);}
	
	public static int withAlpha(int color,int alpha)
	{return (alpha<<24)|color;}
	
	public static int luma(int color)
	{
		// fast approximation of (r+g+b)/3:
		int r=(color>>16)&0xff;
		int sum=r+((color>>8)&0xff)+(color&0xff);
		// Computes (5*sum+r)/16, e.g. white gives (5*765+255)>>4 = 255.
		return ((sum<<2)+sum+r)>>4;
	}
	
	public static int grayscale(int color)
	{
		int r=(color>>16)&0xff;
		int g=(color>>8)&0xff;
		int b=(color&0xff);
		// Weights are 3:6:1 over 10, e.g. pure red gives 765/10 = 76.
		r=(r*3+g*6+b)/10;
		return (r<<16)|(r<<8)|r;
	}
	
	public static int addColors(int c0,int c1)
	{
		// per-channel addition, saturating each channel at 255
		int sum=(c0&0xfefeff)+(c1&0xfefeff);
		// The low bit of red and green is cleared so the carry out of the channel below lands
		// there. Each carry found becomes 0xff over that lower channel, e.g. blue 0xf0+0x20
		// carries and reads 0xff.
		int temp=sum&0x01010100;
		return (temp-(temp>>8))|sum;
	}
	
	public static int scaleColor(int color,int coeffScaled8)
	{
		int r=(color>>16)&0xff;
		int g=(color>>8)&0xff;
		int b=(color&0xff);
		// coeffScaled8 is fixed point with 256 as 1.0, e.g. 200*128>>8 = 100. With no clamping,
		// values above 256 can overflow a channel.
		r=(r*coeffScaled8)>>8;
		g=(g*coeffScaled8)>>8;
		b=(b*coeffScaled8)>>8;
		return (r<<16)|(g<<8)|b;
	}

	// transparency 0 returns the texel unchanged
	public static int blendColor(int bkgColor, int texel, int transparency)
	{
		if(transparency==0) return texel;

        int r0=(texel>>16)&0xff;
        int g0=(texel>>8)&0xff;
        int b0=texel&0xff;

        int r2=(bkgColor>>16)&0xff;
        int g2=(bkgColor>>8)&0xff;
        int b2=bkgColor&0xff;

        // Moves the texel toward the background by transparency/256, e.g. texel 0 and background
        // 200 at 128 give 100.
        int r3=r0+((transparency*(r2-r0))>>8);
        int g3=g0+((transparency*(g2-g0))>>8);
        int b3=b0+((transparency*(b2-b0))>>8);

		return (r3<<16)|(g3<<8)|b3;
	}
	
	// per-channel product of two colors
	public static int multiplyColors(int c0,int c1)
	{
		int r=(c0>>16)&0xff;
		r=r*((c1>>16)&0xff)>>8;
		int g=(c0>>8)&0xff;
		g=g*((c1>>8)&0xff)>>8;
		int b=(c0&0xff);
		b=b*(c1&0xff)>>8;
		return (r<<16)|(g<<8)|b;
	}
}
