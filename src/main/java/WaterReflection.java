/*
 * Draws an image one row at a time through a one-pixel-high clip, shifting each row vertically by
 * a sine-based offset. reflectSpeed advances on every call, so the ripple moves from frame to
 * frame.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class WaterReflection {
	private static final int complexity=10;
	// 正弦表：0~90 度，每 10 度一项，放大 1024 倍
	private static final int [] fix=
		{
			0,178,350,512,658,784,887,962,1008,1024
		};
	public WaterReflection() {
	}


	/**
	 * 生成水膜效果：逐行按正弦波偏移绘制图像，使其象水面一样产生扰动。
	 *
	 * @param g 绘图上下文。
	 * @param image 要显示水面反射影象的图像。
	 * @param width 要显示的图像区域的宽度(像素)。
	 * @param height 要显示的图像区域的高度(像素)。
	 * @param x 目标位置的 x 坐标，y 为其 y 坐标，anchor 为其锚点。
	 */
	public final void drawWaterReflection(Graphics g,Image image,boolean mirror,int x1,int y1, int x, int width, int height, int y,int h,int anchor) {
		if (width < 0 || height < 0 || width > image.getWidth() || height > image.getHeight()) {
			throw new IllegalArgumentException();
		}
		
		int space=height/8;
		// 按锚点把 (x, y) 换算成图像区域的左上角。
		if((anchor&Graphics.HCENTER)!=0) x-=width/2; else if((anchor&Graphics.RIGHT)!=0) x-=width;
		if((anchor&Graphics.VCENTER)!=0) y-=height/2; else if((anchor&Graphics.BOTTOM)!=0) y-=height;
		reflectSpeed++;
		for(int i=0; i<height; i++){
			int t=space*(i+20);
			
			// The shift binds looser than the addition, so the whole sum is multiplied by 64.
			long temp=space*(height-i)/(i+1)+reflectSpeed<<6;
			// Maps the angle to one of 40 steps of 9 degrees; for example 100 gives step 11.
			int index =(int)((temp)%360/(360/(complexity*4)));
			if(index<0)index+=(complexity*4-1);
			// Step 11 falls in the second quarter and reads fix[8], 1008, and steps 20 to 39 give
			// negative values.
			if(index< complexity) index =fix[index];
			else if(index<complexity*2) index =fix[(complexity*2-1)-index];
			else if(index<complexity*3) index =-fix[index-(complexity*2)];
			else  index =-fix[(complexity*4-1)-index];
			
			// fix is scaled by 1024, so shifting left by 1 and right by 13 divides by 4096.
			int deviation=t*index/height<<1>>13;
			// 检查线是否出界
			if(i+deviation<0){
				deviation=-i;
			}else if(i+deviation>=height){
				deviation=height-i-1;
			}
			
			// The whole image is drawn offset by the deviation, but only destination row i shows
			// through the clip.
			g.setClip( x,i+y,width, 1 );
			g.drawImage(image, x, y-deviation, Graphics.TOP|Graphics.LEFT);
		}
	}


	/**
	 * Advances the wave phase on each draw.
	 */
	private long reflectSpeed;

}
